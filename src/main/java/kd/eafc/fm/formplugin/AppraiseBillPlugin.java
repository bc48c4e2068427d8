/*
 * Backs an archive appraisal bill form: it numbers each new bill, lets the user pull volumes or
 * individual files into one entry grid, applies a chosen appraisal plan to the selected rows, and
 * moves a saved bill into the submitted status. Toolbar operations open modal pickers in
 * afterDoOperation, and their results come back through closedCallBack keyed by an action id,
 * which routes to addVolumeItems or addPlan. The header field eafc_dimension ("1" volume, "2"
 * file) decides which picker opens, which source entity rows are copied from, and whether a row
 * click opens the volume tree. Every entry row keeps its source record id in eafc_relation_fid,
 * and that id drives both the duplicate exclusion and the tree view.
 */
package kd.eafc.fm.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.fm.EafcAppraiseInfoConstant;
import kd.eafc.common.plugin.AbstractCommonBillPlugin;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unchecked")
public class AppraiseBillPlugin extends AbstractCommonBillPlugin implements RowClickEventListener, BeforeF7SelectListener {
    /**
     * Shared distributed cache holding the per-day bill-number counter, so instances of this
     * plugin on every server draw from one sequence.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    private static final String KEY_TEXTFIELD1 = "textfield1";
    private static final String VOLUME_FILE_FLEX = "eafc_volume_file_flex";
    private static final String VOLUME_FILE_PANEL = "eafc_volume_file_panelap";
    /**
     * Prefix of the counter key; the day string in yyyyMMdd form is appended, so the count
     * restarts for each new day.
     */
    private static final String REDIS_JD_KEY = "JD:NUM";
    /**
     * Key of the entry grid that holds the appraised volumes or files; used both as the model
     * entry entity and as the grid control.
     */
    private static final String ENTRY_ENTITY_KEY = "eafc_entryentity";
    /**
     * Business-type numbers whose files are kept out of the file picker in openSelectDataPage.
     */
    private static final List<String> OTHER_LIST = Arrays.asList("BGQC","JDYJS","XHQC","YJQC");

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The id is assigned at creation, before any save, so that commitToApproval can later look
        // the bill up by it.
        this.getModel().setValue("id", ID.genLongId());
        // Atomically raises today's counter by one and returns the new value, so two forms opened
        // at once get different serials.
        long incr = CACHE.incrBy(REDIS_JD_KEY + formatToDay(), 1);
        // The counter key lives 24 hours, which is enough for it to outlast the day it counts.
        CACHE.expireAfter(REDIS_JD_KEY + formatToDay(), 24 * 60 * 60);
        // Pads to four digits by prepending zeros and keeping the last four characters: incr 7
        // gives "00007" and then "0007", so the number is "JD" + day + "0007"; incr 12345 gives
        // "000012345" and keeps "2345".
        String serial = "0000" + incr;
        String appraiseNum = "JD" + formatToDay() + serial.substring(serial.length() - 4);
        // When the caller opens this form with preselected items, it passes their ids in
        // "additems" and the dimension in "eafc_dimension", and the new bill is filled with those
        // rows at once.
        Object additems = this.getView().getFormShowParameter().getCustomParam("additems");
        if(null != additems){
            Object dimension = this.getView().getFormShowParameter().getCustomParam("eafc_dimension");
            this.getModel().setValue("eafc_dimension",dimension);
            // The dimension is locked because the prefilled rows were loaded from the source
            // entity of that dimension.
            this.getView().setEnable(false,"eafc_dimension");
            // addVolumeItems feeds the ids to an "in" filter as an Object[], so the JSON array is
            // copied element by element into a plain array.
            JSONArray addItemArray = (JSONArray) additems;
            Object[] returnData = new Object[addItemArray.size()];
            for(int i = 0; i < addItemArray.size(); i++){
                returnData[i] = addItemArray.get(i);
            }
            addVolumeItems(returnData,dimension.toString());
        }
        this.getModel().setValue("billno",appraiseNum);
        // The name joins a label chosen by eafc_type ("1" gives the storage-period appraisal
        // label, any other value the openness label), today's date and the current user's name;
        // propertyChanged rebuilds it the same way when the type changes.
        this.getModel().setValue("eafc_appraise_name",String.format("会计档案-%s-%s-%s","1".equals(this.getModel().getValue("eafc_type").toString()) ? "保管期限鉴定" : "开放性鉴定",  DateUtils.getDate("yyyyMMdd"),RequestContext.get().getUserName()));
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // Each row click may open the volume tree for that row; see showVolumeInFileList.
        showVolumeInFileList(row);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if("eafc_type".equals(fieldKey)){
            String eafcType = this.getModel().getValue("eafc_type").toString();
            this.getModel().setValue("eafc_appraise_name",String.format("会计档案-%s-%s-%s","1".equals(eafcType) ? "保管期限鉴定" : "开放性鉴定",  DateUtils.getDate("yyyyMMdd"),RequestContext.get().getUserName()));
        }else if("eafc_arcorg".equals(fieldKey)){
            // Rows are picked under the header archive org (the pickers filter by it), so changing
            // the org drops every existing row instead of keeping rows from another org.
            this.getModel().deleteEntryData(ENTRY_ENTITY_KEY);
        }
    }

    /**
     * Returns today's date as yyyyMMdd; a new formatter is built per call because SimpleDateFormat
     * is not thread-safe and this method is static and public.
     */
    public static String formatToDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(new Date());
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        if("setplan".equals(opKey)){
            EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY_KEY);
            // addPlan writes the plan only into the rows selected in the grid, so with nothing
            // selected the operation is cancelled before the plan form opens.
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows.length == 0){
                this.getView().showTipNotification("请选择鉴定数据");
                args.setCancel(true);
                return;
            }
        }else if("save".equals(opKey) || "submit".equals(opKey)){
            // On save or submit the current user is loaded as a bos_user record, and it fills
            // creator only when creator is still empty, so an existing creator is kept.
            DynamicObject user = QueryUtil.getDynamicObjectOrId("bos_user", Long.parseLong(RequestContext.get().getUserId()));
            if (this.getModel().getValue("creator") == null) {
                this.getModel().setValue("creator",user);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        // Pickers open only after a successful operation, or when the operation gave no result at
        // all; a failed validation stops here.
        if (evt.getOperationResult() != null && !evt.getOperationResult().isSuccess()) {
            return;
        }
        Object dimension = this.getModel().getValue("eafc_dimension");
        switch (opKey){
            case "selectdata":
                openSelectDataPage(dimension);
                break;
            // Both setplan and setplans open the same plan form; only setplan is gated on a grid
            // selection in beforeDoOperation.
            case "setplan":
                openSetPlan(null);
                break;
            case "setplans":
                openSetPlan(null);
                break;
            case "commit":
                commitToApproval(null);
                break;
        }
    }

    private void commitToApproval(Object o) {
        Object id = this.getModel().getValue("id");
        // The bill is reloaded from the database by its id; an unsaved bill loads nothing, which
        // is what the empty check below relies on.
        QFilter qFilter = new QFilter("id","in",id);
        DynamicObject[] appraises = BusinessDataServiceHelper.load("eafc_appraise_info", "id,eafc_status", new QFilter[]{qFilter});
        if (appraises.length == 0) {
            this.getView().showMessage("请先保存数据");
            return;
        }
        for (DynamicObject appraise : appraises) {
            // Status rules: "2" means already submitted and is refused; only status "1" may move
            // to "2"; any other status is treated as not yet saved. The first record that fails a
            // rule stops the whole method without saving.
            if ("2".equals(appraise.getString("eafc_status"))) {
                this.getView().showMessage("单据已提交审批，请勿重复提交");
                return;
            } else {
                if (!"1".equals(appraise.getString("eafc_status"))) {
                    this.getView().showMessage("请先保存数据");
                    return;
                } else {
                    appraise.set("eafc_status", "2");
                }
            }
        }
        // Only the status field was loaded and changed, and the save is followed by a refresh so
        // the form shows the stored status.
        SaveServiceHelper.save(appraises);
        //刷新页面
        this.getView().invokeOperation("refresh");
    }


    private void openSetPlan(ListSelectedRowCollection selectedRows) {
        //打开配置页面
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("eafc_appraise_plan");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The plan form returns its choice through the "addplan" action, which closedCallBack
        // routes to addPlan.
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "addplan"));
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    private void openSelectDataPage(Object dimension) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection entryEntityCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY_KEY);
        List<Long> relationIds = new ArrayList<>();
        // Source ids already present in the grid are gathered so each picker can hide them, which
        // prevents the same volume or file from being added twice.
        if(!entryEntityCol.isEmpty()){
           relationIds = CollectionUtil.convertToLongList(entryEntityCol.stream().map(item -> item.get("eafc_relation_fid")).collect(Collectors.toList()));
        }
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        // Both pickers are scoped to the archive org, so without one no picker opens.
        if(arcOrg == null){
            this.getView().showTipNotification("请选择归档组织");
            return;
        }
        JSONArray userObjs = new JSONArray();
        if(arcOrg != null){
            userObjs.add(arcOrg.getLong("id"));
        }
        // Dimension "1" opens the volume list and answers through "additem"; dimension "2" opens
        // the file list and answers through "addFileitem". Any other value opens nothing.
        if("1".equals(dimension.toString())){
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId("eafc_volume_layout");
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("800");
            styleCss.setWidth("1200");
            lsp.getOpenStyle().setInlineStyleCss(styleCss);
            lsp.setCustomParam("menu", "search");
            lsp.setCustomParam("parentViewId", this.getView().getPageId());
            lsp.setCustomParam("CUS_USE_ORGS", userObjs);
            List<QFilter> qFilters = new ArrayList<>();
            if(arcOrg != null){
                lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
            }
            lsp.setCustomParam("CUS_IS_NO_USE_PERM", true);
            lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", this.getView().getEntityId());
            lsp.setHasRight(true);
            lsp.setShowTitle(true);
            lsp.setCloseCallBack(new CloseCallBack(this, "additem"));
            if(!relationIds.isEmpty()){
                qFilters.add(new QFilter("id","not in",relationIds));
            }
            // A list filter is set only when there are rows to exclude; with an empty grid the
            // volume list shows everything under the org scope.
            if(qFilters.size() > 0){
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setQFilters(qFilters);
                lsp.setListFilterParameter(listFilterParameter);
            }
            this.getView().showForm(lsp);
        }else if("2".equals(dimension.toString())){
            ListShowParameter lsp = new ListShowParameter();
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("800");
            styleCss.setWidth("1200");
            lsp.getOpenStyle().setInlineStyleCss(styleCss);
            lsp.setFormId("bos_list");
            lsp.setBillFormId("eafc_file_search_appraise");
            lsp.setCustomParam("CUS_USE_ORGS", userObjs);
            // The file list always carries the business-type exclusion, and the already-added ids
            // are ANDed onto that same filter.
            QFilter qFilter = new QFilter("eafc_business.number", "not in" , OTHER_LIST);
            if(arcOrg != null){
                lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
            }
            lsp.setCustomParam("CUS_IS_NO_USE_PERM", true);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setCustomParam("parentViewId", this.getView().getPageId());
            lsp.setCloseCallBack(new CloseCallBack(this, "addFileitem"));
            lsp.setShowTitle(true);
            lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", this.getView().getEntityId());
            lsp.setHasRight(true);
            if(!relationIds.isEmpty()){
                qFilter.and("id","not in",relationIds);
            }
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(qFilter);
            lsp.setListFilterParameter(listFilterParameter);
            this.getView().showForm(lsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means the picker or plan form closed without a choice, so nothing is
        // changed.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "additem")) {
            // The action id fixes the dimension passed on: "additem" comes from the volume list
            // and "addFileitem" from the file list.
            addItem(closedCallBackEvent,"1");
        } else if (StringUtils.equals(closedCallBackEvent.getActionId(), "addFileitem")) {
            addItem(closedCallBackEvent,"2");
        } else if (StringUtils.equals(closedCallBackEvent.getActionId(), "addplan")) {
            addPlan(closedCallBackEvent);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryEntity = this.getControl(ENTRY_ENTITY_KEY);
        BasedataEdit orgEdit = this.getControl("org");
        // Row clicks on the entry grid drive showVolumeInFileList, and F7 opening on the org field
        // drives beforeF7Select.
        entryEntity.addRowClickListener(this);
        orgEdit.addBeforeF7SelectListener(this);
    }

    private void addPlan(ClosedCallBackEvent closedCallBackEvent) {
        // The plan form returns a map with the plan "id", "planResult" and, depending on the
        // result, "eafc_storage" or "eafc_expire_time".
        Map<String,Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY_KEY);
        // The grid selection is read when the plan form closes, so the plan goes to the rows
        // selected at that moment.
        int[] selectRows = entryGrid.getSelectRows();
        for (int selectRow : selectRows) {
            this.getModel().setValue("eafc_planid",returnData.get("id"),selectRow);
            Date archiveTime = (Date) this.getModel().getValue("eafc_archivetime",selectRow);
            Object planResult = returnData.get("planResult");
            // planResult "1" is destruction: result 2 is set and both new period and new expiry
            // are cleared. Any other value sets result 1, and only "3" and "4" also fill in the
            // new period or expiry.
            if("1".equals(planResult.toString())){
                //档案销毁
                this.getModel().setValue("eafc_result",2,selectRow);
                this.getModel().setValue("eafc_fexpire_time_n",null,selectRow);
                this.getModel().setValue("eafc_storage_period_n",null,selectRow);
                this.getModel().setValue("eafc_result_des"," 档案销毁",selectRow);
            }else {
                // 档案鉴定
                this.getModel().setValue("eafc_result",1,selectRow);
                if("3".equals(planResult.toString())){
                    //保管期限
                    String value = (String) returnData.get("eafc_storage");
                    this.getModel().setValue("eafc_storage_period_n",value,selectRow);
                    // A storage value that matches no enum entry still goes into the period field,
                    // but leaves the expiry untouched and clears the description.
                    EafcAppraiseInfoConstant.StoragePeriodN enumByValue = EafcAppraiseInfoConstant.StoragePeriodN.getEnumByValue(value);
                    if(enumByValue != null){
                        Date expireTime = null;
                        // The new expiry is counted from the row's archive time: VAR_1 adds 10
                        // years and VAR_2 adds 30, so an archive time in year N expires on the
                        // same day in year N+10 or N+30.
                        if(EafcAppraiseInfoConstant.StoragePeriodN.VAR_1.getValue().equals(value)){
                           expireTime = DateUtils.addYear(archiveTime,10);
                        } else if(EafcAppraiseInfoConstant.StoragePeriodN.VAR_2.getValue().equals(value)){
                            expireTime = DateUtils.addYear(archiveTime,30);
                        } else if(EafcAppraiseInfoConstant.StoragePeriodN.VAR_3.getValue().equals(value)){
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(archiveTime);
                            // Calendar months start at 0, so 11 is December; the year, month and
                            // day become the last day of 9999 while the time of day is kept from
                            // the archive time set just before.
                            calendar.set(9999, 11, 31);
                            expireTime = calendar.getTime();
                        }
                        this.getModel().setValue("eafc_fexpire_time_n",expireTime,selectRow);
                        String resultDesc = String.format("保管期限调整为：%s,档案到期时间调整为:%s", enumByValue.getName(), DateUtils.format(expireTime));
                        this.getModel().setValue("eafc_result_des",resultDesc,selectRow);
                    }else {
                        this.getModel().setValue("eafc_result_des","",selectRow);
                    }
                }else if("4".equals(planResult.toString())){
                    //档案到期时间
                    Date expireTime = (Date) returnData.get("eafc_expire_time");
                    this.getModel().setValue("eafc_fexpire_time_n",expireTime,selectRow);
                    this.getModel().setValue("eafc_storage_period_n",null,selectRow);
                    if(expireTime != null){
                        this.getModel().setValue("eafc_result_des"," 调整档案到期时间为：" + DateUtils.format(expireTime),selectRow);
                    }else {
                        this.getModel().setValue("eafc_result_des","",selectRow);
                    }
                }
            }
        }
        // Refreshes the view so the values written into the selected rows show in the grid.
        this.getView().updateView();
    }

    private void showVolumeInFileList(int rowIndex) {
        String volumeId = (String) this.getModel().getValue("eafc_relation_fid",rowIndex);
        Object dimension = this.getModel().getValue("eafc_dimension");
        // The tree view exists only for volumes, so file rows (dimension "2") and rows without a
        // source id do nothing on click.
        if(StringUtil.isNotBlank(volumeId) && "1".equals(dimension)){
            //当维度为卷时，打开树状页面
            getCachePageId(volumeId);
        }
    }

    @SuppressWarnings("deprecation")
    public String getCachePageId(String volumeId){
        // Looks for a child page already opened for this volume id, so repeated clicks on the same
        // row do not open it again.
        String pageId = PageUtils.getChildPageIdCacheIfExist(this.getView(), volumeId);
        String batchNum = (String) this.getModel().getValue("billno");
        String billstatus = (String) this.getModel().getValue("billstatus");
        if(StringUtils.isBlank(pageId)){
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId("eafc_voucher_tree_dyform");
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            // A bill whose status equals VAR_C opens the tree in the history view tied to this
            // bill number; other statuses open the normal volume view.
            if(EafcAppraiseInfoConstant.Billstatus.VAR_C.getValue().equals(billstatus)) {
                lsp.setCustomParam("CUS_TYPE","CUS_TYPE_TREE_VOLUME_HISTORY_VIEW");
                lsp.setCustomParam("CUS_BATCH_NUM",batchNum);
            }else {
                lsp.setCustomParam("CUS_TYPE","CUS_TYPE_TREE_VOLUME_VIEW");
            }
            lsp.setCustomParam("CUS_ID",Long.parseLong(volumeId));
            lsp.setStatus(OperationStatus.EDIT);
            // The tree is shown inside the panel container on this form rather than as a separate
            // window.
            lsp.getOpenStyle().setTargetKey(VOLUME_FILE_PANEL);
            lsp.setShowTitle(false);
            this.getView().showForm(lsp);
            // Records the new page id under the volume id so the next click on this row finds it.
            PageUtils.putChildPageIdCache(this.getView(),lsp.getPageId(),volumeId);
        }
        // Returns the page id found in the cache; when a new page was opened just now, that is the
        // blank value looked up above.
        return pageId;
    }

    private void addItem(ClosedCallBackEvent evt, String dimension) {
        addVolumeItems(evt.getReturnData(),dimension);
    }

    /**
     * returnData must be an array of record ids of the given dimension; a matching set of source
     * records is loaded and one new entry row is created for each.
     */
    private void addVolumeItems(Object returnData, String dimension) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRY_ENTITY_KEY);
        if("1".equals(dimension)){
            // Only the first row's dimension is checked: every insertion path runs this guard and
            // stamps its own dimension on each row it adds, so all rows share one dimension.
            if(dynamicObjects.size() != 0){
                if("2".equals(dynamicObjects.get(0).getString("eafc_item_dimension"))){
                    this.getView().showTipNotification("已存在鉴定维度为件的鉴定数据");
                    return;
                }
            }
            DynamicObject[] eafcVolumes = BusinessDataServiceHelper.load("eafc_volume", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_org,eafc_eafc_book_type,eafc_volume_name,eafc_eafc_period,eafc_eafc_basedatafield,eafc_eafc_business,eafc_volume_user,eafc_volume_time,eafc_eafc_update_time,eafc_archivenum,eafc_eafc_data_stauts,eafc_eafc_storage_period,eafc_eafc_eafc_entity_status,eafc_source_system,eafc_eafc_check_status,eafc_eafc_volume,eafc_eafc_encrypt_type,eafc_catalogue,eafc_boxcount,eafc_eafc_open_log,eafc_eafc_desc,eafc_filecount,eafc_pagecount,eafc_duty_user,eafc_save_location,eafc_reviewer,eafc_register,eafc_register_time,eafc_year,eafc_month,eafc_billdatestart,eafc_billdateend,eafc_billnumrange,eafc_attachmentcount,eafc_maskmsg,eafc_boxnumber,eafc_boxwidth,eafc_boxcapacity,eafc_volume_stauts,eafc_errmsg,eafc_halfyear,eafc_quarter,eafc_showperiod,eafc_record_pk,eafc_book_show,eafc_book_total_show,eafc_book,eafc_book_total,eafc_box,eafc_record_person,eafc_record_time,eafc_record_no,eafc_expire_time,eafc_check_result,eafc_inspect_detail,eafc_voucher_type,eafc_arch_detail,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,fpy_volume_mode", new QFilter("id", "in", (Object[]) returnData).toArray());
            // batchCreateNewEntryRow returns the indexes of the new rows, which line up with the
            // loaded records by position through the counter i.
            int[] index = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_KEY, eafcVolumes.length);
            int i = 0;
            for (DynamicObject value : eafcVolumes) {
                this.getModel().setValue("eafc_archive_num",value.get("eafc_archivenum"),index[i]);
                this.getModel().setValue("eafc_file_sign",value.get("eafc_volume_name"),index[i]);
                this.getModel().setValue("eafc_period",value.get("eafc_eafc_period"),index[i]);
                this.getModel().setValue("eafc_item_org",value.get("eafc_org"),index[i]);
                this.getModel().setValue("eafc_item_arcorg",value.get("eafc_arcorg"),index[i]);
                this.getModel().setValue("eafc_book_type",value.get("eafc_eafc_book_type"),index[i]);
                this.getModel().setValue("eafc_encrypt_type",value.get("eafc_eafc_encrypt_type"),index[i]);
                this.getModel().setValue("eafc_entity_status",value.get("eafc_eafc_eafc_entity_status"),index[i]);
                // Each row is stamped with its dimension so the mixing guard can test it later.
                this.getModel().setValue("eafc_item_dimension","1",index[i]);
                this.getModel().setValue("eafc_file_page",value.get("eafc_pagecount"),index[i]);
                this.getModel().setValue("eafc_file_count",value.get("eafc_filecount"),index[i]);
                this.getModel().setValue("eafc_combofield",value.get("eafc_eafc_open_log"),index[i]);
                this.getModel().setValue("eafc_storage_period",value.get("eafc_eafc_storage_period"),index[i]);
                this.getModel().setValue("eafc_fexpire_time",value.get("eafc_expire_time"),index[i]);
                this.getModel().setValue("eafc_archivetime",value.get("eafc_register_time"),index[i]);
                // The source id goes into eafc_relation_fid; openSelectDataPage uses it to hide
                // rows already added, and showVolumeInFileList uses it to open the volume tree.
                this.getModel().setValue("eafc_relation_fid",value.get("id"),index[i]);
                i++;
            }
        }else if("2".equals(dimension)){
            if(dynamicObjects.size() != 0){
                if("1".equals(dynamicObjects.get(0).getString("eafc_item_dimension"))){
                    this.getView().showTipNotification("已存在鉴定维度为卷的鉴定数据");
                    return;
                }
            }
            // File records keep their data under names that differ from volume fields (org,
            // eafc_file_sign, eafc_open_log, eafc_fexpire_time), so the mapping below reads
            // different source keys into the same entry fields.
            DynamicObject[] eafcFiles = BusinessDataServiceHelper.load("eafc_base_bill", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status", new QFilter("id", "in", (Object[]) returnData).toArray());
            int[] index = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_KEY, eafcFiles.length);
            int i = 0;
            for (DynamicObject value : eafcFiles) {
                this.getModel().setValue("eafc_archive_num",value.get("eafc_archivenum"),index[i]);
                this.getModel().setValue("eafc_file_sign",value.get("eafc_file_sign"),index[i]);
                this.getModel().setValue("eafc_period",value.get("eafc_period"),index[i]);
                this.getModel().setValue("eafc_item_org",value.get("org"),index[i]);
                this.getModel().setValue("eafc_item_arcorg",value.get("eafc_arcorg"),index[i]);
                this.getModel().setValue("eafc_book_type",value.get("eafc_book_type"),index[i]);
                this.getModel().setValue("eafc_encrypt_type",value.get("eafc_encrypt_type"),index[i]);
                this.getModel().setValue("eafc_entity_status",value.get("eafc_entity_status"),index[i]);
                this.getModel().setValue("eafc_item_dimension","2",index[i]);
                this.getModel().setValue("eafc_file_page",value.get("eafc_pagecount"),index[i]);
                this.getModel().setValue("eafc_file_count",value.get("eafc_filecount"),index[i]);
                this.getModel().setValue("eafc_combofield",value.get("eafc_open_log"),index[i]);
                this.getModel().setValue("eafc_storage_period",value.get("eafc_storage_period"),index[i]);
                this.getModel().setValue("eafc_fexpire_time",value.get("eafc_fexpire_time"),index[i]);
                this.getModel().setValue("eafc_archivetime",value.get("eafc_register_time"),index[i]);
                this.getModel().setValue("eafc_relation_fid",value.get("id"),index[i]);
                i++;
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit)evt.getSource();
        String key = source.getKey();
        if("org".equals(key)){
            // When the org F7 opens, the choices are limited to the org ids returned by
            // getPermOrgIds(false).
            List<Long> permOrgIds = this.getPermOrgIds(false);
            evt.getCustomQFilters().add(new QFilter("id", "in", permOrgIds));
        }
    }

    @Override
    protected List<String> getListenerCustomKeys() {
        // A new empty list is returned on each call, so this plugin adds no custom listener keys.
        return new ArrayList<>();
    }

}
