/* Stand-in for the host platform (kd.bos): a reference (basedata) field; it holds the referenced record or its primary key. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    /** The referenced entity. */
    public String getBaseEntityId() {
        return getKind();
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject || value == null) {
            return value;
        }
        if (value instanceof Number) {
            long pk = ((Number) value).longValue();
            return pk == 0L ? null : pk;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }
}
