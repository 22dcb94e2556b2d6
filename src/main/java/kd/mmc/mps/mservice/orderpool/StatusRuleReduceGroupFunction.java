/*
 * Merges each group of rows into one row for status write-back. The first row is copied as the
 * base. Columns whose names have a merge type in the mapping take later rows' values by sum, min
 * or max, and all other columns keep the first row's value. The result uses the input row meta.
 */
package kd.mmc.mps.mservice.orderpool;

import java.math.BigDecimal;
import java.util.Map;
import kd.bos.algo.Collector;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;

/**
 * 状态反写规则分组合并
 */
public class StatusRuleReduceGroupFunction extends GroupReduceFunction {

    private final RowMeta rowMeta;
    private final Map<String, String> mergeFieldMapping;

    public StatusRuleReduceGroupFunction(RowMeta rowMeta, Map<String, String> mergeFieldMapping) {
        this.rowMeta = rowMeta;
        this.mergeFieldMapping = mergeFieldMapping;
    }

    /**
     * 一组一行：匹配列取组内的值，反写列按合并方式合并（sum 求和，min 最早，max 最晚）
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX result = null;
        for (RowX row : rows) {
            if (result == null) {
                result = row.copy();
                continue;
            }
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                String mergeType = mergeFieldMapping.get(rowMeta.getFieldName(i));
                Object value = row.get(i);
                Object merged = result.get(i);
                // Columns without a merge type are skipped, and so are null values, so a null
                // never replaces a merged value.
                if (mergeType == null || value == null) {
                    continue;
                }
                // A null base takes the first non-null value, even for a merge type other than
                // sum, min or max.
                if (merged == null) {
                    result.set(i, value);
                } else if ("sum".equals(mergeType)) {
                    // Sums go through the values' text as BigDecimal, so 2 and 3.5 give 5.5.
                    result.set(i, new BigDecimal(merged.toString()).add(new BigDecimal(value.toString())));
                } else if ("min".equals(mergeType) && ((Comparable) value).compareTo(merged) < 0
                        || "max".equals(mergeType) && ((Comparable) value).compareTo(merged) > 0) {
                    // For min and max the values must be mutually Comparable; on a tie the earlier
                    // value stays.
                    result.set(i, value);
                }
            }
        }
        // An empty group emits no row.
        if (result != null) {
            collector.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
