package kd.bos.mq;

/**
 * Stand-in of the Cosmic platform's MessageConsumer (not Kingdee code): receives the messages of a queue.
 */
public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
