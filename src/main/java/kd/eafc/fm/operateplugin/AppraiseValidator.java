/*
 * Validates appraisal records on save and submit. For each entity, checkSave requires an archiving
 * organization, at least one entry row and a result on every row. It adds at most one error
 * message per entity and stops at the first failed check.
 */
package kd.eafc.fm.operateplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 档案鉴定校验
 */
public class AppraiseValidator extends AbstractValidator {
    @Override
    public void validate() {
        String optKey = getOperateKey();
        // Any other operation key passes without checks.
        if ("save".equals(optKey) || "submit".equals(optKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity appraiseExtEntity : dataEntities) {
                // 关键报错
                checkSave(appraiseExtEntity);
            }
        }
    }

    private void checkSave(ExtendedDataEntity entity){
        DynamicObject dataEntity = entity.getDataEntity();
        if (StringUtil.isEmpty(dataEntity.get("eafc_arcorg"))) {
            this.addErrorMessage(entity, "请选择归档组织");
            // Returns early, so the entity gets only this error even if its entries are also
            // invalid.
            return;
        }
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("eafc_entryentity");
        if (entries.isEmpty()) {
            this.addErrorMessage(entity, "请选择需要鉴定的数据");
            return;
        }
        // Counts rows whose eafc_result is null or empty. For example, three rows with one blank
        // result give a count of 1, which fails.
        long count = entries.stream().filter(
                x-> StringUtils.isEmpty(x.getString("eafc_result"))).count();
        if (count != 0L) {
            this.addErrorMessage(entity, "存在未设置方案的鉴定数据");
        }
    }

}
