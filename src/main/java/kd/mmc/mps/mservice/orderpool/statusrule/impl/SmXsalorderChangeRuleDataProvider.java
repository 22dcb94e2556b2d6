/*
 * Turns a loaded sales-order change document into one batch order-change document.
 * excuteStatusRule reads the change document's entries and the change log of the source sales
 * order, and keeps entries whose change type is C or whose change type is B with a logged qty or
 * deliverydate change. It then loads the order pool rows whose srcbillid and srcbillentryid match
 * those entries. buildBatchOrder and createEntry copy each matched pool row into one batch entry,
 * overlaying the source quantity and delivery date, and the result is saved and then run through
 * the save operation. Every exit path writes to the StausRuleLog taken from the context.
 */
package kd.mmc.mps.mservice.orderpool.statusrule.impl;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.helper.ChangeLogHelper;
import kd.mmc.mps.mservice.orderpool.StausRuleLog;
import kd.mmc.mps.mservice.orderpool.statusrule.IStatusRuleDataProvider;
import kd.mmc.mps.mservice.orderpool.statusrule.StatusRuleContext;

/**
 * 销售订单变更 - 订单池状态规则数据提供者
 * 将销售订单变更单中的变更信息转化为批量订单变更单（mps_batchxorderpoolmodel）
 *
 * 流程：
 * 1. 从变更日志中获取源销售订单各分录变更的字段
 * 2. 筛选取消（C）或数量/交货日期有变更（B）的分录，得到源分录ID（srcbillentryid）
 * 3. 按 srcbillid + srcbillentryid 匹配订单池（mps_orderpoolmodel）
 * 4. 使用匹配的订单池数据构建并保存批量订单变更单（mps_batchxorderpoolmodel）
 */
public class SmXsalorderChangeRuleDataProvider implements IStatusRuleDataProvider {

    /**
     * Shared logger; it records the failure in excuteStatusRule and every field that safeSet
     * skips.
     */
    private static final Log log = LogFactory.getLog(SmXsalorderChangeRuleDataProvider.class);

    private static final String ENTITY_SM_XSALORDER = "sm_xsalorder";
    private static final String ENTITY_MPS_BATCHXORDERPOOLMODEL = "mps_batchxorderpoolmodel";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String MODULE_NAME = "mmc-mps-mservice";
    /**
     * Name of the entry collection on the change document, and also the top-level key whose
     * per-row field lists are read from the change log map.
     */
    private static final String SRC_ENTRY_ENTITY = "billentry";

    /** 需要同步的公共字段（订单池模型和批量订单池模型共有的字段，不含 orderid） */
    private static final String[] COMMON_FIELDS = {
            "material", "reqorg", "supplyorg", "bizdate", "orderno",
            "orderseq", "lot", "priority", "ordertype", "reqtype",
            "orderstatus", "configuredcode", "auxiliaryattribute",
            "tracknumber", "materialversion", "orderqty",
            "reqshipdate", "expectshipdate", "actshipdate",
            "reqsbmtdate", "expectsbmtdate", "actsbmtdate",
            "deliverleadtime", "projectcode", "wbscode",
            "planworkcenter", "planstartdate", "planfinishdate",
            "salesman", "srcbillentity", "srcbillid", "srcbillentryid"
    };

    /** 字段名称映射：模型字段名 → 字段key（仅辅助属性需要映射，其他字段名称和字段key一致） */
    private static final Map<String, String> FIELD_KEY_MAPPING = new HashMap<>(2);
    static {
        // Only the key auxiliaryattribute is renamed when copying into a batch entry (it becomes
        // auxpty); every other common field keeps its own name, because getOrDefault falls back to
        // the key itself.
        FIELD_KEY_MAPPING.put("auxiliaryattribute", "auxpty");
    }

    /** 需要特殊处理（取pkValue）的基础资料字段 */
    private static final Set<String> BASE_DATA_FIELDS = new HashSet<>(Arrays.asList(
            "material", "reqorg", "supplyorg", "ordertype", "reqtype", "orderstatus",
            "configuredcode", "tracknumber", "materialversion",
            "projectcode", "wbscode", "planworkcenter", "salesman","srcbillentity"
    ));

    /** 加载订单池时需要读取的字段 */
    private static final String LOAD_SELECT_FIELDS;
    static {
        // Built after COMMON_FIELDS in the same class initialisation, so the string is
        // "billno,material,reqorg,…,srcbillentryid"; billno is added because createEntry copies it
        // into xsbillno.
        LOAD_SELECT_FIELDS = "billno," + String.join(",", COMMON_FIELDS);
    }

    /**
     * Runs the whole rule and records its outcome in the context's status log. Each early exit for
     * missing data stores a message but saves it through saveSuccessLogs with the same status
     * value as a real success. Only a thrown exception leads to status "0", saveErrorLogs and a
     * rethrow wrapped in a RuntimeException.
     */
    @Override
    public void excuteStatusRule(StatusRuleContext context, QFilter srcFilter) throws Exception {
        StausRuleLog statusLog = context.getStatusLog();
        // Stamped before any work, so even the early-exit logs carry the time of the attempt.
        statusLog.setExcutetime(new Date(System.currentTimeMillis()));

        try {
            // 1. 记录 srcid 到日志
            recordSrcId(statusLog, srcFilter);

            // 2. 通过前置 filter 找到源销售订单变更单
            String srcEntityName = context.getSrcEntityType().getName();
            String srcSelectFields = "srcid,billno,reason,billentry.srcbillentryid,billentry.entrychangetype,billentry.qty,billentry.deliverydate";
            // Only these paths are loaded, so later reads of other properties on srcBill or its
            // entries would not find data.
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcEntityName, srcSelectFields, new QFilter[]{srcFilter});
            // An empty result leaves the log's srcid as set by recordSrcId, so the filter value is
            // still traceable.
            if (srcBills == null || srcBills.length == 0) {
                statusLog.setExcutestatus("1");
                statusLog.setErrors(ResManager.loadKDString(
                        "未找到源销售订单变更单", "SmXsalorderChangeRuleDataProvider_0",
                        MODULE_NAME));
                statusLog.saveSuccessLogs();
                return;
            }

            // Only the first loaded change document is processed; any further matches of srcFilter
            // are ignored.
            DynamicObject srcBill = srcBills[0];
            // srcid is the id of the original sales order; it both keys the change-log lookup and
            // becomes the srcbillid used to match pool rows.
            Long sourceBillId  = srcBill.getLong("srcid");

            // A zero id is treated the same as a missing one.
            if (sourceBillId == null || sourceBillId == 0) {
                statusLog.setExcutestatus("1");
                statusLog.setErrors(ResManager.loadKDString(
                        "源销售订单变更单中未记录源销售订单ID(srcid)", "SmXsalorderChangeRuleDataProvider_1",
                        MODULE_NAME));
                statusLog.saveSuccessLogs();
                return;
            }

            // 3. 获取变更字段记录（用于判断哪些分录的哪些字段有更改）
            Map<String, Map<String, List<String>>> logFields = ChangeLogHelper.getLogFields4XBill(
                    sourceBillId, srcBill.getPkValue(), "sm_salorder");

            // 收集变更的srcbillentryid
            Set<Long> changedEntryIds = new HashSet<>();
            // The log map is keyed entity name → row id → changed field keys. Example: {"1001":
            // ["qty"], "1002": ["price"]} yields changedEntryIds {1001}.
            if (logFields != null) {
                Map<String, List<String>> entryLogMap = logFields.get(SRC_ENTRY_ENTITY);
                if (entryLogMap != null) {
                    for (Map.Entry<String, List<String>> rowEntry : entryLogMap.entrySet()) {
                        String rowId = rowEntry.getKey();
                        List<String> fieldKeys = rowEntry.getValue();
                        // 检查是否有相关字段变更（数量qty或交货日期deliverydate）
                        if (fieldKeys != null && (fieldKeys.contains("qty") || fieldKeys.contains("deliverydate"))) {
                            try {
                                // Row ids are strings in the log map; a row id that cannot be
                                // parsed as a number is silently dropped, so that row can only be
                                // picked up through change type C.
                                changedEntryIds.add(Long.valueOf(rowId));
                            } catch (NumberFormatException e) {
                                // rowId 可能不是数字，忽略
                            }
                        }
                    }
                }
            }

            // 4. 遍历源销售订单变更单分录
            DynamicObjectCollection billEntries = srcBill.getDynamicObjectCollection(SRC_ENTRY_ENTITY);
            // The four collections are keyed by the same source entry id, and createEntry later
            // looks them up by each pool row's srcbillentryid.
            List<Long> srcEntryIds = new ArrayList<>();
            Map<Long, BigDecimal> srcEntryQtyMap = new HashMap<>();   // 源分录ID -> 数量
            Map<Long, java.util.Date> srcEntryDeliveryDateMap = new HashMap<>();  // 源分录ID -> 交货日期
            Map<Long, String> srcEntryChangeTypeMap = new HashMap<>(); // 源分录ID -> 变更类型

            // Example: entries 1001/B, 1002/B and 1003/C with changedEntryIds {1001} select 1001
            // and 1003; 1002 is skipped because its log shows no qty or deliverydate change.
            for (DynamicObject entry : billEntries) {
                Long entrySrcId = entry.getLong("srcbillentryid");
                // Entries without a link to a source sales-order entry cannot be matched to the
                // pool, so they are skipped before the change type is checked.
                if (entrySrcId == null || entrySrcId == 0) {
                    continue;
                }

                // 判断是否有效：
                // 1. entrychangetype = 'C' 直接有效
                // 2. entrychangetype = 'B' 检查是否在变更日志中（含数量qty或交货日期deliverydate）
                String changeType = entry.getString("entrychangetype");
                boolean shouldInclude = false;

                if ("C".equals(changeType)) {
                    shouldInclude = true;
                } else if ("B".equals(changeType) && changedEntryIds.contains(entrySrcId)) {
                    shouldInclude = true;
                }

                // Null qty or deliverydate values are left out of their maps, so createEntry keeps
                // the pool values for those fields.
                if (shouldInclude) {
                    srcEntryIds.add(entrySrcId);
                    // 记录分录变更类型
                    srcEntryChangeTypeMap.put(entrySrcId, changeType);
                    // 记录分录的数量
                    BigDecimal qty = entry.getBigDecimal("qty");
                    if (qty != null) {
                        srcEntryQtyMap.put(entrySrcId, qty);
                    }
                    // 记录分录的交货日期
                    java.util.Date deliveryDate = entry.getDate("deliverydate");
                    if (deliveryDate != null) {
                        srcEntryDeliveryDateMap.put(entrySrcId, deliveryDate);
                    }
                }
            }

            // Reached when no entry is C and no B entry has a logged qty or date change.
            if (srcEntryIds.isEmpty()) {
                statusLog.setExcutestatus("1");
                statusLog.setErrors(ResManager.loadKDString(
                        "销售订单变更单中无有效的分录数据(srcbillentryid)", "SmXsalorderChangeRuleDataProvider_2",
                        MODULE_NAME));
                statusLog.saveSuccessLogs();
                return;
            }

            // 5. 在订单池模型中匹配数据：按 srcbillid + srcbillentryid 匹配
            QFilter matchFilter = new QFilter("srcbillid", "=", sourceBillId)
                    .and(new QFilter("srcbillentryid", "in", srcEntryIds));
            // The filter text is stored in the log so a failed match can be checked against the
            // actual condition.
            String matchCondition = matchFilter.toString();
            statusLog.setMatchcondition(matchCondition);

            // The pool rows are loaded with LOAD_SELECT_FIELDS only, and those are the fields
            // createEntry reads from them.
            DynamicObject[] orderPools = BusinessDataServiceHelper.load(
                    "mps_orderpoolmodel",
                    LOAD_SELECT_FIELDS,
                    new QFilter[]{matchFilter}
            );

            // Status and save path here match the other early exits; no batch document is created.
            if (orderPools == null || orderPools.length == 0) {
                statusLog.setExcutestatus("1");
                statusLog.setErrors(ResManager.loadKDString(
                        "未找到匹配的订单履约单", "SmXsalorderChangeRuleDataProvider_3",
                        MODULE_NAME));
                statusLog.saveSuccessLogs();
                return;
            }

            // 6. 构建批量订单变更单（传入变更类型和日期映射）
            DynamicObject batchOrder = buildBatchOrder(srcBill, orderPools, srcEntryQtyMap, srcEntryDeliveryDateMap, srcEntryChangeTypeMap);

            // 7. 保存批量订单变更单
            Object[] saved = SaveServiceHelper.save(new DynamicObject[]{batchOrder});

            // 保存成功后，再对该单据执行 save 操作
            if (saved != null && saved.length > 0 && saved[0] instanceof DynamicObject) {
                // The primary key is cast to Long, which assumes the batch entity's key is a Long
                // value.
                Long pkValue = (Long) ((DynamicObject) saved[0]).getPkValue();
                // Runs the entity's registered save operation on the stored row, in addition to
                // the direct save just above.
                OperationServiceHelper.executeOperate("save", ENTITY_MPS_BATCHXORDERPOOLMODEL,
                        new Object[]{pkValue});
            }

            // 8. 记录目标单据ID
            List<String> tarIds = new ArrayList<>();
            // Same guard as the save-operation step, so tarids holds the saved id or stays empty.
            if (saved != null && saved.length > 0 && saved[0] instanceof DynamicObject) {
                tarIds.add(String.valueOf(((DynamicObject) saved[0]).getPkValue()));
            }
            statusLog.setTarids(tarIds);
            // The log is saved last, after the save and the save operation, so a failure in either
            // of them reaches the catch block instead.
            statusLog.setExcutestatus("1");
            statusLog.saveSuccessLogs();

        } catch (Exception e) {
            // Any failure, including the one thrown by getEntryEntityType, ends up here.
            log.error("SmXsalorderChangeRuleDataProvider执行失败", e);
            statusLog.setExcutestatus("0");
            statusLog.setErrors(e);
            statusLog.saveErrorLogs();
            // The exception is rethrown after the error log is saved, so the caller still sees the
            // failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * 从 srcFilter 中提取 srcid 并记录到日志
     */
    private void recordSrcId(StausRuleLog statusLog, QFilter srcFilter) {
        // With a null filter no srcid is written to the log and the rule goes on.
        if (srcFilter == null) {
            return;
        }
        // getValue returns either a single value or an array for an "in" filter; only a Long, or
        // an array whose first element is a Long, sets srcid, and any other type leaves it unset.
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

    /**
     * 基于源单和订单池构建批量订单变更单
     */
    private DynamicObject buildBatchOrder(DynamicObject srcBill, DynamicObject[] orderPools,
                                           Map<Long, BigDecimal> srcEntryQtyMap,
                                           Map<Long, java.util.Date> srcEntryDeliveryDateMap,
                                           Map<Long, String> srcEntryChangeTypeMap) {
        // Builds one batch document for all matched pool rows; the header comes from the request
        // context and the change document, and there is one entry per pool row.
        DynamicObject batchOrder = BusinessDataServiceHelper.newDynamicObject(ENTITY_MPS_BATCHXORDERPOOLMODEL);

        // 单据头字段赋默认值
        batchOrder.set("billno", "CHG_" + String.valueOf(System.currentTimeMillis()));
        // billno is made from the current millisecond count with a fixed prefix.
        batchOrder.set("billstatus", "A");
        // The organisation is taken from the current request, not from the pool rows or the source
        // bill.
        batchOrder.set("org", RequestContext.get().getOrgId());
        batchOrder.set("changedate", new java.util.Date());
        batchOrder.set("changesource", "customer");
        // The reason text is copied from the change document header.
        batchOrder.set("changereason", srcBill.get("reason"));

        // 赋值创建人、修改人及对应时间
        long currentUserId = RequestContext.get().getCurrUserId();
        java.util.Date now = new java.util.Date();
        batchOrder.set("creator", currentUserId);
        batchOrder.set("createtime", now);
        batchOrder.set("modifier", currentUserId);
        batchOrder.set("modifytime", now);

        // Entries are appended in the order the pool rows were loaded, and that order sets their
        // seq numbers.
        DynamicObjectCollection entryCollection = batchOrder.getDynamicObjectCollection(ENTRY_ENTITY);

        // 遍历订单池数据，构造分录
        for (int i = 0; i < orderPools.length; i++) {
            // seq starts at 1, so the first pool row becomes entry 1, and the same number is
            // written to xsbillentryseq.
            DynamicObject entry = createEntry(orderPools[i], i + 1, srcEntryQtyMap, srcEntryDeliveryDateMap, srcEntryChangeTypeMap);
            entryCollection.add(entry);
        }

        return batchOrder;
    }

    /**
     * 创建单个分录
     * 1. 分录基础字段（xsbillno, xsbillid, xsbillentryseq, changemethod）
     * 2. 根据源分录变更类型判断是修改还是取消
     * 3. 公共字段从订单池模型按字段名(orderqty)或字段key(auxpty)复制到订单变更单
     * 4. 非取消且源分录有数量时，直接设置分录上的 orderqty 字段
     * 5. 如果源分录有交货日期，直接设置分录上的 reqshipdate 字段
     */
    private DynamicObject createEntry(DynamicObject orderPool, int seq,
                                       Map<Long, BigDecimal> srcEntryQtyMap,
                                       Map<Long, java.util.Date> srcEntryDeliveryDateMap,
                                       Map<Long, String> srcEntryChangeTypeMap) {
        // 获取分录类型并创建分录
        DynamicObjectType entryType = getEntryEntityType();
        // The entry type is fetched from metadata on every call, once for each pool row.
        DynamicObject entry = new DynamicObject(entryType);
        // Field names come from the entry type, so fields absent in the batch entry's metadata are
        // skipped instead of failing on set.
        Set<String> entryFields = getFieldNames(entryType);

        // 分录基础字段
        entry.set("seq", seq);
        // Fields prefixed xs point back to the pool row: its billno and its own primary key.
        safeSet(entry, entryFields, "xsbillno", orderPool.get("billno"));
        safeSet(entry, entryFields, "xsbillid", orderPool.getPkValue());
        safeSet(entry, entryFields, "xsbillentryseq", seq);

        // 根据变更类型设置 changemethod
        Long srcBillEntryId = orderPool.getLong("srcbillentryid");
        // The change type is looked up through the pool row's srcbillentryid; a pool row whose id
        // is not in the map counts as a modify.
        String srcChangeType = srcEntryChangeTypeMap.get(srcBillEntryId);
        // Type C is mapped to changemethod cancel; every other type is mapped to modify.
        boolean isCancel = "C".equals(srcChangeType);
        if (isCancel) {
            safeSet(entry, entryFields, "changemethod", "cancel");
        } else {
            safeSet(entry, entryFields, "changemethod", "modify");
        }

        // 复制公共字段：模型字段名直接对应（除辅助属性外）
        for (String fieldKey : COMMON_FIELDS) {
            // 确定目标字段名称
            String targetFieldKey = FIELD_KEY_MAPPING.getOrDefault(fieldKey, fieldKey);
            // The check uses the target name, so auxiliaryattribute is copied only if the entry
            // has an auxpty field.
            if (!entryFields.contains(targetFieldKey)) {
                continue;
            }
            // Base-data fields hold referenced objects in the pool row; only their primary key is
            // written, and a missing reference leaves the field unset.
            if (BASE_DATA_FIELDS.contains(fieldKey)) {
                // 基础资料：取 pkValue
                DynamicObject refObj = orderPool.getDynamicObject(fieldKey);
                if (refObj != null) {
                    safeSet(entry, entryFields, targetFieldKey, refObj.getPkValue());
                }
            } else {
                // 其他字段：直接赋值
                Object value =  orderPool.get(fieldKey);
                // Null values are skipped, so the entry keeps its default for that field.
                if (value!=null){
                    safeSet(entry, entryFields, targetFieldKey, value);
                }
            }
        }

        if (isCancel) {
            // 取消分录：订单数量为0（在公共字段复制之后，否则被订单池的 orderqty 覆盖）
            safeSet(entry, entryFields, "orderqty", java.math.BigDecimal.ZERO);
        }

        // 如果是修改且源分录有数量，直接设置分录上的 orderqty
        if (!isCancel && srcBillEntryId != null && srcEntryQtyMap.containsKey(srcBillEntryId)) {
            // Applied after the common-field copy, so for non-cancel entries the source quantity
            // replaces the orderqty copied from the pool.
            if (entryFields.contains("orderqty")) {
                BigDecimal srcQty = srcEntryQtyMap.get(srcBillEntryId);
                if (srcQty != null) {
                    entry.set("orderqty", srcQty);
                }
            }
        }

        // 如果源分录有交货日期，直接设置分录上的 reqshipdate
        if (srcBillEntryId != null && srcEntryDeliveryDateMap.containsKey(srcBillEntryId)) {
            // Applied whether the entry is cancel or modify, and also after the copy, so the
            // source delivery date replaces the pool's reqshipdate.
            if (entryFields.contains("reqshipdate")) {
                java.util.Date srcDeliveryDate = srcEntryDeliveryDateMap.get(srcBillEntryId);
                if (srcDeliveryDate != null) {
                    entry.set("reqshipdate", srcDeliveryDate);
                }
            }
        }

        return entry;
    }

    /**
     * 安全设置字段值
     * - 值为 null 时跳过（保持默认值）
     * - 字段不存在时跳过并记录警告
     * - 其余情况直接设置
     */
    private void safeSet(DynamicObject obj, Set<String> fields, String fieldKey, Object value) {
        // A null value leaves the field as it was, which lets callers pass in values that may be
        // missing without checking them first.
        if (value == null) {
            return;
        }
        // fields must be the name set of obj's own type; an unknown key is only logged as a
        // warning and the value is not set.
        if (!fields.contains(fieldKey)) {
            log.warn("safeSet 跳过不存在的字段: {}", fieldKey);
            return;
        }
        obj.set(fieldKey, value);
    }

    /**
     * 获取动态对象类型的所有字段名称
     */
    private Set<String> getFieldNames(DynamicObjectType type) {
        Set<String> names = new HashSet<>();
        // Collects only the top-level property names of the type, which are the names createEntry
        // and safeSet check against.
        for (IDataEntityProperty prop : type.getProperties()) {
            names.add(prop.getName());
        }
        return names;
    }

    /**
     * 获取批量订单池模型分录实体类型
     */
    private DynamicObjectType getEntryEntityType() {
        // Looks up the batch entity's metadata by name and takes the item type of its entry
        // collection.
        MainEntityType batchType = MetadataServiceHelper.getDataEntityType(ENTITY_MPS_BATCHXORDERPOOLMODEL);
        DynamicProperty property = batchType.getProperty(ENTRY_ENTITY);
        // Only an EntryProp can supply an entry item type; any other property kind, or none, ends
        // in the exception below.
        if (property instanceof EntryProp) {
            return ((EntryProp) property).getDynamicCollectionItemPropertyType();
        }
        // 抛出明确的错误信息，便于定位问题
        String template = ResManager.loadKDString("无法获取目标实体分录类型: %1$s.%2$s", "SmXsalorderChangeRuleDataProvider_4",
                MODULE_NAME);
        // The message names both the entity and the entry key, and excuteStatusRule logs the
        // exception as an error.
        throw new RuntimeException(String.format(template, ENTITY_MPS_BATCHXORDERPOOLMODEL, ENTRY_ENTITY));
    }
}
