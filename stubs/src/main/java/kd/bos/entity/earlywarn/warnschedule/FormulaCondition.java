/* Stand-in for the host platform (kd.bos): a warning scheme's condition expression. */
package kd.bos.entity.earlywarn.warnschedule;

public class FormulaCondition {

    private final String expression;

    public FormulaCondition(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
