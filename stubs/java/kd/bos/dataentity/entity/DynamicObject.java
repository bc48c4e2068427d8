package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

/**
 * Stand-in of the Cosmic platform's DynamicObject (not Kingdee code): a map of properties with an optional
 * type made from the stand-in metadata. Reading a property it does not hold gives null (0 from getLong/getInt);
 * any property can be set except a declared field that a load with selected fields left out (the platform's
 * partial types have no such property). Dotted paths walk into references (and the first row of an entry).
 * A reference holds the referenced DynamicObject; a raw id set on a declared reference is resolved from the store
 * on first read. Entries and multi-base-data properties are live DynamicObjectCollections, never null.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Collections created on first read (not loaded, not set): an empty one is not saved over the stored rows. */
    private final Set<String> lazy = new HashSet<>();
    /** The header properties a load with selected fields gave this object; null when loaded whole or made new. */
    private Set<String> selected;
    /** The collection holding this row, for {@code seq}. */
    DynamicObjectCollection owner;

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return resolve(prop);
        }
        if ("seq".equals(prop) && owner != null) {
            return owner.indexOf(this) + 1;
        }
        String t = fieldType(prop);
        if (t != null) {
            if ("entry".equals(t) || t.startsWith("mref:")) {
                return getDynamicObjectCollection(prop);
            }
            if (t.startsWith("ref:") && values.get(prop + "_id") != null) {
                values.put(prop, values.get(prop + "_id"));
                return resolve(prop);
            }
            return null;
        }
        if (prop.endsWith("_id")) {
            String base = prop.substring(0, prop.length() - 3);
            String bt = fieldType(base);
            if (bt != null && bt.startsWith("ref:")) {
                return Store.toLong(values.get(base));
            }
        }
        int dot = prop.indexOf('.');
        if (dot > 0) {
            String head = prop.substring(0, dot);
            String rest = prop.substring(dot + 1);
            Object raw = values.get(head);
            if ("id".equals(rest) && raw != null && !(raw instanceof DynamicObject)
                    && !(raw instanceof DynamicObjectCollection)) {
                return Store.toLong(raw);
            }
            Object v = get(head);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()) {
                return ((DynamicObjectCollection) v).get(0).get(rest);
            }
        }
        return null;
    }

    public void set(String prop, Object value) {
        if (selected != null && !selected.contains(prop) && fieldType(prop) != null) {
            throw new IllegalArgumentException(type.getName() + " 加载时未选择属性 " + prop + "，不能赋值");
        }
        if ("id".equals(prop) && value != null && !(value instanceof Long)) {
            value = Store.toLong(value);
        }
        lazy.remove(prop);
        values.put(prop, value);
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    public long getLong(String prop) {
        Object raw = values.get(prop);
        Long v = Store.toLong(raw != null ? raw : get(prop));
        return v == null ? 0L : v;
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public Date getDate(String prop) {
        Object v = get(prop);
        if (v instanceof String) {
            return Store.parseDate((String) v);
        }
        return v instanceof Date ? (Date) v : null;
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = get(prop);
        if (v == null) {
            return "decimal".equals(fieldType(prop)) ? BigDecimal.ZERO : null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = values.get(prop);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType rowType = type != null ? type.rowType(prop) : new DynamicObjectType(prop, null, null);
        DynamicObjectCollection coll = new DynamicObjectCollection(rowType);
        if (v == null) {
            lazy.add(prop);
        }
        values.put(prop, coll);
        return coll;
    }

    public Object getPkValue() {
        return get("id");
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Stand-in internal: the live property map (references may hold a raw id until read). */
    public Map<String, Object> values() {
        return values;
    }

    /** Stand-in internal: the properties a load with selected fields gave this object. */
    public void selected(Set<String> props) {
        selected = props;
    }

    /** Stand-in internal: whether the collection property was only created by a read and is still empty. */
    public boolean isLazyEmpty(String prop) {
        Object v = values.get(prop);
        return lazy.contains(prop) && v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty();
    }

    private String fieldType(String prop) {
        return type == null ? null : type.fieldType(prop);
    }

    private Object resolve(String prop) {
        Object v = values.get(prop);
        if (v == null || v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
            return v;
        }
        String t = fieldType(prop);
        if (t != null && t.startsWith("ref:")) {
            DynamicObject ref = Store.ref(t.substring(4), v);
            if (ref != null) {
                values.put(prop, ref);
            }
            return ref;
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type == null ? "DynamicObject" : type.getName()).append('{');
        values.forEach((k, v) -> {
            if (sb.charAt(sb.length() - 1) != '{') {
                sb.append(", ");
            }
            sb.append(k).append('=').append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        });
        return sb.append('}').toString();
    }
}
