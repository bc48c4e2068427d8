/*
 * Supplies the custom print data source named dateRange for the appraisal opinion print. It loads
 * the appraisal record by the printed primary key and adds one row whose date_range field holds
 * the span of archive times found in its entry rows.
 */
package kd.eafc.fm.formplugin;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.DateUtils;

/**
 * 鉴定意见单明细打印
 */
public class AppraiseOpinionPrintPlugin extends AbstractPrintPlugin {

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        Object pkId = dataSource.getPkId();

        // Other data sources, and prints without a primary key, are left to the base handling.
        if (! "dateRange".equals(dataSource.getDsName()) || pkId == null) {
            return;
        }
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        // 鉴定信息实体
        // 加载鉴定信息数据
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "eafc_appraise_info");
        if (dynamicObject != null) {
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
            String dateRange = getDateRange(entryEntity);
            // When no entry row has an archive time, no row is added and date_range stays empty in
            // the print.
            if (dateRange != null) {
                DataRowSet dataRowSet = new DataRowSet();
                dataRowSet.put("date_range", new TextField(dateRange));
                customDataRows.add(dataRowSet);
            }
        }
    }

    /**
     * 获取归档时间范围 min 至 max
     */
    public String getDateRange(DynamicObjectCollection entryEntity) {
        // Entry rows with a null archive time are dropped before the min and max are taken. With
        // three rows where one is null, the range spans the other two; with a single dated row,
        // both ends show the same date.
        List<Date> archiveTimes = entryEntity.stream()
                .map(item -> item.getDate("eafc_archivetime"))
                .filter(date -> date != null)
                .collect(Collectors.toList());

        if (!archiveTimes.isEmpty()) {
            Date minArchiveTime = Collections.min(archiveTimes);
            Date maxArchiveTime = Collections.max(archiveTimes);

            String minDateStr = DateUtils.format(minArchiveTime);
            String maxDateStr = DateUtils.format(maxArchiveTime);

            return minDateStr + " 至 " + maxDateStr;
        }
        return null;
    }
}
