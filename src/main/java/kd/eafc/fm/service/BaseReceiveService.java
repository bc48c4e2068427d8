package kd.eafc.fm.service;

import java.io.File;

import kd.eafc.fm.model.VolumeCatalogueEntity;

public interface BaseReceiveService {

    /**
     * 接受文件网盘文件到本地解析
     *
     * @param file 文件
     * @return 执行结果
     */
    String receive(File file) throws Exception;

    /**
     *
     * 回调通知
     *
     * @param orgCode 档案管理组织code
     * @param zipFile
     * @return 结果
     */
    String notice(String orgCode,File zipFile);

    /**
     * 发送接收文件
     * @param zipFile
     * @param catalogueEntity
     * @return
     */
    default String sendFile(File zipFile,  VolumeCatalogueEntity catalogueEntity){
        return "";
    }

    /**
     * 回调接口
     * @param zipFile
     * @param catalogueEntity
     * @return
     */
    default String notice(File zipFile,  VolumeCatalogueEntity catalogueEntity){
        return "";
    }

}
