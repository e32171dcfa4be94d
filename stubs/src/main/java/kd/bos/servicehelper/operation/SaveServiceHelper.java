/* Stand-in for the host platform: saves records into the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] records) {
        Arrays.stream(records).forEach(Store::save);
        return records;
    }
}
