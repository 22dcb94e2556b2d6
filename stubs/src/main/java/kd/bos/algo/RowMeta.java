/* Stand-in for the host platform (kd.bos): the columns of a data set. */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String... fieldNames) {
        this.fieldNames = fieldNames.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public String getFieldName(int index) {
        return fieldNames[index];
    }

    public String getFieldAlias(int index) {
        return fieldNames[index];
    }

    /** The column's position; an unknown name is an error. */
    public int getFieldIndex(String name) {
        int index = Arrays.asList(fieldNames).indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("no column " + name + " in " + Arrays.toString(fieldNames));
        }
        return index;
    }
}
