/*
 * Sends a JSON body by HTTP POST with the JDK client and turns every outcome into either a string
 * or null, logging the reason for each null.
 */
package kd.eafc.common.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP 客户端工具（java.net.http）：POST JSON。
 */
public final class HttpClientUtil {

    private static final Log log = LogFactory.getLog(HttpClientUtil.class);

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(120);

    private HttpClientUtil() {
    }

    /**
     * POST JSON 报文，Content-Type: application/json;charset=charset。
     *
     * @return 2xx 时的响应体；连接失败、超时或非 2xx 时返回 null
     */
    public static String doPost(String url, String body, String charset) {
        // Null or blank means UTF-8. An unknown name throws from Charset.forName here, outside the
        // try, so the caller gets that exception rather than null.
        Charset cs = charset == null || charset.trim().isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset.trim());
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json;charset=" + cs.name())
                .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, cs))
                .build();
            HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // The body is decoded with the request charset, not with any charset the response
            // header names.
            String text = new String(response.body(), cs);
            // Integer division keeps only the first digit: 204 / 100 = 2 passes, while 302 / 100 =
            // 3 counts as a failure and the body is only logged.
            if (response.statusCode() / 100 != 2) {
                log.error("HTTP POST 失败，url=" + url + "，状态码=" + response.statusCode() + "，响应=" + text);
                return null;
            }
            return text;
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers higher up can still see the interruption.
            Thread.currentThread().interrupt();
            log.error("HTTP POST 被中断，url=" + url, e);
            return null;
        } catch (Exception e) {
            // This also covers a malformed url, which URI.create rejects with
            // IllegalArgumentException.
            log.error("HTTP POST 异常，url=" + url, e);
            return null;
        }
    }
}
