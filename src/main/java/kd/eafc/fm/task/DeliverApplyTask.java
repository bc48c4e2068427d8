/*
 * Reads applyNo and deliverType from the parameters and runs one of two delivery services for that
 * apply number. VAR_1 runs VolumeDeliverService and VAR_2 runs BillDeliverService; any other type
 * does nothing.
 */
package kd.eafc.fm.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.eafc.common.constant.fm.EafcDeliverTaskConstant;
import kd.eafc.fm.service.BillDeliverService;
import kd.eafc.fm.service.VolumeDeliverService;

/**
 * @description 档案移交Task
 */
public class DeliverApplyTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(DeliverApplyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (null == map || map.isEmpty()) {
            return;
        }

        String applyNo = (String)map.get("applyNo");
        String deliverType = (String)map.get("deliverType");
        logger.info("档案移交-开始执行，参数={}" + JSONObject.toJSONString(map));

        // With a non-empty map, a missing deliverType makes this equals call throw
        // NullPointerException.
        if (deliverType.equals(EafcDeliverTaskConstant.DeliverType.VAR_1.getValue())) {
            VolumeDeliverService.getInstance().execute(applyNo);
        } else if (deliverType.equals(EafcDeliverTaskConstant.DeliverType.VAR_2.getValue())) {
            BillDeliverService.getInstance().execute(applyNo);
        }

    }

}
