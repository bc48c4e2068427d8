package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;

/** Stand-in of the Cosmic platform's OperationServiceHelper (not Kingdee code): runs an entity's operation. */
public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** Runs operation {@code opKey} of {@code entity} on the objects, with its plug-ins and validators. */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(opKey, entity, objs, option);
    }
}
