/*
 * Accepts delivery feedback through a POST endpoint and hands valid requests to a service.
 * Requests missing the body, request id or status are rejected before the service is called;
 * otherwise the service's result map decides between a success and a failure response.
 */
package kd.eafc.fm.openapi.v2;

import java.io.Serializable;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.eafc.fm.constant.ErrorType;
import kd.eafc.fm.openapi.v2.model.DeliverFeeBackModel;
import kd.eafc.fm.service.DeliverOpenApiService;

@ApiController(value = "dev", desc = "移交API")
@ApiMapping(value = "/deliver")
public class DeliverOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(DeliverOpenApiController.class);
    /**
     * One static service instance is shared by every request this controller handles.
     */
    private static  DeliverOpenApiService service = new DeliverOpenApiService();

    @ApiPostMapping(value ="feedback", desc = "移交反馈")
    public CustomApiResult<Object> feedback(@ApiRequestBody(value="移交反馈请求", required=true) DeliverFeeBackModel model) {
        logger.info("DeliverOpenApiController.feedback,param:{}",model);
        // A null body, request id or status returns error DEAL_SERVER_1001 without reaching the
        // service.
        if(model == null || model.getReqid() == null || model.getStatus() == null){
            return CustomApiResult.fail(ErrorType.DEAL_SERVER_1001.getCode(), ErrorType.DEAL_SERVER_1001.getName());
        }

        Map<String,Object> result = service.feedback(model);
        // Success means the service's "code" entry matches ErrorType.SUCCESS; the response then
        // carries no data.
        if(ErrorType.SUCCESS.getCode().equals(result.get("code"))){
            return CustomApiResult.success(null);
        }else{
            // Any other outcome passes the service's own code and name back to the caller.
            return CustomApiResult.fail(result.get("code").toString(),result.get("name").toString());
        }
    }

}
