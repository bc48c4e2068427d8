package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * Stand-in of the Cosmic platform's message queue (not Kingdee code): {@link #deliver} hands a message to the
 * consumer registered for the queue in classpath {@code mq.properties} ({@code queue=consumer class}),
 * synchronously, on the caller's thread. The platform's queue keeps Java values, which JSON cannot: the body
 * becomes plain Lists and Maps, whole numbers become Long and "yyyy-MM-dd[ HH:mm:ss]" strings become Dates.
 */
public final class Mq {

    private static final AtomicLong MESSAGE_NO = new AtomicLong();
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

    private Mq() {
    }

    public static void deliver(String queue, String jsonBody) {
        String consumerClass = registrations().getProperty(queue);
        if (consumerClass == null || consumerClass.trim().isEmpty()) {
            throw new IllegalArgumentException("mq.properties registers no consumer for queue " + queue);
        }
        MessageConsumer consumer;
        try {
            consumer = (MessageConsumer) Class.forName(consumerClass.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create consumer " + consumerClass + " for queue " + queue, e);
        }
        String messageId = queue + "-" + MESSAGE_NO.incrementAndGet();
        Object message = plain(jsonBody == null ? null : JSON.parse(jsonBody));
        Out.line("mq", "deliver " + messageId + " to " + consumer.getClass().getName());
        // The message is redelivered never: resend is always false, and the acker is an empty
        // anonymous subclass, so a consumer's ack, discard or deny changes nothing here. An
        // exception from onMessage goes straight back to the caller of deliver.
        consumer.onMessage(message, messageId, false, new MessageAcker() {
        });
    }

    private static Properties registrations() {
        Properties props = new Properties();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Mq.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("mq.properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read mq.properties", e);
        }
        return props;
    }

    /** JSON values to the Java values the platform's queue would carry. */
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = (String) value;
            try {
                if (DATE_TIME.matcher(text).matches()) {
                    return strict("yyyy-MM-dd HH:mm:ss").parse(text);
                }
                if (DATE.matcher(text).matches()) {
                    return strict("yyyy-MM-dd").parse(text);
                }
            } catch (ParseException e) {
                return text;
            }
        }
        return value;
    }

    private static SimpleDateFormat strict(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format;
    }
}
