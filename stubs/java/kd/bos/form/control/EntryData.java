package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in of the Cosmic platform's EntryData (not Kingdee code): the rows an entry grid shows. */
public class EntryData {

    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
