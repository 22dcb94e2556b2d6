/*
 * Applies a shipped-status rule to order pool records in one pass. Source rows are read through
 * the rule model and grouped by their match fields, and the matching destination records are
 * loaded. Each group's shipped quantity, beyond what the group already holds, is spread over the
 * destination records, walking down the status sequence from the SHIPPED entry, earliest date
 * first. The method then runs the configured update-field actions, evaluates status transitions,
 * saves every loaded record once and writes a success or error log. The two instance maps gather
 * per-record write and update details for that log; they are only ever added to here, so they
 * build up across calls on the same instance.
 */
package kd.mmc.mps.mservice.orderpool.statusrule.impl;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.runtime.CRBizRuleAction;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.common.util.StatusRuleFetchDataUtils;
import kd.mmc.mps.mservice.orderpool.StatusRuleReduceGroupFunction;
import kd.mmc.mps.mservice.orderpool.StausRuleLog;
import kd.mmc.mps.mservice.orderpool.statusrule.IStatusRuleDataProvider;
import kd.mmc.mps.mservice.orderpool.statusrule.StatusRuleContext;

/**
 * Status rule provider for the shipped rule. All work happens in excuteStatusRule; the private
 * helpers cover quantity allocation, building match keys and formatting values for the log.
 */
public class ShippedRuleDataProvider implements IStatusRuleDataProvider {

    private static final Log log = LogFactory.getLog(ShippedRuleDataProvider.class);
    /**
     * Keyed by destination record pk, mapping each written field name (actshipdate, orderoutqty)
     * to the value set by writeQtyForCandidates; serialized into the log's write detail.
     */
    private Map<Object, Map<String, Object>> writeEntryDataMap = new HashMap<>();
    /**
     * Keyed by destination record pk, mapping each field touched by an update-rule action to the
     * localized description of that rule; serialized into the log's update detail.
     */
    private Map<Object, Map<String, Object>> updateEntryDataMap = new HashMap<>();

    @Override
    public void excuteStatusRule(StatusRuleContext context, QFilter srcFilter) {
        StausRuleLog statusLog = context.getStatusLog();
        // Set before the try block, so error logs carry the execution time as well.
        statusLog.setExcutetime(new Date(System.currentTimeMillis()));
        // 来源、分组及复制的数据集，结束时关闭
        DataSet dataSet = null;
        DataSet gdataSet = null;
        DataSet copy = null;
        try {
            // 日志：写入源单ID
            if (srcFilter != null) {
                // The filter value may be a single id or an array of ids. For an array such as
                // {1001L, 1002L}, only the first element (1001) is recorded as the log's source
                // id.
                Object val = srcFilter.getValue();
                if (val instanceof Long) {
                    statusLog.setSrcid((Long)val);
                } else if (val instanceof Object[]) {
                    Object[] arr = (Object[])val;
                    if (arr.length > 0 && arr[0] instanceof Long) {
                        statusLog.setSrcid((Long)arr[0]);
                    }
                }
            }
            // 获取源单明细数据 如果传入了单据id过滤则使用单据过滤
            QFilter srcCommonFilter = StatusRuleFetchDataUtils.genSrcEntityQFilter(context.getSrcEntityType(), srcFilter,
                context.getRuleObj());
            // 当前单据匹配字段键集合：仅在本次事件触发的源单匹配范围内更新目标单
            Set<String> currentBillMatchKeys =
                StatusRuleFetchDataUtils.collectCurrentBillMatchKeys(context.getRuleObj(), srcFilter, context.getDestEntityType());
            // Source detail rows come from the rule's data model, limited by the combined source
            // filter built just above.
            dataSet = StatusRuleFetchDataUtils.getDataSetByModel(context.getRuleObj(), srcCommonFilter);
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            // Columns whose name contains "matchentry" are the grouping key, so each group holds
            // one distinct combination of match values.
            String[] groupFields = Arrays.stream(fieldNames).filter(name -> name.contains("matchentry"))
                .toArray(String[]::new);
            RowMeta rowMeta = dataSet.getRowMeta();
            // 获取合并字段到 groupedKey 的映射
            Map<String, String> mergeFieldMapping = StatusRuleFetchDataUtils.getMergeFieldMapping(context.getRuleObj());
            // The reduce function receives the original row meta and the merge-field mapping and
            // produces one merged row per match combination.
            gdataSet =
                dataSet.groupBy(groupFields).reduceGroup(new StatusRuleReduceGroupFunction(rowMeta, mergeFieldMapping));
            // A separate copy is kept so the allocation loop further down can iterate the grouped
            // rows independently of the select used to build the match filter.
            copy = gdataSet.copy();
            // 获取过滤条件 拼接匹配字段的过滤条件
            QFilter filter = StatusRuleFetchDataUtils.getQFilter(context.getRuleObj(), "desfiltertxt_tag");
            // 匹配字段
            String[] matchEntryFields = Arrays.stream(fieldNames).filter(name -> name.contains("matchentry"))
                .toArray(String[]::new);
            context.setMatchEntryFields(matchEntryFields);
            // 需要回写的字段
            String[] writeEntryFields = Arrays.stream(fieldNames).filter(name -> name.contains("writeentry"))
                .toArray(String[]::new);
            context.setWriteEntryFields(writeEntryFields);
            // 去掉前缀后的匹配字段
            String[] matchFields = Arrays.stream(fieldNames).filter(name -> name.contains("matchentry"))
                .map(name -> name.substring(name.indexOf("_") + 1)).toArray(String[]::new);
            context.setMatchFields(matchFields);
            // 去掉前缀后的回写字段
            String[] writeFields = Arrays.stream(fieldNames).filter(name -> name.contains("writeentry"))
                .map(name -> name.substring(name.indexOf("_") + 1)).toArray(String[]::new);
            context.setWriteFields(writeFields);
            // 计算匹配的目标单过滤条件（OR 多组匹配字段组合）
            QFilter matchFilter = null;
            // Each grouped row becomes an AND of equalities over its match fields, and the rows
            // are ORed together. Rows (material=1, org=5) and (material=2, org=5) give (material=1
            // AND org=5) OR (material=2 AND org=5).
            try (DataSet selectDataSet = gdataSet.select(matchEntryFields)) {
                while (selectDataSet.hasNext()) {
                    Row row = selectDataSet.next();
                    String[] selectFieldNames = selectDataSet.getRowMeta().getFieldNames();
                    QFilter tempFilter = null;
                    for (String fieldName : selectFieldNames) {
                        if (tempFilter == null) {
                            tempFilter = new QFilter(fieldName.replace("matchentry_", ""), "=", row.get(fieldName));
                        } else {
                            tempFilter.and(
                                new QFilter(fieldName.replace("matchentry_", ""), "=", row.get(fieldName)));
                        }
                    }
                    if (matchFilter == null) {
                        matchFilter = tempFilter;
                    } else if (tempFilter != null) {
                        matchFilter.or(tempFilter);
                    }
                }
            }
            // With no grouped rows, matchFilter stays null and no destination record is loaded.
            if (matchFilter != null) {
                filter.and(matchFilter);
            }
            // 匹配条件日志
            statusLog.setMatchcondition(filter.toString());
            // 根据条件过滤目标单数据
            DynamicObject orderStatusCfg = context.getOrderStatusCfg();
            // Collects the fields that status evaluation reads. The insertion-ordered set drops
            // duplicates while keeping configuration order.
            Set<String> orderStatusSelectFields = new LinkedHashSet<>();
            if (orderStatusCfg != null) {
                DynamicObjectCollection det = orderStatusCfg.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : det) {
                    String sf = row.getString("statusfield");
                    if (sf != null && !sf.isEmpty()) {
                        orderStatusSelectFields.add(sf);
                    }
                    String df = row.getString("datefield");
                    if (df != null && !df.isEmpty()) {
                        orderStatusSelectFields.add(df);
                    }
                    // 状态条件中引用的字段也加入查询
                    String condJson = row.getString("statusconditiontxt_tag");
                    if (StringUtils.isNotBlank(condJson)) {
                        try {
                            // The variables referenced by the condition formula are added to the
                            // select list so the formula can be evaluated on loaded records. If
                            // parsing fails, only those extra fields are left out.
                            CRCondition statusCondition =
                                SerializationUtils.fromJsonString(condJson, CRCondition.class);
                            GetFormulaValue gfv = new GetFormulaValue((BillEntityType)context.getDestEntityType(),
                                statusCondition.buildFullFormula(context.getDestEntityType()), FunctionManage.get());
                            gfv.getVars().stream()
                                .map(var -> var.getFieldProp().getName())
                                .forEach(orderStatusSelectFields::add);
                        } catch (Exception ignore) {
                            // 解析失败时忽略
                        }
                    }
                }
                // 状态切换后需写入 orderstatus 字段
                orderStatusSelectFields.add("orderstatus");
            }
            // The final select list merges the context's fields, the status fields and the
            // quantity and lot fields that allocation needs.
            Set<String> selectFieldSet = new LinkedHashSet<>(Arrays.asList(context.getAllSelectFields()));
            selectFieldSet.addAll(orderStatusSelectFields);
            // 已存在库存发放数量逻辑，需要查询orderqty和orderoutqty字段
            selectFieldSet.add("orderqty");
            selectFieldSet.add("orderoutqty");
            // 批号用于排序：同一日期时按批号升序作为次要维度
            selectFieldSet.add("lot");
            DynamicObject[] load = matchFilter == null ? new DynamicObject[0] : BusinessDataServiceHelper.load(context.getDestEntityType().getName(),
                String.join(",", selectFieldSet), new QFilter[] {filter});
            // Destination ids are logged before grouping, so the log lists every record the filter
            // loaded.
            statusLog.setTarids(Arrays.stream(load).map(i -> i.getString("id")).collect(Collectors.toList()));
            // 以目标单匹配字段值为key对目标单数据分组，便于后续匹配写入
            Map<String, List<DynamicObject>> dataMap =
                Arrays.stream(load)
                    .collect(Collectors.groupingBy(
                        dyn -> Arrays.stream(matchFields).map(
                            field -> Objects.toString(switchValue(context.getDestEntityType(), dyn, field), ""))
                            .collect(Collectors.joining("|"))));
            // Returning here skips the update rules, the status transition, the save and the
            // success log, because the return sits inside the try block.
            if (dataMap.isEmpty()) {
                return;
            }
            // 预排序：状态配置按statusseq升序
            List<DynamicObject> sortedCfgEntries = new ArrayList<>();
            // shippedSeq stays -1 when no entry is SHIPPED. Because allocation requires a value
            // above 0, a missing SHIPPED entry or one at sequence 0 turns allocation off.
            int shippedSeq = -1;
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
                sortedCfgEntries = new ArrayList<>(cfgEntries);
                // The configuration collection is copied before sorting, so its own order is left
                // unchanged.
                sortedCfgEntries.sort(Comparator.comparingInt(a -> a.getInt("statusseq")));
                for (DynamicObject e : sortedCfgEntries) {
                    DynamicObject st = e.getDynamicObject("orderstatus");
                    // The lowest-sequence entry whose status number is SHIPPED wins, because the
                    // list is sorted ascending and the loop stops at the first match.
                    if (st != null && "SHIPPED".equals(st.getString("number"))) {
                        shippedSeq = e.getInt("statusseq");
                        break;
                    }
                }
            }
            final List<DynamicObject> finalSortedCfgEntries = sortedCfgEntries;
            final int finalShippedSeq = shippedSeq;
            // 遍历源单数据 匹配目标单数据并赋值
            final MainEntityType destType = context.getDestEntityType();
            while (copy.hasNext()) {
                Row row = copy.next();
                // 1. 取matchfields，拼成key（与目标单一致，对basedata取主键id、对日期取时间戳）
                String dataMapKey = Arrays.stream(matchFields)
                    .map(field -> Objects.toString(normalizeMatchValue(destType, field, row.get("matchentry_" + field)), ""))
                    .collect(Collectors.joining("|"));
                // 仅处理与当前触发单据对应的匹配组合，避免误更新无关目标单
                if (!currentBillMatchKeys.isEmpty() && !currentBillMatchKeys.contains(dataMapKey)) {
                    // 当前源单行不在本次单据匹配范围内，跳过
                    continue;
                }
                // 2. 取出源单出货数量writeentry_orderoutqty与出货日期writeentry_actshipdate
                BigDecimal writeQty = row.getBigDecimal("writeentry_orderoutqty");
                java.util.Date bizDate = row.getDate("writeentry_actshipdate");
                // 3. 从map中取目标单数据，先进先出分配
                List<DynamicObject> dynamicObjects = dataMap.getOrDefault(dataMapKey, new ArrayList<>(1));
                if (CollectionUtils.isNotEmpty(dynamicObjects) && orderStatusCfg != null && finalShippedSeq > 0) {
                    // 减去已有orderoutqty总和
                    BigDecimal totalExistingOutQty = BigDecimal.ZERO;
                    for (DynamicObject d : dynamicObjects) {
                        BigDecimal o = d.getBigDecimal("orderoutqty");
                        if (o != null) {
                            totalExistingOutQty = totalExistingOutQty.add(o);
                        }
                    }
                    BigDecimal remainingQty = writeQty != null ? writeQty : BigDecimal.ZERO;
                    BigDecimal distributableQty = remainingQty.subtract(totalExistingOutQty);
                    if (distributableQty.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    // 遍历状态配置：statusseq 从已发货往下递减
                    for (int seq = finalShippedSeq; seq >= 1; seq--) {
                        if (distributableQty.compareTo(BigDecimal.ZERO) <= 0) {
                            break;
                        }
                        int curSeq = seq;
                        // For each sequence only the first configuration entry with that number is
                        // used.
                        DynamicObject cfgEntry = finalSortedCfgEntries.stream()
                            .filter(e -> e.getInt("statusseq") == curSeq)
                            .findFirst().orElse(null);
                        if (cfgEntry == null) {
                            continue;
                        }
                        String dateField = cfgEntry.getString("datefield");
                        // Allocation sorts and filters by this entry's date field, so an entry
                        // without one is skipped.
                        if (dateField == null || dateField.isEmpty()) {
                            continue;
                        }
                        // 找出 orderstatus.number 对应的目标单数据范围（只取配置中的状态号）
                        DynamicObject cfgOrderStatus = cfgEntry.getDynamicObject("orderstatus");
                        if (cfgOrderStatus == null) {
                            continue;
                        }
                        String cfgStatusNumber = cfgOrderStatus.getString("number");
                        if (cfgStatusNumber == null || cfgStatusNumber.isEmpty()) {
                            continue;
                        }
                        // Candidates are the group's records whose current status number equals
                        // this entry's and which still have room, meaning orderqty minus
                        // orderoutqty is above 0, with nulls read as 0.
                        List<DynamicObject> statusCandidates = new ArrayList<>(dynamicObjects.size());
                        for (DynamicObject d : dynamicObjects) {
                            DynamicObject poolStatus = d.getDynamicObject("orderstatus");
                            if (poolStatus == null) {
                                continue;
                            }
                            if (!cfgStatusNumber.equals(poolStatus.getString("number"))) {
                                continue;
                            }
                            BigDecimal oq = d.getBigDecimal("orderqty");
                            BigDecimal ooq = d.getBigDecimal("orderoutqty");
                            // 当前状态下还"有余量"的候选才参与排序（去除已打满的）
                            BigDecimal canWrite = (oq != null ? oq : BigDecimal.ZERO)
                                .subtract(ooq != null ? ooq : BigDecimal.ZERO);
                            if (canWrite.compareTo(BigDecimal.ZERO) > 0) {
                                statusCandidates.add(d);
                            }
                        }
                        if (statusCandidates.isEmpty()) {
                            continue;
                        }
                        // 稳定排序（日期升序，lot升序兜底）
                        String fDateField = dateField;
                        // Sorts by date ascending, with null dates last through a maximum-value
                        // date, then by lot text with null read as "". List.sort is stable, so
                        // full ties keep load order.
                        statusCandidates.sort((x, y) -> {
                            java.util.Date dx = x.getDate(fDateField);
                            java.util.Date dy = y.getDate(fDateField);
                            // 日期为空统一后置
                            java.util.Date farNull = new java.util.Date(Long.MAX_VALUE);
                            int c1 = (dx != null ? dx : farNull).compareTo(dy != null ? dy : farNull);
                            if (c1 != 0) {
                                return c1;
                            }
                            // 第二维：批号字典序升序（业务稳定排序）
                            String lx = x.getString("lot");
                            String ly = y.getString("lot");
                            return Objects.toString(lx, "").compareTo(Objects.toString(ly, ""));
                        });
                        // The leftover returned here becomes the distributable quantity for the
                        // next lower sequence.
                        distributableQty = writeQtyForCandidates(statusCandidates, dateField, distributableQty, bizDate);
                    }
                }
            }

            // 执行更新字段规则
            DynamicObjectCollection updateEntry =
                (DynamicObjectCollection)context.getRuleFieldValue("updateentry");
            for (DynamicObject rowData : updateEntry) {
                // 每个更新条目新建 model
                RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
                for (DynamicObject row : load) {
                    rowModel.setRowContext(row);
                    GetFormulaValue preFormulaValue =
                        context.getPreRuleActionMap().getOrDefault(rowData.getPkValue(), null);
                    boolean pass = preFormulaValue == null || (Boolean)preFormulaValue.getValue(rowModel);
                    if (pass) {
                        // 执行true分支
                        CRBizRuleAction ruleAction =
                            context.getTrueRuleActionMap().getOrDefault(rowData.getPkValue(), null);
                        if (ruleAction != null) {
                            ruleAction.doAction(rowModel, row);
                            // Each field the action declares is logged against the record's pk
                            // with the rule description. A later action on the same field
                            // overwrites the earlier entry.
                            Map<String, Object> stringObjectMap =
                                updateEntryDataMap.computeIfAbsent(row.getPkValue(), k -> new HashMap<>(2));
                            ruleAction.getFieldProps().forEach((k, v) -> {
                                stringObjectMap.put(k, ruleAction.getBizRule().getDescription().getLocaleValue());
                            });
                        }
                    } else {
                        // 执行false分支
                        CRBizRuleAction ruleAction =
                            context.getFalseRuleActionMap().getOrDefault(rowData.getPkValue(), null);
                        if (ruleAction != null) {
                            ruleAction.doAction(rowModel, row);
                            Map<String, Object> stringObjectMap =
                                updateEntryDataMap.computeIfAbsent(row.getPkValue(), k -> new HashMap<>(2));
                            ruleAction.getFieldProps().forEach((k, v) -> {
                                stringObjectMap.put(k, ruleAction.getBizRule().getDescription().getLocaleValue());
                            });
                        }
                    }
                }
            }
            // 状态流转：对目标单按statusseq从小到大评估条件，命中后写入orderstatus字段
            Map<String, Map<String, String>> statusChangeMap = new LinkedHashMap<>();
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
                List<DynamicObject> sortedEntries = new ArrayList<>(cfgEntries);
                // Entries are applied in ascending sequence and each match overwrites orderstatus,
                // so a record matched by several entries ends up with the highest-sequence status.
                sortedEntries.sort(Comparator.comparingInt(a -> a.getInt("statusseq")));
                // Once a sequence-0 entry adds a record to the change map, the first later entry
                // above 0 ends the loop, so no higher transitions run at all.
                boolean suppressFurtherSteps = false; // seq0命中后抑制更高序号流转
                for (DynamicObject cfgEntry : sortedEntries) {
                    int currentSeq = cfgEntry.getInt("statusseq");
                    // 若已因seq0命中而抑制，跳过seq > 0的条目
                    if (suppressFurtherSteps && currentSeq > 0) {
                        break;
                    }
                    String statusField = cfgEntry.getString("statusfield");
                    if (statusField == null || statusField.isEmpty()) {
                        continue;
                    }
                    // The size counts distinct records, so only a record newly added to the map
                    // marks the sequence-0 step as a hit.
                    int beforeSize = statusChangeMap.size();
                    DynamicObject orderStatus = cfgEntry.getDynamicObject("orderstatus");
                    // 读取自定义状态条件公式，为空则用字段
                    String conditionJson = cfgEntry.getString("statusconditiontxt_tag");
                    GetFormulaValue conditionFormula = null;
                    // If the condition JSON is blank, the formula stays null and the status-field
                    // check below is used instead; if it fails to parse, the entry changes nothing.
                    if (StringUtils.isNotBlank(conditionJson)) {
                        try {
                            CRCondition statusCondition =
                                SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                            // 仅对本状态condition构造 GetFormulaValue
                            conditionFormula = new GetFormulaValue((BillEntityType)context.getDestEntityType(),
                                statusCondition.buildFullFormula(context.getDestEntityType()), FunctionManage.get());
                        } catch (Exception ex) {
                            // 条件解析失败时不推进此状态
                            continue;
                        }
                    }
                    // 遍历目标单数据评估状态
                    for (DynamicObject row : load) {
                        if (conditionFormula != null) {
                            RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
                            rowModel.setRowContext(row);
                            Object condResult = conditionFormula.getValue(rowModel);
                            // Only a Boolean true result changes the status; any other result
                            // leaves the record as it is.
                            if (condResult instanceof Boolean && (Boolean)condResult) {
                                row.set("orderstatus", orderStatus);
                                statusChangeMap.computeIfAbsent(String.valueOf(row.getPkValue()), k -> new LinkedHashMap<>())
                                    .put(orderStatus != null ? orderStatus.getString("name") : "",
                                        ResManager.loadKDString("条件匹配", "ShippedRuleDataProvider_0", "mmc-mps-mservice"));
                            }
                        } else {
                            // 兜底：用statusfield非空判断
                            Object fieldValue = row.get(statusField);
                            // A record is skipped unless its status field holds a value that is
                            // non-empty as text and not blank.
                            if (fieldValue == null || fieldValue.toString().isEmpty() || !StringUtils.isNotBlank(fieldValue)) {
                                continue;
                            }
                            row.set("orderstatus", orderStatus);
                            statusChangeMap.computeIfAbsent(String.valueOf(row.getPkValue()), k -> new LinkedHashMap<>())
                                .put(orderStatus != null ? orderStatus.getString("name") : "", statusField + "=" + safeLogValue(fieldValue));
                        }
                        // 若statusseq为0的步骤成功命中（statusChangeMap有新增），抑制更高序号流转
                        if (currentSeq == 0 && statusChangeMap.size() > beforeSize) {
                            suppressFurtherSteps = true;
                        }
                    }
                }
            }
            // Allocation, update actions and status changes so far only changed records in memory;
            // this single update saves all loaded records.
            SaveServiceHelper.update(load);
            // 写入成功日志
            statusLog.setExcutestatus("1");
            statusLog.setStatuschange(SerializationUtils.toJsonString(statusChangeMap));
            statusLog.setWritedetail(SerializationUtils.toJsonString(writeEntryDataMap));
            statusLog.setUpdatedetail(SerializationUtils.toJsonString(updateEntryDataMap));
            statusLog.saveSuccessLogs();
        } catch (Exception e) {
            // 写入异常日志
            statusLog.setExcutestatus("0");
            statusLog.setErrors(e);
            statusLog.saveErrorLogs();
            // The error log is saved first, then the exception is rethrown wrapped, so the caller
            // still sees the failure.
            throw new RuntimeException(e);
        } finally {
            StatusRuleFetchDataUtils.close(dataSet, gdataSet, copy);
        }
    }

    /**
     * 出货单数量逻辑：对已排序的 candidates 按 dateField 升序遍历，按可写量（orderqty-orderoutqty）分配
     * 确保 orderqty≥orderoutqty 不可变式
     */
    private BigDecimal writeQtyForCandidates(List<DynamicObject> candidates, String dateField,
        BigDecimal distributableQty, java.util.Date bizDate) {
        // Fills candidates in their sorted order and returns what is left. With room of 10 and 15
        // and 20 to distribute, the first is filled to orderqty, 10 remain, the second gets +10
        // and 0 is returned.
        for (DynamicObject data : candidates) {
            if (distributableQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            // Records with no value in the entry's date field are passed over, so null-date
            // candidates sorted to the end receive nothing.
            if (dateField == null || dateField.isEmpty() || data.getDate(dateField) == null) {
                continue;
            }
            BigDecimal orderqty = data.getBigDecimal("orderqty");
            BigDecimal orderoutqty = data.getBigDecimal("orderoutqty");
            BigDecimal canWrite = orderqty.subtract(orderoutqty);
            if (canWrite.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            Map<String, Object> fieldMap =
                writeEntryDataMap.computeIfAbsent(data.getPkValue(), k -> new HashMap<>(2));
            // 无论全量还是部分写入，都把本次出货日期 bizDate 写入 actshipdate
            data.set("actshipdate", bizDate);
            fieldMap.put("actshipdate", bizDate);
            // When the room covers the rest, all of it goes here. Otherwise the record is capped
            // at orderqty, so orderoutqty never exceeds orderqty through this path.
            if (canWrite.compareTo(distributableQty) >= 0) {
                data.set("orderoutqty", orderoutqty.add(distributableQty));
                fieldMap.put("orderoutqty", orderoutqty.add(distributableQty));
                distributableQty = BigDecimal.ZERO;
            } else {
                data.set("orderoutqty", orderqty);
                fieldMap.put("orderoutqty", orderqty);
                distributableQty = distributableQty.subtract(canWrite);
            }
        }
        return distributableQty;
    }

    /**
     * 把源单行/目标单行中字段值统一为可比较的原子类型：
     * <ul>
     *     <li>BasedataProp → 取id（避免比较 DynamicObject 引用）</li>
     *     <li>DateProp → 取 epoch 毫秒</li>
     *     <li>其他 → 原值</li>
     * </ul>
     */
    private Object normalizeMatchValue(MainEntityType type, String field, Object val) {
        // Null base data and null dates become 0, matching the 0 that switchValue produces for
        // empty destination values, so both sides build the same key. Values that are already ids
        // pass through unchanged. With a null type, every value is returned as it is.
        if (type != null && type.getProperty(field) instanceof BasedataProp) {
            if (val == null) return 0;
            if (val instanceof DynamicObject) return ((DynamicObject)val).get("id");
            return val;
        }
        if (type != null && type.getProperty(field) instanceof DateProp) {
            if (val == null) return 0;
            if (val instanceof java.util.Date) return ((java.util.Date)val).getTime();
            return val;
        }
        return val;
    }

    /**
     * Builds a destination key part: base data gives its pk, dates give epoch milliseconds, and
     * both give 0 when empty. Other fields return their raw value, which Objects.toString turns
     * into "" when null.
     */
    private Object switchValue(MainEntityType type, DynamicObject d, String field) {
        if (type.getProperty(field) instanceof BasedataProp) {
            if (Objects.isNull(d.get(field))) {
                return 0;
            }
            return d.getDynamicObject(field).getPkValue();
        } else if (type.getProperty(field) instanceof DateProp) {
            if (Objects.isNull(d.get(field))) {
                return 0;
            }
            return d.getDate(field).getTime();
        } else {
            // 如果是字段，但不存在字段属性，就认为是.id属性
            if (Objects.isNull(d.get(field)) && field.contains(".id")) {
                return 0;
            } else {
                return d.get(field);
            }
        }
    }

    /** 安全获取日志可读值，避免对 DynamicObject 输出原始 BusinessData{...} toString */
    private Object safeLogValue(Object val) {
        // For base data objects this prefers a non-blank name, then a non-blank number, then the
        // pk. Strings, numbers, dates and booleans are returned unchanged.
        if (val == null) return null;
        if (val instanceof DynamicObject) {
            DynamicObject bdObj = (DynamicObject)val;
            Object name = bdObj.get("name");
            if (name != null && StringUtils.isNotBlank(name)) {
                return name;
            }
            Object number = bdObj.get("number");
            if (number != null && StringUtils.isNotBlank(number)) {
                return number;
            }
            return bdObj.getPkValue();
        }
        if (val instanceof String || val instanceof Number || val instanceof java.util.Date
            || val instanceof Boolean) {
            return val;
        }
        // Any other value is logged as text capped at 100 characters: a 150-character string
        // becomes its first 100 characters followed by "...".
        String str = val.toString();
        return str.length() > 100 ? str.substring(0, 100) + "..." : str;
    }

}
