package kd.bos.form.events;

/** Stand-in of the Cosmic platform's HyperLinkClickListener (not Kingdee code). */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
