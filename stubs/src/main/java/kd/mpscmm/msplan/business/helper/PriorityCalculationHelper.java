/*
 * Stand-in for the planning app (kd.mpscmm.msplan): priority levels from ranking rules. The rows
 * are ranked rule by rule in seq order, each rule by its field flag ("0" ascending, "1" descending,
 * null values last); a flag finds its row key whatever its case. One level per row comes back, in
 * the rows' order, level 1 for the first ranked.
 */
package kd.mpscmm.msplan.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.business.helper.model.PriorityModelData;

public class PriorityCalculationHelper {

    /** Ranks by the rules of the stored priority model (msplan_priority_model). */
    public static List<Integer> calcPriorityWeightBySort(Long priorityModelId, List<Map<String, Object>> rows) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(priorityModelId, "msplan_priority_model");
        List<PriorityModelData> rules = new ArrayList<>();
        for (DynamicObject entry : model.getDynamicObjectCollection("entryentity")) {
            PriorityModelData rule = new PriorityModelData();
            rule.setSeq(entry.getInt("seq"));
            rule.setElementtype(entry.getString("elementtype"));
            rule.setFieldflag(entry.getString("fieldflag"));
            rule.setSort(entry.getString("sort"));
            rules.add(rule);
        }
        return calcPriorityWeightBySort(null, rules, rows);
    }

    /** Ranks by the given rules; the date field is the one the date rule (element type "1") names. */
    public static List<Integer> calcPriorityWeightBySort(String dateField, List<PriorityModelData> rules, List<Map<String, Object>> rows) {
        List<PriorityModelData> sorted = new ArrayList<>(rules);
        sorted.sort(Comparator.comparingInt(PriorityModelData::getSeq));
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> {
            for (PriorityModelData rule : sorted) {
                int c = compare(value(rows.get(a), rule.getFieldflag()), value(rows.get(b), rule.getFieldflag()), "1".equals(rule.getSort()));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        List<Integer> levels = new ArrayList<>(Collections.nCopies(rows.size(), 0));
        for (int i = 0; i < order.size(); i++) {
            levels.set(order.get(i), i + 1);
        }
        return levels;
    }

    private static Object value(Map<String, Object> row, String flag) {
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(flag)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object x, Object y, boolean descending) {
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : 1) : -1;
        }
        int c = x instanceof Number && y instanceof Number
                ? new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()))
                : ((Comparable) x).compareTo(y);
        return descending ? -c : c;
    }
}
