package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.stub.Out;

/** Stand-in of the Cosmic platform's Label (not Kingdee code): its text is printed as a "label" line. */
public class Label extends Control {

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String text) {
        Out.line("label", getKey() + " " + text);
    }
}
