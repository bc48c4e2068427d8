package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Stand-in of the Cosmic platform's SerializationUtils (not Kingdee code): JSON through fastjson. */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }
}
