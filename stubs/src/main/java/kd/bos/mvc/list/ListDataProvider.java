/* Stand-in for the host platform: gives a list its rows, a page of the entity's stored records sharing one row type. */
package kd.bos.mvc.list;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;

public class ListDataProvider {

    private String entityId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public DynamicObjectCollection getData(int start, int size) {
        DynamicObjectType rowType = new DynamicObjectType(entityId);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        Arrays.stream(Store.query(entityId)).skip(start).limit(size).forEach(record -> rows.add(record.copy(rowType)));
        return rows;
    }
}
