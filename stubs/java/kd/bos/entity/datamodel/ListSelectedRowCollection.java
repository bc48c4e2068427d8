package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** Stand-in of the Cosmic platform's ListSelectedRowCollection (not Kingdee code): the rows selected in a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
    }
}
