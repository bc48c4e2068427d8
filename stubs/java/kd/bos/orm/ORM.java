package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** Stand-in of the Cosmic platform's ORM (not Kingdee code): data-set queries and existence checks on the store. */
public final class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** Flat rows (header x entry rows when entry fields are selected), keyed by the select items' aliases. */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        List<String> columns = new ArrayList<>();
        List<Map<String, Object>> rows = Store.query(entity, selectFields, filters, null, -1, columns);
        return MemoryDataSet.opened(columns, rows);
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !Store.load(entity, "id", filters, null, 1).isEmpty();
    }
}
