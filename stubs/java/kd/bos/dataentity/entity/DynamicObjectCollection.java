package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in of the Cosmic platform's DynamicObjectCollection (not Kingdee code): the live list of entry rows
 * or multi-base-data rows held by a parent DynamicObject. A row's {@code seq} is its 1-based position here.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType rowType;

    /** Stand-in internal: an empty collection whose rows are of the given type. */
    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /** The row type. */
    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Creates a row of the row type and appends it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        own(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        own(row);
        super.add(index, row);
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        own(row);
        return super.set(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::own);
        return super.addAll(rows);
    }

    @Override
    public boolean addAll(int index, Collection<? extends DynamicObject> rows) {
        rows.forEach(this::own);
        return super.addAll(index, rows);
    }

    private void own(DynamicObject row) {
        if (row != null) {
            row.owner = this;
        }
    }
}
