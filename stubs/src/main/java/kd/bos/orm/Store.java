/* Stand-in for the host platform: the in-memory store of records by entity name that the query helpers read. */
package kd.bos.orm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class Store {

    private static final Map<String, Map<Long, DynamicObject>> RECORDS = new HashMap<>();

    private static long nextId = 1000;

    /** Copies of the entity's records that pass every filter. */
    public static DynamicObject[] query(String entity, QFilter... filters) {
        return RECORDS.getOrDefault(entity, new LinkedHashMap<>()).values().stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .map(record -> record.copy(record.getDynamicObjectType()))
                .toArray(DynamicObject[]::new);
    }

    /** The stored record itself, or null. */
    public static DynamicObject get(String entity, Object id) {
        return id == null ? null : RECORDS.getOrDefault(entity, new LinkedHashMap<>()).get(((Number) id).longValue());
    }

    /** Saves a record under its type's name: a new one (and new entry rows) gets an id, a known one is updated. */
    public static void save(DynamicObject record) {
        giveIds(record);
        Map<Long, DynamicObject> records = RECORDS.computeIfAbsent(record.getDynamicObjectType().getName(),
                key -> new LinkedHashMap<>());
        DynamicObject stored = records.get(record.getLong("id"));
        if (stored == null) {
            records.put(record.getLong("id"), record);
        } else if (stored != record) {
            stored.copyFrom(record);
        }
    }

    private static void giveIds(DynamicObject record) {
        if (record.getLong("id") == 0L) {
            record.set("id", nextId++);
        }
        nextId = Math.max(nextId, record.getLong("id") + 1);
        for (String name : record.getPropertyNames()) {
            if (record.get(name) instanceof DynamicObjectCollection) {
                record.getDynamicObjectCollection(name).forEach(Store::giveIds);
            }
        }
    }

    public static void clear() {
        RECORDS.clear();
    }
}
