/* Stand-in for the host platform (kd.bos): a condition of a conversion rule. */
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;

public class CRCondition {

    public String buildFullFormula(MainEntityType type) {
        throw new UnsupportedOperationException("issue 6");
    }
}
