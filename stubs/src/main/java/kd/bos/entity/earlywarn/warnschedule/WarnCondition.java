/* Stand-in for the host platform (kd.bos): a warning scheme's condition. */
package kd.bos.entity.earlywarn.warnschedule;

public class WarnCondition {

    public FormulaCondition getFormulaCondition() {
        throw new UnsupportedOperationException("issue 5");
    }
}
