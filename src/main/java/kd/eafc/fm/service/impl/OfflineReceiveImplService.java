/*
 * Offline delivery of an archive package. receive uploads the given file to the attachment file
 * service, saves a finished download-task record in eafc_download_mag that stores the upload
 * result, and sends a system message to the deliver user of the matching apply form. The task
 * name, task number and operating user come from the volume catalogue entity given to the
 * constructor. notice does nothing in this mode.
 */
package kd.eafc.fm.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.fm.model.ReceiverConfigEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.service.BaseReceiveService;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 离线服务器
 */
public class OfflineReceiveImplService implements BaseReceiveService {
    private static final Log LOGGER = LogFactory.getLog(OfflineReceiveImplService.class);
    private final static FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * Instance field, so the directory is looked up each time an instance is built.
     */
    private final String SAVE_PATH = EafcUtil.getInvoiceDir("DELIVER_APPLY_DOWNLOAD");
    private static final String OUTPUT_TYPE_DELIVER = "档案移交";
    private static final String OUTPUT_TYPE_BACKUP = "档案备份";

    private VolumeCatalogueEntity volumeEntity;
    private ReceiverConfigEntity entity;

    public OfflineReceiveImplService(VolumeCatalogueEntity volumeEntity) {
        this.volumeEntity = volumeEntity;
        // Reads the receiver config once, so volumeEntity must not be null.
        this.entity = volumeEntity.getReceiverConfigEntity();
    }

    @Override
    public String receive(File file) {
        String uploadId = null;
        // A fresh UUID folder keeps same-named files apart: for a.zip the path is SAVE_PATH, a
        // UUID, then "/a.zip". No separator is added between SAVE_PATH and the UUID.
        String attachmentUrl = SAVE_PATH + UUID.randomUUID() + "/" + file.getName();
        try (InputStream zipIn = Files.newInputStream(file.toPath())) {
            FileItem fileItem = new FileItem(file.getName(), attachmentUrl, zipIn);
            fileItem.setCreateNewFileWhenExists(true);
            uploadId = fileService.upload(fileItem);
        } catch (IOException e) {
            LOGGER.error("档案移交-上传文件服务器异常，attachmentUrl={}", attachmentUrl);
            // Only the path is logged. The business exception stops the method before any record
            // is saved or message sent.
            throw new KDBizException("档案移交-上传文件服务器失败");
        }

        // 档案移交，创建下载任务记录，平台下载到本地
        String downloadName = getDownloadName();
        DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject("eafc_download_mag");
        magDyObj.set("billno", volumeEntity.getTaskId());
        magDyObj.set("eafc_name", downloadName);
        magDyObj.set("createtime", new Date());
        magDyObj.set("modifytime", new Date());
        magDyObj.set("eafc_opt_user", getUserInfo());
        // The record is created already complete, because the file was uploaded above.
        magDyObj.set("eafc_taskprocess", "100%");
        magDyObj.set("eafc_taskstatus", "2");
        // 执行次数
        magDyObj.set("eafc_operation_time", 1);
        magDyObj.set("eafc_des_status", "文件已生成");
        magDyObj.set("eafc_downloadurl", uploadId);

        // The record is saved before the message is sent, so it exists when the user is told to
        // download.
        SaveServiceHelper.save(new DynamicObject[]{magDyObj});

        // 档案移交，申请信息包创建成功后发送平台消息
        sendCreateFileMsg(downloadName);

        return uploadId;
    }

    private void sendCreateFileMsg(String downloadName) {
        QFilter applyQf = new QFilter("eafc_apply_no", "=", volumeEntity.getApplyNo());
        DynamicObject deliverObject = BusinessDataServiceHelper.loadSingle("eafc_deliver_apply", EafcUtil.getAllFieldSql("eafc_deliver_apply"), new QFilter[]{applyQf});
        // If no apply form matches the apply number, no message is sent and no error is raised.
        if (deliverObject == null) {
            return;
        }
        Long userId = deliverObject.getDynamicObject("eafc_deliver_user").getLong("id");

        // %S prints the apply number in upper case, so "ab12" appears as "AB12".
        String content = String.format("移交申请单：%S，已完成信息包生成，作业名称：%s，可到档案云-档案管理-档案下载中下载到本地！", volumeEntity.getApplyNo(), downloadName);
        String title = "档案移交消息通知";
        DeliverUtil.sendSysMsg(title, Arrays.asList(userId), content);
    }

    private String getDownloadName() {
        String outputType = volumeEntity.getOutputType();
        // An empty or "1" output type gives a transfer name of task number, volume id and batch
        // number. Any other type gives a backup name, e.g. apply A1 with task T5 gives
        // "档案备份_A1_T5".
        if (StringUtils.isEmpty(outputType) || "1".equals(outputType)) {
            return OUTPUT_TYPE_DELIVER + "_" + volumeEntity.getTaskNo() + "_" + volumeEntity.getVolumeId() + "_" + volumeEntity.getBatchNumber();
        }
        return OUTPUT_TYPE_BACKUP + "_" + volumeEntity.getApplyNo() + "_" + volumeEntity.getTaskNo();
    }

    private DynamicObject getUserInfo() {
        DynamicObject userObj = null;
        // Returns null when the user id is empty or no bos_user row matches. A non-numeric id
        // makes parseLong throw NumberFormatException.
        if (StringUtils.isNotEmpty(volumeEntity.getUserId())) {
            Long userOptIdLong = Long.parseLong(volumeEntity.getUserId());
            DynamicObject[] userObjs = BusinessDataServiceHelper.load("bos_user", "id,name,number", new QFilter("id", "=", userOptIdLong).toArray());
            if (userObjs != null && userObjs.length > 0) {
                userObj = userObjs[0];
            }
        }
        return userObj;
    }

    @Override
    public String notice(String filePath, File file) {
        // 离线方式不需要通知接口
        return null;
    }
}
