/* Stand-in for the host platform: a form's data model over one record of the in-memory store. */
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.Store;

public class DataModel implements IDataModel {

    private final String entity;

    /** Base-data field key -> its entity. */
    private final JSONObject baseDataFields;

    private final FormView view;

    private DynamicObject dataEntity;

    DataModel(String entity, JSONObject baseDataFields, FormView view) {
        this.entity = entity;
        this.baseDataFields = baseDataFields;
        this.view = view;
    }

    /** Loads a copy of the stored record, or starts a new one. */
    void load(Object pkId) {
        DynamicObject stored = Store.get(entity, pkId);
        dataEntity = stored == null ? new DynamicObject(new DynamicObjectType(entity)) : stored.copy(stored.getDynamicObjectType());
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object newValue = resolve(key, value);
        dataEntity.set(key, newValue);
        view.propertyChanged(key, newValue);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    /** A base-data field's id gives its stored record (none for 0); other values stay as they are. */
    public Object resolve(String key, Object value) {
        String baseDataEntity = baseDataFields.getString(key);
        return baseDataEntity != null && value instanceof Number ? Store.get(baseDataEntity, value) : value;
    }
}
