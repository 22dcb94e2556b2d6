/* Stand-in for the host platform (kd.bos): a row whose values can be changed, as a group reduce function reads and writes them. */
package kd.bos.algo;

public class RowX implements Row {

    private final RowMeta meta;
    private final Object[] values;

    public RowX(Object[] values) {
        this(null, values);
    }

    public RowX(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public RowX copy() {
        return new RowX(meta, values.clone());
    }

    public Object[] values() {
        return values;
    }
}
