package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Model;
import kd.bos.stub.Store;

/**
 * Stand-in of the Cosmic platform's BusinessDataServiceHelper (not Kingdee code): loads fresh copies of stored
 * rows. A select list (comma list; "entry.field" for entry fields; a reference field loads the referenced object
 * on first read) limits the loaded properties; the pk is always loaded. Loads by pk give whole objects.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return load(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        return Store.load(entity, selectFields, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.loadByPks(type.getName(), pks).toArray(new DynamicObject[0]);
    }

    /** The whole object, or null when missing. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return pk == null ? null : Store.ref(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** The first match, or null. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.load(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first match (whole object), or null. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> rows = Store.load(entity, null, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Whole objects keyed by their Long pk. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(Store.loadByPks(entity, pks));
    }

    /** Fresh copies of the matches keyed by their Long pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return byPk(Store.load(entity, selectFields, filters, null, -1));
    }

    /** A new object of the entity with empty collections, no pk, and the metadata's "defaults" set. */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        Meta meta = Meta.get(entity);
        if (meta != null) {
            meta.defaults.forEach((k, v) -> obj.set(k, Model.convert(meta.fieldType(k), v)));
        }
        return obj;
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> rows) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
