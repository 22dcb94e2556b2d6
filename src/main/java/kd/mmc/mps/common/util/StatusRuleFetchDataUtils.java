/*
 * Builds queries and keys for status write-back rules. A rule's matchentry rows pair a source
 * field with the destination field it matches, and its writeentry rows pair a source field with
 * the destination field it writes, plus a merge type. getDataSetByModel and getMergeFieldMapping
 * share the matchentry_ and writeentry_ column aliases, so merge types can be looked up by column
 * name. The filter methods narrow the source query, optionally to rows matching the current bill.
 * The caller must close each returned DataSet, and close accepts nulls for that purpose.
 */
package kd.mmc.mps.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 状态反写规则取数工具
 */
public class StatusRuleFetchDataUtils {

    /**
     * Algorithm key passed to every queryDataSet call in this class.
     */
    private static final String ALGO_KEY = "kd.mmc.mps.common.util.StatusRuleFetchDataUtils";

    private StatusRuleFetchDataUtils() {
    }

    /**
     * 来源单据行（含分录行）：每个匹配行一列 matchentry_目标字段，每个反写行一列 writeentry_目标字段
     */
    public static DataSet getDataSetByModel(DynamicObject rule, QFilter filter) {
        List<String> fields = new ArrayList<>();
        for (DynamicObject row : rule.getDynamicObjectCollection("matchentry")) {
            // A match row with srcfield s and destfield d yields the column "s as matchentry_d";
            // write rows use the writeentry_ prefix the same way.
            fields.add(row.getString("srcfield") + " as matchentry_" + row.getString("destfield"));
        }
        for (DynamicObject row : rule.getDynamicObjectCollection("writeentry")) {
            fields.add(row.getString("srcfield") + " as writeentry_" + row.getString("destfield"));
        }
        return QueryServiceHelper.queryDataSet(ALGO_KEY, rule.getString("srcentity"), String.join(",", fields),
                new QFilter[]{filter}, null);
    }

    /**
     * 关闭取得的数据集，未取得（null）的跳过
     */
    public static void close(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            // Null entries are skipped, so a finally block can pass data sets that were never
            // opened.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * writeentry_目标字段 -> 合并方式（sum、min、max）
     */
    public static Map<String, String> getMergeFieldMapping(DynamicObject rule) {
        Map<String, String> mapping = new HashMap<>();
        for (DynamicObject row : rule.getDynamicObjectCollection("writeentry")) {
            // If two write rows share a destfield, the later row's merge type wins.
            mapping.put("writeentry_" + row.getString("destfield"), row.getString("mergetype"));
        }
        return mapping;
    }

    /**
     * 规则的过滤条件（[{"field":..,"cp":..,"value":..}]，逐条 and），未配置时取全部数据
     */
    public static QFilter getQFilter(DynamicObject rule, String filterField) {
        QFilter filter = null;
        String filterText = rule.getString(filterField);
        if (StringUtils.isNotBlank(filterText)) {
            for (Object item : SerializationUtils.fromJsonString(filterText, List.class)) {
                Map<?, ?> condition = (Map<?, ?>) item;
                QFilter qFilter = new QFilter((String) condition.get("field"), (String) condition.get("cp"), condition.get("value"));
                // Each JSON item supplies the field, cp and value of one QFilter, and the items
                // are joined with and in list order.
                filter = filter == null ? qFilter : filter.and(qFilter);
            }
        }
        // With no conditions the result is still a non-null filter, so callers can and onto it.
        return filter != null ? filter : new QFilter("id", "!=", 0L);
    }

    /**
     * 与当前单据各行匹配值相同的全部来源行（在规则的来源过滤条件内）；未指定当前单据时为全部来源行
     */
    public static QFilter genSrcEntityQFilter(MainEntityType srcType, QFilter srcFilter, DynamicObject rule) {
        QFilter filter = getQFilter(rule, "srcfiltertxt_tag");
        if (srcFilter == null) {
            return filter;
        }
        DynamicObjectCollection matchEntry = rule.getDynamicObjectCollection("matchentry");
        QFilter orFilter = null;
        // Reads the current bill's match values under their destfield names, builds one and-filter
        // per row, and ors the rows together. For example, two match rows and current rows (x1,
        // y1) and (x2, y2) give (s1 = x1 and s2 = y1) or (s1 = x2 and s2 = y2).
        try (DataSet rows = queryCurrentBillRows(srcType.getName(), matchEntry, srcFilter)) {
            while (rows.hasNext()) {
                Row row = rows.next();
                QFilter rowFilter = null;
                for (DynamicObject match : matchEntry) {
                    QFilter qFilter = new QFilter(match.getString("srcfield"), "=", row.get(match.getString("destfield")));
                    rowFilter = rowFilter == null ? qFilter : rowFilter.and(qFilter);
                }
                orFilter = orFilter == null ? rowFilter : orFilter.or(rowFilter);
            }
        }
        // If the current bill yields no rows, the rule filter is combined with srcFilter itself.
        return filter.and(orFilter != null ? orFilter : srcFilter);
    }

    /**
     * 当前单据各行的匹配Key（与反写时的 dataMapKey 相同构造）；未指定当前单据时为空
     */
    public static Set<String> collectCurrentBillMatchKeys(DynamicObject rule, QFilter srcFilter, MainEntityType destType) {
        Set<String> keys = new LinkedHashSet<>();
        if (srcFilter == null) {
            return keys;
        }
        DynamicObjectCollection matchEntry = rule.getDynamicObjectCollection("matchentry");
        try (DataSet rows = queryCurrentBillRows(rule.getString("srcentity"), matchEntry, srcFilter)) {
            while (rows.hasNext()) {
                Row row = rows.next();
                // Each key joins the converted match values with "|", and a null becomes "".
                // Values 7 and null give "7|", and repeated keys are kept once in first-seen
                // order.
                keys.add(matchEntry.stream()
                        .map(match -> Objects.toString(keyValue(destType, match.getString("destfield"), row.get(match.getString("destfield"))), ""))
                        .collect(Collectors.joining("|")));
            }
        }
        return keys;
    }

    private static DataSet queryCurrentBillRows(String srcEntity, DynamicObjectCollection matchEntry, QFilter srcFilter) {
        String fields = matchEntry.stream()
                .map(match -> match.getString("srcfield") + " as " + match.getString("destfield"))
                .collect(Collectors.joining(","));
        return QueryServiceHelper.queryDataSet(ALGO_KEY, srcEntity, fields, new QFilter[]{srcFilter}, null);
    }

    /**
     * Base-data values become their id and dates become their epoch milliseconds, with null turned
     * into 0 for both. Other fields pass through unchanged, so their nulls end up as "" in a key.
     */
    private static Object keyValue(MainEntityType type, String field, Object val) {
        if (type.getProperty(field) instanceof BasedataProp) {
            return val == null ? 0 : val instanceof DynamicObject ? ((DynamicObject) val).get("id") : val;
        }
        if (type.getProperty(field) instanceof DateProp) {
            return val == null ? 0 : val instanceof java.util.Date ? ((java.util.Date) val).getTime() : val;
        }
        return val;
    }
}
