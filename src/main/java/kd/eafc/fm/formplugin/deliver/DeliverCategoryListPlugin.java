/*
 * Lets a user pick rows from a list and hands their primary keys back to the form that opened it.
 * A click on eafc_bar_confirm with at least one row selected, in a view opened with parentViewId,
 * returns the keys and closes the view. The list is narrowed to one application number when
 * applyNo is passed.
 */
package kd.eafc.fm.formplugin.deliver;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.eafc.common.license.LicenseListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 业务类型选择界面
 */
public class DeliverCategoryListPlugin extends LicenseListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("eafc_bar_confirm", evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // With nothing selected, the click does nothing and the view stays open.
            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }
            Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
            // Without parentViewId, confirm neither returns data nor closes the view.
            if(null != parentViewId) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // One primary key per selected row is returned before closing, so the parent
                // receives it.
                this.getView().returnDataToParent(primaryKeyValues);
                this.getView().close();
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object applyNo = this.getView().getFormShowParameter().getCustomParam("applyNo");
        // Without applyNo, no extra filter is added.
        if(applyNo != null) {
            e.addCustomQFilter(new QFilter("eafc_apply_no", "=", applyNo));
        }
    }
}
