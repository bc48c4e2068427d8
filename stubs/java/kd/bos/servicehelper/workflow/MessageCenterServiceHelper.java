package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.Out;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Stand-in of the Cosmic platform's MessageCenterServiceHelper (not Kingdee code): a message sent to the
 * message center is printed ("msgcenter: ...") and gets a message id.
 */
public final class MessageCenterServiceHelper {

    private static final AtomicLong MESSAGE_ID = new AtomicLong();

    private MessageCenterServiceHelper() {
    }

    /** @return the message id (never 0) */
    public static Long sendMessage(MessageInfo message) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", message.getType());
        json.put("title", message.getTitle());
        json.put("userIds", message.getUserIds());
        json.put("senderName", message.getSenderName());
        json.put("tag", message.getTag());
        json.put("content", message.getContent());
        Out.line("msgcenter", JSON.toJSONString(json));
        return MESSAGE_ID.incrementAndGet();
    }
}
