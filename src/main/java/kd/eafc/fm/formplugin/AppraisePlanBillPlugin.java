/*
 * Drives the appraisal plan dialog, where the user picks a plan in a radio group and then either
 * saves the bill or presses the OK button. In both paths the choice is returned to the parent
 * form. Saving returns the plan and the record id. OK first checks the fields the chosen plan
 * needs, then returns the plan with its storage period and expiry time and closes the dialog
 * without a change prompt.
 */
package kd.eafc.fm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.id.ID;
import kd.eafc.common.util.StringUtil;

/**
 * 鉴定方案
 */
public class AppraisePlanBillPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        //id生成
        long id = ID.genLongId();
        this.getModel().setValue("id", id);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = this.getControl("eafc_btn_ok");
        // Registers the OK button so its clicks reach the click handler below.
        btn.addClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        switch (opKey) {
            case "save":
                Map<String, Object> resMap = new HashMap<>();
                resMap.put("planResult", this.getModel().getValue("eafc_radiogroupfield"));
                resMap.put("id", this.getModel().getValue("id"));
                // Data goes back to the parent only after a successful save, and the default
                // success message is then suppressed.
                if (evt.getOperationResult().isSuccess()) {
                    this.getView().returnDataToParent(resMap);
                    evt.getOperationResult().setShowMessage(false);
                }
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("eafc_btn_ok".equals(control.getKey())) {
            String radio = (String) this.getModel().getValue("eafc_radiogroupfield");
            if (StringUtil.isBlank(radio)) {
                this.getView().showTipNotification("请选择鉴定方案");
                return;
            }
            // Plan "3" needs a storage period and plan "4" needs an expiry time; any other
            // non-blank plan passes with no further check.
            if ("3".equals(radio)) {
                Object value = this.getModel().getValue("eafc_storage");
                if (StringUtil.isEmpty(value)) {
                    this.getView().showTipNotification("请选择保管期限");
                    return;
                }
            } else if ("4".equals(radio)) {
                Object value = this.getModel().getValue("eafc_expire_time");
                if (StringUtil.isEmpty(value)) {
                    this.getView().showTipNotification("请选择到期时间");
                    return;
                }
            }
            Map<String, Object> resMap = new HashMap<>();
            resMap.put("planResult", radio);
            // Both optional fields are always returned, even when they are null for plans that
            // don't use them.
            resMap.put("eafc_expire_time", this.getModel().getValue("eafc_expire_time"));
            resMap.put("eafc_storage", this.getModel().getValue("eafc_storage"));
            this.getView().returnDataToParent(resMap);
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data-change check lets the dialog close after OK without asking to save
        // the edits.
        e.setCheckDataChange(false);
    }
}
