package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.stub.Store;

/**
 * Part of the stand-in of the Cosmic platform (not Kingdee code): the in-memory {@link DataSet} returned by the stand-in's queries. Each
 * operation gives a new data set over all rows; reading with hasNext/next moves this set's cursor. A set that a
 * query opened stays open, handed on to the sets made from it, until the last of them is closed; the host
 * runner reports those left open.
 */
public final class MemoryDataSet implements DataSet {

    private static final Set<MemoryDataSet> OPEN = Collections.synchronizedSet(new HashSet<>());

    private final List<String> columns;
    private final List<Map<String, Object>> rows;
    private int cursor;

    /** A data set with these columns and rows (column name to value). */
    private MemoryDataSet(List<String> columns, List<Map<String, Object>> rows) {
        this.columns = new ArrayList<>(columns);
        this.rows = rows;
    }

    /** Stand-in internal: a data set opened by a query, open until closed. */
    public static MemoryDataSet opened(List<String> columns, List<Map<String, Object>> rows) {
        MemoryDataSet ds = new MemoryDataSet(columns, rows);
        OPEN.add(ds);
        return ds;
    }

    /** Stand-in internal: how many opened data sets were not closed; forgets them. */
    public static int takeUnclosed() {
        synchronized (OPEN) {
            int n = OPEN.size();
            OPEN.clear();
            return n;
        }
    }

    /** The set made from this one takes over its open query. */
    private MemoryDataSet handOn(MemoryDataSet made) {
        if (OPEN.remove(this)) {
            OPEN.add(made);
        }
        return made;
    }

    @Override
    public void close() {
        OPEN.remove(this);
    }

    /** Stand-in internal: the column names, in order (for the host's report display). */
    public List<String> columns() {
        return columns;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(cursor++));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String> counts = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet count(String alias) {
                counts.add(alias);
                return this;
            }

            @Override
            public DataSet finish() {
                Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
                for (Map<String, Object> row : rows) {
                    List<Object> key = new ArrayList<>();
                    for (String f : fields) {
                        key.add(Expr.column(row, f));
                    }
                    Map<String, Object> g = groups.computeIfAbsent(key, k -> {
                        Map<String, Object> out = new LinkedHashMap<>();
                        for (int i = 0; i < fields.length; i++) {
                            out.put(fields[i], k.get(i));
                        }
                        counts.forEach(c -> out.put(c, 0));
                        return out;
                    });
                    counts.forEach(c -> g.put(c, (Integer) g.get(c) + 1));
                }
                List<String> cols = new ArrayList<>(List.of(fields));
                cols.addAll(counts);
                return handOn(new MemoryDataSet(cols, new ArrayList<>(groups.values())));
            }
        };
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        MemoryDataSet other = (MemoryDataSet) right;
        return new JoinDataSet() {
            private String leftField;
            private String rightField;
            private String[] select;

            @Override
            public JoinDataSet on(String l, String r) {
                leftField = l;
                rightField = r;
                return this;
            }

            @Override
            public JoinDataSet select(String[] fields) {
                select = fields;
                return this;
            }

            @Override
            public DataSet finish() {
                List<Map<String, Object>> merged = new ArrayList<>();
                for (Map<String, Object> l : rows) {
                    Object key = Expr.column(l, leftField);
                    boolean matched = false;
                    for (Map<String, Object> r : other.rows) {
                        Object rk = Expr.column(r, rightField);
                        if (key != null && rk != null && Store.eq(key, rk)) {
                            merged.add(merge(l, r));
                            matched = true;
                        }
                    }
                    if (!matched) {
                        merged.add(merge(l, null));
                    }
                }
                List<String> all = new ArrayList<>(columns);
                other.columns.stream().filter(c -> !all.contains(c)).forEach(all::add);
                other.close();
                MemoryDataSet joined = handOn(new MemoryDataSet(all, merged));
                return select == null ? joined : joined.select(select);
            }

            private Map<String, Object> merge(Map<String, Object> l, Map<String, Object> r) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (String c : other.columns) {
                    m.put(c, r == null ? null : r.get(c));
                }
                m.putAll(l);
                return m;
            }
        };
    }

    /** Columns by name or expressions with "as alias". */
    private MemoryDataSet select(String[] fields) {
        List<String> cols = new ArrayList<>();
        List<Expr.Node> nodes = new ArrayList<>();
        for (String f : fields) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+(?=[\\w.]+$)");
            String name = parts.length == 2 ? parts[1].trim() : f.trim();
            cols.add(name);
            nodes.add(Expr.parseValue(parts[0].trim()));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < cols.size(); i++) {
                m.put(cols.get(i), nodes.get(i).eval(row));
            }
            out.add(m);
        }
        return handOn(new MemoryDataSet(cols, out));
    }

    @Override
    public DataSet where(String expression) {
        Expr.Node cond = Expr.parseCondition(expression);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (Boolean.TRUE.equals(cond.eval(row))) {
                out.add(row);
            }
        }
        return handOn(new MemoryDataSet(columns, out));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Map<String, Object>> cmp = null;
        for (String f : fields) {
            String[] words = f.trim().split("\\s+");
            Comparator<Map<String, Object>> one =
                    (a, b) -> Store.nullsFirst(Expr.column(a, words[0]), Expr.column(b, words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        List<Map<String, Object>> out = new ArrayList<>(rows);
        if (cmp != null) {
            out.sort(cmp);
        }
        return handOn(new MemoryDataSet(columns, out));
    }

    @Override
    public int count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Map<String, Object> row : rows) {
            Object v = Expr.column(row, field);
            if (v != null && (!distinct || seen.add(v))) {
                n++;
            }
        }
        return n;
    }

    /** A row backed by its map. */
    private static final class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return Expr.column(values, field);
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            if (v == null || v instanceof Integer) {
                return (Integer) v;
            }
            Long l = Store.toLong(v);
            return l == null ? null : l.intValue();
        }
    }
}
