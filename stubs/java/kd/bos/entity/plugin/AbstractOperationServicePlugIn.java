package kd.bos.entity.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Stand-in of the Cosmic platform's AbstractOperationServicePlugIn (not Kingdee code): base of operation plug-ins.
 * The runner calls, in order: onPreparePropertys, onAddValidators, (validators), beginOperationTransaction,
 * (the save), afterExecuteOperationTransaction.
 */
public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;

    /** Runner: the entity type of the operated bill. */
    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
