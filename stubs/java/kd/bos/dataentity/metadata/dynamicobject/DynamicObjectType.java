package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the Cosmic platform's DynamicObjectType (not Kingdee code): the type of an entity header
 * (see {@code kd.bos.entity.MainEntityType}), an entry row or a multi-base-data row. It knows its
 * fields ("text", "long", "decimal", "date", "boolean", "ref:&lt;entity&gt;", "mref:&lt;entity&gt;") and its
 * entries, taken from the stand-in metadata ({@code kd.bos.stub.Meta}).
 */
public class DynamicObjectType {

    /** Property that holds the referenced object on a multi-base-data row. */
    public static final String MREF_REF = "fbasedataid";

    private final String name;
    private final Map<String, String> fields;
    private final Map<String, Map<String, String>> entries;
    private final Map<String, DynamicObjectType> rowTypes = new ConcurrentHashMap<>();

    /**
     * Stand-in internal: a type with the given field types and entries (entry key to its field types).
     */
    public DynamicObjectType(String name, Map<String, String> fields, Map<String, Map<String, String>> entries) {
        this.name = name;
        this.fields = fields == null ? Collections.emptyMap() : fields;
        this.entries = entries == null ? Collections.emptyMap() : entries;
    }

    /** The entity number (headers), the entry key (entry rows) or the multi-base-data field key (mref rows). */
    public String getName() {
        return name;
    }

    /** Stand-in internal: type of a field ("text", "ref:x", "mref:x", ...), "entry" for an entry, or null. */
    public String fieldType(String key) {
        if (entries.containsKey(key)) {
            return "entry";
        }
        return fields.get(key);
    }

    /** Stand-in internal: the declared field types (header fields or row fields). */
    public Map<String, String> fields() {
        return fields;
    }

    /** Stand-in internal: the entry keys. */
    public Iterable<String> entryKeys() {
        return entries.keySet();
    }

    /**
     * Stand-in internal: the row type of an entry or multi-base-data property, or null when the property is
     * neither. An undeclared property gets an untyped row type.
     */
    public DynamicObjectType rowType(String key) {
        return rowTypes.computeIfAbsent(key, k -> {
            if (entries.containsKey(k)) {
                return new DynamicObjectType(k, entries.get(k), null);
            }
            String type = fields.get(k);
            if (type != null && type.startsWith("mref:")) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put(MREF_REF, "ref:" + type.substring(5));
                row.put(MREF_REF + "_id", "long");
                return new DynamicObjectType(k, row, null);
            }
            return new DynamicObjectType(k, null, null);
        });
    }

    @Override
    public String toString() {
        return name;
    }
}
