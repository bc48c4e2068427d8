package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Part of the stand-in of the Cosmic platform (not Kingdee code): the data model of a page over one DynamicObject.
 * Values set are converted to the field's type from the entity metadata (text, long, decimal, date, boolean,
 * ref:&lt;entity&gt; from a DynamicObject or an id, mref:&lt;entity&gt; from ids or objects). Programmatic setValue does
 * not fire propertyChanged; a user's edit (the runner's "set" step) does.
 */
public class Model implements IDataModel {

    private final Meta meta;
    private DynamicObject data;

    public Model(Meta meta, DynamicObject data) {
        this.meta = meta;
        this.data = data;
    }

    /** Replaces the data (refresh after reloading from the store). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String key) {
        // An entry field read without a row index always comes from row 0 here, whereas the
        // platform's model reads the entry's current (focused) row; an empty or missing entry
        // gives null.
        String entry = headerType(key) == null ? entryOf(key) : null;
        if (entry != null) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
            return rows == null || rows.isEmpty() ? null : rows.get(0).get(key);
        }
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return rowOf(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String type = headerType(key);
        // A field that is not a header field but sits in an entry is written to row 0, not to the
        // entry's current row as in the platform's model. It throws when that entry has no rows.
        if (type == null && entryOf(key) != null) {
            setValue(key, value, 0);
            return;
        }
        put(data, key, type, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        Map<String, String> fields = entry == null || meta.entries == null ? null : meta.entries.get(entry);
        String type = "id".equals(key) ? "long" : (fields == null ? null : fields.get(key));
        put(rowOf(key, row), key, type, value);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] index = new int[count];
        for (int i = 0; i < count; i++) {
            index[i] = createNewEntryRow(entryKey);
        }
        return index;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        rows.clear();
        data.set(entryKey, rows);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    /** The entry holding a field, or null for a header field. */
    public String entryOf(String key) {
        return meta == null ? null : meta.entryOf(key);
    }

    /** The row object of an entry field (0-based row). */
    public DynamicObject rowOf(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            throw new IllegalArgumentException("field " + key + " is in no entry of " + (meta == null ? "this form" : meta.id));
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        if (row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row);
        }
        return rows.get(row);
    }

    private String headerType(String key) {
        if ("id".equals(key)) {
            return "long";
        }
        return meta == null ? null : meta.fieldType(key);
    }

    private static void put(DynamicObject target, String key, String type, Object value) {
        if (type != null && type.startsWith("mref:")) {
            setMulti(target, key, type.substring(5), value);
        } else {
            target.set(key, convert(type, value));
        }
    }

    /** A value converted to a field type (null type: as given). */
    public static Object convert(String type, Object value) {
        if (value == null || type == null) {
            return value;
        }
        if (type.startsWith("ref:")) {
            return ref(type.substring(4), value);
        }
        switch (type) {
            case "text":
                return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : Fmt.text(value);
            case "long":
                if (value instanceof DynamicObject) {
                    return ((Number) ((DynamicObject) value).getPkValue()).longValue();
                }
                if (value instanceof Boolean) {
                    return (Boolean) value ? 1L : 0L;
                }
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                String s = value.toString().trim();
                return s.isEmpty() ? null : new BigDecimal(s).longValue();
            case "decimal":
                if (value instanceof BigDecimal) {
                    return value;
                }
                String d = value.toString().trim();
                return d.isEmpty() ? null : new BigDecimal(d);
            case "date":
                if (value instanceof Date) {
                    return value;
                }
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                String t = value.toString().trim();
                if (t.isEmpty()) {
                    return null;
                }
                Date date = Fmt.date(t, true);
                if (date == null) {
                    throw new IllegalArgumentException("not a date: " + t);
                }
                return date;
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                return "true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim());
            default:
                return value;
        }
    }

    private static DynamicObject ref(String entity, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Object pk = Fmt.pk(value);
        if (pk instanceof Long && (Long) pk == 0L || "".equals(pk)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    private static void setMulti(DynamicObject target, String key, String entity, Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null) {
            items.add(value);
        }
        DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
        rows.clear();
        for (Object item : items) {
            Object one = item;
            if (item instanceof DynamicObject && !entity.equals(((DynamicObject) item).getDataEntityType().getName())) {
                one = ((DynamicObject) item).get("fbasedataid");
            }
            DynamicObject refObj = one == null ? null : ref(entity, one);
            if (refObj != null) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", refObj);
                row.set("fbasedataid_id", refObj.getPkValue());
            }
        }
    }
}
