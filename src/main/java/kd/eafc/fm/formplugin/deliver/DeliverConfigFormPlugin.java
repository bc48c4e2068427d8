/*
 * After the save operation on the deliver config form, pushes the record's close flag, maximum
 * execute count and sleep seconds to DeliverUtil under its apply number, the same values
 * DeliverApplyOpPlugin seeds when it creates a config record.
 */
package kd.eafc.fm.formplugin.deliver;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 移交设置表单插件
 */
public class DeliverConfigFormPlugin extends AbstractCommonFormPlugin {

    /**
     * No custom listener keys are registered.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equals("save")) {
            String applyNo = (String) this.getModel().getValue("eafc_apply_no");
            // Without an apply number there is no key to store the settings under, so nothing is
            // pushed.
            if (StringUtils.isBlank(applyNo)) {
                return;
            }
            String closeFlag = (String) this.getModel().getValue("eafc_close_flag");
            // Blank values are skipped, so DeliverUtil is only called for fields that hold text.
            if (StringUtils.isNotBlank(closeFlag)) {
                DeliverUtil.putCloseFlag(applyNo, closeFlag);
            }
            String executeCount = (String) this.getModel().getValue("eafc_execute_count");
            if (StringUtils.isNotBlank(executeCount)) {
                DeliverUtil.putMaxExecuteCount(applyNo, executeCount);
            }
            String sleepSeconds = (String) this.getModel().getValue("eafc_sleep_seconds");
            if (StringUtils.isNotBlank(sleepSeconds)) {
                DeliverUtil.putSleepSeconds(applyNo, sleepSeconds);
            }
        }
    }
}
