/*
 * Starts a run of an order-pool run plan and returns the ID of the run log it creates. The plan is
 * loaded under view permission, either by ID or as the current organization's default plan. The
 * order IDs and step names passed in are then checked, and the call is refused if the plan is
 * already running or holds a mutex lock. Only then are a run log and its step and order filter
 * written, the plan is marked running, and the remote calculation service is started. If that
 * start fails, the running mark is cleared so the plan can be run again.
 */
package kd.mmc.mps.mservice.orderpool;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.DataPermFilterHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mmc.mps.mservice.api.orderpool.IOrderPoolRunPlanExecuteService;

/**
 * Holds no per-call state, so each call reloads the plan and works only through the persisted plan
 * and log records.
 */
public class OrderPoolRunPlanExecuteServiceImpl implements IOrderPoolRunPlanExecuteService {

	private static final Log log = LogFactory.getLog(OrderPoolRunPlanExecuteServiceImpl.class);
	/**
	 * Resource group passed to every ResManager.loadKDString lookup in this class.
	 */
	private static final String APPPARAM = "mmc-mps-mservice";
	/**
	 * Mutex group used with the plan ID and entity name when asking whether the plan is locked.
	 */
	private static final String MRP_MUTEX_GROUP_ID = "mmc.mps";

	@Override
	public Map<String, Object> executeRunPlan(Long runPlanId) {
		Long logId = executeRunPlan(runPlanId, null, null);
		Map<String, Object> result = new HashMap<>(2);
		result.put("logId", logId);
		return result;
	}

	@Override
	public Long executeRunPlan(Long runPlanId, List<Long> orderIds, List<String> stepClasses) {
		log.info(String.format(ResManager.loadKDString("[RunPlanExecute] 开始执行运行方案。runPlanId=%1$s, 订单数=%2$d, 指定步骤数=%3$d", "OrderPoolRunPlanExecuteServiceImpl_0", APPPARAM), runPlanId,
				orderIds == null ? 0 : orderIds.size(), stepClasses == null ? 0 : stepClasses.size()));

		// A null result means either no such plan or no view permission; both lead to the same
		// RUN_PLAN_NOT_FOUND error.
		DynamicObject runPlan = loadRunPlan(runPlanId);
		if (runPlan == null) {
			throw new KDException(new ErrorCode("RUN_PLAN_NOT_FOUND",
					ResManager.loadKDString("未找到符合条件的订单履约运行方案，请检查数据或数据权限。",
							"OrderPoolRunPlanExecuteServiceImpl_1", APPPARAM)));
		}

		// 校验订单数据权限
		checkOrderDataPermission(orderIds);

		// 校验 stepClasses 中的步骤名是否存在于运行方案配置的步骤中
		validateStepClasses(runPlan, stepClasses);

		// 在检查运行状态之前回收过期的运行状态
		OrderPoolUtils.recoverStaleRunStatus(runPlan);

		// 检查运行方案状态（"1" 表示运行中）
		if ("1".equals(runPlan.getString("runstatus"))) {
			// 提示语：存在正在运行的计划，请等待运行结束或终止运行后再执行
			throw new KDException(new ErrorCode("RUN_PLAN_RUNNING", ResManager.loadKDString(
					"该运行方案存在正在运行的计划，请等待运行结束或终止运行后再执行。", "OrderPoolRunPlanExecuteServiceImpl_2",
					APPPARAM)));
		}

		// 检查互斥锁
		checkMutex(runPlan);

		// 创建日志，启动计算框架
		Long runlogId = startCalcFramework(runPlan, orderIds, stepClasses);
		log.info(String.format(ResManager.loadKDString("[RunPlanExecute] 运行方案已启动。runPlanId=%1$s, 运行日志ID=%2$s", "OrderPoolRunPlanExecuteServiceImpl_3", APPPARAM), runPlan.getLong("id"),
				runlogId));
		return runlogId;
	}

	/**
	 * 加载运行方案
	 */
	private DynamicObject loadRunPlan(Long runPlanId) {
		// Only these fields are loaded, so the later set and update on the plan touch runstatus
		// and runlog within this selection.
		String selectProperties = "isdefaultscheme,status,enable,runlog,runstatus,bussplan,createorg,number,name";

		// A null filter means no view restriction applies, and both branches below then drop it.
		QFilter permFilter = DataPermFilterHelper.getViewFilter("mps_orderpoolrunplan");

		// A null ID or 0 both select the default plan. It must be audited ("C"), enabled, flagged
		// as default and created by the organization of the current request.
		if (runPlanId == null || runPlanId == 0L) {
			// ID为空时查询当前组织下默认方案，需同时通过查看权限过滤
			long orgId = RequestContext.get().getOrgId();
			QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
			QFilter statusFilter = new QFilter("status", "=", "C");
			QFilter enableFilter = new QFilter("enable", "=", "1");
			QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");
			List<QFilter> filters = new ArrayList<>(5);
			filters.add(orgFilter);
			filters.add(statusFilter);
			filters.add(enableFilter);
			filters.add(defaultFilter);
			if (permFilter != null) {
				filters.add(permFilter);
			}
			return BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan", selectProperties,
					filters.toArray(new QFilter[0]));
		} else {
			// 运行方案数据权限校验
			if (permFilter == null) {
				return BusinessDataServiceHelper.loadSingle(runPlanId, "mps_orderpoolrunplan", selectProperties);
			}
			return BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan", selectProperties,
					new QFilter[] { new QFilter("id", "=", runPlanId), permFilter });
		}
	}

	/**
	 * 校验订单数据权限
	 *
	 * @param orderIds 订单ID列表（可选）
	 */
	private void checkOrderDataPermission(List<Long> orderIds) {
		// A null or empty list means no order filter, so there is nothing to check.
		if (orderIds == null || orderIds.isEmpty()) {
			return;
		}
		// Duplicate IDs are collapsed before the permission check; if any single order is not
		// viewable, the whole call fails.
		Set<Long> orderIdSet = new LinkedHashSet<>(orderIds);
		if (!DataPermFilterHelper.hasViewPermissionOnIds("mps_orderpoolmodel", orderIdSet)) {
			throw new KDException(new ErrorCode("ORDER_NO_DATA_PERMISSION",
					ResManager.loadKDString("存在无查看权限的订单履约单，请检查数据权限配置。",
							"OrderPoolRunPlanExecuteServiceImpl_14", APPPARAM)));
		}
	}

	/**
	 * 检查互斥锁
	 */
	private void checkMutex(DynamicObject runPlan) {
		Map<String, String> lockMap = null;
		// The mutex is closed by try-with-resources. If reading the lock fails with an
		// IOException, the failure is only logged, lockMap stays null, and the run goes ahead.
		try (DataMutex mutex = MutexFactory.createDataMutex()) {
			lockMap = mutex.getLockInfo(runPlan.getString("id"), MRP_MUTEX_GROUP_ID, "mps_orderpoolrunplan");
		} catch (IOException e) {
			log.info(ResManager.loadKDString("获取互斥锁异常", "OrderPoolRunPlanExecuteServiceImpl_4", APPPARAM));
		}
		// Any non-null lock info, even an empty map, is treated as the plan being locked.
		if (lockMap != null) {
			throw new KDException(new ErrorCode("RUN_PLAN_MUTEX_LOCKED", ResManager.loadKDString(
					"该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "OrderPoolRunPlanExecuteServiceImpl_5",
					APPPARAM)));
		}
	}

	/**
	 * 启动计算框架
	 *
	 * @return 运行日志ID
	 */
	private Long startCalcFramework(DynamicObject runPlan, List<Long> orderIds, List<String> stepClasses) {
		DynamicObject org = runPlan.getDynamicObject("createorg");

		// 创建运行日志上下文
		Long logId = (Long) DispatchServiceHelper.invokeBizService("mpscmm",
			"msplan", "IMRPCalcRuntimeService",
			"initRuntime", new Object[]{ "mps_orderpool_runlog" });
		// The log record is created remotely by initRuntime and then filled in and numbered here.
		DynamicObject calculateLog = writeCalcLog(logId, runPlan);

		// 构建并保存 needrunsteps_tag（包含指定步骤过滤）
		saveNeedRunSteps(runPlan, calculateLog, orderIds, stepClasses);

		// 设置运行状态
		runPlan.set("runstatus", "1");
		// The running mark is saved before startCalc, so a second call made meanwhile is refused
		// by the runstatus check.
		runPlan.set("runlog", logId);
		SaveServiceHelper.update(new DynamicObject[] { runPlan });

		String title = ResManager.loadKDString("订单池运行", "OrderPoolRunPlanExecuteServiceImpl_6", APPPARAM);

		// 启动计算框架
		try {
			DispatchServiceHelper.invokeBizService("mpscmm",
				"msplan", "IMRPCalcRuntimeService", "startCalc",
				new Object[] { calculateLog.getLong("id"), null,
					org.getLong("id"),
					org.getString("name"),
					"mps_orderpoolrunplan", title,
					"mps_orderpool_runlog" });
		} catch (Exception e) {
			// 启动失败，重置运行状态，允许重新执行
			log.error(ResManager.loadKDString("启动订单池运行计算失败，重置运行状态", "OrderPoolRunPlanExecuteServiceImpl_7",
					APPPARAM),
					e);
			// Only runstatus is reset. runlog still points at the new log ID, and the original
			// exception is kept as the cause.
			runPlan.set("runstatus", "");
			SaveServiceHelper.update(new DynamicObject[] { runPlan });
			throw new KDException(new ErrorCode("RUN_PLAN_START_FAILED", ResManager.loadKDString("启动计算失败，请重试。",
					"OrderPoolRunPlanExecuteServiceImpl_8", APPPARAM)), e);
		}

		// Returns the ID from initRuntime, which is the same record whose ID was passed to
		// startCalc.
		return logId;
	}

	/**
	 * 写入计算日志
	 */
	private DynamicObject writeCalcLog(Long ctxId, DynamicObject runPlan) {
		// Reloads the log record created under ctxId; the plan and its organization are copied
		// onto it.
		DynamicObject calculateLog = BusinessDataServiceHelper.loadSingle(ctxId, "mps_orderpool_runlog");
		DynamicObject org = runPlan.getDynamicObject("createorg");

		calculateLog.set("createorg", org);
		calculateLog.set("useorg", org);
		calculateLog.set("status", "C");
		calculateLog.set("enable", "1");
		calculateLog.set("clearstatus", 'A');

		calculateLog.set("plantype", ResManager.loadKDString("订单履约", "OrderPoolRunPlanExecuteServiceImpl_9", APPPARAM));
		// Links the log back to its plan by ID and entity name, and keeps the plan's name and
		// number as plain text.
		calculateLog.set("plangram", runPlan.getLong("id"));
		calculateLog.set("programname", runPlan.getString("name"));
		calculateLog.set("programnumber", runPlan.getString("number"));
		calculateLog.set("plangramentity", "mps_orderpoolrunplan");
		
		calculateLog.set("plandate", new Date());
        calculateLog.set("creator", RequestContext.get().getCurrUserId());
        calculateLog.set("startdate", new Date());
        
        calculateLog.set("operatmode", ResManager.loadKDString("微服务调用", "OrderPoolRunPlanExecuteServiceImpl_10", APPPARAM));
        calculateLog.set("operatmodekey", "mservice_runplan_execute");
        calculateLog.set("runtype", "ORDERPOOL");
        
        // 编号为空时，生成编号
        if (calculateLog.getString("number") == null || "".equals(calculateLog.getString("number"))) {
            // The number is requested under the organization of the current request, not the
            // plan's creating organization. If no number comes back, the record's own ID is used
            // as its number.
            String number = CodeRuleServiceHelper.getNumber("mps_orderpool_runlog", calculateLog, String.valueOf(RequestContext.get().getOrgId()));
            if (StringUtils.isNotEmpty(number)) {
                calculateLog.set("number", number);
            } else {
                calculateLog.set("number", calculateLog.getString("id"));
            }
        }
		SaveServiceHelper.update(calculateLog);
		return calculateLog;
	}

	/**
	 * 保存 needrunsteps_tag（包含指定步骤过滤和指定订单）
	 *
	 * - 未指定步骤：所有步骤 needrunsteps_tag=true
	 * - 指定了步骤：仅指定步骤 needrunsteps_tag=true
	 *
	 * @param runPlan 运行方案 DynamicObject
	 * @param calculateLog 计算日志 DynamicObject
	 * @param orderIds 指定订单ID列表（可选）
	 * @param stepClasses 指定运行的算法步骤类名列表（可选）
	 */
	private void saveNeedRunSteps(DynamicObject runPlan, DynamicObject calculateLog, List<Long> orderIds, List<String> stepClasses) {
		try {
			// 步骤1：从运行方案构建完整 Map（key: 步骤类名, value: 是否执行）
			Map<String, Boolean> needRunStepsMap = OrderPoolUtils.buildNeedRunStepsMap(runPlan);
			// When the plan yields no steps, no tag is written, even if orders were given.
			if (needRunStepsMap.isEmpty()) {
				return;
			}

			// 步骤2：根据 stepClasses 过滤 needrunsteps_tag
			// 未指定步骤时，所有步骤保持 true（等同于全量执行）
			// 指定了步骤时，仅匹配的步骤设为 true，其余设为 false
			// 传入的 step 可以是完全类名或简单类名
			// 使用 LinkedHashMap 保持步骤顺序
			Map<String, Object> extendedMap = new LinkedHashMap<>(needRunStepsMap.size() + 1);
			// Example: with configured steps a.b.SortStep and a.b.PackStep and stepClasses
			// ["SortStep"], the result is SortStep=true and PackStep=false; with no stepClasses,
			// both are true.
			boolean filterBySteps = stepClasses != null && !stepClasses.isEmpty();
			for (Map.Entry<String, Boolean> entry : needRunStepsMap.entrySet()) {
				boolean needRun = !filterBySteps || matchStep(entry.getKey(), stepClasses);
				extendedMap.put(entry.getKey(), needRun);
			}

			// 设置订单过滤条件（指定订单执行），随 needrunsteps_tag JSON 一并持久化
			if (orderIds != null && !orderIds.isEmpty()) {
				Set<Long> orderIdSet = new LinkedHashSet<>(orderIds);
				// The order filter shares the same JSON object as the step flags, for example
				// {"a.b.SortStep":true,"_bizIds":[101,102]}.
				extendedMap.put("_bizIds", orderIdSet);
			}

			String json = JSON.toJSONString(extendedMap);
			calculateLog.set("needrunsteps_tag", json);
			SaveServiceHelper.update(calculateLog);
		} catch (Exception e) {
			// Any failure while building or saving the tag is only logged, so the run still starts
			// without a tag.
			log.error(ResManager.loadKDString("保存needrunsteps_tag失败", "OrderPoolRunPlanExecuteServiceImpl_11", APPPARAM), e);
		}
	}

	/**
	 * 校验 stepClasses 中的步骤名是否存在于运行方案配置的算法步骤中
	 *
	 * @param runPlan 运行方案 DynamicObject
	 * @param stepClasses 指定运行的算法步骤类名列表
	 */
	private void validateStepClasses(DynamicObject runPlan, List<String> stepClasses) {
		// No step list means all steps run, so there is nothing to validate.
		if (stepClasses == null || stepClasses.isEmpty()) {
			return;
		}

		// 过滤无效步骤（空字符串、null）
		List<String> inputSteps = new ArrayList<>(stepClasses.size());
		for (String step : stepClasses) {
			// Entries that are null or blank are skipped and the rest are trimmed, so [" SortStep
			// ", "", null] becomes ["SortStep"].
			if (step != null && !step.trim().isEmpty()) {
				inputSteps.add(step.trim());
			}
		}
		if (inputSteps.isEmpty()) {
			throw new KDException(new ErrorCode("INVALID_STEP_CLASS", ResManager.loadKDString("运行步骤数组中未包含有效的步骤类名。", "OrderPoolRunPlanExecuteServiceImpl_12", APPPARAM)));
		}

		// 从运行方案构建合法步骤映射
		Map<String, Boolean> needRunStepsMap = OrderPoolUtils.buildNeedRunStepsMap(runPlan);
		// With no configured steps, any non-blank input is accepted without matching.
		if (needRunStepsMap.isEmpty()) {
			return;
		}

		// 校验每个输入的步骤名是否匹配
		List<String> invalidSteps = new ArrayList<>(inputSteps.size());
		for (String step : inputSteps) {
			// All unknown names are collected first, so one error reports every bad step at once.
			if (!isValidStep(step, needRunStepsMap.keySet())) {
				invalidSteps.add(step);
			}
		}

		if (!invalidSteps.isEmpty()) {
			// 提取可用步骤简单名列表
			List<String> simpleNames = new ArrayList<>(needRunStepsMap.size());
			for (String s : needRunStepsMap.keySet()) {
				// Builds the list of valid simple names, for example a.b.SortStep gives
				// lastIndexOf('.') = 3 and the name "SortStep".
				int dotIdx = s.lastIndexOf('.');
				simpleNames.add(dotIdx >= 0 ? s.substring(dotIdx + 1) : s);
			}
			throw new KDException(new ErrorCode("INVALID_STEP_CLASS", String.format(
					ResManager.loadKDString("运行步骤[%1$s]不存在于运行方案配置的算法步骤中，可选步骤：%2$s。",
							"OrderPoolRunPlanExecuteServiceImpl_13", APPPARAM),
					String.join(",", invalidSteps), String.join(",", simpleNames))));
		}
	}

	/**
	 * 判断步骤名是否存在于运行方案配置的步骤 key 中（完全类名或简单类名匹配）
	 */
	private boolean isValidStep(String step, Set<String> validStepClasses) {
		for (String validStep : validStepClasses) {
			// Requiring the dot stops partial matches, for example "Step" does not match
			// a.b.SortStep, while "SortStep" and "a.b.SortStep" both do.
			if (validStep.equals(step) || validStep.endsWith("." + step)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断 stepClass 是否在 stepClasses 列表中（支持完全类名和简单类名匹配）
	 */
	private boolean matchStep(String stepClass, List<String> stepClasses) {
		// Inputs are trimmed and blanks skipped here again, because the list passed in is the raw
		// stepClasses and not the cleaned list from validation.
		for (String step : stepClasses) {
			if (step == null || step.trim().isEmpty()) {
				continue;
			}
			String trimmed = step.trim();
			// Uses the same full-name or ".simpleName" suffix rule as isValidStep, so every step
			// that passed validation also matches here.
			if (stepClass.equals(trimmed) || stepClass.endsWith("." + trimmed)) {
				return true;
			}
		}
		return false;
	}
}
