/*
 * Keeps every entity's rows only in this process's memory, in maps keyed by Long id that keep
 * insertion order, with every public read and write holding one class-wide lock. Unlike a real
 * database there are no transactions and no rollback, and nothing outlives the process. With no
 * order given, rows come back in the order they were first stored, which a SQL database does not
 * promise.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the Cosmic platform's database (not Kingdee code): one in-memory store per process, rows kept per
 * entity. Stored rows hold references as Long ids, multi-base-data as rows with {@code fbasedataid_id}, entries as
 * collections of rows. Loads hand out fresh copies; saves and deletes take effect at once. The service helpers
 * (BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper, DeleteServiceHelper, ORM) work through it;
 * the host runner uses {@link #clear()}, {@link #load(String, JSONArray)} and {@link #dump(String)}.
 */
public final class Store {

    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private Store() {
    }

    // ------------------------------------------------------------------ runner API

    /** Forgets every row of every entity. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /**
     * Adds scenario rows: references as an id, multi-base-data as a list of ids, entries as arrays of row
     * objects, dates as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". A row without "id" gets one; a row with the id of a
     * stored row replaces it.
     */
    public static synchronized void load(String entity, JSONArray rows) {
        DynamicObjectType type = typeOf(entity);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = fromJson(type, rows.getJSONObject(i));
            table(entity).put((Long) row.values().get("id"), row);
        }
    }

    /** The stored rows: references as ids, multi-base-data as id lists, dates "yyyy-MM-dd HH:mm:ss". */
    public static synchronized JSONArray dump(String entity) {
        JSONArray out = new JSONArray();
        for (DynamicObject row : table(entity).values()) {
            out.add(toJson(row));
        }
        return out;
    }

    // ------------------------------------------------------------------ used by the service helpers

    /** A full fresh copy of the stored row, or null (a reference read through DynamicObject). */
    public static synchronized DynamicObject ref(String entity, Object pk) {
        DynamicObject row = find(entity, pk);
        return row == null ? null : copy(row, null);
    }

    /** Full fresh copies of the stored rows with these pks, in that order; unknown pks are skipped. */
    public static synchronized List<DynamicObject> loadByPks(String entity, Object[] pks) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = find(entity, pk);
            if (row != null) {
                out.add(copy(row, null));
            }
        }
        return out;
    }

    /**
     * Fresh copies of the rows matching every filter. {@code selectFields} (comma list, "entry.field" for entry
     * fields, "ref.x" loads the reference) limits the copied properties; null means all. The pk is always copied.
     * {@code orderBy} is "a desc,b" or null; {@code top} &lt;= 0 is unlimited.
     */
    public static synchronized List<DynamicObject> load(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        DynamicObjectType type = typeOf(entity);
        Map<String, Set<String>> selection = selectFields == null ? null : selection(type, selectFields);
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (test(filters, row, null, null)) {
                matches.add(new Object[]{row, null});
            }
        }
        // With no orderBy the matches keep the stored insertion order, which a SQL database leaves
        // unspecified. List.sort is stable, so rows that tie on every orderBy key also keep that
        // order.
        sort(matches, orderBy, null);
        List<DynamicObject> out = new ArrayList<>();
        for (Object[] m : matches) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(copy((DynamicObject) m[0], selection));
        }
        return out;
    }

    /**
     * Flat query rows keyed by the select items as written ("a.b as x" gives key "x"). Selecting an entry field
     * gives one row per entry row (a header without rows gives one row); a plain reference column gives the id.
     * The column keys are added to {@code columns} when it is not null.
     */
    public static synchronized List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top, List<String> columns) {
        DynamicObjectType type = typeOf(entity);
        List<String[]> items = new ArrayList<>();
        String entry = null;
        for (String item : split(selectFields)) {
            String[] pathKey = alias(item);
            items.add(pathKey);
            String head = pathKey[0].split("\\.")[0];
            if (entry == null && pathKey[0].contains(".") && "entry".equals(type.fieldType(head))) {
                entry = head;
            }
            if (columns != null) {
                columns.add(pathKey[1]);
            }
        }
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (entry == null) {
                if (test(filters, row, null, null)) {
                    matches.add(new Object[]{row, null});
                }
                continue;
            }
            List<DynamicObject> pins = new ArrayList<>();
            Object coll = row.values().get(entry);
            if (coll instanceof DynamicObjectCollection) {
                pins.addAll((DynamicObjectCollection) coll);
            }
            if (pins.isEmpty()) {
                pins.add(null);
            }
            for (DynamicObject pin : pins) {
                if (test(filters, row, entry, pin)) {
                    matches.add(new Object[]{row, pin});
                }
            }
        }
        sort(matches, orderBy, entry);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] m : matches) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            Map<String, Object> flat = new LinkedHashMap<>();
            for (String[] item : items) {
                Object v = pathValues((DynamicObject) m[0], item[0], entry, (DynamicObject) m[1]).get(0);
                flat.put(item[1], v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
            out.add(flat);
        }
        return out;
    }

    /** Inserts the object (pks assigned in place to it and its new rows) or updates the properties it holds. */
    public static synchronized Long save(DynamicObject obj, boolean insert) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (!(type instanceof MainEntityType)) {
            throw new IllegalArgumentException("cannot save a DynamicObject that is not an entity header: " + type);
        }
        Long id = toLong(obj.values().get("id"));
        DynamicObject stored = id == null || id == 0 ? null : find(type.getName(), id);
        if (stored == null) {
            if (!insert) {
                return id;
            }
            if (id == null || id == 0) {
                id = ID.genLongId();
                obj.set("id", id);
            }
            stored = new DynamicObject(typeOf(type.getName()));
            stored.values().put("id", id);
            table(type.getName()).put(id, stored);
        }
        merge(stored, obj);
        return id;
    }

    /** Deletes the rows matching every filter; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        int before = table(entity).size();
        table(entity).values().removeIf(row -> test(filters, row, null, null));
        return before - table(entity).size();
    }

    /** Deletes the rows with these pks. */
    public static synchronized void delete(String entity, Object[] pks) {
        for (Object pk : pks) {
            Long id = toLong(pk);
            if (id != null) {
                table(entity).remove(id);
            }
        }
    }

    /**
     * The values a (dotted) path reaches from a stored or loaded row: through references (a reference gives its
     * id), entries and multi-base-data (one value per row). With {@code pinEntry} the path through that entry only
     * reads {@code pinRow}. Never empty: nothing reached gives a single null.
     */
    public static synchronized List<Object> pathValues(DynamicObject obj, String path, String pinEntry, DynamicObject pinRow) {
        List<Object> out = new ArrayList<>();
        collect(obj, path, pinEntry, pinRow, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    // ------------------------------------------------------------------ value helpers

    /** A Long from a number, a numeric string, a DynamicObject (its pk) or a boolean; null for null or blank. */
    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).values().get("id"));
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    /** Parses "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss"; null when blank or not a date. */
    public static Date parseDate(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        s = s.trim().replace('T', ' ');
        String pattern = s.length() <= 10 ? "yyyy-MM-dd" : s.length() <= 16 ? "yyyy-MM-dd HH:mm" : DATE_TIME;
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            return f.parse(s.length() > 19 ? s.substring(0, 19) : s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public static String formatDate(Date d) {
        return new SimpleDateFormat(DATE_TIME).format(d);
    }

    /** Null or a blank string. */
    public static boolean isNull(Object v) {
        return v == null || v instanceof String && ((String) v).trim().isEmpty();
    }

    /**
     * Equality as the database sees it: numbers across types and numeric strings, dates against date strings,
     * references by id, booleans as 1/0; null equals null, 0 and "" (the stored defaults).
     */
    public static boolean eq(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        // Here a null matches null, a blank string or any zero number. In SQL an = comparison
        // against NULL is never true, so a filter that matches here could match nothing against a
        // real database.
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || isNull(other) || other instanceof Number && num(other).signum() == 0;
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    /** Ordering of two non-null values (numbers, dates, strings), or null when one is null. */
    public static Integer compare(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = a instanceof Date ? (Date) a : parseDate(a.toString());
            Date db = b instanceof Date ? (Date) b : parseDate(b.toString());
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = num(a);
            BigDecimal nb = num(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        // Strings fall back to Java's code-unit order, not to a database collation, so mixed-case
        // or accented text may sort differently from the real database.
        return a.toString().compareTo(b.toString());
    }

    /** SQL like: % any run, _ one character. */
    public static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            // Every % and _ is always a wildcard, so a literal % or _ cannot be matched; SQL can
            // do this with an ESCAPE clause.
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    /** The values of an "in" operand: a Collection, an array or a single value (null gives none). */
    public static Collection<?> asCollection(Object v) {
        if (v == null) {
            return new ArrayList<>();
        }
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        }
        List<Object> one = new ArrayList<>();
        one.add(v);
        return one;
    }

    // ------------------------------------------------------------------ internals

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    private static DynamicObjectType typeOf(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    private static DynamicObject find(String entity, Object pk) {
        Long id;
        try {
            id = toLong(pk);
        } catch (NumberFormatException e) {
            return null;
        }
        return id == null ? null : table(entity).get(id);
    }

    private static boolean test(QFilter[] filters, DynamicObject row, String pinEntry, DynamicObject pinRow) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row, pinEntry, pinRow)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void sort(List<Object[]> matches, String orderBy, String entry) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> cmp = null;
        for (String part : split(orderBy)) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> one = (x, y) -> nullsFirst(
                    pathValues((DynamicObject) x[0], words[0], entry, (DynamicObject) x[1]).get(0),
                    pathValues((DynamicObject) y[0], words[0], entry, (DynamicObject) y[1]).get(0));
            one = desc ? one.reversed() : one;
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        matches.sort(cmp);
    }

    /** Stand-in internal: ordering with nulls first (used for sorting rows). */
    public static int nullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = compare(a, b);
        return c == null ? 0 : c;
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /** {path, key}: "a.b as x" gives {"a.b", "x"}, "a.b" gives {"a.b", "a.b"}. */
    private static String[] alias(String item) {
        String[] parts = item.trim().split("(?i)\\s+as\\s+");
        return parts.length == 2 ? new String[]{parts[0].trim(), parts[1].trim()} : new String[]{item.trim(), item.trim()};
    }

    /** Header property to the entry row properties wanted (null: the whole property). */
    private static Map<String, Set<String>> selection(DynamicObjectType type, String selectFields) {
        Map<String, Set<String>> sel = new LinkedHashMap<>();
        sel.put("id", null);
        for (String item : split(selectFields)) {
            String path = alias(item)[0];
            String[] segs = path.split("\\.");
            if ("entry".equals(type.fieldType(segs[0])) && segs.length > 1) {
                if (!sel.containsKey(segs[0]) || sel.get(segs[0]) != null) {
                    Set<String> rowProps = sel.computeIfAbsent(segs[0], k -> new LinkedHashSet<>());
                    rowProps.add("id");
                    rowProps.add(segs[1]);
                }
            } else {
                sel.put(segs[0], null);
            }
        }
        return sel;
    }

    /** A fresh copy of a stored row (whole, or the selected properties); declared collections always exist. */
    private static DynamicObject copy(DynamicObject src, Map<String, Set<String>> selection) {
        DynamicObject out = new DynamicObject(src.getDynamicObjectType());
        if (selection != null) {
            out.selected(selection.keySet());
        }
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            if (selection == null || selection.containsKey(e.getKey())) {
                Set<String> rowProps = selection == null ? null : selection.get(e.getKey());
                out.values().put(e.getKey(), copyValue(out, e.getKey(), e.getValue(), rowProps));
            }
        }
        DynamicObjectType type = src.getDynamicObjectType();
        if (type != null) {
            for (String key : collectionKeys(type)) {
                if ((selection == null || selection.containsKey(key)) && !out.values().containsKey(key)) {
                    out.values().put(key, new DynamicObjectCollection(type.rowType(key)));
                }
            }
        }
        return out;
    }

    private static Object copyValue(DynamicObject owner, String key, Object v, Set<String> rowProps) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectType rowType = owner.getDynamicObjectType() == null
                    ? ((DynamicObjectCollection) v).getDynamicObjectType()
                    : owner.getDynamicObjectType().rowType(key);
            DynamicObjectCollection coll = new DynamicObjectCollection(rowType);
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Map<String, Set<String>> sel = null;
                if (rowProps != null) {
                    sel = new HashMap<>();
                    for (String p : rowProps) {
                        sel.put(p, null);
                    }
                }
                coll.add(copy(row, sel));
            }
            return coll;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v, null);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static List<String> collectionKeys(DynamicObjectType type) {
        List<String> keys = new ArrayList<>();
        type.entryKeys().forEach(keys::add);
        type.fields().forEach((k, t) -> {
            if (t.startsWith("mref:")) {
                keys.add(k);
            }
        });
        return keys;
    }

    /** Writes the properties that {@code src} holds into the stored row {@code target}. */
    private static void merge(DynamicObject target, DynamicObject src) {
        DynamicObjectType type = target.getDynamicObjectType();
        for (Map.Entry<String, Object> e : new ArrayList<>(src.values().entrySet())) {
            String key = e.getKey();
            Object v = e.getValue();
            String t = type == null ? null : type.fieldType(key);
            if ("id".equals(key) || "seq".equals(key) || src.isLazyEmpty(key)) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                target.values().put(key, mergeRows(target, key, (DynamicObjectCollection) v,
                        t != null && t.startsWith("mref:")));
            } else if (t != null && t.startsWith("ref:")) {
                target.values().put(key, toLong(v));
            } else if (v instanceof DynamicObject) {
                target.values().put(key, copy((DynamicObject) v, null));
            } else if (v != null && ("text".equals(t) && !(v instanceof String) || "long".equals(t) && !(v instanceof Long))) {
                // stored in the field's column type, as the platform's ORM does (an Integer set on a text field)
                target.values().put(key, convert(t, v));
            } else {
                target.values().put(key, v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
    }

    private static DynamicObjectCollection mergeRows(DynamicObject target, String key, DynamicObjectCollection rows,
            boolean mref) {
        DynamicObjectType rowType = target.getDynamicObjectType() == null ? rows.getDynamicObjectType()
                : target.getDynamicObjectType().rowType(key);
        Map<Long, DynamicObject> old = new HashMap<>();
        Object prev = target.values().get(key);
        if (prev instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) prev) {
                old.put(toLong(row.values().get("id")), row);
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        for (DynamicObject row : rows) {
            Long id = toLong(row.values().get("id"));
            if (id == null || id == 0) {
                id = ID.genLongId();
                row.set("id", id);
            }
            DynamicObject stored = old.get(id);
            if (stored == null) {
                stored = new DynamicObject(rowType);
                stored.values().put("id", id);
            }
            if (mref) {
                Object ref = row.values().get(DynamicObjectType.MREF_REF);
                stored.values().put(DynamicObjectType.MREF_REF + "_id",
                        toLong(ref != null ? ref : row.values().get(DynamicObjectType.MREF_REF + "_id")));
            } else {
                merge(stored, row);
            }
            out.add(stored);
        }
        return out;
    }

    private static void collect(DynamicObject d, String path, String pinEntry, DynamicObject pinRow, List<Object> out) {
        if (d == null) {
            out.add(null);
            return;
        }
        int dot = path.indexOf('.');
        String key = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (key.equals(pinEntry)) {
            if (rest != null) {
                collect(pinRow, rest, null, null, out);
            }
            return;
        }
        DynamicObjectType type = d.getDynamicObjectType();
        String t = type == null ? null : type.fieldType(key);
        Object raw = "seq".equals(key) && !d.values().containsKey(key) ? d.get(key) : d.values().get(key);
        boolean isRef = t != null && t.startsWith("ref:");
        if (raw == null && isRef) {
            raw = d.values().get(key + "_id");
        }
        if (raw instanceof DynamicObjectCollection) {
            boolean mref = t != null && t.startsWith("mref:");
            for (DynamicObject row : (DynamicObjectCollection) raw) {
                if (mref) {
                    collect(row, rest == null ? DynamicObjectType.MREF_REF
                            : rest.startsWith(DynamicObjectType.MREF_REF) ? rest : DynamicObjectType.MREF_REF + "." + rest,
                            null, null, out);
                } else if (rest != null) {
                    collect(row, rest, null, null, out);
                }
            }
            return;
        }
        if (rest == null) {
            out.add(raw instanceof DynamicObject || isRef ? toLong(raw) : raw);
        } else if (raw instanceof DynamicObject) {
            collect((DynamicObject) raw, rest, null, null, out);
        } else if (raw != null && isRef) {
            if ("id".equals(rest)) {
                out.add(toLong(raw));
            } else {
                collect(find(t.substring(4), raw), rest, null, null, out);
            }
        } else {
            out.add(null);
        }
    }

    private static Object scalar(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v;
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = String.valueOf(v).trim();
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
            return "true".equalsIgnoreCase(s) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        Long id = toLong(json.get("id"));
        row.values().put("id", id == null ? ID.genLongId() : id);
        List<String> keys = new ArrayList<>();
        if (type != null) {
            type.fields().keySet().stream().filter(json::containsKey).forEach(keys::add);
            type.entryKeys().forEach(k -> {
                if (json.containsKey(k)) {
                    keys.add(k);
                }
            });
        }
        json.keySet().stream().filter(k -> !keys.contains(k)).forEach(keys::add);
        for (String key : keys) {
            if ("id".equals(key) || "seq".equals(key)) {
                continue;
            }
            Object v = json.get(key);
            String t = type == null ? null : type.fieldType(key);
            if ("entry".equals(t) || t == null && v instanceof JSONArray && !((JSONArray) v).isEmpty()
                    && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectType rowType = type == null ? new DynamicObjectType(key, null, null) : type.rowType(key);
                DynamicObjectCollection coll = new DynamicObjectCollection(rowType);
                for (Object r : (JSONArray) v) {
                    coll.add(fromJson(rowType, (JSONObject) r));
                }
                row.values().put(key, coll);
            } else if (t != null && t.startsWith("mref:")) {
                DynamicObjectCollection coll = new DynamicObjectCollection(type.rowType(key));
                for (Object ref : asCollection(v)) {
                    DynamicObject r = new DynamicObject(coll.getDynamicObjectType());
                    r.values().put("id", ID.genLongId());
                    r.values().put(DynamicObjectType.MREF_REF + "_id", refId(ref));
                    coll.add(r);
                }
                row.values().put(key, coll);
            } else {
                row.values().put(key, convert(t, v));
            }
        }
        return row;
    }

    private static Long refId(Object v) {
        return v instanceof JSONObject ? toLong(((JSONObject) v).get("id")) : toLong(v);
    }

    private static Object convert(String t, Object v) {
        if (v == null || t == null) {
            return v;
        }
        if (t.startsWith("ref:")) {
            return refId(v);
        }
        switch (t) {
            case "long":
                return toLong(v);
            case "decimal":
                return num(v);
            case "boolean":
                return v instanceof Boolean ? v : num(v) != null && num(v).signum() != 0;
            case "date":
                return v instanceof Number ? new Date(((Number) v).longValue()) : parseDate(v.toString());
            case "text":
                return v.toString();
            default:
                return v;
        }
    }

    private static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        DynamicObjectType type = row.getDynamicObjectType();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            String t = type == null ? null : type.fieldType(e.getKey());
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                JSONArray arr = new JSONArray();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    arr.add(t != null && t.startsWith("mref:")
                            ? r.values().get(DynamicObjectType.MREF_REF + "_id") : toJson(r));
                }
                json.put(e.getKey(), arr);
            } else if (v instanceof DynamicObject) {
                json.put(e.getKey(), toLong(v));
            } else if (v instanceof Date) {
                json.put(e.getKey(), formatDate((Date) v));
            } else {
                json.put(e.getKey(), v);
            }
        }
        return json;
    }
}
