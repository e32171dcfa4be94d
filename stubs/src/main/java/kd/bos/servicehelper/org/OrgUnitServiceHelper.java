/* Stand-in for the host platform: orgs of a view, read from bos_org records (viewtype). */
package kd.bos.servicehelper.org;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    public static List<Long> getAllOrg(String viewType) {
        return Arrays.stream(Store.query("bos_org", new QFilter("viewtype", "=", viewType)))
                .map(org -> org.getLong("id")).collect(Collectors.toList());
    }
}
