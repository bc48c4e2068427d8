package kd.bos.form.operate;

/** Stand-in of the Cosmic platform's FormOperate (not Kingdee code): the operation a form is about to run. */
public class FormOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
