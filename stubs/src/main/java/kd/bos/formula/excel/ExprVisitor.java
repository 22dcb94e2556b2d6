/* Stand-in for the host platform (kd.bos): visits the function calls and the variables of a parsed formula. */
package kd.bos.formula.excel;

public interface ExprVisitor {

    default void visitFunction(String name) {
    }

    default void visitVariable(String name) {
    }
}
