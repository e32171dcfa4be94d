/* Stand-in for the host platform: null-safe reads of a record's properties. */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {

    public static String getName(DynamicObject record) {
        return getString(record, "name");
    }

    public static String getString(DynamicObject record, String property) {
        return record == null ? null : record.getString(property);
    }

    public static long getId(DynamicObject record) {
        return record == null ? 0L : record.getLong("id");
    }
}
