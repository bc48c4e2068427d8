package kd.bos.form;

/** Stand-in of the Cosmic platform's OpenStyle (not Kingdee code): where and how a form is shown. */
public class OpenStyle {

    private ShowType showType;
    private StyleCss inlineStyleCss;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setTargetKey(String targetKey) {
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
