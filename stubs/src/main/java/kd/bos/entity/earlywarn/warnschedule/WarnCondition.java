/* Stand-in for the host platform (kd.bos): a warning scheme's condition. */
package kd.bos.entity.earlywarn.warnschedule;

public class WarnCondition {

    private final FormulaCondition formulaCondition;

    public WarnCondition(FormulaCondition formulaCondition) {
        this.formulaCondition = formulaCondition;
    }

    public FormulaCondition getFormulaCondition() {
        return formulaCondition;
    }
}
