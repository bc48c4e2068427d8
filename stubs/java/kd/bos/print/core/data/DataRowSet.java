package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

/** Stand-in of the Cosmic platform's DataRowSet (not Kingdee code): one row of print data, field key to value. */
public class DataRowSet {

    private final Map<String, Field> fields = new LinkedHashMap<>();

    public Field put(String key, Field value) {
        return fields.put(key, value);
    }

    public Field get(String key) {
        return fields.get(key);
    }

    public Map<String, Field> getFields() {
        return fields;
    }
}
