/*
 * Stand-in for the host platform (kd.bos): a condition on a field (a dotted path through
 * references and entries), combined with others by and/or. and/or change the filter and return
 * it; the combined conditions are read left to right.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value instanceof Collection ? ((Collection<?>) value).toArray() : value;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in only: whether every given filter holds for the record. */
    public static boolean matchAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stand-in only: whether the filter holds for the record. */
    public boolean match(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        collect(record, property.split("\\."), 0, found);
        boolean result = false;
        for (Object v : found) {
            if (test(v)) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).match(record);
            result = "AND".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, found);
            }
            return;
        }
        if (index == path.length || !(current instanceof DynamicObject)) {
            found.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        DynamicObject record = (DynamicObject) current;
        DynamicProperty prop = record.getDataEntityType().getProperty(path[index]);
        if (prop == null) {
            throw new IllegalArgumentException("entity " + record.getDataEntityType().getName() + " has no field " + path[index]);
        }
        if (prop instanceof BasedataProp && index == path.length - 1) {
            found.add(record.getRaw(path[index]));
        } else {
            collect(record.get(path[index]), path, index + 1, found);
        }
    }

    private boolean test(Object v) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                // like turns each % of the value into .* and matches the whole text as a regular
                // expression, so _ is no one-character wildcard and regex signs in the value take
                // effect, unlike SQL LIKE.
                return v != null && v.toString().matches(value.toString().replace("%", ".*"));
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    private boolean in(Object v) {
        Object[] values = value instanceof Object[] ? (Object[]) value : new Object[]{value};
        for (Object candidate : values) {
            if (same(v, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Date) {
            a = ((Date) a).getTime();
        }
        if (b instanceof Date) {
            b = ((Date) b).getTime();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String text = String.valueOf(v).trim();
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : null;
    }

    @Override
    public String toString() {
        String text = property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : "'" + value + "'");
        StringBuilder sb = new StringBuilder(nests.isEmpty() ? text : "(" + text);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append('(').append(nest[1]).append(')');
        }
        return nests.isEmpty() ? sb.toString() : sb.append(')').toString();
    }
}
