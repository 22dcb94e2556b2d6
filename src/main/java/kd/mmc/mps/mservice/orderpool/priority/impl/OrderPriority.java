/*
 * Computes order-pool priorities from a stored priority model. The model's entry rows name the
 * order fields to rank by, and each order is reduced to a map of those fields' values under
 * upper-cased keys. PriorityCalculationHelper turns the model id and these maps into one level per
 * order. The levels are written back by position, and the same list is saved and returned.
 */
package kd.mmc.mps.mservice.orderpool.priority.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.mservice.api.orderpool.priority.IOrderPriority;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;

/**
 * description : 订单池优先级计算
 * <p/>
 *
 * @see IOrderPriority
 */
public class OrderPriority implements IOrderPriority {

    /**
     * 订单池优先级计算
     *
     * @param prioritymodelId 计算模型id
     * @return 更新优先级后的订单池数据
     */
    @Override
    public List<DynamicObject> calPriority(List<DynamicObject> orders, Long prioritymodelId) {
        //1、加载排序规则模型
        DynamicObject priorityModel = BusinessDataServiceHelper.loadSingle(prioritymodelId, "msplan_priority_model",
                "entryentity, entryentity.fieldflag, entryentity.elementtype");
        //2、优先级字段
        DynamicObjectCollection priorityField = priorityModel.getDynamicObjectCollection("entryentity");
        //3、构建入参
        List<Map<String, Object>> parameterList = new ArrayList<>(orders.size());
        for (DynamicObject order : orders) {
            Map<String, Object> orderDataMap = new HashMap<>();
            //3.1 设置字段值
            for (DynamicObject priorityFieldItem : priorityField) {
                //3.1.1 自定义日期
                if (priorityFieldItem.getInt("elementtype") == 1) {
                    String fieldName = priorityFieldItem.getString("fieldflag");
                    Date dateValue = order.getDate(fieldName);
                    // Date fields are passed as epoch milliseconds, and a missing date stays null
                    // rather than being replaced.
                    orderDataMap.put(fieldName.toUpperCase(), dateValue == null ? null : dateValue.getTime());
                    continue;
                }
                //3.1.2 普通数字字段
                if (priorityFieldItem.getInt("elementtype") == 0) {
                    String fieldName = priorityFieldItem.getString("fieldflag");
                    // Other fields are passed as their raw value; entries whose element type is
                    // neither 0 nor 1 add nothing to the map.
                    orderDataMap.put(fieldName.toUpperCase(), order.get(fieldName));
                }
            }
            //3.2 对象入队
            parameterList.add(orderDataMap);
        }
        //4、计算优先级
        List<Integer> priorityLevels = PriorityCalculationHelper.calcPriorityWeightBySort(prioritymodelId, parameterList);
        //5、赋值到订单对象
        for (int i = 0; i < orders.size(); i++) {
            // Assumes the helper returns exactly one level per input map, in the same order; the
            // save then persists all orders in one call.
            orders.get(i).set("priority", priorityLevels.get(i));
        }
        //6、保存
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        return orders;
    }

}
