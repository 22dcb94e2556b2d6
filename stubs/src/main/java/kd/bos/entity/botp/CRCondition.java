/*
 * Stand-in for the host platform (kd.bos): a condition of a conversion rule, read from its JSON
 * {"expression": "<formula>"}; the formula names the target entity's fields.
 */
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;

public class CRCondition {

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The condition's formula text. */
    public String buildFullFormula(MainEntityType type) {
        return expression;
    }
}
