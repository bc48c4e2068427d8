package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/**
 * Stand-in of the Cosmic platform's SaveServiceHelper (not Kingdee code): writes objects to the store without
 * operation plug-ins. New objects and rows get Long pks in place; a preset pk is kept; an object only updates the
 * properties it holds.
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Inserts or updates; returns the pks. */
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = Store.save(objs[i], true);
        }
        return pks;
    }

    /** Updates the objects that are stored (others are ignored). */
    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj, false);
        }
    }

    /** Runs the entity's "save" operation (plug-ins and validators) through OperationServiceHelper. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objs, option);
    }
}
