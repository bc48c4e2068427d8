package kd.bos.form;

/** Stand-in of the Cosmic platform's IPageCache (not Kingdee code): a per-page String to String store. */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
