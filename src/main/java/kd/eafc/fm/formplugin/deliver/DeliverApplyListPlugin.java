/*
 * Hides toolbar buttons on the deliver-application list according to an eafc_status custom
 * parameter supplied by whoever opens it. Each of three status values hides a different set of
 * buttons. On close, the view always returns the string "close" to its parent.
 */
package kd.eafc.fm.formplugin.deliver;

import java.util.EventObject;

import kd.bos.form.events.BeforeClosedEvent;
import kd.eafc.common.constant.fm.EafcDeliverApplyConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

import org.apache.commons.lang3.StringUtils;

public class DeliverApplyListPlugin extends AbstractCommonListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String status = this.getView().getFormShowParameter().getCustomParam("eafc_status");
        // If the parameter is missing or empty, or matches none of the three statuses, every
        // button stays visible.
        if (StringUtils.isEmpty(status)) {
            return;
        }
        if (status.equals(EafcDeliverApplyConstant.Status.STATUS_1.getValue())) {
            getView().setVisible(false,"eafc_bar_audit","eafc_bar_unsubmit","eafc_bar_viewflowchart");
        } else if (status.equals(EafcDeliverApplyConstant.Status.STATUS_2.getValue())) {
            getView().setVisible(false,"eafc_bar_new","eafc_bar_submit","eafc_bar_delete");
        } else if (status.equals(EafcDeliverApplyConstant.Status.STATUS_3.getValue())) {
            getView().setVisible(false,"eafc_bar_new","eafc_bar_submit","eafc_bar_delete","eafc_bar_audit","eafc_bar_unsubmit");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // This is sent on every close, whatever the user did in the list.
        this.getView().returnDataToParent("close");
    }
}
