/* Stand-in for the host platform (kd.bos): the record a formula or rule action works on. */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

    private DynamicObject row;

    public RowDataModel(String entityName, MainEntityType type) {
    }

    public void setRowContext(DynamicObject row) {
        this.row = row;
    }

    public DynamicObject getRowContext() {
        return row;
    }
}
