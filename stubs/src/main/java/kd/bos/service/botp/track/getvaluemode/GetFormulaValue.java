/*
 * Stand-in for the host platform (kd.bos): a formula on the fields of an entity, parsed once by the
 * formula engine and evaluated on the record of a row model. A field the entity lacks is an error.
 */
package kd.bos.service.botp.track.getvaluemode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprVisitor;
import kd.bos.formula.excel.UDFunction;

public class GetFormulaValue {

    private final Expr expr;
    private final FunctionManage functions;
    /** Each field the formula reads, by name. */
    private final Map<String, FieldVar> vars = new LinkedHashMap<>();

    public GetFormulaValue(BillEntityType type, String formula, FunctionManage functions) {
        this.expr = FormulaEngine.parseFormula(formula);
        this.functions = functions;
        expr.accept(new ExprVisitor() {
            @Override
            public void visitVariable(String name) {
                String field = name.split("\\.")[0];
                DynamicProperty prop = type.getProperty(field);
                if (prop == null) {
                    throw new IllegalArgumentException("entity " + type.getName() + " has no field " + field);
                }
                vars.put(field, new FieldVar(prop));
            }
        });
    }

    public List<FieldVar> getVars() {
        return new ArrayList<>(vars.values());
    }

    public Object getValue(RowDataModel rowModel) {
        DynamicObject row = rowModel.getRowContext();
        Map<String, Object> params = new HashMap<>();
        for (String field : vars.keySet()) {
            params.put(field, row.get(field));
        }
        UDFunction[] udfs = functions.getFuncMap().values().stream()
                .map(function -> function.getInstance(rowModel)).toArray(UDFunction[]::new);
        return FormulaEngine.execExcelFormula(expr, params, udfs);
    }
}
