/*
 * Stand-in for the host platform's database (kd.bos), and not a host API: the stored records of
 * every entity, in memory. Records go in and come out as copies, references kept as primary keys;
 * new records and entry rows get Long primary keys when saved. Only the other stand-in classes use
 * it, and tests or the example to start from an empty store.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000L);

    private MemoryStore() {
    }

    /** Empties the store. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Stores a copy of each record under its primary key, giving new records and rows their keys. */
    public static synchronized void save(DynamicObject... records) {
        for (DynamicObject record : records) {
            assignIds(record);
            table(record.getDataEntityType().getName()).put(key(record.getPkValue()), copy(record));
        }
    }

    public static synchronized DynamicObject find(String entityName, Object pk) {
        DynamicObject record = table(entityName).get(key(pk));
        return record == null ? null : copy(record);
    }

    /** Copies of the stored records of the entity that every filter matches, in the order saved. */
    public static synchronized List<DynamicObject> query(String entityName, QFilter[] filters) {
        EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : table(entityName).values()) {
            if (QFilter.matchAll(filters, record)) {
                result.add(copy(record));
            }
        }
        return result;
    }

    /** A deep copy, references kept as primary keys. */
    public static DynamicObject copy(DynamicObject record) {
        DynamicObject copy = new DynamicObject(record.getDataEntityType());
        for (IDataEntityProperty prop : record.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : record.getDynamicObjectCollection(name)) {
                    rows.add(copy(row));
                }
            } else {
                copy.set(name, record.getRaw(name));
            }
        }
        return copy;
    }

    private static void assignIds(DynamicObject record) {
        Object pk = record.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            record.set("id", newId());
        }
        for (IDataEntityProperty prop : record.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject row : record.getDynamicObjectCollection(prop.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static Map<Object, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }
}
