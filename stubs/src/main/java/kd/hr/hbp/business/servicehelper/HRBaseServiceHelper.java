/* Stand-in for the host platform: queries one entity's records in the in-memory store (all fields come back). */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entity;

    public HRBaseServiceHelper(String entity) {
        this.entity = entity;
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return Store.query(entity, filters);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return Store.query(entity, filters);
    }

    /** The first record that passes the filters, or null. */
    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] records = Store.query(entity, filters);
        return records.length == 0 ? null : records[0];
    }

    public boolean isExists(QFilter[] filters) {
        return Store.query(entity, filters).length > 0;
    }
}
