/* Stand-in for the host platform: the data model of a form. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    Object getValue(String key);

    /** Sets a field; a base-data field takes its record's id. */
    void setValue(String key, Object value);

    DynamicObjectCollection getEntryEntity(String entryName);
}
