/* Stand-in for the host platform (kd.bos): the rows of a data set grouped by some columns. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final String[] groupFields;

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] groupFields) {
        this.meta = meta;
        this.rows = rows;
        this.groupFields = groupFields;
    }

    /** Calls the function once a group, groups in the order their first rows come. */
    public DataSet reduceGroup(GroupReduceFunction function) {
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (Object[] values : rows) {
            List<Object> key = new ArrayList<>(groupFields.length);
            for (String field : groupFields) {
                key.add(values[meta.getFieldIndex(field)]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new RowX(meta, values.clone()));
        }
        List<Object[]> result = new ArrayList<>();
        for (List<RowX> group : groups.values()) {
            function.reduce(group, row -> result.add(row.values().clone()));
        }
        return new DataSet(function.getResultRowMeta(), result);
    }

    @Override
    public String toString() {
        return "groupBy" + Arrays.toString(groupFields);
    }
}
