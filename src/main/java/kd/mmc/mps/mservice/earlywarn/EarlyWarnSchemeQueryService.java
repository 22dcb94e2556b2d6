/*
 * Builds dashboard cards and lists of document IDs from one application's early-warning schemes.
 * Both public entry points do the same first steps: resolve the app ID, list the application's
 * scheme records, load each scheme into a SchemeDetail, group schemes by the name text before the
 * first dash, and keep only schemes whose data source is in the whitelist. The card path then
 * orders the categories, maps each to a key, counts the matching documents per scheme and renders
 * a donut card or a timeout card. The ID path picks schemes by exact name and gathers the IDs of
 * matching rows. Matching loads source rows through the default bill data source, narrows them by
 * a pre-filter list or the user's default main organization, and evaluates the scheme's formula on
 * each row. The app ID, the default organization and the per-data-source organization ID sets live
 * in instance fields, so one instance carries them from call to call.
 */
package kd.mmc.mps.mservice.earlywarn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.entity.earlywarn.warnschedule.FormulaCondition;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.earlywarn.warn.EarlyWarnMetadata;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.earlywarn.impl.DefaultEarlyWarnBillDataSource;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.earlywarn.EarlyWarnMetaServicHelper;
import kd.bos.servicehelper.earlywarn.WarnScheduleMetaServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 预警方案动态查询服务。
 *
 * <p>当数据库存在多个预警方案时（如"逾期订单-客户A-核心"、"超时工程变更-核心快变"等），
 * 根据方案名中第一个"-"号之前的关键字（如"逾期订单"）分组展示。</p>
 *
 * <ul>
 *   <li>方案名只含一个"-" → 环形卡片，解析预警表达式统计匹配单据数量（无预警表达式时统计数据源全部单据）</li>
 *   <li>方案名含两个及以上"-" → 超时卡片，按分组展示</li>
 * </ul>
 */
public class EarlyWarnSchemeQueryService {

    private static final Log logger = LogFactory.getLog(EarlyWarnSchemeQueryService.class);

    /** 预警方案元数据实体 ID */
    private static final String ENTITY_WARN_SCHEDULE = "bos_warnschedule";

    /**
     * 目标数据源 entityNumber 白名单，仅统计以下实体数据源的预警方案。
     */
    private static final String[] TARGET_DATA_SOURCES = {
            "mps_orderpoolmodel",
            "mps_batchxorderpoolmodel"
    };

    /** 模块名，用于资源国际化 */
    private static final String MODULE_NAME = "mmc-mps-mservice";

    /** 变更待处理分类 key（不应用权限预过滤） */
    private static final String CATEGORY_KEY_CHANGE = "change";

    /** 已知分类 → key 映射表（保持插入顺序） */
    private static final Map<String, String> KNOWN_CATEGORY_KEY_MAP = new LinkedHashMap<>(8);
    static {
        // Keys are localized category names, so a scheme's category text must equal the loaded
        // resource string to count as known. Insertion order here is the preset order that
        // sortByKnownOrder follows: overdue, almost overdue, timeout, suspend, change.
        KNOWN_CATEGORY_KEY_MAP.put(
                ResManager.loadKDString("逾期订单", "EarlyWarnSchemeQueryService_0", MODULE_NAME), "overdue");
        KNOWN_CATEGORY_KEY_MAP.put(
                ResManager.loadKDString("即将逾期", "EarlyWarnSchemeQueryService_1", MODULE_NAME), "almostOverdue");
        KNOWN_CATEGORY_KEY_MAP.put(
                ResManager.loadKDString("订单超时", "EarlyWarnSchemeQueryService_2", MODULE_NAME), "timeout");
        KNOWN_CATEGORY_KEY_MAP.put(
                ResManager.loadKDString("异常挂起", "EarlyWarnSchemeQueryService_3", MODULE_NAME), "suspend");
        KNOWN_CATEGORY_KEY_MAP.put(
                ResManager.loadKDString("变更待处理", "EarlyWarnSchemeQueryService_4", MODULE_NAME), "change");
    }

    /** 卡片图标颜色映射（每种分类固定颜色） */
    private static final Map<String, String> CARD_ICON_COLORS = new LinkedHashMap<>(8);
    static {
        // Read through getCardIconColor. almostOverdue and change share orange here, while the
        // donut colors give change yellow. Keys not listed, such as those of dynamic categories,
        // fall back to blue.
        CARD_ICON_COLORS.put("overdue", "#f53f3f");        // 逾期订单 → 红色
        CARD_ICON_COLORS.put("almostOverdue", "#ff7d00");  // 即将逾期 → 橙色
        CARD_ICON_COLORS.put("timeout", "#3370ff");        // 订单超时 → 蓝色
        CARD_ICON_COLORS.put("suspend", "#3370ff");        // 异常挂起 → 蓝色
        CARD_ICON_COLORS.put("change", "#ff7d00");         // 变更待处理 → 橙色
    }

    /** 卡片环形图/进度条颜色映射 */
    private static final Map<String, String> CARD_DONUT_COLORS = new LinkedHashMap<>(8);
    static {
        // Read through getCardColor for donut cards only. A dynamic category's key has no entry
        // and gets the blue default.
        CARD_DONUT_COLORS.put("overdue", "#f53f3f");        // 逾期订单 → 红色 #f53f3f
        CARD_DONUT_COLORS.put("almostOverdue", "#ff7d00");  // 即将逾期 → 橙色 #ff7d00
        CARD_DONUT_COLORS.put("timeout", "#3370ff");        // 订单超时 → 蓝色 #3370ff
        CARD_DONUT_COLORS.put("suspend", "#3370ff");        // 异常挂起 → 蓝色 #3370ff
        CARD_DONUT_COLORS.put("change", "#faad14");         // 变更待处理 → 黄色 #faad14
    }

    /**
     * 按方案名称/预警表达式匹配订单池单据ID。
     * <p>逻辑：根据 title 找到分类 → 根据 groupTitle/label 精确匹配方案名 → 解析预警表达式 → 返回匹配单据的ID列表。</p>
     * <p>名称匹配规则（第一个"-"前是分类，之后是名称后缀）：</p>
     * <ul>
     *   <li>仅 title → 取该分类下全部方案</li>
     *   <li>title + label → 二段式: "即将逾期-{label}"</li>
     *   <li>title + groupTitle + label → 超时三段式: "订单超时-{分组}-{条目}"</li>
     * </ul>
     *
     * @param appNumber  应用编码（如 mps）
     * @param title      分类名（如"逾期订单"、"订单超时"、"变更待处理"）
     * @param groupTitle 超时分组名（如"客户A"，可为null）
     * @param label      方案名后缀（如"核心快变"），组合为"[title]-[label]"精确匹配
     * @return 含 "ids"(List&lt;Object&gt;) 和 "dataSourceId"(String) 的Map
     */
    public Map<String, Object> queryMatchedDocIdsByScheme(String appNumber, String title,
                                                          String groupTitle, String label) {
        // Defaults are put first so every early return still yields both keys, with an empty ID
        // list and a null data source.
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("ids", new ArrayList<Object>(0));
        result.put("dataSourceId", null);

        String appId = resolveAppId(appNumber);
        // Stored on the instance because getDefaultOrgId reads it later, when the organization
        // filter is applied during matching.
        this.appId = appId;
        if (appId == null || appId.isEmpty()) {
            return result;
        }

        List<String> schemeIds = queryEnabledSchemeIds(appId);
        if (schemeIds.isEmpty()) {
            return result;
        }

        // Grouping drops schemes whose name has no dash or starts with one. The filter then
        // removes schemes outside the whitelisted entities, and drops a category once none of its
        // schemes remain.
        Map<String, List<SchemeDetail>> grouped = loadAndGroupSchemes(schemeIds);
        grouped = filterByEntityDataSources(grouped);

        // 根据 title/groupTitle/label 定位目标方案
        List<SchemeDetail> matchedSchemes = new ArrayList<SchemeDetail>(4);

        // The name shape depends on which arguments are non-empty. Title A, groupTitle B and label
        // C give "A-B-C". Title A and label C give "A-C". With no label, every scheme in A's group
        // is taken. A groupTitle without a label is ignored.
        if (label != null && !label.isEmpty()) {
            if (groupTitle != null && !groupTitle.isEmpty()) {
                // 超时三段式: 订单超时-客户A-超时1天
                String targetName = title + "-" + groupTitle + "-" + label;
                findSchemeByName(grouped,title,targetName,matchedSchemes);
            } else {
                // 二段式: 即将逾期-客户B
                String targetName = title + "-" + label;
                findSchemeByName(grouped, title, targetName, matchedSchemes);
            }
        } else {
            // 无label，取该分类下全部方案
            List<SchemeDetail> candidates = grouped.get(title);
            if (candidates != null) {
                matchedSchemes.addAll(candidates);
            }
        }

        if (matchedSchemes.isEmpty()) {
            return result;
        }

        // 收集所有匹配方案的单据ID（多个方案可能指向同一数据源）
        Set<Object> idSet = new LinkedHashSet<Object>();
        // The LinkedHashSet drops IDs returned by more than one matched scheme and keeps the order
        // of first appearance.
        for (SchemeDetail scheme : matchedSchemes) {
            List<Object> ids = collectMatchedDocIds(scheme);
            idSet.addAll(ids);
        }

        // The data source of the first matched scheme is reported for the whole merged ID list.
        String dataSourceId = matchedSchemes.get(0).dataSourceId;
        result.put("ids", new ArrayList<Object>(idSet));
        result.put("dataSourceId", dataSourceId);
        return result;
    }

    /**
     * 在 grouped 中按 targetName 精确匹配方案，结果存入 result。
     */
    private void findSchemeByName(Map<String, List<SchemeDetail>> grouped, String title,
                                  String targetName, List<SchemeDetail> result) {
        // Lookup uses the trimmed category key, but the comparison below uses the full stored
        // name. A stored name with spaces around a dash, such as "A -B", only matches if the
        // caller's parts reproduce those spaces.
        List<SchemeDetail> candidates = grouped.get(title);
        if (candidates == null) {
            return;
        }
        for (SchemeDetail s : candidates) {
            // Every scheme with exactly that name is added, so duplicate names yield several
            // matches.
            if (targetName.equals(s.name)) {
                result.add(s);
            }
        }
    }

    /**
     * 查询今日关注数据 — 按方案动态生成预警小卡片。
     *
     * <ul>
     *   <li>方案名只含一个"-" → 环形卡片</li>
     *   <li>方案名含两个及以上"-" → 超时卡片</li>
     * </ul>
     *
     * @param appNumber 应用编码
     * @return Map包含 headerTitle, headerColor, cards
     */
    public Map<String, Object> queryTodayFocusData(String appNumber) {
        // A null list means no permission pre-filter, so counting falls back to the default main
        // organization filter.
        return queryTodayFocusData(appNumber, null);
    }

    /**
     * 查询今日关注数据 — 支持权限预过滤的重载版本。
     *
     * @param appNumber      应用编码
     * @param preFilterDocIds 权限预过滤后的单据ID列表。非null时，仅统计此范围内的匹配单据
     *                        （变更待处理不应用）。
     *                        null时不做权限预过滤（使用组织过滤逻辑）。
     * @return Map包含 headerTitle, headerColor, cards
     */
    public Map<String, Object> queryTodayFocusData(String appNumber, List<Long> preFilterDocIds) {
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("headerTitle", ResManager.loadKDString("今日关注", "EarlyWarnSchemeQueryService_5", MODULE_NAME));
        // The header color is fixed and does not depend on the categories found.
        result.put("headerColor", "#ff7d00");

        String appId = resolveAppId(appNumber);
        // Set before any matching runs, since getDefaultOrgId uses it to ask for permitted
        // organizations.
        this.appId = appId;
        if (appId == null || appId.isEmpty()) {
            // The cards key is always present, as an empty list when the app or its schemes cannot
            // be found.
            result.put("cards", new ArrayList<Map<String, Object>>(0));
            return result;
        }

        List<String> schemeIds = queryEnabledSchemeIds(appId);
        if (schemeIds.isEmpty()) {
            result.put("cards", new ArrayList<Map<String, Object>>(0));
            return result;
        }

        Map<String, List<SchemeDetail>> grouped = loadAndGroupSchemes(schemeIds);
        // 仅保留以 TARGET_DATA_SOURCES 为数据源的方案
        grouped = filterByEntityDataSources(grouped);
        // Category order decides card order in the result.
        List<String> categories = resolveCategories(grouped);
        // Keys come from the known map or are derived by camel-casing, and they select colors and
        // the special handling of "change".
        Map<String, String> categoryKeyMap = resolveCategoryKeys(categories);

        // The pre-filter list is passed down to each scheme's count, except for the "change"
        // category.
        List<Map<String, Object>> cards = buildCards(categories, categoryKeyMap, grouped, preFilterDocIds);
        result.put("cards", cards);

        return result;
    }

    // ================================================================
    //  核心流程
    // ================================================================

    /**
     * 根据应用编码获取appId。
     */
    private String resolveAppId(String appNumber) {
        try {
            // Any exception from the lookup is logged and turned into null. Callers treat null
            // like an empty ID and return empty results.
            return BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        } catch (Exception e) {
            logger.error("[EarlyWarnSchemeQuery] 解析应用编码失败, appNumber={}", appNumber, e);
            return null;
        }
    }

    /**
     * 查询当前应用下所有预警方案ID。
     */
    private List<String> queryEnabledSchemeIds(String mpsAppId) {
        try {
            // The only condition is biz_app equality and no status field is read, so every scheme
            // record bound to the application is returned.
            ORM orm = ORM.create();
            QFilter appFilter = new QFilter("biz_app", "=", mpsAppId);
            DynamicObjectCollection objs = orm.query(
                    ENTITY_WARN_SCHEDULE, "id",
                    new QFilter[]{appFilter});
            if (objs == null || objs.isEmpty()) {
                return new ArrayList<String>(0);
            }
            List<String> ids = new ArrayList<String>(objs.size());
            for (DynamicObject obj : objs) {
                String id = obj.getString("id");
                // Records with a null or empty id are skipped, so the list can be shorter than the
                // query result.
                if (id != null && !id.isEmpty()) {
                    ids.add(id);
                }
            }
            return ids;
        } catch (Exception e) {
            // A query failure is logged and ends in the empty list below, the same result as an
            // application with no schemes.
            logger.error("[EarlyWarnSchemeQuery] 查询预警方案列表失败, appId={}", mpsAppId, e);
        }
        return new ArrayList<String>(0);
    }

    /**
     * 加载方案详情并按分类分组。
     *
     * @return Map<分类名, List<SchemeDetail>>
     */
    private Map<String, List<SchemeDetail>> loadAndGroupSchemes(List<String> schemeIds) {
        // A LinkedHashMap keeps categories in the order each was first seen, which
        // resolveCategories keeps for dynamic categories.
        Map<String, List<SchemeDetail>> grouped = new LinkedHashMap<String, List<SchemeDetail>>();

        for (String schemeId : schemeIds) {
            try {
                // Each scheme is loaded inside its own try block, so a failing scheme is logged
                // and skipped without losing the others.
                SchemeDetail detail = loadSchemeDetail(schemeId);
                if (detail == null) {
                    continue;
                }
                // 分类 = 第一个"-"之前的部分
                String category = extractCategory(detail.name);
                // Null comes from a name with no dash or a leading dash, and such a scheme takes
                // part in no card and no match.
                if (category == null) {
                    continue;
                }
                grouped.computeIfAbsent(category, k -> new ArrayList<SchemeDetail>(4)).add(detail);
            } catch (Exception e) {
                logger.error("[EarlyWarnSchemeQuery] 加载方案详情失败, schemeId={}", schemeId, e);
            }
        }
        return grouped;
    }

    /**
     * 按数据源实体过滤预警方案分组：仅保留以目标数据源为目标实体的方案，
     * 丢弃指向其他实体的方案。
     *
     * @param grouped 分组结果（分类名 → 方案列表）
     * @return 过滤后的分组结果（仅保留 dataSourceId 在 TARGET_DATA_SOURCES 内的方案）
     */
    private Map<String, List<SchemeDetail>> filterByEntityDataSources(
            Map<String, List<SchemeDetail>> grouped) {
        // The whitelist is turned into a set once per call so each scheme check is a hash lookup.
        Set<String> targetSet = new HashSet<String>(TARGET_DATA_SOURCES.length);
        Collections.addAll(targetSet, TARGET_DATA_SOURCES);
        Map<String, List<SchemeDetail>> filtered = new LinkedHashMap<String, List<SchemeDetail>>(grouped.size());
        for (Map.Entry<String, List<SchemeDetail>> entry : grouped.entrySet()) {
            List<SchemeDetail> matched = new ArrayList<SchemeDetail>(entry.getValue().size());
            for (SchemeDetail detail : entry.getValue()) {
                // A scheme whose early-warn object failed to load has a null data source and is
                // dropped here.
                if (detail.dataSourceId != null && targetSet.contains(detail.dataSourceId)) {
                    matched.add(detail);
                }
            }
            // Categories left with no schemes are not copied, so later steps only see non-empty
            // groups.
            if (!matched.isEmpty()) {
                filtered.put(entry.getKey(), matched);
            }
        }
        return filtered;
    }

    /**
     * 加载单个方案详情（含方案名、数据源、预警方案及预警对象）。
     */
    private SchemeDetail loadSchemeDetail(String schemeId) {
        WarnScheduleMetadata meta = WarnScheduleMetaServiceHelper.loadMetaById(schemeId, true);
        if (meta == null) {
            return null;
        }
        WarnSchedule schedule = meta.getWarnSchedule();
        if (schedule == null) {
            return null;
        }
        LocaleString localeName = schedule.getName();
        // The localized name is used when a LocaleString exists; otherwise the schedule number is
        // used, and it then decides the category too.
        String name = localeName != null ? localeName.getLocaleValue() : schedule.getNumber();
        String dataSourceId = null;
        EarlyWarnElement earlyWarnElement = null;
        // WarnSchedule → EarlyWarn → WarnElement → DataSourceId
        String earlyWarnId = schedule.getEarlyWarnId();
        // The data source is reached through the schedule's early-warn object and its warn
        // element. An empty early-warn ID leaves both the element and the data source null.
        if (earlyWarnId != null && !earlyWarnId.isEmpty()) {
            try {
                EarlyWarnMetadata ewMeta = EarlyWarnMetaServicHelper.loadMetaById(earlyWarnId, true);
                if (ewMeta != null) {
                    earlyWarnElement = ewMeta.getWarnElement();
                    if (earlyWarnElement != null) {
                        dataSourceId = earlyWarnElement.getDataSourceId();
                    }
                }
            } catch (Exception e) {
                // The failure is only logged. The scheme is still returned, with a null element
                // and data source, and later steps skip it.
                logger.error("[EarlyWarnSchemeQuery] 加载早期预警对象失败, earlyWarnId={}", earlyWarnId, e);
            }
        }
        // earlyWarnElement、dataSourceId 可能为null
        SchemeDetail detail = new SchemeDetail();
        detail.schemeId = schemeId;
        detail.name = name;
        detail.dataSourceId = dataSourceId;
        detail.warnSchedule = schedule;
        detail.earlyWarnElement = earlyWarnElement;
        return detail;
    }

    // ================================================================
    //  匹配单据统计
    // ================================================================

    /**
     * 统计单个方案匹配的单据数量。
     *
     * <ol>
     *   <li>通过 DefaultEarlyWarnBillDataSource 获取数据源全部单据</li>
     *   <li>若有预警表达式，逐行通过 FormulaEngine 解析并评估</li>
     *   <li>若无预警表达式，返回过滤后的数据源单据数</li>
     * </ol>
     *
     * @param detail        方案详情（含schemeId、dataSourceId）
     * @param preFilterDocIds 权限预过滤后的单据ID列表。非null时，仅对此范围内的单据评估。
     *                        即使方案无预警表达式，若非null也会对数据源应用权限预过滤。
     * @return 匹配单据数量，失败返回0
     */
    private int countMatchedDocuments(SchemeDetail detail, List<Long> preFilterDocIds) {
        // Without a data source or both metadata objects there is nothing to load, so the count is
        // 0 and no error is logged.
        if (detail.dataSourceId == null || detail.dataSourceId.isEmpty()) {
            return 0;
        }
        if (detail.warnSchedule == null || detail.earlyWarnElement == null) {
            return 0;
        }

        try {
            // 1. 构建预警上下文
            EarlyWarnContext context = new EarlyWarnContext(detail.warnSchedule, detail.earlyWarnElement, 0L);

            // 2. 通过 DefaultEarlyWarnBillDataSource 获取全部源单据
            DefaultEarlyWarnBillDataSource dataSource = new DefaultEarlyWarnBillDataSource();
            // Rows come from the default bill data source for this entity, called with an empty
            // second argument and a context built from the scheme's schedule and element. Each row
            // is later identified by its "id" field.
            DynamicObjectCollection allRows = dataSource.getData(
                    detail.dataSourceId, Collections.emptyList(), context);

            if (allRows == null || allRows.isEmpty()) {
                return 0;
            }

            // 若有权限预过滤限定范围，仅统计限定范围内的单据
            if (preFilterDocIds != null) {
                // With a pre-filter list, only rows whose id appears in it are kept. An empty list
                // keeps none and gives 0.
                List<DynamicObject> filteredRows = new ArrayList<DynamicObject>(allRows.size());
                for (DynamicObject row : allRows) {
                    // A row with a null id can never match the list and is dropped.
                    Long rowId = row.getLong("id");
                    if (rowId != null && preFilterDocIds.contains(rowId)) {
                        filteredRows.add(row);
                    }
                }
                if (filteredRows.isEmpty()) {
                    return 0;
                }
                DynamicObjectCollection filteredCollection = new DynamicObjectCollection();
                filteredCollection.addAll(filteredRows);
                // The narrowed rows replace the loaded collection so the steps below only see
                // permitted rows.
                allRows = filteredCollection;
            } else {
                // 无预过滤 → 在数据源上应用默认主组织过滤
                allRows = filterRowsByOrgPerm(detail, allRows);
                // Without a pre-filter, rows are narrowed to the default main organization
                // instead. The two filters are alternatives and are never combined.
                if (allRows.isEmpty()) {
                    return 0;
                }
            }

            // 3. 获取预警表达式（无预警表达式时统计数据源全部单据）
            FormulaCondition formulaCondition = null;
            // A schedule without a warn condition is treated like one with an empty expression.
            if (detail.warnSchedule.getWarnCondition() != null) {
                formulaCondition = detail.warnSchedule.getWarnCondition().getFormulaCondition();
            }
            if (formulaCondition == null || formulaCondition.getExpression() == null
                    || formulaCondition.getExpression().isEmpty()) {
                // With no expression every remaining row counts. For example, 12 rows left after
                // filtering give a count of 12.
                return allRows.size();
            }

            // 4. 逐行评估预警表达式
            String expression = formulaCondition.getExpression();
            // Parsing and collecting function names happen once per scheme, before the row loop.
            // Only the function instances and the parameter map are rebuilt for each row.
            Expr parsedExpr = FormulaEngine.parseFormula(expression);
            UDFunctionVisitor funcVisitor = new UDFunctionVisitor();
            parsedExpr.accept(funcVisitor);
            Set<String> funcNames = funcVisitor.getFuncNames();
            FunctionManage funcLib = FunctionManage.get(FunctionTypes.getCommonFuncs());

            int matched = 0;
            for (DynamicObject row : allRows) {
                try {
                    // Names not found in the common function library are skipped, so the array can
                    // be shorter than funcNames. It stays null when the expression calls no
                    // functions.
                    BOSUDFunction[] funcInstances = null;
                    if (!funcNames.isEmpty()) {
                        List<BOSUDFunction> instances = new ArrayList<BOSUDFunction>(funcNames.size());
                        for (String funcName : funcNames) {
                            BOSUDFunction funcDef = funcLib.getFuncMap().get(funcName);
                            if (funcDef != null) {
                                instances.add(funcDef.getInstance(null));
                            }
                        }
                        funcInstances = instances.toArray(new BOSUDFunction[0]);
                    }

                    // The initial capacity, size*4/3+1, keeps the map under the default load
                    // factor so it does not rehash. For example, 30 properties give a capacity of
                    // 41.
                    Map<String, Object> params = new LinkedHashMap<String, Object>(
                            row.getDataEntityType().getProperties().size() * 4 / 3 + 1);
                    // Every property of the row's entity type is passed under its own name, so the
                    // expression refers to fields by property name.
                    for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
                        String key = prop.getName();
                        Object value = row.get(key);
                        params.put(key, value);
                    }

                    Object evalResult = FormulaEngine.execExcelFormula(parsedExpr, params,
                            (UDFunction[]) funcInstances);
                    // Only a Boolean true counts as a match. A number, a string or null is a
                    // non-match, not an error.
                    boolean isMatch = (evalResult instanceof Boolean) && (Boolean) evalResult;
                    if (isMatch) {
                        matched++;
                    }
                } catch (Exception e) {
                    // A row that throws is logged and left out of the count, and the loop goes on
                    // with the next row.
                    logger.error("[EarlyWarnSchemeQuery] 方案[{}] 行id={} 表达式评估异常(该行不计入匹配), 表达式={}",
                            detail.name, row.get("id"), expression, e);
                }
            }
            return matched;
        } catch (Exception e) {
            logger.error("[EarlyWarnSchemeQuery] 统计方案[{}]匹配单据失败, dataSource={}",
                    detail.name, detail.dataSourceId, e);
            // Any failure outside the row loop, such as in loading rows or parsing the expression,
            // gives 0, the same as no matches.
            return 0;
        }
    }

    /**
     * 收集单个方案匹配单据的ID列表（与 countMatchedDocuments 逻辑一致，但返回ID而非计数，且不做权限预过滤）。
     *
     * <p>供 queryMatchedDocIdsByScheme 使用。</p>
     *
     * @param detail 方案详情（含数据源、预警对象等）
     * @return 匹配单据ID列表，失败返回空列表
     */
    private List<Object> collectMatchedDocIds(SchemeDetail detail) {
        // The same guards as countMatchedDocuments, returning an empty list instead of 0.
        if (detail.dataSourceId == null || detail.dataSourceId.isEmpty()
                || detail.warnSchedule == null || detail.earlyWarnElement == null) {
            return new ArrayList<Object>(0);
        }

        try {
            // 1. 构建预警上下文
            EarlyWarnContext context = new EarlyWarnContext(detail.warnSchedule, detail.earlyWarnElement, 0L);

            // 2. 通过 DefaultEarlyWarnBillDataSource 获取全部源单据
            DefaultEarlyWarnBillDataSource dataSource = new DefaultEarlyWarnBillDataSource();
            // Loads rows exactly as the count path does, with an empty second argument and a
            // context built from the scheme.
            DynamicObjectCollection allRows = dataSource.getData(
                    detail.dataSourceId, Collections.emptyList(), context);

            if (allRows == null || allRows.isEmpty()) {
                return new ArrayList<Object>(0);
            }

            // 3. 在数据源上应用默认主组织过滤
            allRows = filterRowsByOrgPerm(detail, allRows);
            // This path always applies the organization filter and takes no pre-filter list. So
            // for the same scheme, these IDs can differ from a card count that was built with a
            // pre-filter.
            if (allRows.isEmpty()) {
                return new ArrayList<Object>(0);
            }

            // 4. 获取预警表达式
            FormulaCondition formulaCondition = null;
            if (detail.warnSchedule.getWarnCondition() != null) {
                formulaCondition = detail.warnSchedule.getWarnCondition().getFormulaCondition();
            }
            if (formulaCondition == null || formulaCondition.getExpression() == null
                    || formulaCondition.getExpression().isEmpty()) {
                // 无预警表达式 → 返回数据源全部单据ID
                List<Object> ids = new ArrayList<Object>(allRows.size());
                for (DynamicObject row : allRows) {
                    // IDs are taken with row.get("id") as plain objects, not converted to Long, so
                    // the merged set compares them as returned.
                    ids.add(row.get("id"));
                }
                return ids;
            }

            // 5. 逐行评估预警表达式，收集匹配行ID
            String expression = formulaCondition.getExpression();
            // The expression is parsed once here and reused for every row, as in the count path.
            Expr parsedExpr = FormulaEngine.parseFormula(expression);
            UDFunctionVisitor funcVisitor = new UDFunctionVisitor();
            parsedExpr.accept(funcVisitor);
            Set<String> funcNames = funcVisitor.getFuncNames();
            FunctionManage funcLib = FunctionManage.get(FunctionTypes.getCommonFuncs());

            List<Object> matchedIds = new ArrayList<Object>(allRows.size());
            for (DynamicObject row : allRows) {
                try {
                    BOSUDFunction[] funcInstances = null;
                    if (!funcNames.isEmpty()) {
                        List<BOSUDFunction> instances = new ArrayList<BOSUDFunction>(funcNames.size());
                        for (String funcName : funcNames) {
                            BOSUDFunction funcDef = funcLib.getFuncMap().get(funcName);
                            if (funcDef != null) {
                                instances.add(funcDef.getInstance(null));
                            }
                        }
                        funcInstances = instances.toArray(new BOSUDFunction[0]);
                    }

                    Map<String, Object> params = new LinkedHashMap<String, Object>(
                            row.getDataEntityType().getProperties().size() * 4 / 3 + 1);
                    for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
                        params.put(prop.getName(), row.get(prop.getName()));
                    }

                    Object evalResult = FormulaEngine.execExcelFormula(parsedExpr, params,
                            (UDFunction[]) funcInstances);
                    // A row is added only when the result is Boolean true.
                    if ((evalResult instanceof Boolean) && (Boolean) evalResult) {
                        matchedIds.add(row.get("id"));
                    }
                } catch (Exception e) {
                    // Failures are logged at debug level here, while the count path logs at error
                    // level. A row that fails is left out of the list either way.
                    logger.debug("[EarlyWarnSchemeQuery] collectIds 表达式评估失败, fid={}", row.get("id"), e);
                }
            }
            return matchedIds;
        } catch (Exception e) {
            // Any outer failure gives an empty list, indistinguishable from a scheme that matched
            // nothing.
            logger.error("[EarlyWarnSchemeQuery] collectMatchedDocIds 失败, scheme={}", detail.name, e);
            return new ArrayList<Object>(0);
        }
    }

    /**
     * 在数据源上应用默认主组织过滤：仅保留属于用户默认主组织的单据。
     *
     * @param detail 方案详情（含dataSourceId）
     * @param rows   数据源全部行（过滤前）
     * @return 过滤后的行列表
     */
    private DynamicObjectCollection filterRowsByOrgPerm(SchemeDetail detail, DynamicObjectCollection rows) {
        // Null means no organization filter applies and the rows come back unchanged. An empty set
        // means the filter applies and removes every row.
        Set<Long> orgPermDocIds = getOrgPermDocIds(detail.dataSourceId);
        if (orgPermDocIds == null) {
            // 无默认主组织或查询失败，返回全部
            return rows;
        }
        List<DynamicObject> filtered = new ArrayList<DynamicObject>(rows.size());
        for (DynamicObject row : rows) {
            Long rowId = row.getLong("id");
            if (rowId != null && orgPermDocIds.contains(rowId)) {
                filtered.add(row);
            }
        }
        // A new collection is built rather than changing the one passed in.
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(filtered);
        return result;
    }

    /** 主组织过滤：数据源 → 用户默认主组织下的单据ID（缓存，null表示不应用过滤） */
    private Map<String, Set<Long>> orgPermDocIdsCache = new HashMap<String, Set<Long>>(2);
    /** 缓存：用户默认主组织ID */
    private Long defaultOrgId;
    /**
     * A separate flag is needed because the resolved organization may itself be null. Without the
     * flag, a null result would be looked up again on every call.
     */
    private boolean defaultOrgIdResolved;

    /**
     * 获取数据源中属于默认主组织的单据ID（null表示不应用过滤——无默认主组织/查询失败时）。
     */
    private Set<Long> getOrgPermDocIds(String dataSourceId) {
        // containsKey is used rather than a null check on get, because null is cached to mean "do
        // not filter". Each data source is therefore queried at most once per instance.
        if (orgPermDocIdsCache.containsKey(dataSourceId)) {
            return orgPermDocIdsCache.get(dataSourceId);
        }
        Set<Long> result = null;
        // With no default organization the result stays null, and that null is cached below.
        Long defaultOrg = getDefaultOrgId();
        if (defaultOrg != null) {
            try {
                // Selects the ids of this entity's documents whose org.id equals the default
                // organization.
                DynamicObjectCollection objs = QueryServiceHelper.query(
                        dataSourceId, "id",
                        new QFilter[]{new QFilter("org.id", "=", defaultOrg)});
                // A null query result gives an empty set, which then removes every row. Only an
                // exception gives null.
                result = new HashSet<Long>(objs == null ? 0 : objs.size());
                if (objs != null) {
                    for (DynamicObject obj : objs) {
                        result.add(obj.getLong("id"));
                    }
                }
            } catch (Exception e) {
                logger.error("[EarlyWarnSchemeQuery] 查询实体[{}]默认主组织单据失败，不做组织过滤",
                        dataSourceId, e);
                result = null;
            }
        }
        // Failures are cached too, so a failed query is not retried for the same data source on
        // this instance.
        orgPermDocIdsCache.put(dataSourceId, result);
        return result;
    }

    /** 当前查询的应用ID（用于获取组织权限） */
    private String appId;

    /**
     * Resolves only once per instance. The flag is set before the lookup, so a failure or a null
     * result is remembered and returned on later calls. It depends on appId having been set by a
     * public entry point; with no appId the result is null and no organization filtering happens.
     */
    private Long getDefaultOrgId() {
        if (defaultOrgIdResolved) {
            return defaultOrgId;
        }
        defaultOrgIdResolved = true;
        defaultOrgId = null;
        try {
            if (appId != null && !appId.isEmpty()) {
                Long userId = RequestContext.get().getCurrUserId();
                // Permissions are asked for the current user on the first whitelisted entity only,
                // with a fixed permission argument. The one result is reused for every data
                // source.
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                        userId, appId, TARGET_DATA_SOURCES[0], "47150e89000000ac");
                if (result != null) {
                    // With permission on all organizations, the request context's current
                    // organization is used. Otherwise the default main organization is picked from
                    // the permitted list, with a null list passed as empty.
                    if (result.hasAllOrgPerm()) {
                        // 拥有所有组织权限，取当前上下文组织
                        defaultOrgId = RequestContext.get().getOrgId();
                    } else {
                        List<Long> orgs = result.getHasPermOrgs();
                        Long defaultOrg = PermissionFilterUtil.getDefaultMainOrgId(
                                orgs == null ? Collections.<Long>emptyList() : orgs);
                        // A returned 0 is treated like no organization, so no filtering happens.
                        defaultOrgId = (defaultOrg != null && defaultOrg != 0L) ? defaultOrg : null;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception leaves defaultOrgId null, which disables organization filtering for
            // the rest of this instance's life.
            logger.error("[EarlyWarnSchemeQuery] 获取默认主组织失败，不做组织过滤", e);
            defaultOrgId = null;
        }
        return defaultOrgId;
    }

    // ================================================================
    //  分类提取与排序
    // ================================================================

    /**
     * 提取分类：取第一个"-"之前的部分。
     */
    private String extractCategory(String schemeName) {
        if (schemeName == null || schemeName.isEmpty()) {
            return null;
        }
        int dashIdx = schemeName.indexOf('-');
        // dashIdx <= 0 rejects both a missing dash (-1) and a leading dash (0). For example,
        // "逾期订单-客户A-核心" has its first dash at index 4 and gives the category "逾期订单".
        if (dashIdx <= 0) {
            return null;
        }
        // Trimming means "逾期订单 -x" also falls into the "逾期订单" category.
        return schemeName.substring(0, dashIdx).trim();
    }


    /**
     * 提取名称后缀：取第一个"-"之后的部分（用于二段式如"即将逾期-客户B"）。
     */
    private String extractSubName(String schemeName) {
        if (schemeName == null || schemeName.isEmpty()) {
            return schemeName;
        }
        int dashIdx = schemeName.indexOf('-');
        // A name that starts or ends with its first dash is returned whole, so "A-" stays "A-".
        // For "A-B-C" the result is "B-C", everything after the first dash.
        if (dashIdx <= 0 || dashIdx >= schemeName.length() - 1) {
            return schemeName;
        }
        return schemeName.substring(dashIdx + 1).trim();
    }

    /**
     * 提取超时卡片的 分组标题（第二段：客户名称）。
     */
    private String extractTimeoutGroupTitle(String schemeName) {
        if (schemeName == null || schemeName.isEmpty()) {
            return null;
        }
        // split drops trailing empty strings, so "A-B-" has two parts and gives "B". "A--B" has
        // three parts and gives an empty title.
        String[] parts = schemeName.split("-");
        if (parts.length >= 3) {
            // 订单超时-客户A-3天：取客户A
            return parts[1].trim();
        }
        if (parts.length == 2) {
            // 即将逾期-客户B：取客户B
            return parts[1].trim();
        }
        // Only a one-part name such as "A-" reaches this, and extractSubName then returns it
        // whole.
        return extractSubName(schemeName);
    }

    /**
     * 提取超时卡片的 行标签（第三段：超时条件）。
     */
    private String extractTimeoutRowLabel(String schemeName) {
        if (schemeName == null || schemeName.isEmpty()) {
            return schemeName;
        }
        String[] parts = schemeName.split("-");
        // Parts after the third are ignored, so "A-B-C-D" gives "C". A two-part name such as "A-B"
        // in a timeout card gets "B" as both group title and row label.
        if (parts.length >= 3) {
            // 订单超时-客户A-3天：取3天
            return parts[2].trim();
        }
        return extractSubName(schemeName);
    }


    /**
     * 分类排序：含 mps_orderpoolmodel 数据源方案的分类排在最前，其余分类次之；
     * 同一组内：已知分类按预置顺序（逾期→即将→超时→挂起→变更），动态分类保持原顺序。
     */
    private List<String> resolveCategories(Map<String, List<SchemeDetail>> grouped) {
        // The first whitelisted entity is the primary one, and its categories sort ahead of the
        // rest.
        String primaryDs = TARGET_DATA_SOURCES[0]; // mps_orderpoolmodel
        List<String> primaryKnown = new ArrayList<String>(4);
        List<String> primaryDynamic = new ArrayList<String>(4);
        List<String> secondaryKnown = new ArrayList<String>(4);
        List<String> secondaryDynamic = new ArrayList<String>(4);

        for (Map.Entry<String, List<SchemeDetail>> entry : grouped.entrySet()) {
            String category = entry.getKey();
            List<SchemeDetail> details = entry.getValue();
            if (details.isEmpty()) {
                continue;
            }
            // 判断该分类来自哪个数据源
            boolean isPrimary = isCategoryDataSource(details, primaryDs);
            boolean isKnown = KNOWN_CATEGORY_KEY_MAP.containsKey(category);
            if (isPrimary && isKnown) {
                primaryKnown.add(category);
            } else if (isPrimary) {
                primaryDynamic.add(category);
            } else if (isKnown) {
                secondaryKnown.add(category);
            } else {
                secondaryDynamic.add(category);
            }
        }

        // 已知分类按预置顺序排列
        primaryKnown = sortByKnownOrder(primaryKnown);
        // Dynamic categories are not sorted and keep the map's first-seen order.
        secondaryKnown = sortByKnownOrder(secondaryKnown);

        // 已知分类在前，动态分类在后
        List<String> result = new ArrayList<String>(grouped.size());
        // Final order is primary known, primary dynamic, secondary known, secondary dynamic. If
        // "订单超时" and a dynamic "X" use the primary entity and "逾期订单" only the second, the order is
        // 订单超时, X, 逾期订单.
        result.addAll(primaryKnown);
        result.addAll(primaryDynamic);
        result.addAll(secondaryKnown);
        result.addAll(secondaryDynamic);
        return result;
    }

    /**
     * 判断分类是否来自指定数据源。
     */
    private boolean isCategoryDataSource(List<SchemeDetail> schemes, String dataSourceId) {
        // Calling equals on the argument avoids an exception when a scheme's data source is null.
        for (SchemeDetail s : schemes) {
            if (dataSourceId.equals(s.dataSourceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按 KNOWN_CATEGORY_KEY_MAP 预置顺序排列分类。
     */
    private List<String> sortByKnownOrder(List<String> categories) {
        // Output order comes from the map, not from the input. The input only ever holds known
        // categories, so nothing is lost.
        List<String> sorted = new ArrayList<String>(categories.size());
        for (String known : KNOWN_CATEGORY_KEY_MAP.keySet()) {
            if (categories.contains(known)) {
                sorted.add(known);
            }
        }
        return sorted;
    }

    /**
     * 分类名 → 英文 key 映射：已知分类查映射表，动态分类转驼峰。
     */
    private Map<String, String> resolveCategoryKeys(List<String> categories) {
        Map<String, String> map = new LinkedHashMap<String, String>(categories.size());
        for (String category : categories) {
            String knownKey = KNOWN_CATEGORY_KEY_MAP.get(category);
            if (knownKey != null) {
                map.put(category, knownKey);
                continue;
            }
            // 动态分类 → 转驼峰
            StringBuilder sb = new StringBuilder();
            // Whitespace, '-' and '_' are dropped and the next character is upper-cased, while the
            // first character keeps its case. For example, "late order_list" becomes
            // "lateOrderList". Characters without case, such as Chinese text, pass through
            // unchanged.
            boolean upper = false;
            for (char c : category.toCharArray()) {
                if (Character.isWhitespace(c) || c == '-' || c == '_') {
                    upper = true;
                } else if (upper) {
                    sb.append(Character.toUpperCase(c));
                    upper = false;
                } else {
                    sb.append(c);
                }
            }
            map.put(category, sb.toString());
        }
        return map;
    }

    // ================================================================
    //  卡片构建
    // ================================================================

    private List<Map<String, Object>> buildCards(List<String> categories,
                                                 Map<String, String> categoryKeyMap,
                                                 Map<String, List<SchemeDetail>> grouped,
                                                 List<Long> preFilterDocIds) {
        // One card is built per category, in the order resolveCategories gave.
        List<Map<String, Object>> cards = new ArrayList<Map<String, Object>>(categories.size());

        for (String category : categories) {
            String key = categoryKeyMap.get(category);
            // The default empty list yields a card with no legends or groups if a category has no
            // entry.
            List<SchemeDetail> schemes = grouped.getOrDefault(category, new ArrayList<>());

            // 统计匹配单据数量 — 逐方案评估预警规则实际过滤单据
            // 无预警表达式的方案 → countMatchedDocuments返回数据源全部单据数
            // 权限预过滤：变更待处理不应用，其他分类应用
            List<Long> effectivePreFilter = CATEGORY_KEY_CHANGE.equals(key) ? null : preFilterDocIds;
            // Counts are written onto the shared SchemeDetail objects, and the card builders below
            // read them. For the "change" key the pre-filter becomes null, so those schemes use
            // the organization filter instead.
            for (SchemeDetail scheme : schemes) {
                scheme.count = countMatchedDocuments(scheme, effectivePreFilter);
            }

            // 超时卡片：方案名含两个及以上"-"时走分组样式
            boolean hasGroupedScheme = false;
            for (SchemeDetail s : schemes) {
                // One scheme with two or more dashes is enough to render the whole category as a
                // timeout card, including any two-part schemes in it.
                if (countDashes(s.name) >= 2) {
                    hasGroupedScheme = true;
                    break;
                }
            }
            if (hasGroupedScheme) {
                cards.add(buildTimeoutCard(category, key, schemes));
            } else {
                // 其余分类 → 环形卡片
                cards.add(buildDonutCardForSchemes(category, key, schemes));
            }
        }

        return cards;
    }

    /**
     * 统计字符串中"-"的出现次数。
     */
    private int countDashes(String str) {
        if (str == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '-') {
                count++;
            }
        }
        return count;
    }

    /**
     * 构建环形/进度条卡片 — 取分组下所有方案数量之和，每个方案一条图例。
     */
    private Map<String, Object> buildDonutCardForSchemes(String category, String key,
                                                         List<SchemeDetail> schemes) {
        int total = 0;
        List<Map<String, Object>> legends = new ArrayList<Map<String, Object>>(schemes.size());
        // At least one color is made so an empty scheme list still gets an array. The first legend
        // gets the dark color and every later one the light color.
        String[] dotColors = getLegendColors(key, Math.max(schemes.size(), 1));
        for (int i = 0; i < schemes.size(); i++) {
            SchemeDetail s = schemes.get(i);
            // The card total is the plain sum of scheme counts, so a document matched by two
            // schemes is counted twice.
            total += s.count;
            Map<String, Object> legend = new LinkedHashMap<String, Object>(4);
            // The legend label is everything after the first dash, for example "客户B" for
            // "即将逾期-客户B".
            legend.put("label", extractSubName(s.name));
            legend.put("value", s.count);
            legend.put("dotColor", i < dotColors.length ? dotColors[i] : dotColors[0]);
            legends.add(legend);
        }
        // The summed total and the legend list go into the shared donut layout.
        return buildDonutCard(category, key, total, legends);
    }

    /**
     * 构建环形/进度条卡片。
     */
    private Map<String, Object> buildDonutCard(String category, String key, int total,
                                               List<Map<String, Object>> legends) {
        Map<String, Object> card = new LinkedHashMap<String, Object>(8);
        card.put("key", key);
        card.put("title", category);
        // The key doubles as the icon name, so a dynamic category's icon is its derived key.
        card.put("icon", key);
        card.put("iconColor", getCardIconColor(key));
        card.put("type", "donut");
        // 进度环：donutValue / donutTotal 决定弧段
        card.put("donutValue", total);
        // The ring total is three times the sum, with a floor of 1, so any positive total fills
        // about a third of the ring. Total 5 gives 5/15 and total 0 gives 0/3.
        card.put("donutTotal", Math.max(total, 1) * 3);
        card.put("donutColor", getCardColor(key));
        card.put("legends", legends);
        return card;
    }

    /**
     * 构建超时卡片。方案按 分组标题(客户A) 分组，每组下列出各超时条件的数量。
     */
    private Map<String, Object> buildTimeoutCard(String category, String key, List<SchemeDetail> schemes) {
        Map<String, Object> card = new LinkedHashMap<String, Object>(8);
        card.put("key", key);
        card.put("title", category);
        card.put("icon", key);
        // Timeout cards carry no donut fields and always use the blue icon, whatever the key.
        card.put("iconColor", "#3370ff"); // 超时固定蓝色
        card.put("type", "timeout");

        // 按分组标题（第二段）分组
        Map<String, List<SchemeDetail>> groupedByTitle = new LinkedHashMap<String, List<SchemeDetail>>();
        for (SchemeDetail scheme : schemes) {
            // Null comes back only for a null or empty name, and the fallback then returns that
            // same value.
            String groupTitle = extractTimeoutGroupTitle(scheme.name);
            if (groupTitle == null) {
                groupTitle = extractSubName(scheme.name);
            }
            // Groups keep the order in which their title first appears among the schemes.
            groupedByTitle.computeIfAbsent(groupTitle, k -> new ArrayList<SchemeDetail>()).add(scheme);
        }

        List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>(groupedByTitle.size());
        for (Map.Entry<String, List<SchemeDetail>> entry : groupedByTitle.entrySet()) {
            Map<String, Object> group = new LinkedHashMap<String, Object>(4);
            group.put("title", entry.getKey());
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(entry.getValue().size());
            for (SchemeDetail scheme : entry.getValue()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>(4);
                // The row label is the third name part, such as "3天" for "订单超时-客户A-3天".
                row.put("label", extractTimeoutRowLabel(scheme.name));
                // The value is the count buildCards stored on the scheme beforehand.
                row.put("value", scheme.count);
                rows.add(row);
            }
            group.put("rows", rows);
            groups.add(group);
        }
        card.put("timeoutGroups", groups);
        return card;
    }

    private String getCardColor(String key) {
        String color = CARD_DONUT_COLORS.get(key);
        // Unknown keys get blue.
        return color != null ? color : "#3370ff";
    }

    private String getCardIconColor(String key) {
        String color = CARD_ICON_COLORS.get(key);
        // Unknown keys get blue, like the donut color.
        return color != null ? color : "#3370ff";
    }

    private String[] getLegendColors(String key, int count) {
        // The "timeout" key has no entry here, so it and every dynamic key use the default blue
        // pair.
        String[] pair = LEGEND_COLOR_MAP.getOrDefault(key, new String[]{"#3370ff", "#85b1ff"});
        String dark = pair[0];
        String light = pair[1];
        String[] colors = new String[count];
        for (int i = 0; i < count; i++) {
            // Only index 0 is dark, so with three schemes the colors are dark, light, light.
            colors[i] = (i == 0) ? dark : light;
        }
        return colors;
    }

    /** 图例颜色对（深色主条 + 浅色副条） */
    private static final Map<String, String[]> LEGEND_COLOR_MAP = new LinkedHashMap<>(8);
    static {
        // Static initialization runs when the class loads, before any instance method, so placing
        // this below getLegendColors still works.
        LEGEND_COLOR_MAP.put("overdue",       new String[]{"#f53f3f", "#ff8f8f"});
        LEGEND_COLOR_MAP.put("almostOverdue", new String[]{"#ff7d00", "#ffbd69"});
        LEGEND_COLOR_MAP.put("suspend",       new String[]{"#3370ff", "#85b1ff"});
        LEGEND_COLOR_MAP.put("change",        new String[]{"#faad14", "#ffe58f"}); // 变更待处理黄色
    }

    // ================================================================
    //  内部数据模型
    // ================================================================

    /**
     * 方案详情快照 — 含方案名、数据源、预警方案、预警对象及匹配数量。
     * 在构建阶段已加载，避免重复加载元数据。
     */
    static class SchemeDetail {
        String schemeId;
        /**
         * Holds the localized name or the schedule number, and all category, group and label
         * parsing reads it.
         */
        String name;
        /**
         * Null when the early-warn object could not be loaded. Such schemes are dropped by
         * filterByEntityDataSources.
         */
        String dataSourceId;
        WarnSchedule warnSchedule;
        EarlyWarnElement earlyWarnElement;
        /**
         * Set by buildCards before the card builders read it. The ID path never sets it, so there
         * it stays 0.
         */
        int count;
    }
}
