/* Stand-in for the host platform: employment status, true while the person has an hrpi_employee record with empstatus "1". */
package kd.tdc.tdcs.bussiness.application.external;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class ExternalService {

    public static Map<Long, Boolean> checkEmployeeStatusByPersonIds(List<Long> personIds) {
        Map<Long, Boolean> employed = new HashMap<>(personIds.size());
        for (Long personId : personIds) {
            employed.put(personId, Store.query("hrpi_employee", new QFilter("person", "=", personId),
                    new QFilter("empstatus", "=", "1")).length > 0);
        }
        return employed;
    }
}
