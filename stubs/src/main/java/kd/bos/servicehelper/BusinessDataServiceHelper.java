/* Stand-in for the host platform: loads records from the in-memory store. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    /** The records that pass the filters, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        Arrays.stream(Store.query(entity, filters)).forEach(record -> records.put(record.getPkValue(), record));
        return records;
    }
}
