package kd.mmc.mps.common.util;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 订单池工具类
 */
public class OrderPoolUtils {

    private OrderPoolUtils() {
    }

    public static void fillMaterialProductProps(List<DynamicObject> orders) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static Map<String, Boolean> buildNeedRunStepsMap(DynamicObject runPlan) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void recoverStaleRunStatus(DynamicObject runPlan) {
        throw new UnsupportedOperationException("issue 4");
    }
}
