/*
 * Receives orders from the given data source ids or from all of them, and returns the received
 * orders.
 */
package kd.mmc.mps.mservice.api.orderpool.receiver;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 订单接收服务
 */
public interface IOrderReceiver {

    List<DynamicObject> receive(Set<Long> dataSourceIds);

    List<DynamicObject> receiveAll();
}
