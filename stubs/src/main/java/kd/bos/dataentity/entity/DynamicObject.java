/* Stand-in for the host platform: a record whose values are kept by property name. */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Reads a property; a dotted path reads through references, a missing one gives null. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.containsKey(path) ? values.get(path) : type.getDefaultValue(path);
        }
        Object head = values.get(path.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    /** An entry or multi-value property; an empty one is created on first read. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name,
                key -> new DynamicObjectCollection(new DynamicObjectType(key)));
    }

    public Set<String> getPropertyNames() {
        return values.keySet();
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** A copy with the given type: entry rows are copied too, references stay shared. */
    public DynamicObject copy(DynamicObjectType rowType) {
        DynamicObject copy = new DynamicObject(rowType);
        values.forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copiedRows = new DynamicObjectCollection(rows.getDynamicObjectType());
                rows.forEach(row -> copiedRows.add(row.copy(row.getDynamicObjectType())));
                value = copiedRows;
            }
            copy.values.put(key, value);
        });
        return copy;
    }

    /** Replaces this record's values with copies of another's, so references to it see them. */
    public void copyFrom(DynamicObject other) {
        Map<String, Object> copied = other.copy(type).values;
        values.clear();
        values.putAll(copied);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
