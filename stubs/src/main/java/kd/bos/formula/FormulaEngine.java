/*
 * Stand-in for the host platform (kd.bos): a small engine for the platform's spreadsheet-like
 * formulas. It reads numbers, 'text' or "text", TRUE/FALSE/NULL, field names (dotted through
 * references), parentheses, + - * /, the comparisons = == <> != < <= > >=, AND, OR, NOT (as
 * operators or functions), IF(c, a, b), and calls of the functions it is given. A date plus or
 * minus a number moves it by days; a date minus a date gives days.
 */
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.Expr.Kind;
import kd.bos.formula.excel.UDFunction;

public class FormulaEngine {

    private final String text;
    private int pos;

    private FormulaEngine(String text) {
        this.text = text;
    }

    public static Expr parseFormula(String formula) {
        FormulaEngine parser = new FormulaEngine(formula);
        Expr expr = parser.or();
        parser.skip();
        if (parser.pos < formula.length()) {
            throw new IllegalArgumentException("unexpected text at " + parser.pos + " in: " + formula);
        }
        return expr;
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> params, UDFunction[] functions) {
        switch (expr.getKind()) {
            case VALUE:
                return expr.getValue();
            case VARIABLE:
                return variable((String) expr.getValue(), params);
            case CALL:
                return call(expr, params, functions);
            default:
                return operator(expr, params, functions);
        }
    }

    // ---------------- parsing ----------------

    private Expr or() {
        Expr left = and();
        while (keyword("OR")) {
            left = op("OR", left, and());
        }
        return left;
    }

    private Expr and() {
        Expr left = not();
        while (keyword("AND")) {
            left = op("AND", left, not());
        }
        return left;
    }

    private Expr not() {
        if (keyword("NOT")) {
            return new Expr(Kind.OPERATOR, "NOT", Collections.singletonList(not()));
        }
        return comparison();
    }

    private Expr comparison() {
        Expr left = additive();
        for (String cp : new String[]{"<>", "!=", "<=", ">=", "==", "=", "<", ">"}) {
            if (symbol(cp)) {
                return op(cp.equals("==") ? "=" : cp.equals("!=") ? "<>" : cp, left, additive());
            }
        }
        return left;
    }

    private Expr additive() {
        Expr left = multiplicative();
        while (true) {
            if (symbol("+")) {
                left = op("+", left, multiplicative());
            } else if (symbol("-")) {
                left = op("-", left, multiplicative());
            } else {
                return left;
            }
        }
    }

    private Expr multiplicative() {
        Expr left = unary();
        while (true) {
            if (symbol("*")) {
                left = op("*", left, unary());
            } else if (symbol("/")) {
                left = op("/", left, unary());
            } else {
                return left;
            }
        }
    }

    private Expr unary() {
        if (symbol("-")) {
            return op("-", new Expr(Kind.VALUE, BigDecimal.ZERO, Collections.emptyList()), unary());
        }
        return primary();
    }

    private Expr primary() {
        skip();
        if (symbol("(")) {
            Expr inner = or();
            expect(")");
            return inner;
        }
        char c = pos < text.length() ? text.charAt(pos) : '\0';
        if (c == '\'' || c == '"') {
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                throw new IllegalArgumentException("unclosed text in: " + text);
            }
            String value = text.substring(pos + 1, end);
            pos = end + 1;
            return new Expr(Kind.VALUE, value, Collections.emptyList());
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new Expr(Kind.VALUE, new BigDecimal(text.substring(start, pos)), Collections.emptyList());
        }
        if (Character.isLetter(c) || c == '_') {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            String name = text.substring(start, pos);
            if (symbol("(")) {
                List<Expr> args = new ArrayList<>();
                if (!symbol(")")) {
                    do {
                        args.add(or());
                    } while (symbol(","));
                    expect(")");
                }
                return new Expr(Kind.CALL, name, args);
            }
            switch (name.toUpperCase()) {
                case "TRUE": return new Expr(Kind.VALUE, Boolean.TRUE, Collections.emptyList());
                case "FALSE": return new Expr(Kind.VALUE, Boolean.FALSE, Collections.emptyList());
                case "NULL": return new Expr(Kind.VALUE, null, Collections.emptyList());
                default: return new Expr(Kind.VARIABLE, name, Collections.emptyList());
            }
        }
        throw new IllegalArgumentException("unexpected text at " + pos + " in: " + text);
    }

    private static Expr op(String operator, Expr left, Expr right) {
        List<Expr> operands = new ArrayList<>(2);
        operands.add(left);
        operands.add(right);
        return new Expr(Kind.OPERATOR, operator, operands);
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean symbol(String symbol) {
        skip();
        if (text.startsWith(symbol, pos)) {
            pos += symbol.length();
            return true;
        }
        return false;
    }

    private boolean keyword(String word) {
        skip();
        int end = pos + word.length();
        if (text.regionMatches(true, pos, word, 0, word.length())
                && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '(')) {
            pos = end;
            return true;
        }
        return false;
    }

    private void expect(String symbol) {
        if (!symbol(symbol)) {
            throw new IllegalArgumentException("expected " + symbol + " at " + pos + " in: " + text);
        }
    }

    // ---------------- evaluation ----------------

    private static Object variable(String name, Map<String, Object> params) {
        String[] path = name.split("\\.");
        if (!params.containsKey(path[0])) {
            throw new IllegalArgumentException("unknown variable " + name);
        }
        Object value = params.get(path[0]);
        for (int i = 1; i < path.length && value != null; i++) {
            value = ((DynamicObject) value).get(path[i]);
        }
        return value;
    }

    private static Object call(Expr expr, Map<String, Object> params, UDFunction[] functions) {
        String name = (String) expr.getValue();
        List<Expr> args = expr.getChildren();
        switch (name.toUpperCase()) {
            case "AND":
                for (Expr arg : args) {
                    if (!truth(execExcelFormula(arg, params, functions))) {
                        return false;
                    }
                }
                return true;
            case "OR":
                for (Expr arg : args) {
                    if (truth(execExcelFormula(arg, params, functions))) {
                        return true;
                    }
                }
                return false;
            case "NOT":
                return !truth(execExcelFormula(args.get(0), params, functions));
            case "IF":
                return execExcelFormula(args.get(truth(execExcelFormula(args.get(0), params, functions)) ? 1 : 2), params, functions);
            default:
                break;
        }
        if (functions != null) {
            for (UDFunction function : functions) {
                if (function != null && function.getName().equalsIgnoreCase(name)) {
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = execExcelFormula(args.get(i), params, functions);
                    }
                    return function.call(values);
                }
            }
        }
        throw new IllegalArgumentException("unknown function " + name);
    }

    private static Object operator(Expr expr, Map<String, Object> params, UDFunction[] functions) {
        String operator = (String) expr.getValue();
        List<Expr> operands = expr.getChildren();
        if ("NOT".equals(operator)) {
            return !truth(execExcelFormula(operands.get(0), params, functions));
        }
        Object left = execExcelFormula(operands.get(0), params, functions);
        if ("AND".equals(operator)) {
            return truth(left) && truth(execExcelFormula(operands.get(1), params, functions));
        }
        if ("OR".equals(operator)) {
            return truth(left) || truth(execExcelFormula(operands.get(1), params, functions));
        }
        Object right = execExcelFormula(operands.get(1), params, functions);
        switch (operator) {
            case "=":
                return compare(left, right) == 0;
            case "<>":
                return compare(left, right) != 0;
            case "<":
                return left != null && right != null && compare(left, right) < 0;
            case "<=":
                return left != null && right != null && compare(left, right) <= 0;
            case ">":
                return left != null && right != null && compare(left, right) > 0;
            case ">=":
                return left != null && right != null && compare(left, right) >= 0;
            default:
                return arithmetic(operator, left, right);
        }
    }

    private static Object arithmetic(String operator, Object left, Object right) {
        if (left == null || right == null) {
            return null;
        }
        if (left instanceof Date && right instanceof Date && "-".equals(operator)) {
            return BigDecimal.valueOf((((Date) left).getTime() - ((Date) right).getTime()) / 86400000L);
        }
        if (left instanceof Date && ("+".equals(operator) || "-".equals(operator))) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) left);
            int days = number(right).intValue();
            calendar.add(Calendar.DAY_OF_MONTH, "+".equals(operator) ? days : -days);
            return calendar.getTime();
        }
        BigDecimal x = number(left);
        BigDecimal y = number(right);
        switch (operator) {
            case "+": return x.add(y);
            case "-": return x.subtract(y);
            case "*": return x.multiply(y);
            default: return x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    private static int compare(Object left, Object right) {
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(truth(left), truth(right));
        }
        if (left instanceof Number && right instanceof Number
                || left instanceof Number && isNumber(right) || right instanceof Number && isNumber(left)) {
            return number(left).compareTo(number(right));
        }
        return left.toString().compareTo(right.toString());
    }

    private static boolean isNumber(Object value) {
        return value != null && value.toString().trim().matches("-?\\d+(\\.\\d+)?");
    }

    private static BigDecimal number(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return number(value).signum() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
