/*
 * List plugin base that asks the platform license service for the "eafc" product license before a
 * list opens, and cancels opening with a message when the check fails.
 */
package kd.eafc.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 带产品许可校验的列表插件基类：打开列表前向平台许可服务校验电子档案产品许可，
 * 未获得许可时拒绝打开。
 */
public class LicenseListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(LicenseListPlugin.class);

    /**
     * 电子档案产品标识
     */
    private static final String PRODUCT_ID = "eafc";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The superclass handling runs first, so it still happens even when opening is then
        // cancelled.
        super.preOpenForm(e);
        if (!LicenseServiceHelper.checkProductLicense(PRODUCT_ID)) {
            log.info("电子档案产品许可校验未通过，拒绝打开列表：" + this.getClass().getName());
            e.setCancel(true);
            e.setCancelMessage("当前租户未获得电子档案产品许可，无法打开此页面。");
        }
    }
}
