/*
 * Stand-in for the host platform (kd.bos): a parsed formula, as a tree. A node is a value (number,
 * text, true/false/null), a variable (a field name, dotted through references), a function call
 * or an operator, with its operands as children.
 */
package kd.bos.formula.excel;

import java.util.List;

public class Expr {

    public enum Kind { VALUE, VARIABLE, CALL, OPERATOR }

    private final Kind kind;
    private final Object value;
    private final List<Expr> children;

    public Expr(Kind kind, Object value, List<Expr> children) {
        this.kind = kind;
        this.value = value;
        this.children = children;
    }

    public Kind getKind() {
        return kind;
    }

    /** The value, the variable's or function's name, or the operator. */
    public Object getValue() {
        return value;
    }

    public List<Expr> getChildren() {
        return children;
    }

    public void accept(ExprVisitor visitor) {
        if (kind == Kind.CALL) {
            visitor.visitFunction((String) value);
        } else if (kind == Kind.VARIABLE) {
            visitor.visitVariable((String) value);
        }
        for (Expr child : children) {
            child.accept(visitor);
        }
    }
}
