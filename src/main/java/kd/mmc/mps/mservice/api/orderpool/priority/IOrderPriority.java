/*
 * Computes priorities for a list of orders against a priority model given by its id.
 */
package kd.mmc.mps.mservice.api.orderpool.priority;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 订单池优先级计算服务
 */
public interface IOrderPriority {

    List<DynamicObject> calPriority(List<DynamicObject> orders, Long prioritymodelId);
}
