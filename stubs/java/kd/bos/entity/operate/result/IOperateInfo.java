package kd.bos.entity.operate.result;

/** Stand-in of the Cosmic platform's IOperateInfo (not Kingdee code): one error or validation message. */
public interface IOperateInfo {

    String getMessage();
}
