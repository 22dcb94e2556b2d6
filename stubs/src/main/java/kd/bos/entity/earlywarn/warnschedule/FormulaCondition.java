/* Stand-in for the host platform (kd.bos): a warning scheme's condition expression. */
package kd.bos.entity.earlywarn.warnschedule;

public class FormulaCondition {

    public String getExpression() {
        throw new UnsupportedOperationException("issue 5");
    }
}
