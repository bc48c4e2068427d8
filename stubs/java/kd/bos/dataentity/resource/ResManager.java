package kd.bos.dataentity.resource;

/**
 * Stand-in of the Cosmic platform's ResManager (not Kingdee code): there is one language, so the text passed
 * in is the text shown, formatted with the arguments when there are any.
 */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
