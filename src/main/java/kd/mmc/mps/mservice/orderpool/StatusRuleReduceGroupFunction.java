package kd.mmc.mps.mservice.orderpool;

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

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
