/*
 * Base-data form plugin for receiver settings that fills a receive number on new records and
 * validates transfer settings before saving. The number is today's date in yyyyMMdd form plus a
 * per-day counter kept in a cache that all plugin instances share. On save, the fields required by
 * the chosen transfer type must be filled, or the save is cancelled with an error notification. A
 * helper fills recipient, organisation and archive organisation from a user id.
 */
package kd.eafc.fm.formplugin.deliver;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.common.constant.fm.EafcReceiverConstant;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @className: ReceiverConfigBasePlugin
 * @Description: 接收方基本信息插件
 */
public class ReceiverConfigBasePlugin extends AbstractBasePlugIn {

    /**
     * Static, so every form instance increments the same counters in this cache region.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Prefix only; the date is appended, so each day counts in its own key.
     */
    private static final String REDIS_RECEIVE_KEY = "receive:no";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The number is drawn when the record is created, so a new form that is never saved still
        // uses up a number.
        String receiveNo = this.getReceiveNo();
        getModel().setValue("eafc_receive_no", receiveNo);
    }

    /**
     * 生成接收方编号
     */
    private String getReceiveNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        // Returns the counter value after adding one, which is the sequence part of the number.
        long incr = CACHE.incrBy(REDIS_RECEIVE_KEY + date, 1);
        // 设置过期时间 1天
        CACHE.expireAfter(REDIS_RECEIVE_KEY + date, 60 * 60 * 24);
        // The fifth number of a day becomes "JS_", then the date, then "005"; past 999 the width
        // grows to four digits.
        return String.format("JS_%s%03d", date, incr);
    }


    /**
     * Uses only the first organisation the user joined and the first archive organisation linked
     * to it; with no joined organisation, only recipient and mobile are set.
     */
    private void setUserInfo(long userId) {
        Map<String, Object> userMap = UserServiceHelper.getUserInfoByID(userId);
        List<Long> orgsUserJoin = UserServiceHelper.getOrgsUserJoin(userId);
        if (CollectionUtils.isNotEmpty(orgsUserJoin)) {
            DynamicObject userOrg = BusinessDataServiceHelper.loadSingle(orgsUserJoin.get(0), "bos_org");
            getModel().setValue("org", userOrg.getLong("id"));
            DynamicObject[] arcOrgs = BusinessDataServiceHelper.load("eafc_arc_org", "eafc_orgfield", new QFilter[]{new QFilter("eafc_orgfield", QCP.equals, userOrg.getLong("id"))});
            if (arcOrgs != null && arcOrgs.length > 0) {
                DynamicObject arcOrg = arcOrgs[0];
                getModel().setValue("eafc_arcorg", arcOrg.getLong("id"));
            }
        }
        getModel().setValue("eafc_recipient", userId);
        getModel().setValue("eafc_recipient_mobile", userMap.get("phone"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Only the save operation is checked; other operations pass through.
        if ("save".equals(operationKey)) {
            String transferType = (String) getModel().getValue("eafc_transfer_type");
            // The constant is on the left, so a null transfer type matches no branch and saves
            // without these checks.
            if (EafcReceiverConstant.TransferType.SERVER.getValue().equals(transferType)) {
                // 文件服务器，文件服务器类型、名称、地址不能为空
                String serverType = (String) getModel().getValue("eafc_server_type");
                String serverName = (String) getModel().getValue("eafc_server_name");
                String serverAddress = (String) getModel().getValue("eafc_server_address");
                if (StringUtils.isAnyBlank(serverType, serverName, serverAddress)) {
                    getView().showErrorNotification("文件服务器类型、名称、地址不能为空");
                    // Cancelling stops the save; the return skips any further checks.
                    args.setCancel(true);
                    return;
                }
            } else if (EafcReceiverConstant.TransferType.API.getValue().equals(transferType)) {
                // 接口，移交信息包接口、合并压缩包接口不能为空
                String deliverApi = (String) getModel().getValue("eafc_deliver_api");
                String mergeApi = (String) getModel().getValue("eafc_merge_api");
                if (StringUtils.isAnyBlank(deliverApi, mergeApi)) {
                    getView().showErrorNotification("移交信息包接口和合并压缩包接口不能为空");
                    args.setCancel(true);
                    return;
                }
            } else if (EafcReceiverConstant.TransferType.CUSTOM_CLASS.getValue().equals(transferType)) {
                // 自定义移交实现
                String customizeClass = (String) getModel().getValue("eafc_customize_class");
                // Unlike the other branches, this is an isEmpty check, so a class name of only
                // spaces passes.
                if (StringUtils.isEmpty(customizeClass)) {
                    getView().showErrorNotification("自定义实现类不能为空");
                    args.setCancel(true);
                    return;
                }
            }

        }
    }


}
