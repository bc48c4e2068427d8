/*
 * Deletes rows of eafc_serial_record for the given archive ids under one business type, narrowed
 * to the scope given at construction when that scope is not null.
 */
package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 档案流水号记录（eafc_serial_record：业务类型编码 eafc_business_number、档案 id eafc_archive_id、
 * 流水号 eafc_serial_no、范围 eafc_scope）。销毁档案时释放其流水号。
 */
public class SerialHelper {

    private static final Log log = LogFactory.getLog(SerialHelper.class);

    /** 流水号记录实体 */
    public static final String ENTITY = "eafc_serial_record";

    /** 流水号范围（如账簿/组织维度）；null 表示不限 */
    private final String scope;

    /**
     * A null scope adds no scope condition, so matching records in every scope are deleted.
     */
    public SerialHelper(String scope) {
        this.scope = scope;
    }

    /** 删除这些档案在该业务类型下的流水号记录 */
    public void delSerial(String businessNumber, List<Long> ids) {
        // Null or empty input returns without issuing any delete.
        if (businessNumber == null || ids == null || ids.isEmpty()) {
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_business_number", "=", businessNumber));
        filters.add(new QFilter("eafc_archive_id", "in", new ArrayList<>(ids)));
        if (scope != null) {
            filters.add(new QFilter("eafc_scope", "=", scope));
        }
        // A failed delete is logged and not rethrown, so the caller cannot tell that the records
        // remain.
        try {
            DeleteServiceHelper.delete(ENTITY, filters.toArray(new QFilter[0]));
            log.info("释放流水号，业务类型:{}，档案数:{}", businessNumber, ids.size());
        } catch (RuntimeException e) {
            log.error("释放流水号失败，业务类型:" + businessNumber, e);
        }
    }
}
