package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in of the Cosmic platform's AbstractValidator (not Kingdee code): checks an operation's data entities;
 * {@link #addErrorMessage} fails that entity. The operation runner sets the context and reads the errors.
 */
public abstract class AbstractValidator {

    private String operateKey;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.computeIfAbsent(entity, k -> new ArrayList<>()).add(message);
    }

    /** Runner: the operation and the entities to validate. */
    public void setContext(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        this.errors.clear();
    }

    /** Runner: the messages added per entity. */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
