package kd.bos.form;

/** Stand-in of the Cosmic platform's StyleCss (not Kingdee code): the inline size of a shown form. */
public class StyleCss {

    private String height;
    private String width;

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
