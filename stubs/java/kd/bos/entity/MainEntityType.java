package kd.bos.entity;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Meta;

/** Stand-in of the Cosmic platform's MainEntityType (not Kingdee code): the header type of an entity. */
public class MainEntityType extends DynamicObjectType {

    private final Meta meta;

    /** Stand-in internal: the type of the entity described by {@code meta} (null: an entity without metadata). */
    public MainEntityType(String entity, Meta meta) {
        super(entity, meta == null ? null : meta.fields, meta == null ? null : meta.entries);
        this.meta = meta;
    }

    /** The owning app id (metadata "app"). */
    public String getAppId() {
        return meta == null ? null : meta.app;
    }

    /**
     * Stand-in of the entity's field list (used by kd.eafc.common EafcUtil): the header fields, then each entry's
     * fields as "entry.field" (an entry without declared fields as "entry"). Usable as a load select list.
     */
    public Set<String> getFieldNames() {
        Set<String> names = new LinkedHashSet<>();
        if (meta != null) {
            names.addAll(meta.fields.keySet());
            for (Map.Entry<String, Map<String, String>> e : meta.entries.entrySet()) {
                if (e.getValue().isEmpty()) {
                    names.add(e.getKey());
                }
                e.getValue().keySet().forEach(f -> names.add(e.getKey() + "." + f));
            }
        }
        return names;
    }

    /** Stand-in of a combo field's items (used by kd.eafc.common EafcUtil): value to caption, or null. */
    public Map<String, String> getComboItems(String fieldKey) {
        return meta == null ? null : meta.combos.get(fieldKey);
    }
}
