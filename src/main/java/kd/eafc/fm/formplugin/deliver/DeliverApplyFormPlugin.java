/*
 * Drives a handover application bill form. When a new bill is created it gets a daily serial
 * number. The user chooses an archive, optional book types and a month range; the "addfile"
 * operation then totals the matching volumes by category into eafc_deliver_category records keyed
 * by that number, opens them in a modal list, and copies the rows the user picks into the entry
 * grid. After a successful submit the saved bill is reloaded and each row's volume count is
 * recomputed. The receiver text boxes relay their button clicks to basedata pickers, whose changes
 * write names and phones back, and the archive and book-type pickers are limited by permission.
 */
package kd.eafc.fm.formplugin.deliver;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.EafcDeliverApplyConstant;
import kd.eafc.common.dto.perm.PermCollection;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 移交申请
 */
public class DeliverApplyFormPlugin extends AbstractCommonFormPlugin implements HyperLinkClickListener {

    /**
     * Static, so every instance of this plugin shares one distributed cache region; getApplyNo is
     * its only user and keeps the per-day serial counters in it.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");


    /**
     * Wires this plugin up as the listener for toolbar item clicks, hyperlink clicks in the entry
     * grid, button clicks on the three receiver text boxes, and the before-F7 event on the archive
     * and book-type fields. Each optional control is checked first, so a layout that lacks it is
     * skipped.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("eafc_advcontoolbarap");
        toolbar.addItemClickListener(this);

        EntryGrid entryGrid = this.getControl("eafc_entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        TextEdit userEdit = this.getControl("eafc_recipient");
        if (userEdit != null) {
            userEdit.addButtonClickListener(this);
        }
        TextEdit orgEdit = this.getControl("eafc_receiver_org");
        if (orgEdit != null) {
            orgEdit.addButtonClickListener(this);
        }
        TextEdit deptEdit = this.getControl("eafc_receiver_dept");
        if (deptEdit != null) {
            deptEdit.addButtonClickListener(this);
        }


        // The instanceof test is needed because only a BasedataEdit accepts a before-F7 listener;
        // getView().getControl returns the plain Control type.
        final Control arcOrgControl = this.getView().getControl("eafc_general_archive");
        if (arcOrgControl != null && arcOrgControl instanceof BasedataEdit) {
            ((BasedataEdit) arcOrgControl).addBeforeF7SelectListener(this);
        }
        final Control bookTypeControl = this.getView().getControl("eafc_mul_book_type");
        if (bookTypeControl != null && bookTypeControl instanceof BasedataEdit) {
            ((BasedataEdit) bookTypeControl).addBeforeF7SelectListener(this);
        }
    }

    /**
     * Returns a new empty list on each call, so this plugin adds no custom listener keys.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * The same generated value goes into both the apply number and the bill number. The apply
     * number must exist before "addfile" runs, because saveDeliverCategory and openAddDeliverPage
     * both key the category rows on it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String applyNo = getApplyNo();
        this.getModel().setValue("eafc_apply_no", applyNo);
        this.getModel().setValue("eafc_billno", applyNo);
    }


    /**
     * Save and submit stay visible only for a bill with no status yet (a new one) or status
     * STATUS_1. Any other status hides both buttons.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String status = (String) this.getModel().getValue("eafc_status");
        if (StringUtil.isEmpty(status) || status.equals(EafcDeliverApplyConstant.Status.STATUS_1.getValue())) {
            this.getView().setVisible(true, "eafc_bar_save", "eafc_bar_submit");
        } else {
            this.getView().setVisible(false, "eafc_bar_save", "eafc_bar_submit");
        }

    }


    /**
     * These checks run after the operation has finished, so a tip here only stops the category
     * list from being built and opened. The month check matters because getVolumeCount and
     * buildCategoryData cast both months and read the end month's last day.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equals("addfile")) {
            DynamicObject arcOrg=(DynamicObject)this.getModel().getValue("eafc_general_archive");
            if(arcOrg==null){
                this.getView().showTipNotification("请先选择移交全宗");
                return;
            }
            if(this.getModel().getValue("eafc_start_time")==null || this.getModel().getValue("eafc_end_time")==null){
                this.getView().showTipNotification("请先选择移交开始月份和结束月份");
                return;
            }
            Long arcOrgId=arcOrg.getLong("id");
            List<Long> bookTypeIds = getBookTypeIds();
            //用户保存一份移交清单,方便二级页面查询
            saveDeliverCategory(arcOrgId, bookTypeIds);
            // The page is opened only after the category rows are saved, because the list it shows
            // is eafc_deliver_category, filled for this apply number.
            openAddDeliverPage();
        }else if(operateKey.equals("submit")){

            final OperationResult operationResult = args.getOperationResult();
            if(operationResult.isSuccess()){
                saveVolumeAndFileCount(args);

                // The counts were written straight to the database through SaveServiceHelper, not
                // through the form model, so a refresh is needed to show them.
                this.getView().invokeOperation("refresh");
            }
        }

    }

    /**
     * For save and submit, a start month later than the end month gives compareTo > 0 and cancels
     * the operation. Equal months pass. If either month is empty, no check is made.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate)args.getSource();
        String opKey = operate.getOperateKey();
        if(opKey.equals("save") || opKey.equals("submit")){
            Object startTimeObj=this.getModel().getValue("eafc_start_time");
            Object endTimeObj=this.getModel().getValue("eafc_end_time");
            if(startTimeObj!= null && endTimeObj!=null){
                Date startTime=(Date)startTimeObj;
                Date endTime=(Date)endTimeObj;
                if(startTime.compareTo(endTime)>0){
                    this.getView().showTipNotification("移交档案开始月份不能晚于结束月份");
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 提交成功后，设置各分类的计划移交卷数
     */
    private void saveVolumeAndFileCount(AfterDoOperationEventArgs args) {


        // Only the first successful primary key is used, so this pass updates only that one bill.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }

        // Loading by the full bill type reads the saved bill with its entry rows from the
        // database. The loop therefore edits persisted rows, not the ones in the form model.
        final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(successPkIds.get(0), BusinessDataServiceHelper.newDynamicObject("eafc_deliver_apply").getDynamicObjectType());
        final DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
        if(CollectionUtils.isEmpty(entryCollection)){
            return;
        }

        // The archive, book types and month range come from the current form model, not from the
        // loaded bill, so the recount uses whatever the screen holds at that moment.
        DynamicObject arcOrg=(DynamicObject)this.getModel().getValue("eafc_general_archive");
        Long arcOrgId=arcOrg.getLong("id");
        List<Long> bookTypeIds = getBookTypeIds();

        // Rows with a blank category number keep their stored volume count. Every other row is
        // recounted with the same filters that produced it in saveDeliverCategory.
        for (DynamicObject row : entryCollection) {
            String categoryNo=row.getString("eafc_category_no");
            if(StringUtils.isBlank(categoryNo)){
                continue;
            }
            int volumeCount = getVolumeCount(arcOrgId, bookTypeIds, categoryNo);
            row.set("eafc_volume_num",volumeCount);
        }

        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

    }

    /**
     * 获取分类下的档案条目数
     */
    private int getFileCount(Long arcOrgId, List<Long> bookTypeIds, String categoryNo) {
        // Counts eafc_base_bill records for this archive and category that have data status VAR_5.
        // Unlike getVolumeCount there is no month filter. An empty book-type list adds no filter,
        // so every book type is counted.
        final List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_arcorg", "=",arcOrgId));
        filters.add(new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue()));
        filters.add(new QFilter("eafc_business.number","=",categoryNo));
        if(CollectionUtils.isNotEmpty(bookTypeIds)){
            filters.add(new QFilter("eafc_book_type","in",bookTypeIds));
        }
        final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_base_bill", "id", filters.toArray(new QFilter[]{}), null);
        
        int count = dataSet.count("id", false);
        // The DataSet is closed only after count() has been read from it.
        dataSet.close();

        return count;
    }

    /**
     * 获取件卷个数
     */
    private int getVolumeCount(Long arcOrgId, List<Long> bookTypeIds, String categoryNo) {
        // Counts volumes with status VAR_8 for one category. The whole billing span of each volume
        // must fall inside the chosen range. The start month is used as stored, while the end
        // month is moved to its last date, so a volume ending late in that month still matches.
        // For example, an end value on the first of a month is widened to that month's last day.
        final List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_arcorg", "=",arcOrgId));
        filters.add(new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue()));
        filters.add(new QFilter("eafc_eafc_business.number","=",categoryNo));
        if(CollectionUtils.isNotEmpty(bookTypeIds)){
            filters.add(new QFilter("eafc_eafc_book_type","in",bookTypeIds));
        }

        Object startTimeObj=this.getModel().getValue("eafc_start_time");
        Object endTimeObj=this.getModel().getValue("eafc_end_time");
        Date startTime=(Date)startTimeObj;
        Date endTime= DateUtils.getLastDateOfMonth((Date)endTimeObj);

        filters.add(new QFilter("eafc_billdatestart",">=",startTime));
        filters.add(new QFilter("eafc_billdateend","<=",endTime));

        final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_volume", "id", filters.toArray(new QFilter[]{}), null);

        int count = dataSet.count("id", false);
        dataSet.close();

        return count;
    }

    /**
     * Each row of the multi-select basedata collection holds the chosen record under fbasedataid,
     * and that record's primary key is cast to Long. If nothing is chosen, the result is an empty
     * list, which every query here takes as "no book-type filter".
     */
    public List<Long> getBookTypeIds(){
        final DynamicObjectCollection bookTypeCollection=(DynamicObjectCollection)this.getModel().getValue("eafc_mul_book_type");
       List<Long> bookTypeIds=new ArrayList<>();
        if(CollectionUtils.isNotEmpty(bookTypeCollection)){
            for(DynamicObject row:bookTypeCollection){
                final DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                Long basedataId = (Long) basedataObj.getPkValue();
                bookTypeIds.add(basedataId);
            }
        }
        return bookTypeIds;
    }

    /**
     * A null return value means the list was closed without a selection. Only the "addDeliverItem"
     * action is handled. Other action ids, such as "showDeliverBox" from hyperLinkClick, reach
     * only the superclass.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(closedCallBackEvent.getReturnData()==null){
            return;
        }
        Object[] pkArray = (Object[]) closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if(actionId.equals("addDeliverItem")){
            addDeliverItem(pkArray);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The returned keys are eafc_deliver_category ids from the list page. Any record whose
     * category number is already in the grid is skipped, so picking the same categories again does
     * not duplicate rows. The set is built once, before the loop.
     */
    private void addDeliverItem(Object[] pkArray) {
        Map<Object,DynamicObject> categoryMap=BusinessDataServiceHelper.loadFromCache(pkArray,"eafc_deliver_category");
        if(categoryMap==null || categoryMap.isEmpty()){
            return;
        }
        final Set<String> categoryNoSet = getCategoryNoSet();
        for(DynamicObject value:categoryMap.values()){
            String categoryNo=value.getString("eafc_category_no");
            if(categoryNoSet.contains(categoryNo)){
                continue;
            }
            final int rowIndex = this.getModel().createNewEntryRow("eafc_entryentity");
            this.getModel().setValue("eafc_category_no",value.get("eafc_category_no"),rowIndex);
            this.getModel().setValue("eafc_category_name",value.get("eafc_category_name"),rowIndex);
            this.getModel().setValue("eafc_volume_num",value.get("eafc_volume_num"),rowIndex);
            this.getModel().setValue("eafc_file_num",value.get("eafc_file_num"),rowIndex);
            // The text written here is what hyperLinkClick checks: only "查看详情" opens the
            // storage-location list, while "无" does nothing when clicked.
            String containEntity=value.getString("eafc_contain_entity");
            if(containEntity.equals(EafcDeliverApplyConstant.ContainEntity.YES.getValue())){
                this.getModel().setValue("eafc_box_address", "查看详情",rowIndex);
            }else{
                this.getModel().setValue("eafc_box_address", "无",rowIndex);
            }

        }
    }

    /**
     * Takes a snapshot of the category numbers now in the grid. A row with no category number adds
     * null to the set.
     */
    private Set<String> getCategoryNoSet() {
        final DynamicObjectCollection entityCollection = this.getModel().getEntryEntity("eafc_entryentity");
        Set<String> categoryNoSet=new HashSet<>();
        if(entityCollection!=null){
            for(DynamicObject row:entityCollection){
                String categoryNo= row.getString("eafc_category_no");
                categoryNoSet.add(categoryNo);
            }
        }
        return categoryNoSet;
    }

    /**
     * Opens a 1200×800 modal list of eafc_deliver_category. It passes the page id and the current
     * apply number, which is the key saveDeliverCategory stored the rows under. The
     * "addDeliverItem" close callback sends the picked ids back through closedCallBack.
     */
    private void openAddDeliverPage() {
        final ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_deliver_category");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("selectdata", "selectdata");
        final String parentViewId = this.getView().getPageId();
        lsp.setCustomParam("parentViewId", parentViewId);
        lsp.setCustomParam("applyNo",this.getModel().getValue("eafc_apply_no"));
        lsp.setCloseCallBack(new CloseCallBack(this, "addDeliverItem"));
        lsp.setShowTitle(true);
        this.getView().showForm(lsp);
    }

    /**
     * 编号生成   固定前缀+日期+按日自增流水 示例：YJSQ_yyyyMMdd0001
     */
    private String getApplyNo() {
        // The counter key holds the date, so each day has its own counter. incrBy increases it in
        // the shared cache, so instances running at the same time get different values. The expiry
        // is reset to 24 hours on each call. For example, the third number drawn on a day gives
        // the value 3 and "YJSQ_" + date + "0003". %04d only pads, so values past 9999 grow to
        // five digits. A number is drawn for each new form, even one that is never saved.
        String date = DateUtils.getDate("yyyyMMdd");
        long incr = CACHE.incrBy("apply:no" + date, 1);
        CACHE.expireAfter("apply:no" + date, 24 * 60 * 60);
        return String.format("YJSQ_%s%04d", date, incr);
    }

    /**
     * The rows are built first. Then every existing category record for this apply number is
     * deleted before the new ones are saved, so running "addfile" again replaces the earlier list
     * instead of adding to it. The delete also runs when no category matched, which leaves the
     * list empty. Each category costs two more queries, one for the volume count and one for the
     * file count.
     */
    private void saveDeliverCategory(Long arcOrgId, List<Long> bookTypeIds) {
        final Map<String, JSONObject> dataMap = buildCategoryData(arcOrgId, bookTypeIds);
        List<DynamicObject> objList=new ArrayList<>();
        if(!dataMap.isEmpty()){
            for(Map.Entry<String, JSONObject> entry:dataMap.entrySet()) {
                final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_deliver_category");
                JSONObject json=entry.getValue();
                String entityStatus=json.getString("eafc_entity_status");
                //汇总的实体状态中含 VAR_2 或 VAR_3 时为2, 否则为1
                if(entityStatus.contains(EafcVolumeConstant.EafcEafcEntityStatus.VAR_2.getValue())
                        ||entityStatus.contains(EafcVolumeConstant.EafcEafcEntityStatus.VAR_3.getValue())){
                    entityStatus=EafcDeliverApplyConstant.ContainEntity.YES.getValue();
                }else{
                    entityStatus="1";
                }
                // The category number passed to both counters is the map key, which
                // buildCategoryData sets equal to eafc_category_no.
                dynamicObject.set("eafc_category_no",json.getString("eafc_category_no"));
                dynamicObject.set("eafc_category_name",json.getString("eafc_category_name"));
                dynamicObject.set("eafc_contain_entity",entityStatus);
                dynamicObject.set("eafc_volume_num",getVolumeCount(arcOrgId, bookTypeIds, entry.getKey()));
                dynamicObject.set("eafc_file_num",getFileCount(arcOrgId, bookTypeIds, entry.getKey()));
                dynamicObject.set("eafc_apply_no",this.getModel().getValue("eafc_apply_no"));
                objList.add(dynamicObject);
            }
        }
        DeleteServiceHelper.delete("eafc_deliver_category",new QFilter[]{new QFilter("eafc_apply_no","=",this.getModel().getValue("eafc_apply_no"))});
        if(CollectionUtils.isNotEmpty(objList)) {
            SaveServiceHelper.save(objList.toArray(new DynamicObject[] {}));
        }
    }

    /**
     * 按照分类编号汇总
     */
    public Map<String,JSONObject> buildCategoryData(Long arcOrgId,List<Long> bookTypeIds){
        // Uses the same archive, status, book-type and month filters as getVolumeCount.
        final List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_arcorg", "=",arcOrgId));
        filters.add(new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue()));
        if(CollectionUtils.isNotEmpty(bookTypeIds)){
            filters.add(new QFilter("eafc_eafc_book_type","in",bookTypeIds));
        }
        Object startTimeObj=this.getModel().getValue("eafc_start_time");
        Object endTimeObj=this.getModel().getValue("eafc_end_time");
        Date startTime=(Date)startTimeObj;
        Date endTime= DateUtils.getLastDateOfMonth((Date)endTimeObj);

        filters.add(new QFilter("eafc_billdatestart",">=",startTime));
        filters.add(new QFilter("eafc_billdateend","<=",endTime));
        // Grouping by number, name and entity status gives one row for each distinct combination,
        // so a category whose volumes have two entity statuses arrives as two rows.
        final DataSet dataSet= QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_volume", "eafc_eafc_business.number as eafc_category_no, " +
                "eafc_eafc_business.name as eafc_category_name, "+
                "eafc_eafc_eafc_entity_status as eafc_entity_status", filters.toArray(new QFilter[]{}), null).groupBy(new String[]{"eafc_category_no",
                        "eafc_category_name","eafc_entity_status"}).finish();

        Map<String,JSONObject> dataMap=new HashMap<>();
        // Rows for a category that has been seen before have their status appended to the stored
        // string. For example, statuses s1 and s2 become "s1s2", and saveDeliverCategory tests
        // that string with contains. The name comes from the first row seen, and rows without a
        // category number are dropped.
        while (dataSet!=null && dataSet.hasNext()){
            final Row row=dataSet.next();
            String categoryNo=row.getString("eafc_category_no");
            if(StringUtils.isEmpty(categoryNo)){
                continue;
            }
            String categoryName=row.getString("eafc_category_name");
            String entityStatus=row.getString("eafc_entity_status");

            JSONObject value=dataMap.get(categoryNo);
            if(value==null){
                value=new JSONObject();
                value.put("eafc_category_no",categoryNo);
                value.put("eafc_category_name",categoryName);
                value.put("eafc_entity_status",entityStatus);
                dataMap.put(categoryNo,value);
            }else{
                value.put("eafc_entity_status",value.getString("eafc_entity_status")+entityStatus);
            }
        }
        dataSet.close();
        return dataMap;
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The grid's row index starts at 0 while seq starts at 1, so a click on the third row
        // (index 2) matches the entity with seq 3. get(0) throws if no entity has that seq.
        String fieldName = evt.getFieldName();
        final EntryGrid entryGrid = (EntryGrid) evt.getSource();
        final DynamicObject rowData = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                .filter(o -> o.getInt("seq") ==evt.getRowIndex()+1).collect(Collectors.toList()).get(0);

        // Only the storage-address column reacts, and only when it holds "查看详情", the value
        // addDeliverItem writes for categories that contain physical items. This also requires an
        // archive to be chosen.
        if(fieldName.equals("eafc_box_address")){
            String address=rowData.getString("eafc_box_address");
            if(address.equals("查看详情")){
                DynamicObject arcOrg=(DynamicObject)this.getModel().getValue("eafc_general_archive");
                if(arcOrg==null){
                    this.getView().showTipNotification("请先选择移交全宗");
                    return;
                }
                String name=rowData.getString("eafc_category_name");
                String categoryNo=rowData.getString("eafc_category_no");
                final ListShowParameter lsp = new ListShowParameter();
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("800");
                styleCss.setWidth("1200");
                lsp.getOpenStyle().setInlineStyleCss(styleCss);
                lsp.setFormId("bos_list");
                lsp.setBillFormId("eafc_deliver_box_layout");
                lsp.setCaption(name+"-实物存放位置");
                lsp.getOpenStyle().setShowType(ShowType.Modal);
                lsp.setCustomParam("selectdata", "selectdata");
                final String parentViewId = this.getView().getPageId();
                lsp.setCustomParam("parentViewId", parentViewId);
                // The storage-location list receives the archive key and the category number.
                // Book-type ids are sent only when some are chosen, so otherwise the parameter is
                // absent.
                lsp.setCustomParam("arcorg",arcOrg.getPkValue());
                final List bookTypeIds = this.getBookTypeIds();
                if(CollectionUtils.isNotEmpty(bookTypeIds)){
                    lsp.setCustomParam("bookTypeIds",this.getBookTypeIds());
                }
                lsp.setCustomParam("number",categoryNo);
                lsp.setCloseCallBack(new CloseCallBack(this, "showDeliverBox"));
                lsp.setShowTitle(true);
                this.getView().showForm(lsp);
            }
        }
    }

    /**
     * Changing the archive or the book types clears the grid, since its rows and counts were
     * worked out for the previous choice. Each picker case reads only the first entry of the
     * change set. A cleared (null) value leaves the copied fields as they are.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "eafc_general_archive":
            case "eafc_mul_book_type":
                //删除现有的分录
                this.getModel().deleteEntryData("eafc_entryentity");
                break;
            case "eafc_deliver_user":
                DynamicObject user = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (user != null) {
                    Map<String, Object> userMap = UserServiceHelper.getUserInfoByID(user.getLong("id"));
                    this.getModel().setValue("eafc_deliver_phone", userMap.get("phone"));
                }
                break;
            case "eafc_recipient_select": {
                DynamicObject recipient = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (recipient != null) {
                    setReceiverInfo(recipient.getLong("id"));
                }
                break;
            }
            case "eafc_dept_select": {
                DynamicObject dept = (DynamicObject) e.getChangeSet()[0].getNewValue();

                if (dept != null) {
                    this.getModel().setValue("eafc_receiver_dept", dept.get("name"));
                }
                break;
            }
            case "eafc_org_select": {
                DynamicObject org = (DynamicObject) e.getChangeSet()[0].getNewValue();

                if (org != null) {
                    this.getModel().setValue("eafc_receiver_org", org.get("name"));

                    // The receiver org code is copied from the org's eafc_arcnumber field,
                    // together with its name.
                    this.getModel().setValue("eafc_receiver_org_code", org.get("eafc_arcnumber"));
                }

                break;
            }
            default:
                break;
        }
    }


    /**
     * Name and phone come from the user info map. The department is filled only when the user
     * belongs to exactly one org. With none or several, the department is left unchanged for the
     * user to pick through eafc_dept_select.
     */
    private void setReceiverInfo(long userId) {
        Map<String, Object> userMap = UserServiceHelper.getUserInfoByID(userId);
        this.getModel().setValue("eafc_recipient", userMap.get("name"));
        List<Long> orgsUserJoin = UserServiceHelper.getOrgsUserJoin(userId);
        if(orgsUserJoin.size() ==1) {
            this.getModel().setValue("eafc_receiver_dept", BusinessDataServiceHelper.loadSingle(orgsUserJoin.get(0),"bos_org").getString("name"));
        }
        this.getModel().setValue("eafc_receiver_phone", userMap.get("phone"));
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            String key = ((TextEdit) evt.getSource()).getKey();
            switch (key) {
                case "eafc_recipient": {
                    BasedataEdit userEdit = this.getControl("eafc_recipient_select");
                    userEdit.click();
                    break;
                }
                case "eafc_receiver_org": {
                    BasedataEdit orgEdit = this.getControl("eafc_org_select");
                    orgEdit.click();
                    break;
                }
                case "eafc_receiver_dept": {
                    BasedataEdit deptEdit = this.getControl("eafc_dept_select");
                    deptEdit.click();
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * The archive picker is limited to the org ids from getPermOrgIds(false). The book-type picker
     * is limited to the permitted book types: for the chosen archive if there is one, otherwise
     * with a null archive list. The -1 is passed through unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        BasedataEdit source = (BasedataEdit) evt.getSource();
        final String key = source.getKey();

        final PermCollection permCollection = PermCollection.getInstance(getPageCache(), this, false);

        if ("eafc_general_archive".equals(key)) {
            final FormShowParameter showParameter = evt.getFormShowParameter();
            showParameter.setHasRight(true);
            //档案室下拉只能查询有权限的
            final List<Long> permOrgIds = getPermOrgIds(false);
            evt.getCustomQFilters().add(new QFilter("id", "in", permOrgIds));
        }

        if ("eafc_mul_book_type".equals(key)) {
            final Object arcOrgObj = this.getModel().getValue("eafc_general_archive");

            List<Long> bookTypeIds;
            if (arcOrgObj == null) {
                bookTypeIds = BookTypeUtil.getPermBookTypeIds(permCollection, null, -1);
            } else {
                DynamicObject arcOrg = (DynamicObject) arcOrgObj;
                bookTypeIds = BookTypeUtil.getPermBookTypeIds(permCollection, Lists.newArrayList(new Object[]{arcOrg.getPkValue()}), -1);
            }
            evt.getCustomQFilters().add(new QFilter("id", "in", bookTypeIds));
        }
    }
}
