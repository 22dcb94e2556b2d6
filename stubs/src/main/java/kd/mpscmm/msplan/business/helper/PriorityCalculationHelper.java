/* Stand-in for the planning app (kd.mpscmm.msplan): priority levels from ranking rules. */
package kd.mpscmm.msplan.business.helper;

import java.util.List;
import java.util.Map;
import kd.mpscmm.msplan.business.helper.model.PriorityModelData;

public class PriorityCalculationHelper {

    public static List<Integer> calcPriorityWeightBySort(Long priorityModelId, List<Map<String, Object>> rows) {
        throw new UnsupportedOperationException("issue 2");
    }

    public static List<Integer> calcPriorityWeightBySort(String dateField, List<PriorityModelData> rules, List<Map<String, Object>> rows) {
        throw new UnsupportedOperationException("issue 2");
    }
}
