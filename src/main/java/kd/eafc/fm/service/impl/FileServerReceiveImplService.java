/*
 * Uploads a file to the file server set in the volume's receiver configuration, then may POST a
 * notice about it to an HTTP endpoint. The constructor keeps the volume and its configuration.
 * receive picks the transport from the server type: "1" and "2" use FTP (FTPS for the VAR_1 value,
 * plain FTP otherwise), "4" uses SFTP, and any other value returns null. Each upload returns the
 * remote path as dirPath + "/" + file name. notice takes a path and a file and fails unless the
 * endpoint's response status is "succeed".
 */
package kd.eafc.fm.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.constant.fm.EafcReceiverConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FtpUtil;
import kd.eafc.common.util.FtpsUtil;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.SftpUtil;
import kd.eafc.fm.model.ReceiverConfigEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.service.BaseReceiveService;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 文件服务器
 */
public class FileServerReceiveImplService implements BaseReceiveService {
    private static final Log LOGGER = LogFactory.getLog(FileServerReceiveImplService.class);
    /**
     * Used with SFTP to build the default upload directory name when none is configured.
     */
    public static final String APPID = "eafc";
    public static final String SFTP = "_sftp";

    private VolumeCatalogueEntity volumeEntity;
    private ReceiverConfigEntity entity;

    public FileServerReceiveImplService(VolumeCatalogueEntity volumeEntity) {
        this.volumeEntity = volumeEntity;
        this.entity = volumeEntity.getReceiverConfigEntity();
    }

    @Override
    public String receive(File file) throws Exception {
        String serverType = entity.getServerType();
        // A null server type makes this switch throw a NullPointerException.
        switch (serverType) {
            case "1":
            case "2":
                return ftpUpload(file);
            case "4":
                return sftpUpload(file);
            default:
                return null;
        }
    }

    public String sftpUpload(File file) throws Exception {
        // The default is "/eafc_sftp" followed by today's yyyyMMdd date. It is used only when no
        // directory is configured.
        String dirPath = "/" + APPID + SFTP + DateUtils.format(new Date(), "yyyyMMdd");
        if (StringUtils.isNotBlank(entity.getDirPath())) {
            dirPath = entity.getDirPath();
        }
        // -1 is passed through when no port is configured. A non-numeric port throws
        // NumberFormatException before any connection is made.
        int port = -1;
        if (StringUtils.isNotBlank(entity.getPort())) {
            port = Integer.parseInt(entity.getPort());
        }
        SftpUtil sftp = new SftpUtil(entity.getServerAddress(), port, entity.getAccount(), entity.getSecretKey());
        try {
            sftp.connect();
            sftp.upload(file.getPath(), dirPath);
        } catch (Exception e) {
            LOGGER.error("sftpUpload error", e);
            // The cause's stack text is folded into the message. The finally block still closes
            // the session after a failed connect or upload.
            throw new Exception("SFTP上传错误：" + EafcUtil.collectExceptionStackMsg(e));
        } finally {
            sftp.close();
        }
        // The returned path assumes the upload stores the file under its own name in dirPath.
        return dirPath + "/" + file.getName();
    }

    public String ftpUpload(File file) throws Exception {
        // Unlike SFTP there is no "_sftp" part, so the default directory is "/eafc" followed by
        // the date.
        String dirPath = "/" + APPID + DateUtils.format(new Date(), "yyyyMMdd");
        if (StringUtils.isNotBlank(entity.getDirPath())) {
            dirPath = entity.getDirPath();
        }
        int port = -1;
        if (StringUtils.isNotBlank(entity.getPort())) {
            port = Integer.parseInt(entity.getPort());
        }

        // 仅用于日志输出，不含密钥
        JSONObject paramJson = new JSONObject();
        paramJson.put("serverAddress", entity.getServerAddress());
        paramJson.put("port", port);
        paramJson.put("account", entity.getAccount());
        paramJson.put("dirPath", dirPath);
        paramJson.put("fileName", file.getName());
        long startTime = System.currentTimeMillis();
        LOGGER.info("档案移交-FTP上传文件，参数={}", paramJson);

        // This is public and can be called directly. Any server type other than VAR_1, including
        // one that receive never routes here, falls to plain FTP.
        if (entity.getServerType().equals(EafcReceiverConstant.ServerType.VAR_1.getValue())) {
            FtpsUtil.upload(entity.getServerAddress(), port, entity.getAccount(), entity.getSecretKey(),
                    dirPath, file.getName(), file);

        } else {
            FtpUtil.uploadFile(entity.getServerAddress(), port, entity.getAccount(), entity.getSecretKey(),
                    dirPath, file.getName(), file);
        }
        // Elapsed milliseconds are logged only on success. Upload exceptions propagate as thrown,
        // without the wrapping used for SFTP.
        LOGGER.info("档案移交-FTP上传文件，结束，耗时={}", (System.currentTimeMillis() - startTime));

        return dirPath + "/" + file.getName();
    }

    @Override
    public String notice(String filePath, File file) {
        // Notices are enabled only when the flag is exactly "true". A null flag throws a
        // NullPointerException.
        if (!entity.getNoticeFlag().equals("true")) {
            return "";
        }
        if (StringUtils.isBlank(filePath) || file == null) {
            return "";
        }

        String sign = DeliverUtil.getMd5ByFile(file);
        JSONObject reqJson = new JSONObject();
        reqJson.put("appid", entity.getAppId());
        reqJson.put("apptoken", entity.getAppToken());
        reqJson.put("companycode", entity.getOrgNumber());
        reqJson.put("fondsname", entity.getOrgName());
        reqJson.put("reqid", volumeEntity.getReqId());
        reqJson.put("file", filePath);
        reqJson.put("sign", sign);

        // 日志中不输出 apptoken
        JSONObject logJson = (JSONObject) reqJson.clone();
        logJson.remove("apptoken");

        long startTime = System.currentTimeMillis();
        LOGGER.info("档案移交-通知请求url={}, 参数={}", entity.getNoticeUrl(), logJson.toJSONString());
        String result = HttpClientUtil.doPost(entity.getNoticeUrl(), reqJson.toJSONString(), "UTF-8");
        LOGGER.info("档案移交-通知请求结果={}，耗时={}", result, (System.currentTimeMillis() - startTime));

        // A null body from the POST counts as a failed call.
        if (result == null) {
            throw new KDBizException("通知接口调用失败");
        }
        // A body that is not a JSON object makes parsing fail before the status check.
        JSONObject resultJson = JSONObject.parseObject(result);
        if (StringUtils.isBlank(resultJson.getString("status"))
                || !"succeed".equals(resultJson.getString("status"))) {
            throw new KDBizException("通知接口返回错误，详细信息：" + result);
        }
        // On success the raw response body is returned.
        return result;
    }
}
