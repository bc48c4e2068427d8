package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Store;

/**
 * Part of the stand-in of the Cosmic platform (not Kingdee code): parses and evaluates the expressions of {@link MemoryDataSet}: conditions
 * with =, !=, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, [not] in (...), [not] like, is [not] null, AND, OR, NOT and
 * parentheses; values are columns, 'strings', numbers, null and {@code case when c then v [...] [else v] end}.
 */
final class Expr {

    /** A node evaluated on a row (conditions give Boolean). */
    interface Node {
        Object eval(Map<String, Object> row);
    }

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Expr(String text) {
        tokenize(text);
    }

    static Node parseCondition(String text) {
        Expr e = new Expr(text);
        Node n = e.or();
        e.expectEnd(text);
        return n;
    }

    static Node parseValue(String text) {
        Expr e = new Expr(text);
        Node n = e.value();
        e.expectEnd(text);
        return n;
    }

    static Object column(Map<String, Object> row, String name) {
        if (row.containsKey(name)) {
            return row.get(name);
        }
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private void expectEnd(String text) {
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("cannot parse expression at '" + tokens.get(pos) + "': " + text);
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node l = left;
            Node r = and();
            left = row -> truth(l.eval(row)) || truth(r.eval(row));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and")) {
            Node l = left;
            Node r = not();
            left = row -> truth(l.eval(row)) && truth(r.eval(row));
        }
        return left;
    }

    private Node not() {
        if (accept("not")) {
            Node n = not();
            return row -> !truth(n.eval(row));
        }
        if (peek("(")) {
            pos++;
            Node n = or();
            expect(")");
            return n;
        }
        return predicate();
    }

    private Node predicate() {
        Node left = value();
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return row -> Store.isNull(left.eval(row)) != negate;
        }
        boolean negate = accept("not");
        if (accept("in")) {
            expect("(");
            List<Node> list = new ArrayList<>();
            while (!accept(")")) {
                list.add(value());
                accept(",");
            }
            return row -> {
                Object v = left.eval(row);
                return list.stream().anyMatch(n -> Store.eq(v, n.eval(row))) != negate;
            };
        }
        if (accept("like")) {
            Node pattern = value();
            return row -> Store.like(left.eval(row), pattern.eval(row)) != negate;
        }
        String op = tokens.get(pos++);
        Node right = value();
        switch (op) {
            case "=":
                return row -> Store.eq(left.eval(row), right.eval(row));
            case "!=":
            case "<>":
                return row -> !Store.eq(left.eval(row), right.eval(row));
            case ">":
                return row -> cmp(left, right, row, c -> c > 0);
            case ">=":
                return row -> cmp(left, right, row, c -> c >= 0);
            case "<":
                return row -> cmp(left, right, row, c -> c < 0);
            case "<=":
                return row -> cmp(left, right, row, c -> c <= 0);
            default:
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    private Node value() {
        String t = tokens.get(pos++);
        if (t.equalsIgnoreCase("case")) {
            List<Node[]> whens = new ArrayList<>();
            Node otherwise = row -> null;
            while (accept("when")) {
                Node cond = or();
                expect("then");
                whens.add(new Node[]{cond, value()});
            }
            if (accept("else")) {
                otherwise = value();
            }
            expect("end");
            Node fallback = otherwise;
            return row -> {
                for (Node[] w : whens) {
                    if (truth(w[0].eval(row))) {
                        return w[1].eval(row);
                    }
                }
                return fallback.eval(row);
            };
        }
        if (t.startsWith("'")) {
            String s = t.substring(1, t.length() - 1).replace("''", "'");
            return row -> s;
        }
        if (t.equalsIgnoreCase("null")) {
            return row -> null;
        }
        if (Character.isDigit(t.charAt(0)) || t.length() > 1 && t.charAt(0) == '-') {
            BigDecimal n = new BigDecimal(t);
            return row -> n;
        }
        return row -> column(row, t);
    }

    private static boolean cmp(Node l, Node r, Map<String, Object> row, java.util.function.IntPredicate test) {
        Integer c = Store.compare(l.eval(row), r.eval(row));
        return c != null && test.test(c);
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    private boolean peek(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private boolean accept(String word) {
        if (peek(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected '" + word + "' at token " + pos + " in " + tokens);
        }
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int j = i + 1;
                while (j < s.length() && (s.charAt(j) != '\'' || j + 1 < s.length() && s.charAt(j + 1) == '\'')) {
                    j += s.charAt(j) == '\'' ? 2 : 1;
                }
                tokens.add(s.substring(i, Math.min(j + 1, s.length())));
                i = j + 1;
            } else if ("(),".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if ("=<>!".indexOf(c) >= 0) {
                int j = i + 1;
                while (j < s.length() && "=<>".indexOf(s.charAt(j)) >= 0) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "(),'=<>!".indexOf(s.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            }
        }
    }
}
