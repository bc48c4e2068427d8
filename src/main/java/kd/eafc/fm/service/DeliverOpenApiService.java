/*
 * Handles delivery feedback. feedback finds the deliver task whose file entry holds the request
 * id, stores the feedback model as JSON on each matching file row, saves the task and then queues
 * a system message. sendSysMsg looks up the deliver application by apply number and messages its
 * deliver user with the receiver name and task number. The returned map carries a code and name
 * taken from ErrorType.
 */
package kd.eafc.fm.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.fm.constant.ErrorType;
import kd.eafc.fm.openapi.v2.model.DeliverFeeBackModel;
import kd.eafc.fm.utils.DeliverUtil;

public class DeliverOpenApiService {
    private static final Log logger = LogFactory.getLog(DeliverOpenApiService.class);

    public Map<String, Object> feedback(DeliverFeeBackModel deliverFeeBackModel){
        Map<String, Object> resultMap = new HashMap<>();
        //按 reqId 查找对应的移交任务
        String reqId = deliverFeeBackModel.getReqid();
        QFilter reqQf = new QFilter("eafc_entryentity_file.eafc_req_id", "=", reqId);
        // Only the id is loaded here, so the full task is reloaded by primary key below before its
        // entry rows are changed.
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eafc_deliver_task", "id",new QFilter[]{reqQf});
        // When no task matches the request id, it returns DEAL_SERVER_1002 and nothing is saved or
        // sent.
        if (object == null) {
            resultMap.put("code", ErrorType.DEAL_SERVER_1002.getCode());
            resultMap.put("name", ErrorType.DEAL_SERVER_1002.getName());
            logger.error("根据reqid未获取到数据，reqId={}", reqId);
            return resultMap;
        }

        DynamicObject allObject = BusinessDataServiceHelper.loadSingle(object.getPkValue(),"eafc_deliver_task");
        //接收任务监控 eafc_deliver_task
        DynamicObjectCollection fileCollection =allObject.getDynamicObjectCollection("eafc_entryentity_file");
        for (DynamicObject file : fileCollection) {
            String fileReqId = file.getString("eafc_req_id");
            // A task can hold several file rows. Only rows whose request id equals reqId receive
            // the feedback JSON.
            if (fileReqId.equals(reqId)) {
                file.set("eafc_feedback_detail_tag", JSONObject.toJSONString(deliverFeeBackModel));
            }

        }
        // The save happens before the message is queued, so the stored feedback does not depend on
        // messaging.
        SaveServiceHelper.save(new DynamicObject[]{allObject});

        //发送系统消息
        ThreadPools.executeOnceIncludeRequestContext("sendSysMsg",() -> sendSysMsg(allObject.getString("eafc_apply_no"), allObject.getString("eafc_task_no")));

        resultMap.put("code", ErrorType.SUCCESS.getCode());
        resultMap.put("name", ErrorType.SUCCESS.getName());
        return  resultMap;
    }


    public void sendSysMsg(String applyNo, String taskNo){
        logger.info("DeliverOpenApiService 发送系统消息，applyNo={}，taskNo={}",applyNo,taskNo);
        // Without both numbers there is nothing to look up, so no message is sent.
        if (applyNo == null || taskNo == null){
            return;
        }
        QFilter applyQf = new QFilter("eafc_apply_no", "=", applyNo);
        DynamicObject deliverObject =  BusinessDataServiceHelper.loadSingle(
                "eafc_deliver_apply",EafcUtil.getAllFieldSql("eafc_deliver_apply"), new QFilter[]{applyQf});
        if (deliverObject == null) {
            return;
        }
        // Requires eafc_deliver_user and eafc_receiver to be filled. The message goes only to the
        // deliver user.
        Long userId = deliverObject.getDynamicObject("eafc_deliver_user").getLong("id");
        String receiver = deliverObject.getDynamicObject("eafc_receiver").getString("eafc_receive_name");
        //eafc_apply_no,eafc_receiver,eafc_task_no
        String content = String.format("移交申请单：%s，%s已完成接收，任务单号：%s，可到档案云-档案管理-档案移交-移交任务监控中查看接收详情！",applyNo, receiver, taskNo);
        String title = "档案移交消息通知";
        DeliverUtil.sendSysMsg(title, Arrays.asList(userId), content);
    }

}
