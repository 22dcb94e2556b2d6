/*
 * Holds independent order-pool helpers. One copies a material's manufacturing fields onto orders,
 * one lists a run plan's algorithm steps in order, and one clears a run status left set after its
 * run log has finished or disappeared.
 */
package kd.mmc.mps.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 订单池工具类
 */
public class OrderPoolUtils {

    private OrderPoolUtils() {
    }

    /**
     * 按物料生产信息补充订单的生产属性: 生产信息有且订单池模型也有的字段
     */
    public static void fillMaterialProductProps(List<DynamicObject> orders) {
        // All distinct materials are loaded in one query rather than one query per order.
        Set<Long> materialIds = orders.stream().map(o -> o.getLong("material.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> mftInfos = new HashMap<>();
        for (DynamicObject mftInfo : BusinessDataServiceHelper.load("bd_materialmanufacture", "",
                new QFilter("material", "in", materialIds).toArray())) {
            // If several manufacturing records share a material, the last one loaded wins.
            mftInfos.put(mftInfo.getLong("material.id"), mftInfo);
        }
        for (DynamicObject order : orders) {
            DynamicObject mftInfo = mftInfos.get(order.getLong("material.id"));
            if (mftInfo == null) {
                continue;
            }
            DynamicObjectType orderType = order.getDataEntityType();
            for (IDataEntityProperty prop : mftInfo.getDataEntityType().getProperties()) {
                String name = prop.getName();
                // Every field both types define is copied except id and material, so the order
                // keeps its own key and material; orders without a record stay unchanged.
                if (!"id".equals(name) && !"material".equals(name) && orderType.getProperty(name) != null) {
                    order.set(name, mftInfo.get(name));
                }
            }
        }
    }

    /**
     * 运行方案的业务计划中的算法步骤（按顺序）：步骤类名 → 是否执行
     */
    public static Map<String, Boolean> buildNeedRunStepsMap(DynamicObject runPlan) {
        // Insertion order keeps the step entry order. A repeated step class keeps its first
        // position, and every value is TRUE.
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
        // The status stays only while the log exists and its calcstatus is not "2"; a missing log
        // or calcstatus "2" clears runstatus to "" and updates the plan.
        if (runLog != null && !"2".equals(runLog.getString("calcstatus"))) {
            return;
        }
        runPlan.set("runstatus", "");
        SaveServiceHelper.update(new DynamicObject[] { runPlan });
    }
}
