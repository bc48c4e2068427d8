package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** Stand-in of the Cosmic platform's IListView (not Kingdee code): the view of a list, with its selected rows. */
public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();
}
