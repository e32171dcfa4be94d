/* Stand-in for the host platform: the type of a record, named after its entity or entry. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;

    private final Map<String, Object> defaultValues = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds a property at runtime; records of this type read its default until it is set. */
    public void registerProperty(String propertyName, Class<?> propertyType, Object defaultValue, boolean readOnly) {
        defaultValues.put(propertyName, defaultValue);
    }

    public Object getDefaultValue(String propertyName) {
        return defaultValues.get(propertyName);
    }
}
