/*
 * Maps business-type codes to entity identifiers. Four built-in codes are fixed in an unmodifiable
 * map. getEntityMap copies that map and adds each eafc_business record's number and eafc_billid
 * from the database, skipping records where either value is blank. getEntityMapByBusNum answers
 * built-in codes without a query and loads the full map only for other codes.
 */
package kd.eafc.common.constant.collect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.base.EafcVoucherConstant;

/**
 * 档案采集常量：业务类型编码与业务实体的对应关系
 */
public final class EafcCollectConstant {

    /**
     * 内置业务类型编码 -> 业务实体标识（凭证、单据、回单、发票）
     */
    private static final Map<String, String> BUILTIN_ENTITY_MAP;

    static {
        // Insertion order is kept so that the copy in getEntityMap lists the built-in codes first.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("PZ", EafcVoucherConstant.DT);
        map.put("DY", "eafc_bill");
        map.put("HD", "eafc_bank_receipt");
        map.put("FP", EafcInvoiceConstant.DT);
        BUILTIN_ENTITY_MAP = Collections.unmodifiableMap(map);
    }

    private EafcCollectConstant() {
    }

    /**
     * 业务类型编码 -> 业务实体标识。内置的凭证、单据、回单、发票之外，
     * 其余业务类型取业务类型（eafc_business）上配置的业务实体 eafc_billid。
     *
     * @return 可修改的新 Map
     */
    public static Map<String, String> getEntityMap() {
        Map<String, String> result = new LinkedHashMap<>(BUILTIN_ENTITY_MAP);
        // The empty filter array loads every business-type record, and this happens on each call;
        // nothing is cached.
        DynamicObject[] businesses = BusinessDataServiceHelper.load("eafc_business", "id,number,eafc_billid",
                new QFilter[0]);
        for (DynamicObject business : businesses) {
            String number = business.getString("number");
            String entityId = business.getString("eafc_billid");
            if (number != null && !number.isEmpty() && entityId != null && !entityId.isEmpty()) {
                // putIfAbsent means a record whose number equals a built-in code such as "PZ"
                // cannot override it, and among records sharing a number the first one loaded
                // wins.
                result.putIfAbsent(number, entityId);
            }
        }
        return result;
    }

    /**
     * 按业务类型编码取业务实体标识
     *
     * @param businessNumber 业务类型编码
     * @return 业务实体标识，未知编码返回 null
     */
    public static String getEntityMapByBusNum(String businessNumber) {
        if (businessNumber == null || businessNumber.isEmpty()) {
            return null;
        }
        String entityId = BUILTIN_ENTITY_MAP.get(businessNumber);
        if (entityId != null) {
            return entityId;
        }
        // Builds the whole map to read a single key; an unknown code, or one whose entity is
        // blank, yields null.
        return getEntityMap().get(businessNumber);
    }
}
