/*
 * Loads every eafc_business record once per construction and keeps each as a BusinessTypeDto with
 * a string id and code; getPzRelBusinessDto then picks the DY, HD and FP entries.
 */
package kd.eafc.common.dto.archive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.category.BusinessTypeDto;

/**
 * 业务类型配置：创建时读取全部业务类型（eafc_business）
 */
public class BusinessTypeConfig {

    /**
     * 随凭证归档的业务类型编码：单据、银行回单、发票
     */
    private static final List<String> PZ_REL_NUMBERS = Collections.unmodifiableList(Arrays.asList("DY", "HD", "FP"));

    /**
     * 全部业务类型
     */
    private final List<BusinessTypeDto> businessDtoList = new ArrayList<>();

    public BusinessTypeConfig() {
        // An empty QFilter array applies no condition, so each new BusinessTypeConfig runs a full
        // query; reusing one instance avoids repeating it.
        DynamicObject[] businesses = BusinessDataServiceHelper.load("eafc_business", "id,number", new QFilter[0]);
        for (DynamicObject business : businesses) {
            businessDtoList.add(new BusinessTypeDto(String.valueOf(business.getLong("id")), business.getString("number")));
        }
    }

    public List<BusinessTypeDto> getBusinessDtoList() {
        return businessDtoList;
    }

    /**
     * @return 随凭证归档（与凭证关联）的业务类型：单据、银行回单、发票
     */
    public List<BusinessTypeDto> getPzRelBusinessDto() {
        // Filters by code and keeps load order; each call returns a new list, and PZ itself is not
        // included.
        return businessDtoList.stream()
                .filter(dto -> PZ_REL_NUMBERS.contains(dto.getNumber()))
                .collect(Collectors.toList());
    }
}
