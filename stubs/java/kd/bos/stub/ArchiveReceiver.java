package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the RECEIVING ARCHIVE SYSTEM (not Kingdee code, not part of the Cosmic platform): the separate
 * product at the other end of a transfer (移交), which the project notifies over HTTP once a package has been
 * uploaded (FileServerReceiveImplService.notice via HttpClientUtil.doPost). This replacement listens on
 * 127.0.0.1, port from setting {@code receiver.port}, any path (e.g. POST /notice); it takes the notice JSON
 * (appid, apptoken, companycode, fondsname, reqid, file, sign), checks that every field is there and that
 * apptoken equals setting {@code receiver.token}, prints each notice ("receiver: ...", without the token) and
 * answers {"status":"succeed"} or {"status":"failed","message":...}.
 */
public final class ArchiveReceiver {

    private static final String[] FIELDS = {"appid", "apptoken", "companycode", "fondsname", "reqid", "file", "sign"};

    private static HttpServer server;

    private ArchiveReceiver() {
    }

    /**
     * Starts the receiver (again, if it runs on another port). Its threads are daemons.
     *
     * @return the port it listens on
     */
    public static synchronized int start() {
        int port = Integer.parseInt(Settings.get("receiver.port").trim());
        if (server != null) {
            if (server.getAddress().getPort() == port) {
                return port;
            }
            server.stop(0);
            server = null;
        }
        HttpServer created;
        try {
            created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("archive receiver cannot listen on 127.0.0.1:" + port, e);
        }
        created.createContext("/", ArchiveReceiver::handle);
        created.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "archive-receiver");
            thread.setDaemon(true);
            return thread;
        }));
        // HttpServer 的分发线程继承创建它的线程的 daemon 属性：在守护线程里启动，不拖住 JVM 退出
        Thread starter = new Thread(created::start, "archive-receiver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = created;
        return created.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                answer = failed("only POST is accepted");
            } else {
                answer = receive(readBody(exchange));
            }
        } catch (RuntimeException e) {
            answer = failed("bad request: " + e.getMessage());
            Out.line("receiver", "notice -> failed: " + answer.getString("message"));
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject receive(String body) {
        JSONObject notice = JSON.parseObject(body);
        if (notice == null) {
            Out.line("receiver", "notice without body -> failed");
            return failed("empty notice");
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        for (String field : FIELDS) {
            if (!"apptoken".equals(field)) {
                shown.put(field, notice.get(field));
            }
        }
        JSONObject answer;
        String missing = missingField(notice);
        String token = Settings.get("receiver.token");
        if (missing != null) {
            answer = failed("missing field " + missing);
        } else if (token == null || !token.equals(notice.getString("apptoken"))) {
            answer = failed("invalid apptoken");
        } else {
            answer = new JSONObject();
            answer.put("status", "succeed");
        }
        String outcome = "succeed".equals(answer.getString("status")) ? "succeed" : "failed: " + answer.getString("message");
        Out.line("receiver", "notice " + JSON.toJSONString(shown) + " -> " + outcome);
        return answer;
    }

    private static String missingField(JSONObject notice) {
        for (String field : FIELDS) {
            Object value = notice.get(field);
            if (value == null || value.toString().trim().isEmpty()) {
                return field;
            }
        }
        return null;
    }

    private static JSONObject failed(String message) {
        JSONObject answer = new JSONObject();
        answer.put("status", "failed");
        answer.put("message", message);
        return answer;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
