/*
 * Reports which fields of a change bill's entry rows differ from the source bill rows they came
 * from. The change entity name is derived from the source entity name, and both bills are loaded.
 * Only entry collections that are entries on both bills are compared. In each one, every change
 * row is paired with the source row whose primary key equals its srcbillentryid, and the names of
 * differing fields are collected per entry and per source row id.
 */
package kd.mmc.mps.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 变更日志工具
 */
public class ChangeLogHelper {

    private ChangeLogHelper() {
    }

    /**
     * 变更单各分录行相对原单分录（srcbillentryid）变更的字段
     *
     * @return 分录标识 → 原单分录ID → 变更的字段标识
     */
    public static Map<String, Map<String, List<String>>> getLogFields4XBill(Long billId, Object xBillId, String billEntity) {
        // 变更单实体：sm_salorder -> sm_xsalorder
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billEntity);
        // replaceFirst inserts x only after the first underscore; a name without an underscore
        // stays unchanged.
        DynamicObject xBill = BusinessDataServiceHelper.loadSingle(xBillId, billEntity.replaceFirst("_", "_x"));
        Map<String, Map<String, List<String>>> logFields = new HashMap<>();
        // If either bill is missing, the result is an empty map, never null.
        if (bill == null || xBill == null) {
            return logFields;
        }
        for (IDataEntityProperty entryProp : xBill.getDataEntityType().getProperties()) {
            String entryName = entryProp.getName();
            if (!(entryProp instanceof EntryProp) || !(bill.getDataEntityType().getProperty(entryName) instanceof EntryProp)) {
                continue;
            }
            Map<Object, DynamicObject> billRows = new HashMap<>();
            for (DynamicObject row : bill.getDynamicObjectCollection(entryName)) {
                billRows.put(row.getPkValue(), row);
            }
            Map<String, List<String>> rowFields = new HashMap<>();
            for (DynamicObject xRow : xBill.getDynamicObjectCollection(entryName)) {
                // A change row whose srcbillentryid matches no source row is skipped and never
                // reported.
                DynamicObject row = billRows.get(xRow.getLong("srcbillentryid"));
                if (row == null) {
                    continue;
                }
                List<String> fields = new ArrayList<>();
                for (IDataEntityProperty field : xRow.getDataEntityType().getProperties()) {
                    String key = field.getName();
                    // id is left out because each row's own key differs anyway; fields the source
                    // row does not define are skipped too.
                    if (!"id".equals(key) && row.getDataEntityType().getProperty(key) != null
                            && !same(xRow.get(key), row.get(key))) {
                        fields.add(key);
                    }
                }
                if (!fields.isEmpty()) {
                    rowFields.put(String.valueOf(row.getPkValue()), fields);
                }
            }
            // Every shared entry gets a key even when none of its rows changed, so an entry can
            // map to an empty map.
            logFields.put(entryName, rowFields);
        }
        return logFields;
    }

    /**
     * Base data compares by primary key, so two loaded copies of one record count as equal.
     * BigDecimal uses compareTo, so 1.0 and 1.00 match even though equals would tell them apart by
     * scale. Everything else falls back to Objects.equals, where two nulls are equal.
     */
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }
}
