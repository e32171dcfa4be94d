/*
 * Saves records into the host stand-in's store for the example and the tests.
 */
package kd.tdc.tjga.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Records {

    /** Saves a record of the entity with the given property/value pairs. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        set(record, keyValues);
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    /** An entry or multi-value row with the given property/value pairs. */
    public static DynamicObject row(Object... keyValues) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("row"));
        set(row, keyValues);
        return row;
    }

    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection(new DynamicObjectType("row"));
        for (DynamicObject row : rows) {
            collection.add(row);
        }
        return collection;
    }

    private static void set(DynamicObject record, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
    }
}
