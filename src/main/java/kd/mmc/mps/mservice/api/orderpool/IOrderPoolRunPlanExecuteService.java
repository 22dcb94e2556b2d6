/*
 * Runs an order-pool run plan by id, either whole or limited to given orders and step classes.
 */
package kd.mmc.mps.mservice.api.orderpool;

import java.util.List;
import java.util.Map;

/**
 * 订单履约运行方案执行服务
 */
public interface IOrderPoolRunPlanExecuteService {

    Map<String, Object> executeRunPlan(Long runPlanId);

    Long executeRunPlan(Long runPlanId, List<Long> orderIds, List<String> stepClasses);
}
