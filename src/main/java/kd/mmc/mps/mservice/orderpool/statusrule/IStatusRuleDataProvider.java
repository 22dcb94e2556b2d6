/*
 * Runs one status rule with its prepared context and a source filter; any exception may escape.
 */
package kd.mmc.mps.mservice.orderpool.statusrule;

import kd.bos.orm.query.QFilter;

/**
 * 订单池状态规则数据提供
 */
public interface IStatusRuleDataProvider {

    void excuteStatusRule(StatusRuleContext context, QFilter srcFilter) throws Exception;
}
