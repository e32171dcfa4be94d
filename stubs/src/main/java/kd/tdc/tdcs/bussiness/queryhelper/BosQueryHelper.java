/* Stand-in for the host platform: platform user (bos_user) queries. */
package kd.tdc.tdcs.bussiness.queryhelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BosQueryHelper {

    public static DynamicObject[] queryBosUserByFilters(QFilter[] filters) {
        return Store.query("bos_user", filters);
    }
}
