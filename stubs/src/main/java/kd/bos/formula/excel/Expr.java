/* Stand-in for the host platform (kd.bos): a parsed formula. */
package kd.bos.formula.excel;

import kd.bos.entity.function.UDFunctionVisitor;

public class Expr {

    public void accept(UDFunctionVisitor visitor) {
        throw new UnsupportedOperationException("issue 5");
    }
}
