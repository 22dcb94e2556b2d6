/*
 * Writes production start progress from source documents back onto order pool rows, then moves
 * those rows forward in order status. excuteStatusRule reads grouped source rows and builds a
 * filter that loads the matching target rows. It spreads each source row's started quantity over
 * those rows in status and date order through writeQtyForCandidates. It then applies the rule's
 * update actions, sets the status from the ordered status configuration, saves every loaded row
 * and records the outcome in the status log. normalizeMatchValue and switchValue turn source and
 * target values into the same key text so the two sides can be paired.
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
 * 开工反写规则数据提供
 */
public class StartedRuleDataProvider implements IStatusRuleDataProvider {

    private static final Log log = LogFactory.getLog(StartedRuleDataProvider.class);

    /**
     * Per target row primary key, holds the start quantity and actual start date written by
     * writeQtyForCandidates. Its size is compared before and after each source row to tell whether
     * anything was written. When it is empty at the end, the collected skip reasons are logged.
     * Nothing in this class clears it, so it keeps whatever was added on this instance.
     */
    private Map<Object /*pk*/, Map<String /*fieldname*/, Object>> writeEntryDataMap = new HashMap<>();
    /**
     * Per target row primary key, maps each field touched by an update-entry action to the
     * localized description of the rule that set it. It is used only for the log.
     */
    private Map<Object /*pk*/, Map<String /*fieldname*/, Object>> updateEntryDataMap = new HashMap<>();

    /**
     * Runs the whole rule for one submission. Any exception is recorded with status 0 and rethrown
     * wrapped in a RuntimeException.
     */
    public void excuteStatusRule(StatusRuleContext context, QFilter srcFilter){
        // 日志对象
        StausRuleLog statusLog = context.getStatusLog();
        // Execution time is stamped before the try, so it appears on both the success log and the
        // error log.
        statusLog.setExcutetime(new Date(System.currentTimeMillis()));
        // 来源、分组及复制的数据集，结束时关闭
        DataSet dataSet = null;
        DataSet gdataSet = null;
        DataSet copy = null;
        try {

            // 提取 srcid
            if (srcFilter != null) {
                // The source id for the log is the filter value itself when that is a Long. When
                // the value is an array whose first element is a Long, that first element is used.
                // Any other value leaves srcid unset.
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

            // 来源单据过滤条件
            QFilter switchFilter = StatusRuleFetchDataUtils.genSrcEntityQFilter(context.getSrcEntityType(), srcFilter, context.getRuleObj());
            // 当前单据所有行的匹配Key集合
            Set<String> currentBillMatchKeys = StatusRuleFetchDataUtils.collectCurrentBillMatchKeys(context.getRuleObj(), srcFilter, context.getDestEntityType());

            // Source rows come from the rule's model and the switched filter. Column names carry a
            // prefix up to the first underscore: matchentry for match columns and writeentry for
            // write-back columns. The stream filters below depend on these prefixes.
            dataSet = StatusRuleFetchDataUtils.getDataSetByModel(context.getRuleObj(), switchFilter);
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            String[] groupFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).toArray(String[]::new);
            RowMeta rowMeta = dataSet.getRowMeta();
            Map<String, String> mergeFieldMapping = StatusRuleFetchDataUtils.getMergeFieldMapping(context.getRuleObj());
            // Grouping by every match column leaves one row per distinct match key.
            // StatusRuleReduceGroupFunction combines the other columns of each group using the
            // merge mapping.
            gdataSet = dataSet.groupBy(groupFields).reduceGroup(new StatusRuleReduceGroupFunction(rowMeta, mergeFieldMapping));
            // gdataSet is read by the select below to build the target filter, and the copy is
            // walked later for the quantity write-back, so each pass reads its own rows.
            copy = gdataSet.copy();
            // This is the base target filter from the rule's desfiltertxt_tag setting; the match
            // conditions are ANDed onto it.
            QFilter filter = StatusRuleFetchDataUtils.getQFilter(context.getRuleObj(), "desfiltertxt_tag");

            String[] matchEntryFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).toArray(String[]::new);
            context.setMatchEntryFields(matchEntryFields);

            // 反写字段
            String[] writeEntryFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("writeentry")).toArray(String[]::new);
            context.setWriteEntryFields(writeEntryFields);

            // Dropping the prefix up to the first underscore gives the target field names, e.g.
            // matchentry_lot becomes lot. The order is the same as matchEntryFields, and key
            // building on both sides relies on that order.
            String[] matchFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).map(fieldName -> fieldName.substring(fieldName.indexOf("_") + 1)).toArray(String[]::new);
            context.setMatchFields(matchFields);

            String[] writeFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("writeentry")).map(fieldName -> fieldName.substring(fieldName.indexOf("_") + 1)).toArray(String[]::new);
            context.setWriteFields(writeFields);

            // 收集匹配条件
            QFilter orFilter = null;
            // Each grouped row becomes an AND of field = value over its match columns, and the
            // rows are ORed together. The load therefore fetches only targets that equal some
            // source key on every match field.
            try (DataSet selectDataSet = gdataSet.select(matchEntryFields)) {
                while (selectDataSet.hasNext()) {
                    Row row = selectDataSet.next();
                    String[] selectFieldNames = selectDataSet.getRowMeta().getFieldNames();
                    // 字段过滤条件，需要拼接为QFilter，拼接而成
                    QFilter tempFilter = null;
                    for (String fieldName : selectFieldNames) {
                        if (tempFilter == null) {
                            // Removing matchentry_ maps the column back to the target field name
                            // used in the filter.
                            tempFilter = new QFilter(fieldName.replace("matchentry_", ""), "=", row.get(fieldName));
                        } else {
                            tempFilter.and(new QFilter(fieldName.replace("matchentry_", ""), "=", row.get(fieldName)));
                        }
                    }
                    // 处理orFilter
                    if (orFilter == null) {
                        orFilter = tempFilter;
                    } else if(tempFilter != null){
                        orFilter.or(tempFilter);
                    }
                }
            }

            // With no grouped rows, orFilter stays null and no target row is loaded.
            if (orFilter != null) {
                filter.and(orFilter);
            }

            statusLog.setMatchcondition(filter.toString());

            // 根据 orderStatusCfg 构建推进规则所需的查询字段
            DynamicObject orderStatusCfg = context.getOrderStatusCfg();
            // Gathers the fields the status configuration reads, so the loaded target objects
            // carry them: each entry's status and date fields, plus every field referenced by its
            // condition formula.
            Set<String> statusSelectFields = new LinkedHashSet<>();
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
                    // 从推进条件中提取引用的字段
                    String condJson = cfgEntry.getString("statusconditiontxt_tag");
                    if (StringUtils.isNotBlank(condJson)) {
                        try {
                            // The condition is parsed here only to list its variables. A parse or
                            // build failure is swallowed and simply adds no fields.
                            CRCondition cond = SerializationUtils.fromJsonString(condJson, CRCondition.class);
                            GetFormulaValue gfv = new GetFormulaValue(
                                    (BillEntityType) context.getDestEntityType(),
                                    cond.buildFullFormula(context.getDestEntityType()),
                                    FunctionManage.get());
                            gfv.getVars().stream()
                                    .map(fieldVar -> fieldVar.getFieldProp().getName())
                                    .forEach(statusSelectFields::add);
                        } catch (Exception e) {
                            // 条件提取失败不影响主流程
                        }
                    }
                }
                // 推进规则需要读取和回填 orderstatus 字段
                statusSelectFields.add("orderstatus");
            }
            // 合并预收集的字段
            Set<String> allFields = new LinkedHashSet<>(Arrays.asList(context.getAllSelectFields()));
            // Fields the quantity write-back and date handling always need are added on top of the
            // preselected and status fields. The LinkedHashSet drops duplicates and keeps the
            // order.
            allFields.addAll(statusSelectFields);
            allFields.add("orderqty");
            allFields.add("orderstartqty");
            allFields.add("lot");
            allFields.add("actualstartdate");
            // 目标实体
            String entityName = context.getDestEntityType().getName();
            // Every target row is loaded once. This same array is changed by the write-back, the
            // update actions and the status pass, then saved as a whole.
            DynamicObject[] load = orFilter == null ? new DynamicObject[0] : BusinessDataServiceHelper.load(entityName, String.join(",", allFields), new QFilter[]{filter});
            // 记录目标单据ID
            statusLog.setTarids(Arrays.stream(load).map(l -> l.getString("id")).collect(Collectors.toList()));

            // Groups targets by match key: the switchValue results of matchFields joined by |. A
            // row whose match values are 1001 and L1 gets the key "1001|L1", and a source row must
            // produce the same text to find it.
            Map<String, List<DynamicObject>> dataMap = Arrays.stream(load)
                    .collect(Collectors.groupingBy(d -> Arrays.stream(matchFields)
                            .map(matchField -> Objects.toString(switchValue(context.getDestEntityType(), d, matchField), ""))
                            .collect(Collectors.joining("|"))));

            // 预构建配置条目列表和"开工"状态的顺序号
            List<DynamicObject> sortedCfgEntries = new ArrayList<>();
            // -1 marks that no entry has status number STARTED. Entries are sorted by statusseq
            // first, so the lowest-seq STARTED entry wins.
            int startedSeq = -1;
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntriesForBuild = orderStatusCfg.getDynamicObjectCollection("entryentity");
                sortedCfgEntries = new ArrayList<>(cfgEntriesForBuild);
                sortedCfgEntries.sort(Comparator.comparingInt(cfg -> cfg.getInt("statusseq")));
                for (DynamicObject cfgEntry : sortedCfgEntries) {
                    DynamicObject cfgStatus = cfgEntry.getDynamicObject("orderstatus");
                    // The status is identified by its number, so the text must equal STARTED
                    // exactly.
                    if (cfgStatus != null && "STARTED".equals(cfgStatus.getString("number"))) {
                        startedSeq = cfgEntry.getInt("statusseq");
                        break;
                    }
                }
            }
            // Final copies are made so the lambdas below can capture them.
            final List<DynamicObject> finalSortedCfgEntries = sortedCfgEntries;
            final int finalStartedSeq = startedSeq;

            // 用于在 lambda 中捕获匹配字段元数据
            final MainEntityType destType = context.getDestEntityType();
            // 收集未反写的原因
            final List<String> writeBackSkipReasons = new ArrayList<>();

            // 反写数量：根据匹配条件回写订单池相关字段
            while (copy.hasNext()) {

                // Each grouped source row is one write-back attempt. Every reason for skipping a
                // row is added to writeBackSkipReasons, except the current-bill filter, which
                // skips silently.
                Row row = copy.next();
                // Built with normalizeMatchValue from the matchentry_ columns in matchFields
                // order, so it equals the dataMap key of targets with the same values.
                String dataMapKey = Arrays.stream(matchFields)
                        .map(matchField -> Objects.toString(normalizeMatchValue(destType, matchField, row.get("matchentry_" + matchField)), ""))
                        .collect(Collectors.joining("|"));

                // 仅当 dataMapKey 属于当前提交单据的行时才处理
                if (!currentBillMatchKeys.isEmpty() && !currentBillMatchKeys.contains(dataMapKey)) {
                    // An empty currentBillMatchKeys means no restriction. Otherwise, rows whose
                    // key is not among the submitted bill's keys are skipped.
                    continue;
                }

                // These are the merged source started quantity and start date; a null quantity
                // counts as zero below.
                BigDecimal startQty = row.getBigDecimal("writeentry_orderstartqty");
                java.util.Date startDate = row.getDate("writeentry_actualstartdate");

                // For an unknown key, getOrDefault returns an empty list, which leads to the
                // unmatched reason below.
                List<DynamicObject> dynamicObjects = dataMap.getOrDefault(dataMapKey, new ArrayList<>(1));

                if (CollectionUtils.isEmpty(dynamicObjects)) {
                    String matchKeyDetail = Arrays.stream(matchFields)
                            .map(matchField -> matchField + "=" + Objects.toString(normalizeMatchValue(destType, matchField, row.get("matchentry_" + matchField)), ""))
                            .collect(Collectors.joining(", "));
                    writeBackSkipReasons.add(ResManager.loadKDString("来源行[匹配字段={0}][匹配Key={1}]未匹配到目标数据", "StartedRuleDataProvider_2", "mmc-mps-mservice", matchKeyDetail, dataMapKey));
                    continue;
                }

                // 未配置订单状态时跳过
                if (orderStatusCfg == null) {
                    writeBackSkipReasons.add(ResManager.loadKDString("来源行[匹配Key={0}]订单状态配置未配置(orderStatusCfg为空)", "StartedRuleDataProvider_3", "mmc-mps-mservice", dataMapKey));
                    continue;
                }
                // 未找到"开工"状态序号时跳过
                if (finalStartedSeq <= 0) {
                    // statusseq must be at least 1 for the backward walk below to visit anything,
                    // so a STARTED entry at seq 0 or below counts as missing.
                    writeBackSkipReasons.add(ResManager.loadKDString("来源行[匹配Key={0}]订单状态配置中未找到STARTED状态的状态顺序号", "StartedRuleDataProvider_4", "mmc-mps-mservice", dataMapKey));
                    continue;
                }

                // 可分配数量 = 来源开工数量 - 目标数据已开工数量合计
                BigDecimal totalExistingStartQty = BigDecimal.ZERO;
                // Quantity already started on all matched targets is subtracted, so rerunning the
                // same source total adds nothing. Source 100 with targets holding 20 and 10 leaves
                // 70 to distribute; source 30 with the same targets leaves 0 and is skipped.
                for (DynamicObject d : dynamicObjects) {
                    BigDecimal osq = d.getBigDecimal("orderstartqty");
                    if (osq != null) {
                        totalExistingStartQty = totalExistingStartQty.add(osq);
                    }
                }
                BigDecimal distributableQty = (startQty != null ? startQty : BigDecimal.ZERO)
                        .subtract(totalExistingStartQty);
                // A zero or negative remainder means the targets already hold at least the source
                // total.
                if (distributableQty.compareTo(BigDecimal.ZERO) <= 0) {
                    writeBackSkipReasons.add(ResManager.loadKDString("来源行[匹配Key={0}]可分配数量(源单合计{1}-已开工合计{2})<=0,无需反写", "StartedRuleDataProvider_6", "mmc-mps-mservice",
                            dataMapKey, startQty != null ? startQty.toPlainString() : "null", totalExistingStartQty.toPlainString()));
                    continue;
                }

                // 按 statusseq 从 STARTED(startedSeq) 向前遍历（seq >= 1 处理，0 跳过）
                int beforeWriteCount = writeEntryDataMap.size();
                BigDecimal beforeDistributableQty= distributableQty;
                // 统计所有遍历过的候选数据总数（不区分日期字段是否有值）
                int totalCandidateCount = 0;
                // Walks statuses from STARTED back to seq 1, filling STARTED targets first and
                // then earlier statuses until the quantity runs out. Seq 0 and seq numbers with no
                // entry are never written here.
                for (int seq = finalStartedSeq; seq >= 1 && distributableQty.compareTo(BigDecimal.ZERO) > 0; seq--) {
                    final int curSeq = seq;
                    // If several entries share this seq, only the first in sorted order is used.
                    DynamicObject matchCfgEntry = finalSortedCfgEntries.stream()
                            .filter(cfg -> cfg.getInt("statusseq") == curSeq)
                            .findFirst().orElse(null);
                    if (matchCfgEntry == null) {
                        continue;
                    }
                    String dateField = matchCfgEntry.getString("datefield");
                    // A status without a date field cannot order its candidates, so it is skipped.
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

                    // 筛选该状态下的候选数据
                    List<DynamicObject> statusCandidates = new ArrayList<>(dynamicObjects.size());
                    // Candidates are targets currently in this status that still have room,
                    // meaning orderqty - orderstartqty > 0, with nulls read as zero.
                    for (DynamicObject d : dynamicObjects) {
                        DynamicObject poolStatus = d.getDynamicObject("orderstatus");
                        if (poolStatus == null || !cfgStatusNumber.equals(poolStatus.getString("number"))) {
                            continue;
                        }
                        BigDecimal oq = d.getBigDecimal("orderqty");
                        BigDecimal osq = d.getBigDecimal("orderstartqty");
                        BigDecimal canWrite = (oq != null ? oq : BigDecimal.ZERO)
                                .subtract(osq != null ? osq : BigDecimal.ZERO);
                        if (canWrite.compareTo(BigDecimal.ZERO) > 0) {
                            statusCandidates.add(d);
                        }
                    }

                    if (statusCandidates.isEmpty()) {
                        continue;
                    }

                    // 累加候选数
                    totalCandidateCount += statusCandidates.size();

                    // 排序：日期升序 → 批次号升序
                    final String fDateField = dateField;
                    // Sorts by earliest date first and puts rows with no date last by comparing
                    // them as the largest Date. Ties are broken by lot text ascending, with a null
                    // lot treated as empty; equal dates with lots L2 and L1 put L1 first. The
                    // sorted list then goes to writeQtyForCandidates, which returns the quantity
                    // still left.
                    statusCandidates.sort((d1, d2) -> {
                        java.util.Date date1 = d1.getDate(fDateField);
                        java.util.Date date2 = d2.getDate(fDateField);
                        int dateCmp = (date1 != null ? date1 : new java.util.Date(Long.MAX_VALUE))
                                .compareTo(date2 != null ? date2 : new java.util.Date(Long.MAX_VALUE));
                        if (dateCmp != 0) {return dateCmp;}

                        String lot1 = d1.getString("lot");
                        String lot2 = d2.getString("lot");
                        return Objects.toString(lot1, "").compareTo(Objects.toString(lot2, ""));
                    });

                    // 反写数量
                    distributableQty = writeQtyForCandidates(statusCandidates, dateField, distributableQty, startDate);
                }

                // 记录匹配到数据但未反写的原因
                if (totalCandidateCount == 0) {
                    // No target in STARTED or an earlier status had remaining quantity.
                    writeBackSkipReasons.add(ResManager.loadKDString("来源行[匹配Key={0}]未在STARTED及前置状态(seq<={1})找到可反写的目标数据", "StartedRuleDataProvider_5", "mmc-mps-mservice", dataMapKey, finalStartedSeq));
                } else if (writeEntryDataMap.size() == beforeWriteCount) {
                    // The count includes candidates that writeQtyForCandidates later passed over
                    // for a null date. A nonzero count with no new write entry therefore means
                    // candidates existed but none took any quantity.
                    writeBackSkipReasons.add(ResManager.loadKDString("来源行[匹配Key={0}]全部{1}条候选目标行可反写数量(orderqty-orderstartqty)均<=0,未反写(待反写可分配数量={2})", "StartedRuleDataProvider_7", "mmc-mps-mservice", dataMapKey, totalCandidateCount, beforeDistributableQty.toPlainString()));
                }
            }

            // The rule's update entries; each entry's pk selects a precondition formula and a true
            // or false action from the context maps.
            DynamicObjectCollection updateEntry = (DynamicObjectCollection) context.getRuleFieldValue("updateentry");
            // 更新订单池数据
            for (DynamicObject entry : updateEntry) {
                // One row model per update entry is reused for every loaded row by switching its
                // row context.
                RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
                for (DynamicObject activeRow : load) {
                    rowModel.setRowContext(activeRow);
                    // A missing precondition counts as passed. A present one must return a
                    // Boolean, because the result is cast.
                    GetFormulaValue preFormulaValue = context.getPreRuleActionMap().getOrDefault(entry.getPkValue(), null);
                    // 前置条件为空或者前置条件成立
                    boolean pass = preFormulaValue == null || (boolean) preFormulaValue.getValue(rowModel);
                    if (pass) {
                        CRBizRuleAction ruleAction = context.getTrueRuleActionMap().getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null) {
                            ruleAction.doAction(rowModel, activeRow);
                            // For the log, every field the action touches is recorded with the
                            // action's rule description, not the value it set. Later actions on
                            // the same row and field overwrite earlier ones.
                            Map<String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), (key) -> new HashMap<>(2));
                            ruleAction.getFieldProps().forEach((fieldName, fieldProp) -> {
                                stringObjectMap.put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue());
                            });
                        }
                    } else {
                        // The false action runs only when a precondition exists and returned
                        // false.
                        CRBizRuleAction ruleAction = context.getFalseRuleActionMap().getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null) {
                            ruleAction.doAction(rowModel, activeRow);
                            Map<String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), (key) -> new HashMap<>(2));
                            ruleAction.getFieldProps().forEach((fieldName, fieldProp) -> {
                                stringObjectMap.put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue());
                            });
                        }
                    }
                }
            }

            // 反写订单状态
            // statusChangeMap: {poolRowId -> {targetStatusName -> changeDetail}}
            Map<String, Map<String, String>> statusChangeMap = new LinkedHashMap<>();
            // Entries are applied in ascending statusseq, and each match overwrites orderstatus. A
            // row matched by several entries ends with the last one's status, e.g. a row matched
            // at seq 1 and seq 3 gets the seq 3 status, while statusChangeMap still lists both.
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
                List<DynamicObject> sortedEntries = new ArrayList<>(cfgEntries);
                sortedEntries.sort(Comparator.comparingInt(cfg -> cfg.getInt("statusseq")));

                // statusseq=0 的配置发生状态变更后，不再处理 statusseq>0 的配置
                boolean suspended = false;
                // Once any seq 0 entry has changed a row, the first entry with seq above 0 ends
                // the loop. Entries with seq at or below 0 still run.
                for (DynamicObject cfgEntry : sortedEntries) {
                    int currentSeq = cfgEntry.getInt("statusseq");
                    // seq=0 的配置不受 suspended 限制
                    if (suspended && currentSeq > 0) {
                        break;
                    }
                    String statusField = cfgEntry.getString("statusfield");
                    if (statusField == null || statusField.isEmpty()) {
                        continue;
                    }
                    // statusChangeMap counts rows, so growth means a row not changed by earlier
                    // entries was changed now.
                    int beforeSize = statusChangeMap.size();
                    DynamicObject orderStatus = cfgEntry.getDynamicObject("orderstatus");
                    String conditionJson = cfgEntry.getString("statusconditiontxt_tag");

                    // 预加载条件公式
                    GetFormulaValue conditionFormula = null;
                    // If the condition fails to parse, this entry changes no row.
                    if (StringUtils.isNotBlank(conditionJson)) {
                        try {
                            CRCondition condition = SerializationUtils.fromJsonString(
                                    conditionJson, CRCondition.class);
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
                            // 条件公式判断
                            RowDataModel rowModel = new RowDataModel(
                                    context.getDestEntityType().getName(),
                                    context.getDestEntityType());
                            rowModel.setRowContext(activeRow);
                            Object condResult = conditionFormula.getValue(rowModel);
                            // Only a true Boolean result changes the row; null or any other result
                            // leaves the row as it is.
                            if (condResult instanceof Boolean && (Boolean) condResult) {
                                activeRow.set("orderstatus", orderStatus);
                                // Keyed by row pk text and then by status name, so each status a
                                // row reaches is logged once with the reason it matched.
                                statusChangeMap.computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>())
                                        .put(orderStatus != null ? orderStatus.getString("name") : "", ResManager.loadKDString("条件匹配", "StartedRuleDataProvider_0", "mmc-mps-mservice"));
                            }
                            // 条件不满足则保持当前状态，不影响 suspended
                        } else {
                            // 无条件公式，按 statusfield 直接判断
                            Object fieldValue = activeRow.get(statusField);
                            // Any non-null value whose text is neither empty nor blank sets the
                            // status, so a filled date or basedata field counts as reached.
                            if (fieldValue != null && !fieldValue.toString().isEmpty() && StringUtils.isNotBlank(fieldValue)) {
                                activeRow.set("orderstatus", orderStatus);
                                statusChangeMap.computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>())
                                        .put(orderStatus != null ? orderStatus.getString("name") : "", statusField + "=" + safeLogValue(fieldValue));
                            }
                        }
                        // 当前是 statusseq=0 且实际执行了状态变更时，挂起后续 statusseq>0 的配置
                        if (currentSeq == 0 && statusChangeMap.size() > beforeSize) {
                            // The flag is set inside the row loop, but it only takes effect at the
                            // next configuration entry, so this entry still finishes all rows.
                            suspended = true;
                        }
                    }
                }
            }
            // 保存
            SaveServiceHelper.update(load);
            // 设置成功日志
            statusLog.setExcutestatus("1");
            // 记录变更详情
            statusLog.setStatuschange(SerializationUtils.toJsonString(statusChangeMap));
            // The write and update maps are serialized whole, together with the status changes,
            // just after the loaded rows are saved.
            statusLog.setWritedetail(SerializationUtils.toJsonString(writeEntryDataMap));
            statusLog.setUpdatedetail(SerializationUtils.toJsonString(updateEntryDataMap));
            // 未反写任何数据时记录原因
            if (writeEntryDataMap.isEmpty()) {
                // When nothing was written, the reasons are joined one per line into the error
                // text and also logged as a warning. The run is still saved with status 1.
                String reasonMsg = writeBackSkipReasons.isEmpty()
                        ? ResManager.loadKDString("反写规则未触发:无来源行参与反写", "StartedRuleDataProvider_1", "mmc-mps-mservice")
                        : ResManager.loadKDString("反写规则未触发:{0}", "StartedRuleDataProvider_8", "mmc-mps-mservice", String.join("\n", writeBackSkipReasons));
                statusLog.setErrors(reasonMsg);
                log.warn(reasonMsg);
            }
            statusLog.saveSuccessLogs();
        } catch (Exception e) {
            // The error log is saved before rethrowing, so the failure is recorded before the
            // exception reaches the caller.
            statusLog.setExcutestatus("0");
            statusLog.setErrors(e);
            statusLog.saveErrorLogs();
            throw new RuntimeException(e);
        } finally {
            StatusRuleFetchDataUtils.close(dataSet, gdataSet, copy);
        }
    }

    /*
     * 根据候选数据行构造回写数量
     */
    private BigDecimal writeQtyForCandidates(List<DynamicObject> candidates, String dateField,
                                              BigDecimal distributableQty, java.util.Date startDate) {
        // Fills candidates in the given order and returns the quantity left; each candidate gets
        // min(remaining, orderqty - orderstartqty). With 70 remaining, a row of 50 with 20 started
        // takes 30 and reaches 50, leaving 40. A second row of 100 with 10 started then takes 40,
        // reaching 50, which leaves 0 and stops the loop.
        for (DynamicObject data : candidates) {
            if (distributableQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            // Rows with no value in the status date field are passed over, even though the caller
            // counted them as candidates.
            if (dateField == null || dateField.isEmpty() || data.getDate(dateField) == null) {
                continue;
            }

            // 计算可反写数量：订单总数量 - 开工数量
            BigDecimal orderqty = data.getBigDecimal("orderqty");
            BigDecimal orderstartqty = data.getBigDecimal("orderstartqty");
            BigDecimal canWrite = orderqty.subtract(orderstartqty);

            // A row that is already full contributes nothing and gets no log entry.
            if (canWrite.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            // A row is registered in the log map only when quantity is actually assigned to it.
            Map<String, Object> fieldMap = writeEntryDataMap.computeIfAbsent(data.getPkValue(), (key) -> new HashMap<>(2));
            // 反写数量：取 min(distributableQty, canWrite)，不超过订单总数量
            if (canWrite.compareTo(distributableQty) >= 0) {
                // Enough room: the whole remainder goes to this row, and nothing is left for later
                // rows.
                data.set("orderstartqty", orderstartqty.add(distributableQty));
                fieldMap.put("orderstartqty", orderstartqty.add(distributableQty));
                distributableQty = BigDecimal.ZERO;
            } else {
                // Not enough room: the row is filled up to orderqty and the rest carries on to the
                // next candidate.
                data.set("orderstartqty", orderqty);
                fieldMap.put("orderstartqty", orderqty);
                distributableQty = distributableQty.subtract(canWrite);
            }
            // 第一次赋值实际开工日期
            if (data.getBigDecimal("orderstartqty").compareTo(BigDecimal.ZERO) > 0
                    && data.getDate("actualstartdate") == null) {
                // The start date is set only when the row has none yet, so later runs keep the
                // first date.
                data.set("actualstartdate", startDate);
                fieldMap.put("actualstartdate", startDate);
            }
        }
        return distributableQty;
    }

    /**
     * 标准的属性值转化
     */
    private Object normalizeMatchValue(MainEntityType type, String field, Object val) {
        // Turns a source column value into key form: basedata becomes its id, dates become epoch
        // milliseconds, and a null basedata or date becomes 0, matching switchValue on the target
        // side. A basedata value that is already an id is returned as it is.
        if (type != null && type.getProperty(field) instanceof BasedataProp) {
            if (val == null) {
                return 0;
            }
            if (val instanceof DynamicObject) {
                return ((DynamicObject) val).get("id");
            }
            return val;
        }
        if (type != null && type.getProperty(field) instanceof DateProp) {
            if (val == null) {
                return 0;
            }
            if (val instanceof java.util.Date) {
                return ((java.util.Date) val).getTime();
            }
            return val;
        }
        return val;
    }
    // 单据匹配字段值转化
    private Object switchValue(MainEntityType type, DynamicObject d, String field) {
        // Target side of key building. Basedata gives the referenced row's pk, dates give epoch
        // milliseconds, and a null in either gives 0. Other fields give the raw value, or 0 when
        // null and the field path contains .id. Unlike normalizeMatchValue, it reads type without
        // a null check.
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
            if (Objects.isNull(d.get(field)) && field.contains(".id")) {
                return 0;
            }
            return d.get(field);
        }
    }

    /**
     * 安全获取字段值用于日志记录，处理基础资料等复杂对象
     */
    private Object safeLogValue(Object val) {
        if (val == null) {
            return null;
        }
        // A basedata object logs its name first, then its number, and its pk when both are blank.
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
        // 对于基本类型（Long, String, BigDecimal, Integer, Date, Boolean等），直接返回
        if (val instanceof String || val instanceof Number || val instanceof java.util.Date || val instanceof Boolean) {
            // Simple values pass through unchanged, so dates and numbers keep their type in the
            // serialized log.
            return val;
        }
        // 其他类型转为字符串，限制长度，避免大文本导致日志过大
        String str = val.toString();
        // Longer text is cut to its first 100 characters with ... appended, so a 150-character
        // string logs as 103 characters.
        return str.length() > 100 ? str.substring(0, 100) + "..." : str;
    }
}
