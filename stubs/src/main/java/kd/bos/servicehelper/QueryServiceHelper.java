/*
 * Stand-in for the host platform (kd.bos): queries of stored records. query gives the matching
 * records whole; queryDataSet gives flat rows of the named fields ("path" or "path as alias"),
 * one row per entry row when a field lies in an entry, a reference read as its primary key.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * Gives the matching records whole, with every field and entry, and ignores selectFields,
     * unlike the host platform, whose query gives flat rows holding only the selected fields.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        result.addAll(MemoryStore.query(entityName, filters));
        return result;
    }

    /**
     * orderBy is ignored: keys come in the order the records were saved, unlike the host platform,
     * which sorts by orderBy before taking top.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject record : MemoryStore.query(entityName, filters)) {
            if (pks.size() < top) {
                pks.add(record.getPkValue());
            }
        }
        return pks;
    }

    /**
     * algoKey and orderBy are ignored here, so rows follow save order rather than orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        String[] fields = selectFields.split(",");
        String[] paths = new String[fields.length];
        String[] aliases = new String[fields.length];
        String entry = null;
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("(?i)\\s+as\\s+");
            paths[i] = parts[0].trim();
            aliases[i] = parts.length > 1 ? parts[1].trim() : paths[i];
            String head = paths[i].split("\\.")[0];
            if (entry == null && type.getProperty(head) instanceof EntryProp) {
                entry = head;
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : MemoryStore.query(entityName, null)) {
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(record);
            } else {
                for (DynamicObject entryRow : record.getDynamicObjectCollection(entry)) {
                    DynamicObject view = MemoryStore.copy(record);
                    view.getDynamicObjectCollection(entry).clear();
                    view.getDynamicObjectCollection(entry).add(entryRow);
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                if (QFilter.matchAll(filters, view)) {
                    Object[] values = new Object[paths.length];
                    for (int i = 0; i < paths.length; i++) {
                        values[i] = read(view, paths[i]);
                    }
                    rows.add(values);
                }
            }
        }
        return new DataSet(new RowMeta(aliases), rows);
    }

    private static Object read(DynamicObject record, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        DynamicProperty prop = record.getDataEntityType().getProperty(head);
        if (dot < 0) {
            return prop instanceof BasedataProp ? record.getRaw(head) : record.get(head);
        }
        Object value = record.get(head);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            return rows.isEmpty() ? null : read(rows.get(0), path.substring(dot + 1));
        }
        return value instanceof DynamicObject ? read((DynamicObject) value, path.substring(dot + 1)) : null;
    }
}
