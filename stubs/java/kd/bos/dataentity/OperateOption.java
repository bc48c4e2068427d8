package kd.bos.dataentity;

/** Stand-in of the Cosmic platform's OperateOption (not Kingdee code): the options of an operation call. */
public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
