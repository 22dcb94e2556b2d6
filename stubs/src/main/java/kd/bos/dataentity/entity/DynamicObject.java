/*
 * Stand-in for the host platform (kd.bos): a record of an entity, or a row of an entry. Values are
 * kept per field in the field's stored form; a reference field keeps the record or the primary key
 * it was given and reads back the referenced record. Names may be dotted paths through references.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.MemoryStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            values.put(prop.getName(), prop instanceof EntryProp
                    ? new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType())
                    : prop.getDefaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * The key is always read from the field named id here, whereas the platform's DynamicObject
     * reads whichever primary key property its type declares.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        DynamicProperty prop = property(name);
        Object value = values.get(name);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = MemoryStore.find(((BasedataProp) prop).getBaseEntityId(), value);
            if (ref == null) {
                ref = new DynamicObject(EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId()));
                ref.values.put("id", value);
            }
            values.put(name, ref);
            return ref;
        }
        return value;
    }

    /** The stored value without reading a referenced record: a reference gives its primary key. */
    public Object getRaw(String name) {
        Object value = values.get(property(name).getName());
        return value instanceof DynamicObject && property(name) instanceof BasedataProp ? ((DynamicObject) value).getPkValue() : value;
    }

    public void set(String name, Object value) {
        values.put(name, property(name).convert(value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private DynamicProperty property(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no field " + name);
        }
        return prop;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
