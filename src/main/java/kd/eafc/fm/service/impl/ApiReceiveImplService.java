/*
 * Upload receiver that keeps the volume catalogue and its receiver configuration. For any input,
 * both receive and notice return null.
 */
package kd.eafc.fm.service.impl;

import java.io.File;

import kd.eafc.fm.model.ReceiverConfigEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.service.BaseReceiveService;

/**
 * @Description api上传服务器
 */
public class ApiReceiveImplService implements BaseReceiveService {
    private VolumeCatalogueEntity volumeEntity;
    private ReceiverConfigEntity entity;

    /**
     * The receiver configuration is read from the volume once, here. Later changes to the volume's
     * configuration are not picked up.
     */
    public ApiReceiveImplService(VolumeCatalogueEntity volumeEntity) {
        this.volumeEntity = volumeEntity;
        this.entity = volumeEntity.getReceiverConfigEntity();
    }

    @Override
    public String receive(File file) {
        return null;
    }

    @Override
    public String notice(String filePath, File file) {
        return null;
    }
}
