package kd.bos.mq;

/**
 * Stand-in of the Cosmic platform's MessageAcker (not Kingdee code): a consumer confirms or drops a message.
 */
public interface MessageAcker {
}
