/*
 * Handles the appraisal information list. Before the submit operation it fills a missing creator
 * with the current user. After the appraisesubmit or cancel operation it moves the selected
 * records to a new status and saves them. Each status move is guarded per record: submit accepts
 * only status "1" and cancel only status "3", and a single mismatch shows a tip and saves nothing.
 * The billstatus custom parameter from the opening form decides which toolbar buttons are hidden,
 * the file count column gets a unit suffix, and closing the list sends "close" back to the parent.
 */
package kd.eafc.fm.formplugin;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.fm.EafcAppraiseInfoConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.QueryUtil;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 鉴定信息-列表
 * */
public class AppraiseListPlugin extends AbstractCommonListPlugin {

    /**
     * Runs after the operation has finished. The selected rows are read from the list view and
     * passed on with the target status: 2 for appraisesubmit and 4 for cancel. Approval does
     * nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        switch (opKey) {
            case "appraisesubmit":
                submit(selectedRows, 2);
                break;
            case "cancel":
                cancel(selectedRows, 4);
                break;
            case "approval":
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the submit key is handled here, and it is a different key from the appraisesubmit
        // key handled after the operation.
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        switch (optKey) {
            case "submit": {
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // Only id and creator are loaded, which is enough to fill in and save the creator
                // field.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_appraise_info", "id,creator",
                        new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                List<DynamicObject> updateList = Lists.newArrayList();
                Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                    // Records that already have a creator are left alone; the current user is
                    // looked up again for each record that lacks one.
                    if (dynamicObject.get("creator")==null) {
                        DynamicObject user = QueryUtil.getDynamicObjectOrId("bos_user", Long.parseLong(RequestContext.get().getUserId()));
                        dynamicObject.set("creator", user);
                        updateList.add(dynamicObject);
                    }
                });
                // The save is skipped when every record already had a creator.
                if (updateList.size()>0){
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                }
                break;
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        ColumnDesc column = (ColumnDesc) e.getSource();

        // Only the eafc_filecount column is reformatted; every other cell keeps its default
        // formatting.
        if (column != null && StringUtils.equals("eafc_filecount", column.getFieldKey())) {
            Object[] value = (Object[]) e.getFormatValue();
            DynamicObject rowData = e.getRowData();
            if (null != value) {
                int fileCount = 0;
                if (value[0] != null) {
                    // The raw count arrives as a string in the first slot. A null slot counts as
                    // 0, and a non-numeric string makes parseInt throw.
                    fileCount = Integer.parseInt((String) value[0]);
                }
                // Dimension "1" gets the suffix 卷 and any other value gets 件. A count of "12" with
                // dimension "1" shows as 12卷, and a null count with dimension "2" shows as 0件.
                e.setFormatValue(String.format("%s%s", fileCount,
                        StringUtils.equals(rowData.getString("eafc_dimension"), "1") ? "卷" : "件"));
            }
        }
    }

    /**
     * Loads the selected records and requires each one to be at status "1". The first record that
     * is not stops the method with a tip before the save, so nothing is persisted, even for
     * records already changed in memory.
     */
    private void submit(ListSelectedRowCollection selectedRows, Integer status) {
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] appraises = BusinessDataServiceHelper.load("eafc_appraise_info", "id,eafc_status,createtime", new QFilter[]{qFilter});
        for (DynamicObject appraise : appraises) {
            if (!"1".equals(appraise.getString("eafc_status"))) {
                this.getView().showTipNotification("不是已保存的单据，不能提交");
                return;
            }
            appraise.set("eafc_status", status);
            // The create time is reset to the moment of submission.
            appraise.set("createtime", new Date());
        }
        SaveServiceHelper.save(appraises);
        // Refreshes the list so the new statuses are shown.
        this.getView().updateView();
    }

    /**
     * Follows the same all-or-nothing pattern as submit, but each record must be at status "3"
     * before it moves to the given status.
     */
    private void cancel(ListSelectedRowCollection selectedRows, Integer status) {
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] appraises = BusinessDataServiceHelper.load("eafc_appraise_info", "id,eafc_status,eafc_approval_time", new QFilter[]{qFilter});
        for (DynamicObject appraise : appraises) {
            if (!"3".equals(appraise.getString("eafc_status"))) {
                this.getView().showTipNotification("存在未完成的数据，不能作废");
                return;
            }
            appraise.set("eafc_status", status);
        }
        SaveServiceHelper.save(appraises);
        this.getView().updateView();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The status comes from the custom parameter set by the tab form that embeds this list;
        // when none is given, every button stays visible.
        String status = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        if (StringUtils.isEmpty(status)) {
            return;
        }
        // Each of the three statuses hides a different set of toolbar buttons, with the third
        // hiding the most; a status that matches none of them hides nothing.
        if (status.equals(EafcAppraiseInfoConstant.Billstatus.VAR_A.getValue())) {
            this.getView().setVisible(false, "eafc_tblaudit", "fpy_baritemap", "eafc_tblunsubmit");
        } else if (status.equals(EafcAppraiseInfoConstant.Billstatus.VAR_B.getValue())) {
            this.getView().setVisible(false, "tblnew", "eafc_tblsubmit", "tbldel");
        } else if (status.equals(EafcAppraiseInfoConstant.Billstatus.VAR_C.getValue())) {
            this.getView().setVisible(false, "tblnew", "eafc_tblsubmit", "eafc_tblaudit", "tbldel", "eafc_tblunsubmit");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The string "close" is what the parent tab form checks in its close callback to close
        // itself as well.
        this.getView().returnDataToParent("close");
    }
}
