/*
 * Consumes a queued message that holds a list of behavior maps and mirrors them into
 * fpy_behavior_log records. onMessage casts the payload and passes it to saveBehavior, and any
 * failure is only logged. saveBehavior deletes rows for DELETE entries at once. It matches each
 * other entry to an existing record or a new one, copies the map's fields onto it, and persists
 * all inserts and updates in two batch calls at the end.
 */
package kd.eafc.fm.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;

/**
 * 保存业务数据
 *
 */
public class BehaviorSaveConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(BehaviorSaveConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        logger.info("BehaviorSaveConsumer开始消费");
        try {
            // The payload must be a List of Maps. Any other type fails this cast and, like every
            // error below, is caught by the Throwable handler and only logged.
            List<Map<String, Object>> behaviors = (List<Map<String, Object>>) message;
            saveBehavior(behaviors);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void saveBehavior(List<Map<String, Object>> behaviors) {
        List<DynamicObject> saveBehaviors = new ArrayList<>();
        List<DynamicObject> updateBehaviors = new ArrayList<>();
        for (int i=0; i<behaviors.size(); i++ ) {
            Map<String, Object> behavior = behaviors.get(i);
            // A DELETE entry removes every log row with its relation id right away and is never
            // merged or saved. These deletes run before the batched saves, so a later failure in
            // the loop does not undo them in this code.
            if(FpyBehaviorLogConstant.DataStauts.DELETE.getValue().equals(behavior.get("eafc_data_stauts"))){
                QFilter idFilter = new QFilter("eafc_bill_relationid", QCP.equals,behavior.get("eafc_bill_relationid"));
                DeleteServiceHelper.delete("fpy_behavior_log", new QFilter[]{idFilter});
                continue;
            }
            // The lookup key is the org (read from the message's arcorgId entry), the behavior and
            // the bill unique id. loadSingle yields null when nothing matches.
            QFilter orgFilter = new QFilter("eafc_arcorg", QCP.equals, behavior.get("arcorgId"));
            QFilter behaviorFilter = new QFilter("eafc_behavior", QCP.equals,behavior.get("eafc_behavior"));
            QFilter qFilter = new QFilter("eafc_bill_uniqueid", QCP.equals,behavior.get("eafc_bill_uniqueid"));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fpy_behavior_log",EafcUtil.getAllFieldSql("fpy_behavior_log"), new QFilter[]{orgFilter,behaviorFilter,qFilter});
            // New records are always queued for insert. An existing record is queued for update
            // only when its behavior is not CREATE, so on a repeated CREATE the values set below
            // stay in memory and are not persisted.
            if(dynamicObject == null){
                dynamicObject =  BusinessDataServiceHelper.newDynamicObject("fpy_behavior_log");
                saveBehaviors.add(dynamicObject);
            }else {
                // 非创建行为进行数据更新
                if(!FpyBehaviorLogConstant.Behavior.CREATE.getValue().equals(behavior.get("eafc_behavior"))) {
                    updateBehaviors.add(dynamicObject);
                }
            }
            dynamicObject.set("eafc_arcorg", behavior.get("eafc_arcorg"));
            dynamicObject.set("eafc_behavior_time", behavior.get("eafc_behavior_time"));
            dynamicObject.set("eafc_book_type", behavior.get("eafc_book_type"));
            dynamicObject.set("eafc_business", behavior.get("eafc_business"));
            dynamicObject.set("eafc_bill_uniqueid", behavior.get("eafc_bill_uniqueid"));
            dynamicObject.set("eafc_bill_relationid", behavior.get("eafc_bill_relationid"));
            dynamicObject.set("eafc_file_code", behavior.get("eafc_file_code"));
            dynamicObject.set("eafc_file_sign", behavior.get("eafc_file_sign"));
            dynamicObject.set("eafc_data_stauts", behavior.get("eafc_data_stauts"));
            dynamicObject.set("eafc_behavior", behavior.get("eafc_behavior"));
            if(null != behavior.get("eafc_executor_user")){
                dynamicObject.set("eafc_executor_user", behavior.get("eafc_executor_user"));
                // The executor id must be a Long for this cast. The executor's archive org is
                // derived from the user's main org and is left unset when PageUtils finds none.
                Long orgId = UserServiceHelper.getUserMainOrgId((Long)behavior.get("eafc_executor_user"));
                DynamicObject userArcorg = PageUtils.getArcorgByOrg(orgId);
                if(null != userArcorg){
                    dynamicObject.set("eafc_executor_arcorg", userArcorg.get("id"));
                }
            }
        }
        // Each list is written in one batch call, and only when it is non-empty.
        if(saveBehaviors.size() > 0){
            SaveServiceHelper.save(saveBehaviors.toArray(new DynamicObject[0]));
        }
        if(updateBehaviors.size() > 0){
            SaveServiceHelper.update(updateBehaviors.toArray(new DynamicObject[0]));
        }
    }
}
