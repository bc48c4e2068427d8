package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Part of the stand-in of the Cosmic platform (not Kingdee code): runs an entity's operation the way the platform
 * does. The operation's type and plug-ins come from the metadata ({@code operations}); an operation key missing
 * there runs as its own type when it is one (save, submit, audit, unaudit, delete), otherwise as donothing.
 * Order: onPreparePropertys, onAddValidators, each validator's validate (entities with messages fail and drop out),
 * beginOperationTransaction, the save (save; submit/audit/unaudit set billstatus B/C/A first, save sets A when
 * empty; delete deletes; donothing stores nothing), afterExecuteOperationTransaction. An exception from a plug-in
 * fails the result and is printed as an "exception" line; nothing already stored is rolled back.
 */
public final class Operations {

    private Operations() {
    }

    /** The type of an entity's operation. */
    public static String typeOf(String entity, String opKey) {
        Meta meta = entity == null ? null : Meta.get(entity);
        Meta.Op op = meta == null || meta.operations == null ? null : meta.operations.get(opKey);
        if (op != null && op.type != null) {
            return op.type;
        }
        switch (opKey) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "delete":
                return opKey;
            default:
                return "donothing";
        }
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] data = objs == null ? new DynamicObject[0] : objs;
        Meta meta = Meta.get(entity);
        String type = typeOf(entity, opKey);
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            Meta.Op op = meta == null || meta.operations == null ? null : meta.operations.get(opKey);
            List<String> names = op == null || op.plugins == null ? Collections.emptyList() : op.plugins;
            for (String name : names) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Fmt.newInstance(name);
                plugin.setBillEntityType(EntityMetadataCache.getDataEntityType(entity));
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepare);
            }
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(addValidators);
            }
            ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
            for (int i = 0; i < data.length; i++) {
                extended[i] = new ExtendedDataEntity(data[i], i);
            }
            Set<Integer> failed = new LinkedHashSet<>();
            // Only validators that plug-ins add in onAddValidators run here. None of the
            // platform's built-in checks run, such as required fields or the bill-status checks
            // before submit, audit, unaudit or delete. So, for example, auditing a bill still in
            // status A succeeds and sets C.
            for (AbstractValidator validator : addValidators.getValidators()) {
                validator.setContext(opKey, extended);
                validator.validate();
                for (Map.Entry<ExtendedDataEntity, List<String>> e : validator.getErrors().entrySet()) {
                    failed.add(e.getKey().getDataEntityIndex());
                    for (String message : e.getValue()) {
                        result.addErrorInfo(message);
                    }
                }
            }
            List<DynamicObject> passed = new ArrayList<>();
            for (int i = 0; i < data.length; i++) {
                if (!failed.contains(i)) {
                    passed.add(data[i]);
                }
            }
            if (!passed.isEmpty()) {
                DynamicObject[] entities = passed.toArray(new DynamicObject[0]);
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, entities);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(begin);
                }
                if (op != null) {
                    for (DynamicObject o : entities) {
                        op.set.forEach((k, v) -> o.set(k, Model.convert(meta.fieldType(k), v)));
                    }
                }
                store(type, entity, meta, entities);
                AfterOperationArgs after = new AfterOperationArgs(opKey, entities);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.afterExecuteOperationTransaction(after);
                }
                for (DynamicObject o : entities) {
                    result.getSuccessPkIds().add(o.getPkValue());
                }
            }
        } catch (Throwable t) {
            String message = Fmt.message(t);
            Out.line("exception", message);
            result.getSuccessPkIds().clear();
            result.addErrorInfo(message);
        }
        if (result.isSuccess()) {
            result.setMessage("操作成功");
        } else {
            List<String> messages = new ArrayList<>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                messages.add(info.getMessage());
            }
            result.setMessage(String.join("; ", messages));
        }
        return result;
    }

    private static void store(String type, String entity, Meta meta, DynamicObject[] entities) {
        boolean hasStatus = meta != null && meta.fields != null && meta.fields.containsKey("billstatus");
        switch (type) {
            case "save":
                if (hasStatus) {
                    for (DynamicObject o : entities) {
                        Object status = o.get("billstatus");
                        if (status == null || status.toString().trim().isEmpty()) {
                            o.set("billstatus", "A");
                        }
                    }
                }
                SaveServiceHelper.save(entities);
                break;
            case "submit":
                saveWithStatus(entities, hasStatus, "B");
                break;
            case "audit":
                saveWithStatus(entities, hasStatus, "C");
                break;
            case "unaudit":
                saveWithStatus(entities, hasStatus, "A");
                break;
            case "delete":
                Object[] pks = new Object[entities.length];
                for (int i = 0; i < pks.length; i++) {
                    pks[i] = entities[i].getPkValue();
                }
                DeleteServiceHelper.delete(entity, pks);
                break;
            default:
                break;
        }
    }

    private static void saveWithStatus(DynamicObject[] entities, boolean hasStatus, String status) {
        if (hasStatus) {
            for (DynamicObject o : entities) {
                o.set("billstatus", status);
            }
        }
        SaveServiceHelper.save(entities);
    }
}
