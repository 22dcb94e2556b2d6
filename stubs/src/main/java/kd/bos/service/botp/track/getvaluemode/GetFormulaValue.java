/* Stand-in for the host platform (kd.bos): evaluates a formula on a record. */
package kd.bos.service.botp.track.getvaluemode;

import java.util.List;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;

public class GetFormulaValue {

    public GetFormulaValue(BillEntityType type, String formula, FunctionManage functions) {
        throw new UnsupportedOperationException("issue 6");
    }

    public List<FieldVar> getVars() {
        throw new UnsupportedOperationException("issue 6");
    }

    public Object getValue(RowDataModel rowModel) {
        throw new UnsupportedOperationException("issue 6");
    }
}
