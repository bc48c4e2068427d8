package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** Stand-in of the Cosmic platform's DeleteServiceHelper (not Kingdee code): deletes from the store at once. */
public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes every row matching all filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }

    public static void delete(String entity, Object[] pks) {
        Store.delete(entity, pks);
    }
}
