package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in of the Cosmic platform's QueryServiceHelper (not Kingdee code): flat query rows keyed by the select
 * items as written ("a.b as x" gives "x"); selecting entry fields gives one row per entry row; a plain reference
 * column gives the referenced id. orderBy is "a desc,b" or null.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(null, entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields,
            QFilter[] filters, String orderBy) {
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entity, null, null));
        for (Map<String, Object> row : Store.query(entity, selectFields, filters, orderBy, -1, null)) {
            DynamicObject obj = new DynamicObject(out.getDynamicObjectType());
            obj.values().putAll(row);
            out.add(obj);
        }
        return out;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        List<String> columns = new ArrayList<>();
        List<Map<String, Object>> rows = Store.query(entity, selectFields, filters, orderBy, -1, columns);
        return MemoryDataSet.opened(columns, rows);
    }

    /** The Long pks of the matches; top &lt;= 0 is unlimited. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (Map<String, Object> row : Store.query(entity, "id", filters, orderBy, top, null)) {
            pks.add(row.get("id"));
        }
        return pks;
    }
}
