/*
 * Assigns each order a priority from a fixed three-level ordering: first a caller-chosen date
 * field, then order quantity, then id. Each order is turned into a map keyed by upper-cased field
 * names and passed with the rules to PriorityCalculationHelper. The returned levels are written
 * back by list index, so the result must line up one-to-one with the orders list.
 */
package kd.mmc.mps.mservice.orderpool.priority;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;
import kd.mpscmm.msplan.business.helper.model.PriorityModelData;

/**
 * 优先级计算工具类：按指定日期字段、订单数量、ID 依次排序计算优先级
 */
public class OrderDatePriorityCalculator {

    private OrderDatePriorityCalculator() {
    }

    public static void calAndSave(List<DynamicObject> orders, String dateFieldMark) {
        // Null or empty orders, or a missing date field name, return without computing or saving
        // anything.
        if (orders == null || orders.isEmpty() || dateFieldMark == null || dateFieldMark.isEmpty()) {
            return;
        }
        // Rule field flags and map keys come from the same upper-cased strings, so each rule finds
        // its value in every row map.
        String dateKey = dateFieldMark.toUpperCase(Locale.ENGLISH);
        String qtyKey = "orderqty".toUpperCase(Locale.ENGLISH);
        String idKey = "id".toUpperCase(Locale.ENGLISH);

        List<PriorityModelData> ruleList = new ArrayList<>(3);
        ruleList.add(buildRule(1, "1", dateKey, "0"));
        ruleList.add(buildRule(2, "0", qtyKey, "0"));
        // 兜底规则
        ruleList.add(buildRule(3, "0", idKey, "0"));

        List<Map<String, Object>> parameterList = new ArrayList<>(orders.size());
        for (DynamicObject order : orders) {
            Map<String, Object> row = new HashMap<>(4);
            Date dateValue = order.getDate(dateFieldMark);
            // A missing date becomes Long.MAX_VALUE, larger than the millisecond value of any real
            // date, so such orders fall at one end of the date ordering. A missing quantity
            // likewise becomes zero.
            row.put(dateKey, dateValue == null ? Long.MAX_VALUE : dateValue.getTime());
            BigDecimal qty = order.getBigDecimal("orderqty");
            row.put(qtyKey, qty == null ? BigDecimal.ZERO : qty);
            row.put(idKey, order.getLong("id"));
            parameterList.add(row);
        }

        List<Integer> priorityLevels = PriorityCalculationHelper.calcPriorityWeightBySort(dateFieldMark, ruleList, parameterList);

        for (int i = 0; i < orders.size(); i++) {
            orders.get(i).set("priority", priorityLevels.get(i));
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
    }

    // ---------------- helpers ----------------
    private static PriorityModelData buildRule(int seq, String elementType,
                                               String fieldFlag, String sort) {
        PriorityModelData rule = new PriorityModelData();
        rule.setSeq(seq);
        rule.setElementtype(elementType);
        rule.setFieldflag(fieldFlag);
        rule.setSort(sort);
        return rule;
    }

}
