/* Stand-in for the host platform: the base data one org may use. */
package kd.bos.servicehelper.basedata;

import java.util.Collections;

import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new BaseDataServiceImpl().getBaseDataFilter(entity, Collections.singletonList(orgId), true);
    }
}
