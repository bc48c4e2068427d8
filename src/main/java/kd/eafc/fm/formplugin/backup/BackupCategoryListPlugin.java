/*
 * Lets this list work as a picker and narrows it by bill number. The confirm toolbar item hands
 * the selected rows' primary keys to the calling view and closes the list. A bill number passed in
 * the show parameters limits the rows to that value.
 */
package kd.eafc.fm.formplugin.backup;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.eafc.common.license.LicenseListPlugin;

import org.apache.commons.lang.StringUtils;

public class BackupCategoryListPlugin extends LicenseListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("fpy_confirm", evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
            // With no rows selected, the click does nothing and the list stays open.
            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }
            Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
            // Keys are returned only when the caller passed a parent view id; otherwise the list
            // stays open.
            if (null != parentViewId) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                this.getView().returnDataToParent(primaryKeyValues);
                this.getView().close();
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object billNo = this.getView().getFormShowParameter().getCustomParam("billNo");
        // Without a bill number, the inherited filter is left unchanged.
        if (billNo != null) {
            e.addCustomQFilter(new QFilter("fpy_billno", "=", billNo));
        }
    }
}
