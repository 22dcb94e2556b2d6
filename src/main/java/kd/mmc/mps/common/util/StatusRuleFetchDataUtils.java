package kd.mmc.mps.common.util;

import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 状态反写规则取数工具
 */
public class StatusRuleFetchDataUtils {

    private StatusRuleFetchDataUtils() {
    }

    public static DataSet getDataSetByModel(DynamicObject rule, QFilter filter) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static Map<String, String> getMergeFieldMapping(DynamicObject rule) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static QFilter getQFilter(DynamicObject rule, String filterField) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static QFilter genSrcEntityQFilter(MainEntityType srcType, QFilter srcFilter, DynamicObject rule) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static Set<String> collectCurrentBillMatchKeys(DynamicObject rule, QFilter srcFilter, MainEntityType destType) {
        throw new UnsupportedOperationException("issue 6");
    }
}
