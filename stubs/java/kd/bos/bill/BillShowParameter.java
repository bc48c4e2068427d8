package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Stand-in of the Cosmic platform's BillShowParameter (not Kingdee code): shows a bill, new or by its pk. */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
