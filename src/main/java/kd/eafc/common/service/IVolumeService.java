package kd.eafc.common.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 案卷服务：案卷归档信息（卷内件数、页数、起止日期、号段）与册号信息的重算。
 */
public interface IVolumeService {

    /** 按卷内现存档案重算案卷归档信息（就地修改，不保存） */
    void updateVolumesFileInfo(DynamicObject[] volumes);

    /**
     * 重算册号信息（本册/共几册，就地修改传入案卷）。
     *
     * @param isAdd false 表示这些案卷移出所在册组（如销毁），同组其余案卷重新编号并保存
     */
    void updateVolumesBookInfo(DynamicObject[] volumes, boolean isAdd);

    /** 重算案卷封面项并保存 */
    void updateVolumeInfo(Set<Long> volumeIds);
}
