package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in of the Cosmic platform's ExtendedDataEntity (not Kingdee code): a data entity handed to validators. */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
