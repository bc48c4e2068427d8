/*
 * Runs the backup application form. Each new bill gets a daily sequence number, and the month
 * range is checked before save or submit. The "addfile" action counts matching volumes per
 * category and writes those counts as fpy_backup_category records tied to the bill number. It then
 * opens a modal list of those records, and the rows picked there come back through the close
 * callback as entry rows. Changing the archive, book types or months clears the entry rows because
 * they were derived from those inputs, and both base-data pickers are narrowed to ids the user is
 * permitted to see.
 */
package kd.eafc.fm.formplugin.backup;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.perm.PermCollection;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 档案备份申请单
 */
public class BackupFormPlugin extends AbstractCommonFormPlugin {

    /**
     * Shared cache in the "eafc" region that holds the per-day bill-number counters, so separate
     * form sessions draw from one counter instead of a local one.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Returns a new empty list on every call.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * Hooks both base-data pickers so that beforeF7Select below can restrict their choices.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((BasedataEdit) this.getControl("fpy_general_archive")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("fpy_mul_book_type")).addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The number is set once, when the new bill's data is created, and is not regenerated on
        // later edits.
        this.getModel().setValue("billno", getBillNo());
    }

    /**
     * Builds "BF_" plus the yyyyMMdd date plus a counter padded to at least four digits. For date
     * string D and counter 7 the result is BF_D0007, and counters above 9999 just widen the
     * number. The key includes the date, so each day starts its own count at 1.
     */
    private String getBillNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        long incr = CACHE.incrBy("backup:billno" + date, 1);
        // The expiry of 86400 seconds (one day) is reset on every call, so the key lives about a
        // day past its last use.
        CACHE.expireAfter("backup:billno" + date, 86400);
        return String.format("BF_%s%04d", date, incr);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // Only save and submit are checked. If either month is empty, this check lets the
        // operation through and leaves emptiness to other rules.
        if (opKey.equals("save") || opKey.equals("submit")) {
            Object startTimeObj = this.getModel().getValue("fpy_start_time");
            Object endTimeObj = this.getModel().getValue("fpy_end_time");
            if (startTimeObj == null || endTimeObj == null) {
                return;
            }
            Date startTime = (Date) startTimeObj;
            Date endTime = (Date) endTimeObj;
            // Equal start and end months pass, and only a start later than the end cancels the
            // operation.
            if (startTime.compareTo(endTime) > 0) {
                this.getView().showTipNotification("移交档案开始月份不能晚于结束月份");
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Requires the archive and both months because buildCategoryData reads them without null
        // checks. saveCategory runs before openAddFilePage so that the list shows freshly rebuilt
        // records.
        if (operateKey.equals("addfile")) {
            // 检查选择的全宗和档案类别（门类）
            DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("fpy_general_archive");
            if (arcOrg == null) {
                this.getView().showTipNotification("请先选择备份全宗");
                return;
            }
            if (this.getModel().getValue("fpy_start_time") == null || this.getModel().getValue("fpy_end_time") == null) {
                this.getView().showTipNotification("请先选择备份开始月份和结束月份");
                return;
            }
            Long arcOrgId = arcOrg.getLong("id");
            List<Long> bookTypeIds = getBookTypeIds();
            saveCategory(arcOrgId, bookTypeIds);
            openAddFilePage();
        } else if (operateKey.equals("submit")) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Reads the multi-select book-type field, taking each row's fbasedataid primary key. An empty
     * selection returns an empty list, which downstream means no book-type filter.
     */
    public List<Long> getBookTypeIds() {
        DynamicObjectCollection bookTypeCollection = (DynamicObjectCollection) this.getModel().getValue("fpy_mul_book_type");
        List<Long> bookTypeIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(bookTypeCollection)) {
            for (DynamicObject row : bookTypeCollection) {
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                Long basedataId = (Long) basedataObj.getPkValue();
                bookTypeIds.add(basedataId);
            }
        }
        return bookTypeIds;
    }

    /**
     * Replaces the category records belonging to this bill number: every existing record is
     * deleted first, then the new ones are saved.
     */
    private void saveCategory(Long arcOrgId, List<Long> bookTypeIds) {
        Map<String, JSONObject> dataMap = buildCategoryData(arcOrgId, bookTypeIds);
        List<DynamicObject> objList = new ArrayList<>();
        if (!dataMap.isEmpty()) {
            for (Map.Entry<String, JSONObject> entry : dataMap.entrySet()) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_backup_category");
                JSONObject json = entry.getValue();
                dynamicObject.set("fpy_category_no", json.getString("eafc_category_no"));
                dynamicObject.set("fpy_category_name", json.getString("eafc_category_name"));
                dynamicObject.set("fpy_volume_num", json.getInteger("count"));
                dynamicObject.set("fpy_billno", this.getModel().getValue("billno"));
                objList.add(dynamicObject);
            }
        }

        // The delete runs even when the query found nothing, so an empty result leaves no stale
        // categories from an earlier "addfile".
        DeleteServiceHelper.delete("fpy_backup_category", new QFilter[]{new QFilter("fpy_billno", "=", this.getModel().getValue("billno"))});
        if (CollectionUtils.isNotEmpty(objList)) {
            SaveServiceHelper.save(objList.toArray(new DynamicObject[]{}));
        }
    }

    /**
     * 按照选择的档案全宗、门类、归档月份，查询出涉及到的档案门类，作为可选分类
     *
     * @param arcOrgId
     * @param bookTypeIds
     * @return key: 档案门类编码
     */
    public Map<String, JSONObject> buildCategoryData(Long arcOrgId, List<Long> bookTypeIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_arcorg", "=", arcOrgId));
        // Only volumes whose status equals the VAR_8 constant are counted.
        filters.add(new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue()));
        // With no book types chosen, volumes of every book type in the archive are included.
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            filters.add(new QFilter("eafc_eafc_book_type", "in", bookTypeIds));
        }
        Object startTimeObj = this.getModel().getValue("fpy_start_time");
        Object endTimeObj = this.getModel().getValue("fpy_end_time");
        Date startTime = (Date) startTimeObj;
        // The end is widened to the last date of its month, so that whole month counts. A volume
        // qualifies only if its start is on or after startTime and its end is on or before that
        // date.
        Date endTime = DateUtils.getLastDateOfMonth((Date) endTimeObj);
        filters.add(new QFilter("eafc_billdatestart", ">=", startTime));
        filters.add(new QFilter("eafc_billdateend", "<=", endTime));

        // Groups the selected volumes by category number and name and counts each group into
        // "count", which gives one row per category with its volume total.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_volume",
            "eafc_eafc_business.number as eafc_category_no, eafc_eafc_business.name as eafc_category_name",
            filters.toArray(new QFilter[0]), null)
                .groupBy(new String[] {"eafc_category_no", "eafc_category_name"}).count("count").finish();

        Map<String, JSONObject> dataMap = new HashMap<>();
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            String categoryNo = row.getString("eafc_category_no");
            // Rows without a category number are skipped and get no category record.
            if (StringUtils.isEmpty(categoryNo)) {
                continue;
            }
            String categoryName = row.getString("eafc_category_name");
            Integer count = row.getInteger("count");
            // If one number comes back under two names, only the first row seen is kept, together
            // with that row's count.
            JSONObject value = dataMap.get(categoryNo);
            if (value == null) {
                value = new JSONObject();
                value.put("eafc_category_no", categoryNo);
                value.put("eafc_category_name", categoryName);
                value.put("count", count);
                dataMap.put(categoryNo, value);
            }
        }
        dataSet.close();
        return dataMap;
    }

    /**
     * Opens the fpy_backup_category list as a 1200x800 modal. It passes the bill number and this
     * page's id as custom parameters, and the close callback is tagged "addItem".
     */
    private void openAddFilePage() {
        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_backup_category");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", this.getView().getPageId());
        lsp.setCustomParam("billNo", this.getModel().getValue("billno"));
        lsp.setCloseCallBack(new CloseCallBack(this, "addItem"));
        lsp.setShowTitle(true);
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // With no return data there is nothing to add.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // The return data is taken to be an array of fpy_backup_category primary keys.
        Object[] pkArray = (Object[]) closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("addItem")) {
            addItem(pkArray);
        }
    }

    /**
     * Appends one entry row per picked category, copying its number, name and volume count.
     * Numbers are compared only against rows that existed before this call, so two picked records
     * sharing a number both get added.
     */
    private void addItem(Object[] pkArray) {
        Map<Object, DynamicObject> categoryMap = BusinessDataServiceHelper.loadFromCache(pkArray, "fpy_backup_category");
        if (categoryMap == null || categoryMap.isEmpty()) {
            return;
        }
        Set<String> categoryNoSet = getCategoryNoSet();
        for (DynamicObject value : categoryMap.values()) {
            String categoryNo = value.getString("fpy_category_no");
            if (categoryNoSet.contains(categoryNo)) {
                continue;
            }
            int rowIndex = this.getModel().createNewEntryRow("fpy_entryentity");
            this.getModel().setValue("fpy_category_no", value.get("fpy_category_no"), rowIndex);
            this.getModel().setValue("fpy_category_name", value.get("fpy_category_name"), rowIndex);
            this.getModel().setValue("fpy_volume_num", value.get("fpy_volume_num"), rowIndex);
        }
    }

    private Set<String> getCategoryNoSet() {
        DynamicObjectCollection entityCollection = this.getModel().getEntryEntity("fpy_entryentity");
        Set<String> categoryNoSet = new HashSet<>();
        if (CollectionUtils.isNotEmpty(entityCollection)) {
            for (DynamicObject row : entityCollection) {
                String categoryNo = row.getString("fpy_category_no");
                categoryNoSet.add(categoryNo);
            }
        }
        return categoryNoSet;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // 移交档案相关条件
        switch (key) {
            case "fpy_general_archive":
            case "fpy_mul_book_type":
            case "fpy_start_time":
            case "fpy_end_time":
                // The entry rows were computed from these four inputs, so any change to them
                // discards the rows rather than leaving counts that no longer match.
                this.getModel().deleteEntryData("fpy_entryentity");
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        PermCollection permCollection = PermCollection.getInstance(this.getPageCache(), this, false);
        if ("fpy_general_archive".equals(key)) {
            // 有权限控制
            FormShowParameter showParameter = evt.getFormShowParameter();
            showParameter.setHasRight(true);
            List<Long> permOrgIds = this.getPermOrgIds(false);
            evt.getCustomQFilters().add(new QFilter("id", "in", permOrgIds));
        }
        if ("fpy_mul_book_type".equals(key)) {
            // 获取对应全宗的权限
            Object arcOrgObj = this.getModel().getValue("fpy_general_archive");
            List<Long> bookTypeIds;
            if (arcOrgObj == null) {
                bookTypeIds = BookTypeUtil.getPermBookTypeIds(permCollection, null, -1);
            } else {
                DynamicObject arcOrg = (DynamicObject) arcOrgObj;
                bookTypeIds = BookTypeUtil.getPermBookTypeIds(permCollection, Lists.newArrayList(arcOrg.getPkValue()), -1);
            }
            evt.getCustomQFilters().add(new QFilter("id", "in", bookTypeIds));
        }
    }
}
