/* Stand-in for the host platform (kd.bos): a plain field of an entity, typed by its kind. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    /** text, integer, long, decimal, date, boolean, or the referenced entity / entry kind. */
    private final String kind;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The value a new record holds. */
    public Object getDefaultValue() {
        switch (kind) {
            case "decimal": return BigDecimal.ZERO;
            case "integer": return 0;
            case "long": return 0L;
            case "boolean": return Boolean.FALSE;
            case "text": return "";
            default: return null;
        }
    }

    /** Converts a value given to set into the stored form of this field. */
    public Object convert(Object value) {
        if (value == null) {
            return getDefaultValue();
        }
        switch (kind) {
            case "decimal":
                if (value instanceof BigDecimal) {
                    return value;
                }
                String text = value.toString().trim();
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "integer":
                if (value instanceof Boolean) {
                    return (Boolean) value ? 1 : 0;
                }
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "date":
                return value instanceof Number ? new Date(((Number) value).longValue()) : value;
            case "text":
                return value.toString();
            default:
                return value;
        }
    }
}
