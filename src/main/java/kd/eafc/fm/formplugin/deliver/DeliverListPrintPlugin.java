/*
 * Fills the custom print data source "eafc_voulme" for a deliver task. The print's primary key
 * loads an "eafc_deliver_task", and its "eafc_volume_relationid" loads the linked "eafc_volume".
 * The plugin then adds one row built from that volume's fields. Other data sources are left as
 * they are. No row is added when the task is missing, the relation id is 0, or the volume cannot
 * be loaded.
 */
package kd.eafc.fm.formplugin.deliver;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.collect.EafcVolumeConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 档案移交页打印插件
 **/
public class DeliverListPrintPlugin extends AbstractPrintPlugin {

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        Object pkId = dataSource.getPkId();
        String dsName = dataSource.getDsName();
        // The data source name must match exactly as spelled, and a null primary key means there
        // is no task to read.
        if (("eafc_voulme".equals(dsName)) && (pkId != null)) {
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            //主表
            DynamicObject task = BusinessDataServiceHelper.loadSingle(pkId, "eafc_deliver_task");

            // A relation id of 0 means the task has no linked volume, so no row is added.
            if (null != task && task.getLong("eafc_volume_relationid") != 0) {
                Long volumeId = task.getLong("eafc_volume_relationid");
                DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                if (null != volume) {
                    DataRowSet dataRowSet = new DataRowSet();
                    // Only one row is ever added, so its sequence number is always 1.
                    dataRowSet.put("seq", new IntegerField(1));
                    dataRowSet.put("eafc_archivenum", new TextField(volume.getString("eafc_archivenum")));
                    dataRowSet.put("eafc_volume_name", new TextField(volume.getString("eafc_volume_name")));
                    dataRowSet.put("eafc_filecount", new IntegerField(volume.getInt("eafc_filecount")));
                    String volumeEncryptType = volume.getString("eafc_eafc_encrypt_type");
                    // An empty stored code leaves the encryption type column unset; otherwise the
                    // stored value is converted to its enum's display name.
                    if (StringUtils.isNotEmpty(volumeEncryptType)) {
                        String encryptType = EafcVolumeConstant.EafcEncryptType.getEnumByValue(volumeEncryptType).getName();
                        dataRowSet.put("eafc_encrypt_type", new TextField(encryptType));
                    }
                    String volumeStoragePeriod = volume.getString("eafc_eafc_storage_period");
                    // The storage period follows the same rule: it is printed as a name only when
                    // a code is stored.
                    if (StringUtils.isNotEmpty(volumeStoragePeriod)) {
                        String storagePeriod = EafcVolumeConstant.EafcStoragePeriod.getEnumByValue(volumeStoragePeriod).getName();
                        dataRowSet.put("eafc_storage_period", new TextField(storagePeriod));
                    }
                    DynamicObject businessType = volume.getDynamicObject("eafc_eafc_business");
                    if (businessType != null) {
                        String number = businessType.getString("number");
                        // Only a business type numbered "PZ" fills the description, using the
                        // volume's bill number range; other types leave it empty.
                        if (number.equals("PZ")) {
                            dataRowSet.put("eafc_desc", new TextField(volume.getString("eafc_billnumrange")));
                        }
                    }
                    // The row is added to the list obtained from the event, which is the data the
                    // data source receives.
                    customDataRows.add(dataRowSet);
                }
            }
        }
    }
}
