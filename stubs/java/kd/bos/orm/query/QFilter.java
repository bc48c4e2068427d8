package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Stand-in of the Cosmic platform's QFilter (not Kingdee code): a mutable condition "property cp value" with
 * nested and/or conditions, evaluated by the in-memory store on dotted paths through references (a reference
 * compared with a value compares its id), entries and multi-base-data (any row matching matches the header).
 * Operators: =, !=, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, in, not in, like, not like, is null, is not null, ftlike.
 * {@link #toString()} gives an expression that {@code DataSet.where} parses.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A nested condition joined with "and" or "or". */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim();
        this.value = value;
    }

    /** Adds an AND condition to this filter and returns this filter. */
    public QFilter and(String property, String cp, Object value) {
        nests.add(new QFilterNest("AND", new QFilter(property, cp, value)));
        return this;
    }

    /** Adds an OR condition to this filter and returns this filter. */
    public QFilter or(QFilter other) {
        nests.add(new QFilterNest("OR", other));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The nested conditions (the live list; not recursive). */
    public List<QFilterNest> getNests(boolean recursive) {
        return nests;
    }

    /**
     * Stand-in internal: whether a stored or loaded row matches; with {@code pinEntry} a path through that entry
     * reads only {@code pinRow} (flattened query rows). Nests apply left to right.
     */
    public boolean test(DynamicObject row, String pinEntry, DynamicObject pinRow) {
        boolean result = testSelf(row, pinEntry, pinRow);
        for (QFilterNest nest : nests) {
            result = "AND".equals(nest.op) ? result && nest.filter.test(row, pinEntry, pinRow)
                    : result || nest.filter.test(row, pinEntry, pinRow);
        }
        return result;
    }

    private boolean testSelf(DynamicObject row, String pinEntry, DynamicObject pinRow) {
        String op = cp.toLowerCase().replaceAll("\\s+", " ");
        if ("ftlike".equals(op)) {
            return ftlike(row, pinEntry, pinRow);
        }
        for (Object v : Store.pathValues(row, property, pinEntry, pinRow)) {
            if (match(op, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(String op, Object v) {
        switch (op) {
            case "=":
                return value == null ? Store.isNull(v) : Store.eq(v, value);
            case "!=":
            case "<>":
                return value == null ? !Store.isNull(v) : !Store.eq(v, value);
            case ">":
                return Store.compare(v, value) != null && Store.compare(v, value) > 0;
            case ">=":
                return Store.compare(v, value) != null && Store.compare(v, value) >= 0;
            case "<":
                return Store.compare(v, value) != null && Store.compare(v, value) < 0;
            case "<=":
                return Store.compare(v, value) != null && Store.compare(v, value) <= 0;
            case "in":
                return Store.asCollection(value).stream().anyMatch(x -> Store.eq(v, x));
            case "not in":
                return Store.asCollection(value).stream().noneMatch(x -> Store.eq(v, x));
            case "like":
                return Store.like(v, value);
            case "not like":
                return !Store.like(v, value);
            case "is null":
                return Store.isNull(v);
            case "is not null":
                return !Store.isNull(v);
            default:
                throw new UnsupportedOperationException("QFilter operator not supported by the stand-in: " + cp);
        }
    }

    /** "f1,f2#v1\bv2": any of the fields contains any of the values. */
    private boolean ftlike(DynamicObject row, String pinEntry, DynamicObject pinRow) {
        String text = String.valueOf(value);
        int hash = text.indexOf('#');
        String[] fields = (hash < 0 ? property : text.substring(0, hash)).split(",");
        String[] words = (hash < 0 ? text : text.substring(hash + 1)).split("\b");
        for (String field : fields) {
            for (Object v : Store.pathValues(row, field.trim(), pinEntry, pinRow)) {
                for (String w : words) {
                    if (v != null && String.valueOf(v).contains(w)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        String s = selfString();
        for (QFilterNest nest : nests) {
            s = "(" + s + " " + nest.op + " " + nest.filter + ")";
        }
        return s;
    }

    private String selfString() {
        String op = cp.toLowerCase().replaceAll("\\s+", " ");
        if (op.equals("is null") || op.equals("is not null")) {
            return property + " " + op;
        }
        if (value == null && (op.equals("=") || op.equals("!=") || op.equals("<>"))) {
            return property + (op.equals("=") ? " is null" : " is not null");
        }
        if (op.equals("in") || op.equals("not in")) {
            StringJoiner list = new StringJoiner(", ", "(", ")");
            for (Object v : (Collection<?>) Store.asCollection(value)) {
                list.add(literal(v));
            }
            return property + " " + op + " " + list;
        }
        return property + " " + op + " " + literal(value);
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        String s = v instanceof Date ? Store.formatDate((Date) v) : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }
}
