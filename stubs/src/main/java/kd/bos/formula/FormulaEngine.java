/* Stand-in for the host platform (kd.bos): the formula engine. */
package kd.bos.formula;

import java.util.Map;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;

public class FormulaEngine {

    public static Expr parseFormula(String formula) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> params, UDFunction[] functions) {
        throw new UnsupportedOperationException("issue 5");
    }
}
