/*
 * Stand-in for the host platform (kd.bos): the action of a business rule: sets each of its fields
 * of a record to the value of that field's formula, read on the record.
 */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;

public class CRBizRuleAction {

    private final BizRule bizRule;
    private final Map<String, DynamicProperty> fieldProps = new LinkedHashMap<>();
    private final Map<String, GetFormulaValue> formulas = new LinkedHashMap<>();

    /** fieldFormulas: target field name to the formula of its new value. */
    public CRBizRuleAction(BillEntityType type, BizRule bizRule, Map<String, String> fieldFormulas) {
        this.bizRule = bizRule;
        fieldFormulas.forEach((field, formula) -> {
            DynamicProperty prop = type.getProperty(field);
            if (prop == null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no field " + field);
            }
            fieldProps.put(field, prop);
            formulas.put(field, new GetFormulaValue(type, formula, FunctionManage.get()));
        });
    }

    public void doAction(RowDataModel rowModel, DynamicObject row) {
        formulas.forEach((field, formula) -> row.set(field, formula.getValue(rowModel)));
    }

    public Map<String, DynamicProperty> getFieldProps() {
        return fieldProps;
    }

    public BizRule getBizRule() {
        return bizRule;
    }
}
