package kd.bos.form.field.events;

/** Stand-in of the Cosmic platform's BeforeF7SelectListener (not Kingdee code). */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
