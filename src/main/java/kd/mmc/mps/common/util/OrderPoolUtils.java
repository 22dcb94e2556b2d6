package kd.mmc.mps.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 订单池工具类
 */
public class OrderPoolUtils {

    private OrderPoolUtils() {
    }

    public static void fillMaterialProductProps(List<DynamicObject> orders) {
        throw new UnsupportedOperationException("issue 3");
    }

    /**
     * 运行方案的业务计划中的算法步骤（按顺序）：步骤类名 → 是否执行
     */
    public static Map<String, Boolean> buildNeedRunStepsMap(DynamicObject runPlan) {
        Map<String, Boolean> steps = new LinkedHashMap<>();
        DynamicObject bussPlan = runPlan.getDynamicObject("bussplan");
        if (bussPlan == null) {
            return steps;
        }
        for (DynamicObject step : bussPlan.getDynamicObjectCollection("stepentry")) {
            steps.put(step.getString("stepclass"), Boolean.TRUE);
        }
        return steps;
    }

    /**
     * 运行中（"1"）的方案，其运行日志已结束（calcstatus "2"）或已不存在时，清除运行状态并保存
     */
    public static void recoverStaleRunStatus(DynamicObject runPlan) {
        if (!"1".equals(runPlan.getString("runstatus"))) {
            return;
        }
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(runPlan.getLong("runlog"), "mps_orderpool_runlog");
        if (runLog != null && !"2".equals(runLog.getString("calcstatus"))) {
            return;
        }
        runPlan.set("runstatus", "");
        SaveServiceHelper.update(new DynamicObject[] { runPlan });
    }
}
