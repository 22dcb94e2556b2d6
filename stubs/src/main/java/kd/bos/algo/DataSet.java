/*
 * Stand-in for the host platform (kd.bos): rows of values under named columns, read once from
 * start to end, through the iterator or hasNext/next. A copy reads the rows not yet read on its own.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int next;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new RowX(meta, rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows.subList(next, rows.size())));
    }

    /** The given columns of the rows not yet read. */
    public DataSet select(String... fields) {
        List<Object[]> selected = new ArrayList<>();
        for (Object[] values : rows.subList(next, rows.size())) {
            Object[] picked = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                picked[i] = values[meta.getFieldIndex(fields[i])];
            }
            selected.add(picked);
        }
        return new DataSet(new RowMeta(fields), selected);
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(meta, new ArrayList<>(rows.subList(next, rows.size())), fields);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
