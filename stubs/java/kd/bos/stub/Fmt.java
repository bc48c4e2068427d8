package kd.bos.stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Part of the stand-in of the Cosmic platform (not Kingdee code): how the stand-in host shows values, reads scenario
 * JSON values and names exceptions.
 */
public final class Fmt {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private Fmt() {
    }

    /** A value as the user sees it: dates "yyyy-MM-dd HH:mm:ss", references as their pk, lists as lists. */
    public static Object plain(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Integer) {
            return v;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_TIME).format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Object[]) v) {
                list.add(plain(o));
            }
            return list;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(plain(o));
            }
            return list;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return map;
        }
        if (v instanceof Enum || v instanceof Number || v instanceof Character) {
            return v.toString();
        }
        return String.valueOf(v);
    }

    /** {@link #plain} as JSON text. */
    public static String json(Object v) {
        Object p = plain(v);
        return p instanceof String ? (String) p : JSON.toJSONString(p);
    }

    /** A display text of a value (null stays null). */
    public static String text(Object v) {
        Object p = plain(v);
        if (p == null) {
            return null;
        }
        return p instanceof String ? (String) p : JSON.toJSONString(p);
    }

    /** A scenario JSON value as Java: whole numbers as Long, arrays as JSONArray, objects as JSONObject. */
    public static Object java(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof java.math.BigInteger) {
            return ((java.math.BigInteger) v).longValue();
        }
        if (v instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (Object o : (JSONArray) v) {
                out.add(java(o));
            }
            return out;
        }
        if (v instanceof JSONObject) {
            JSONObject out = new JSONObject();
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                out.put(e.getKey(), java(e.getValue()));
            }
            return out;
        }
        return v;
    }

    /**
     * Data a picker returns: arrays as Object[], objects as Map, whole numbers as Long, "yyyy-MM-dd[ HH:mm:ss]"
     * strings as Date (as a picker hands back typed values).
     */
    public static Object returned(Object v) {
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            Object[] out = new Object[a.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = returned(a.get(i));
            }
            return out;
        }
        if (v instanceof JSONObject) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                out.put(e.getKey(), returned(e.getValue()));
            }
            return out;
        }
        if (v instanceof String) {
            Date d = date((String) v, false);
            return d != null ? d : v;
        }
        return java(v);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or (when loose) "yyyy-MM"; null when it is none of them. */
    public static Date date(String s, boolean loose) {
        String t = s.trim();
        String[] patterns = loose ? new String[] {DATE_TIME, "yyyy-MM-dd", "yyyy-MM"} : new String[] {DATE_TIME, "yyyy-MM-dd"};
        for (String p : patterns) {
            if (t.length() != p.length()) {
                continue;
            }
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            try {
                return f.parse(t);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    /** A pk given as text or number, as the Long the store uses when it is a whole number. */
    public static Object pk(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).trim().matches("-?\\d+")) {
            return Long.parseLong(((String) pk).trim());
        }
        return pk;
    }

    /** The exception project code threw, without reflection wrappers. */
    public static Throwable cause(Throwable t) {
        Throwable c = t;
        while ((c instanceof InvocationTargetException || c instanceof UndeclaredThrowableException
                || c instanceof ExceptionInInitializerError) && c.getCause() != null) {
            c = c.getCause();
        }
        return c;
    }

    /** The message shown for an exception: its message, or its class name when it has none. */
    public static String message(Throwable t) {
        Throwable c = cause(t);
        if ("true".equals(Settings.get("stub.trace"))) {
            c.printStackTrace();
        }
        return c.getMessage() != null ? c.getMessage() : c.getClass().getName();
    }

    /** Makes an instance of a plug-in class by its name (public no-arg constructor). */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Throwable c = cause(e);
            if (c instanceof RuntimeException) {
                throw (RuntimeException) c;
            }
            throw new IllegalStateException(c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className + ": " + e, e);
        }
    }
}
