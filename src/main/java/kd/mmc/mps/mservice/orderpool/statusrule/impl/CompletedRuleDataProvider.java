/*
 * Spreads a summed completion quantity from source documents across matching target pool orders,
 * then applies the configured field rules and status rules, saves the targets and logs the run.
 * Source rows are grouped by their matchentry columns. The grouped values become an OR filter that
 * loads the targets, and the targets are keyed by the same values joined with "|". For each group,
 * the quantity not yet recorded is handed out from the COMPLETED status sequence downwards,
 * earliest date first. The two instance maps gather per-target changes over the run, are never
 * cleared here, and are serialized into the status log at the end.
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
 * Stateful provider: the write and update detail maps live on the instance, so each run adds to
 * whatever earlier runs on the same instance left in them.
 */
public class CompletedRuleDataProvider implements IStatusRuleDataProvider {

    private static final Log log = LogFactory.getLog(CompletedRuleDataProvider.class);

    /**
     * Target primary key to the field values written by the allocation (actsbmtdate and
     * orderendqty); saved as the log's write detail.
     */
    private Map<Object, Map<String, Object>> writeEntryDataMap = new HashMap<>();

    /**
     * Target primary key to field name, with the description of the business rule that set that
     * field as the value; saved as the log's update detail.
     */
    private Map<Object, Map<String, Object>> updateEntryDataMap = new HashMap<>();

    /**
     * Runs the whole rule inside one try: any exception sets status "0", saves the error log and
     * is rethrown wrapped in a RuntimeException, so callers always see the failure.
     */
    @Override
    public void excuteStatusRule(StatusRuleContext context, QFilter srcFilter) {
        StausRuleLog statusLog = context.getStatusLog();
        statusLog.setExcutetime(new Date(System.currentTimeMillis()));
        // 来源、分组及复制的数据集，结束时关闭
        DataSet dataSet = null;
        DataSet gdataSet = null;
        DataSet copy = null;
        try {
            // The source id is logged only when the filter value is a Long, or an array whose
            // first element is a Long; any other shape leaves it unset.
            if (srcFilter != null) {
                Object val = srcFilter.getValue();
                if (val instanceof Long) {
                    statusLog.setSrcid((Long) val);
                } else if (val instanceof Object[]) {
                    Object[] arr = (Object[]) val;
                    if (arr.length > 0 && arr[0] instanceof Long) {
                        statusLog.setSrcid((Long) arr[0]);
                    }
                }
            }
            QFilter switchFilter = StatusRuleFetchDataUtils.genSrcEntityQFilter(context.getSrcEntityType(), srcFilter, context.getRuleObj());
            //当前指定单据的匹配值集合，用于按单过滤
            Set<String> currentBillMatchKeys = StatusRuleFetchDataUtils.collectCurrentBillMatchKeys(
                    context.getRuleObj(), srcFilter, context.getDestEntityType());
            // Source rows are fetched through the rule's model, narrowed by the switched source
            // filter built just above.
            dataSet = StatusRuleFetchDataUtils.getDataSetByModel(context.getRuleObj(), switchFilter);
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            String[] groupFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).toArray(String[]::new);
            RowMeta rowMeta = dataSet.getRowMeta();
            Map<String, String> mergeFieldMapping = StatusRuleFetchDataUtils.getMergeFieldMapping(context.getRuleObj());
            // Grouping by every matchentry column, reduced with the merge mapping, yields one row
            // per distinct match combination, carrying the merged writeentry values.
            gdataSet = dataSet.groupBy(groupFields).reduceGroup(new StatusRuleReduceGroupFunction(rowMeta, mergeFieldMapping));
            //重新复制一个DataSet,用于后续遍历分配完工数
            copy = gdataSet.copy();
            //创建目标单据的查询条件
            QFilter filter = StatusRuleFetchDataUtils.getQFilter(context.getRuleObj(), "desfiltertxt_tag");
            //创建匹配项字段
            String[] matchEntryFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).toArray(String[]::new);

            context.setMatchEntryFields(matchEntryFields);

            String[] writeEntryFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("writeentry")).toArray(String[]::new);
            context.setWriteEntryFields(writeEntryFields);

            // Drops everything up to and including the first underscore, so "matchentry_material"
            // becomes "material"; these names are used on the target entity.
            String[] matchFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).map(fieldName -> fieldName.substring(fieldName.indexOf("_") + 1)).toArray(String[]::new);
            context.setMatchFields(matchFields);

            String[] writeFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("writeentry")).map(fieldName -> fieldName.substring(fieldName.indexOf("_") + 1)).toArray(String[]::new);
            context.setWriteFields(writeFields);

            // Each grouped row becomes an AND of field = value over its match columns, and the
            // rows are ORed. Two rows (material=1, lot=A) and (material=2, lot=B) give (material=1
            // AND lot=A) OR (material=2 AND lot=B). With no rows, orFilter stays null and no target
            // is loaded.
            QFilter orFilter = null;
            //遍历分组后的汇总数据，生成最终过滤条件。
            try (DataSet selectDataSet = gdataSet.select(matchEntryFields)) {
                while (selectDataSet.hasNext()) {
                    Row row = selectDataSet.next();
                    String[] selectFieldNames = selectDataSet.getRowMeta().getFieldNames();
                    QFilter tempFilter = null;
                    for (String fieldName : selectFieldNames) {
                        if (tempFilter == null) {
                            tempFilter = new QFilter(fieldName.replace("matchentry_", ""), "=", row.get(fieldName));
                        } else {
                            tempFilter.and(new QFilter(fieldName.replace("matchentry_", ""), "=", row.get(fieldName)));
                        }
                    }
                    if (orFilter == null) {
                        orFilter = tempFilter;
                    } else {
                        if (tempFilter != null) {
                            orFilter.or(tempFilter);
                        }
                    }
                }
            }
            if (orFilter != null) {
                filter.and(orFilter);
            }

            statusLog.setMatchcondition(filter.toString());

            DynamicObject orderStatusCfg = context.getOrderStatusCfg();

            //构建查询目标单据的查询字段，包含规则配置中的字段和数量、批号等字段
            Set<String> statusSelectFields = new LinkedHashSet<>();
            // Collects the status field, date field and every variable in each status condition,
            // so that the status pass below can evaluate them on the loaded objects. A condition
            // that fails to parse adds no fields.
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
                for (DynamicObject cfgEntry : cfgEntries) {
                    String sf = cfgEntry.getString("statusfield");
                    if (sf != null && !sf.isEmpty()) {
                        statusSelectFields.add(sf);
                    }
                    String df = cfgEntry.getString("datefield");
                    if (df != null && !df.isEmpty()) {
                        statusSelectFields.add(df);
                    }
                    String condJson = cfgEntry.getString("statusconditiontxt_tag");
                    if (StringUtils.isNotBlank(condJson)) {
                        try {
                            CRCondition cond = SerializationUtils.fromJsonString(condJson, CRCondition.class);
                            GetFormulaValue gfv = new GetFormulaValue(
                                    (BillEntityType) context.getDestEntityType(),
                                    cond.buildFullFormula(context.getDestEntityType()),
                                    FunctionManage.get());
                            gfv.getVars().stream().map(p -> p.getFieldProp().getName()).forEach(statusSelectFields::add);
                        } catch (Exception e) {
                            // 忽略，条件表达式解析失败不影响主流程
                        }
                    }
                }
                statusSelectFields.add("orderstatus");
            }
            Set<String> allFields = new LinkedHashSet<>(Arrays.asList(context.getAllSelectFields()));
            allFields.addAll(statusSelectFields);
            // Quantity, completed quantity and lot are always loaded because the allocation and
            // the candidate sort read them.
            allFields.add("orderqty");
            allFields.add("orderendqty");
            allFields.add("lot");
            String entityName = context.getDestEntityType().getName();
            DynamicObject[] load = orFilter == null ? new DynamicObject[0] : BusinessDataServiceHelper.load(entityName, String.join(",", allFields), new QFilter[]{filter});
            //保存本次日志关联的目标单据id
            statusLog.setTarids(Arrays.stream(load).map(l -> l.getString("id")).collect(Collectors.toList()));

            // Each target is keyed by its match field values, converted by switchValue and joined
            // with "|", for example "1001|0" for a basedata pk 1001 and an empty date. These keys
            // must equal the ones built from grouped rows with normalizeMatchValue, or a group
            // finds no targets.
            Map<String, List<DynamicObject>> dataMap = Arrays.stream(load).collect(Collectors.groupingBy(d -> Arrays.stream(matchFields)
                    .map(m -> Objects.toString(switchValue(context.getDestEntityType(), d, m), ""))
                    .collect(Collectors.joining("|"))));
            // With no targets loaded, the method returns before saving, so neither the success log
            // nor the error log is written.
            if (dataMap.isEmpty()) {
                return;
            }

            //提前计算排序后的状态配置列表及完工状态的statusseq，避免在循环中重复计算
            List<DynamicObject> sortedCfgEntries = new ArrayList<>();
            // Stays -1 when no config entry's status number is "COMPLETED", and the allocation
            // check below then skips every group.
            int completedSeq = -1;
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntriesForBuild = orderStatusCfg.getDynamicObjectCollection("entryentity");
                sortedCfgEntries = new ArrayList<>(cfgEntriesForBuild);
                // Entries are ordered by statusseq, so the first COMPLETED entry found is the one
                // with the lowest sequence.
                sortedCfgEntries.sort(Comparator.comparingInt(e -> e.getInt("statusseq")));
                for (DynamicObject cfgEntry : sortedCfgEntries) {
                    DynamicObject cfgStatus = cfgEntry.getDynamicObject("orderstatus");
                    if (cfgStatus != null && "COMPLETED".equals(cfgStatus.getString("number"))) {
                        completedSeq = cfgEntry.getInt("statusseq");
                        break;
                    }
                }
            }
            //lambda使用的副本，保证effectively-final
            final List<DynamicObject> finalSortedCfgEntries = sortedCfgEntries;
            final int finalCompletedSeq = completedSeq;
            //遍历汇总后的数据，对目标单据分配完工数量
            MainEntityType destType = context.getDestEntityType();
            // One iteration per grouped source row. Each row is matched to its targets by key and
            // then allocated.
            while (copy.hasNext()) {
                Row row = copy.next();
                // Grouped values are normalized the same way switchValue treats target values, so
                // basedata columns compare by id and date columns by millisecond timestamp.
                String dataMapKey = Arrays.stream(matchFields)
                        .map(m -> Objects.toString(normalizeMatchValue(destType, m, row.get("matchentry_" + m)), ""))
                        .collect(Collectors.joining("|"));

                // 如果当前存在单据标识，则只处理当前选中的单据
                if (!currentBillMatchKeys.isEmpty() && !currentBillMatchKeys.contains(dataMapKey)) {
                    continue;
                }

                // The merged source completion quantity and submit date; the date is stamped on
                // every target that receives quantity.
                BigDecimal writeQty = row.getBigDecimal("writeentry_orderendqty");
                java.util.Date bizDate = row.getDate("writeentry_actsbmtdate");
                List<DynamicObject> dynamicObjects = dataMap.getOrDefault(dataMapKey, new ArrayList<>(1));
                if (CollectionUtils.isNotEmpty(dynamicObjects) && orderStatusCfg != null && finalCompletedSeq > 0) {
                    //按FIFO顺序逐seq分配完工数，直到数量用完
                    BigDecimal totalExistingEndQty = BigDecimal.ZERO;
                    for (DynamicObject d : dynamicObjects) {
                        BigDecimal oeq = d.getBigDecimal("orderendqty");
                        if (oeq != null) {
                            totalExistingEndQty = totalExistingEndQty.add(oeq);
                        }
                    }
                    BigDecimal distributableQty = (writeQty != null ? writeQty : BigDecimal.ZERO)
                            .subtract(totalExistingEndQty);
                    if (distributableQty.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    //按seq倒序遍历
                    for (int seq = finalCompletedSeq; seq >= 1 && distributableQty.compareTo(BigDecimal.ZERO) > 0; seq--) {
                        final int curSeq = seq;
                        // Sequence numbers with no config entry, no date field or no status number
                        // are skipped, and the walk moves on to the next lower sequence.
                        DynamicObject matchCfgEntry = finalSortedCfgEntries.stream()
                                .filter(e -> e.getInt("statusseq") == curSeq).findFirst().orElse(null);
                        if (matchCfgEntry == null) {
                            continue;
                        }
                        String dateField = matchCfgEntry.getString("datefield");
                        if (dateField == null || dateField.isEmpty()) {
                            continue;
                        }
                        DynamicObject cfgOrderStatus = matchCfgEntry.getDynamicObject("orderstatus");
                        if (cfgOrderStatus == null) {
                            continue;
                        }
                        String cfgStatusNumber = cfgOrderStatus.getString("number");
                        if (cfgStatusNumber == null || cfgStatusNumber.isEmpty()) {
                            continue;
                        }
                        //收集当前seq对应的候选PP单据（状态匹配 且 还有可分配余量）
                        List<DynamicObject> statusCandidates = new ArrayList<>(dynamicObjects.size());
                        for (DynamicObject d : dynamicObjects) {
                            DynamicObject poolStatus = d.getDynamicObject("orderstatus");
                            if (poolStatus == null || !cfgStatusNumber.equals(poolStatus.getString("number"))) {
                                continue;
                            }
                            BigDecimal oq = d.getBigDecimal("orderqty");
                            BigDecimal oeq = d.getBigDecimal("orderendqty");
                            BigDecimal canWrite = (oq != null ? oq : BigDecimal.ZERO)
                                    .subtract(oeq != null ? oeq : BigDecimal.ZERO);
                            if (canWrite.compareTo(BigDecimal.ZERO) > 0) {
                                statusCandidates.add(d);
                            }
                        }
                        if (statusCandidates.isEmpty()) {
                            continue;
                        }
                        //按datefield升序排序，null排末尾，再按lot字典序升序打破平局
                        String fDateField = dateField;
                        // A null date compares as Long.MAX_VALUE and so sorts last; equal dates
                        // fall back to the lot string, with a null lot read as "". Null-dated
                        // candidates are later skipped by writeQtyForCandidates.
                        statusCandidates.sort((d1, d2) -> {
                            java.util.Date date1 = d1.getDate(fDateField);
                            java.util.Date date2 = d2.getDate(fDateField);
                            java.util.Date nullMax = new java.util.Date(Long.MAX_VALUE);
                            int dateCmp = (date1 != null ? date1 : nullMax).compareTo(date2 != null ? date2 : nullMax);
                            if (dateCmp != 0) {
                                return dateCmp;
                            }
                            //日期相同时按lot字典序排序
                            String lot1 = d1.getString("lot");
                            String lot2 = d2.getString("lot");
                            return Objects.toString(lot1, "").compareTo(Objects.toString(lot2, ""));
                        });
                        //遍历有序候选列表，按写入数分配
                        distributableQty = writeQtyForCandidates(statusCandidates, dateField, distributableQty, bizDate);
                    }
                }

            }
            //无论是匹配还是未匹配都需要进行其他字段设置
            DynamicObjectCollection updateEntry = (DynamicObjectCollection) context.getRuleFieldValue("updateentry");
            for (DynamicObject entry : updateEntry) {
                //构建实际单据的上下文然后执行规则设置值
                RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
                for (DynamicObject activeRow : load) {
                    rowModel.setRowContext(activeRow);
                    // The pre-condition formula is looked up by the update entry's pk; when there
                    // is none, the true action applies to every row.
                    GetFormulaValue preFormulaValue = context.getPreRuleActionMap().getOrDefault(entry.getPkValue(), null);
                    boolean pass = (preFormulaValue == null) || (Boolean) preFormulaValue.getValue(rowModel);
                    if (pass) {
                        //匹配项做真规则设置
                        CRBizRuleAction ruleAction = context.getTrueRuleActionMap().getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null) {
                            ruleAction.doAction(rowModel, activeRow);
                            // Each field the action touches is logged with the rule's localized
                            // description, not with the field's new value.
                            Map<String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k -> new HashMap<>(2));
                            ruleAction.getFieldProps().forEach((fieldName, fieldProp) -> {
                                stringObjectMap.put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue());
                            });
                        }
                    } else {
                        //未匹配项做假设置
                        CRBizRuleAction ruleAction = context.getFalseRuleActionMap().getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null) {
                            ruleAction.doAction(rowModel, activeRow);
                            Map<String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k -> new HashMap<>(2));
                            ruleAction.getFieldProps().forEach((fieldName, fieldProp) -> {
                                stringObjectMap.put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue());
                            });
                        }
                    }
                }
            }
            //按statusseq升序处理状态配置行，满足条件或状态字段有值时设置订单状态；seq为0的状态命中后不再处理后续状态
            Map<String, Map<String, String>> statusChangeMap = new LinkedHashMap<>();
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
                List<DynamicObject> sortedEntries = new ArrayList<>(cfgEntries);
                sortedEntries.sort(Comparator.comparingInt(e -> e.getInt("statusseq")));

                // Becomes true once a seq 0 entry matches a target not already in the change map.
                // All later entries with seq above 0 are then skipped, while further seq 0 or
                // negative entries still run.
                boolean suspended = false;
                for (DynamicObject cfgEntry : sortedEntries) {
                    int currentSeq = cfgEntry.getInt("statusseq");
                    if (suspended && currentSeq > 0) {
                        break;
                    }
                    String statusField = cfgEntry.getString("statusfield");
                    if (statusField == null || statusField.isEmpty()) {
                        continue;
                    }
                    // Counts distinct targets in the map, so a seq 0 hit on a target already
                    // recorded does not grow it and does not suspend.
                    int beforeSize = statusChangeMap.size();
                    DynamicObject orderStatus = cfgEntry.getDynamicObject("orderstatus");
                    String conditionJson = cfgEntry.getString("statusconditiontxt_tag");
                    // 只解析一次条件公式，避免循环内重复创建
                    GetFormulaValue conditionFormula = null;
                    if (StringUtils.isNotBlank(conditionJson)) {
                        try {
                            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                            conditionFormula = new GetFormulaValue(
                                    (BillEntityType) context.getDestEntityType(),
                                    condition.buildFullFormula(context.getDestEntityType()),
                                    FunctionManage.get());
                        } catch (Exception e) {
                            // 条件解析失败时不推进此状态
                            continue;
                        }
                    }
                    for (DynamicObject activeRow : load) {
                        if (conditionFormula != null) {
                            RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
                            rowModel.setRowContext(activeRow);
                            Object condResult = conditionFormula.getValue(rowModel);
                            // Only a Boolean true counts as a match; null or any other result
                            // leaves the status unchanged.
                            if (condResult instanceof Boolean && (Boolean) condResult) {
                                activeRow.set("orderstatus", orderStatus);
                                statusChangeMap
                                        .computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>())
                                        .put(orderStatus != null ? orderStatus.getString("name") : "",
                                                ResManager.loadKDString("条件匹配", "CompletedRuleDataProvider_0", "mmc-mps-mservice"));
                            }
                        } else {
                            // 无条件：检查目标字段是否有值，有值则匹配
                            Object fieldValue = activeRow.get(statusField);
                            if (fieldValue != null && !fieldValue.toString().isEmpty()
                                    && StringUtils.isNotBlank(fieldValue)) {
                                activeRow.set("orderstatus", orderStatus);
                                statusChangeMap
                                        .computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>())
                                        .put(orderStatus != null ? orderStatus.getString("name") : "",
                                                statusField + "=" + safeLogValue(fieldValue));
                            }
                        }
                        if (currentSeq == 0 && statusChangeMap.size() > beforeSize) {
                            suspended = true;
                        }
                    }
                }
            }
            // Every loaded target is saved, including ones left unchanged by allocation, rules and
            // status.
            SaveServiceHelper.update(load);
            statusLog.setExcutestatus("1");
            // The change maps are serialized as JSON into the log before it is saved as a success.
            statusLog.setStatuschange(SerializationUtils.toJsonString(statusChangeMap));
            statusLog.setWritedetail(SerializationUtils.toJsonString(writeEntryDataMap));
            statusLog.setUpdatedetail(SerializationUtils.toJsonString(updateEntryDataMap));
            statusLog.saveSuccessLogs();
        } catch (Exception e) {
            statusLog.setExcutestatus("0");
            statusLog.setErrors(e);
            statusLog.saveErrorLogs();
            throw new RuntimeException(e);
        } finally {
            StatusRuleFetchDataUtils.close(dataSet, gdataSet, copy);
        }
    }

    /**
     * 遍历已排序的候选PP单据列表，按写入数依次分配完工数。
     */
    private BigDecimal writeQtyForCandidates(List<DynamicObject> candidates, String dateField,
                                              BigDecimal distributableQty, java.util.Date bizDate) {
        // Fills candidates in their sorted order and returns whatever quantity is still left after
        // the last one.
        for (DynamicObject data : candidates) {
            if (distributableQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            // Candidates without a value in the sequence's date field take nothing, even though
            // the sort placed them last.
            if (dateField == null || dateField.isEmpty()) {
                continue;
            }
            if (data.getDate(dateField) == null) {
                continue;
            }
            BigDecimal orderqty = data.getBigDecimal("orderqty");
            BigDecimal orderendqty = data.getBigDecimal("orderendqty");
            // Open quantity on this candidate; orderqty and orderendqty are read here without the
            // null defaults used when the candidates were chosen.
            BigDecimal canWrite = orderqty.subtract(orderendqty);
            if (canWrite.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // The submit date is stamped on every candidate that takes quantity and is recorded in
            // the write detail next to the new completed quantity.
            Map<String, Object> fieldMap = writeEntryDataMap.computeIfAbsent(data.getPkValue(), k -> new HashMap<>(2));
            data.set("actsbmtdate", bizDate);
            fieldMap.put("actsbmtdate", bizDate);
            // Example: 70 to hand out. A candidate with qty 50 and end 20 can take 30, so it is
            // filled to 50 and 40 remains. The next, with qty 60 and end 0, can take 60 ≥ 40, so
            // its end becomes 40 and the remainder is 0.
            if (canWrite.compareTo(distributableQty) >= 0) {
                data.set("orderendqty", orderendqty.add(distributableQty));
                fieldMap.put("orderendqty", orderendqty.add(distributableQty));
                distributableQty = BigDecimal.ZERO;
            } else {
                data.set("orderendqty", orderqty);
                fieldMap.put("orderendqty", orderqty);
                distributableQty = distributableQty.subtract(canWrite);
            }
        }
        return distributableQty;
    }

    /**
     * 规范化匹配字段值，使其与目标单据分组键的取值方式一致。
     * 基础资料字段统一返回主键ID（Object，保留原始类型），日期字段统一返回时间戳（long）。
     */
    private Object normalizeMatchValue(MainEntityType type, String field, Object val) {
        // Basedata columns compare by id: null becomes 0 and an object becomes its "id", matching
        // switchValue's pk and 0 for a null reference.
        if (type != null && type.getProperty(field) instanceof BasedataProp) {
            if (val == null) {
                return 0;
            } else if (val instanceof DynamicObject) {
                return ((DynamicObject) val).get("id");
            } else {
                return val;
            }
        } else if (type != null && type.getProperty(field) instanceof DateProp) {
            // Date columns compare by epoch milliseconds, with null as 0; a value that is already
            // not a Date is passed through unchanged.
            if (val == null) {
                return 0;
            }
            if (val instanceof java.util.Date) {
                return ((java.util.Date) val).getTime();
            }
            return val;
        } else {
            // Any other column is passed through, and a null becomes "" when the key is joined.
            return val;
        }
    }


    /**
     * Turns a target field into a key part: basedata gives its pk and a date gives epoch
     * milliseconds, with null as 0 for both. Other fields return the raw value; null becomes 0
     * only when the field name contains ".id", otherwise the key gets "".
     */
    private Object switchValue(MainEntityType type, DynamicObject d, String field) {
         if(type.getProperty(field) instanceof BasedataProp){
            return Objects.isNull(d.get(field)) ? 0 : d.getDynamicObject(field).getPkValue();
        }else if(type.getProperty(field) instanceof DateProp){
            return Objects.isNull(d.get(field)) ? 0 : d.getDate(field).getTime();
        }else{
            return Objects.isNull(d.get(field)) && field.contains(".id") ? 0 : d.get(field);
        }


    }

    /**
     * 将可能的 DynamicObject（如基础资料字段）转换为可序列化的安全值。
     */
    private Object safeLogValue(Object val) {
        // Gives a loggable form of a status field value: a basedata object shows its name, then
        // its number if the name is blank, then its pk.
        if (val == null) {
            return null;
        }
        if (val instanceof DynamicObject) {
            DynamicObject bdObj = (DynamicObject) val;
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
        // Plain strings, numbers, dates and booleans are kept as they are, since the JSON
        // serializer can write them directly.
        if (val instanceof String || val instanceof Number || val instanceof java.util.Date || val instanceof Boolean) {
            return val;
        }
        // Any other type is logged by its string form, cut to 100 characters with "..." appended.
        String str = val.toString();
        return str.length() > 100 ? str.substring(0, 100) + "..." : str;
    }
}
