/*
 * Stand-in for the push server that the push SDK ELPush (com.google.android.gcm) talks to, which
 * can't be had here. A small working HTTP server on 127.0.0.1 that serves what ELPush posts to
 * under /api/: start.php, updateuid.php, userproperty.php, v2/functionset.php,
 * v2/push_history.php, response.php and v2/conversion.php (type=get and type=post).
 *
 * It checks the AppliId and AppliCode headers (URL-decoded) against the one app it serves, keeps
 * the state of each device by its DeviceId header (launches, user id, properties, the pushes sent
 * to it with their read flags, conversion hits) and answers in the XML shapes ELPush parses. What
 * a push console does (send a push to a device, set the function set, list the conversion URLs)
 * are its own public calls; no answer is canned.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushServer {
    /** Result codes: "1" done; the others tell what was wrong with the request. */
    public static final String OK = "1";
    public static final String NOT_AUTHORIZED = "2001";
    public static final String NO_DEVICE = "2002";
    public static final String MISSING_PARAMETER = "2010";
    public static final String NO_SUCH_PUSH = "2011";

    /** One push sent to one device. */
    public static class Push {
        public final String pushId;
        public final String title;
        public final String message;
        public final String linkUrl;
        public final String landingPageUrl;
        public final String lpWindow;
        public final String cvUrl;
        public final String cvLimitTime;
        public final String createDate;
        public volatile boolean read;

        Push(String pushId, String title, String message, String linkUrl, String landingPageUrl,
             String lpWindow, String cvUrl, String cvLimitTime, String createDate) {
            this.pushId = pushId;
            this.title = title;
            this.message = message;
            this.linkUrl = linkUrl;
            this.landingPageUrl = landingPageUrl;
            this.lpWindow = lpWindow;
            this.cvUrl = cvUrl;
            this.cvLimitTime = cvLimitTime;
            this.createDate = createDate;
        }
    }

    /** What the server knows of one device. */
    public static class Device {
        public int launches;
        public String agent;
        public String osVersion;
        public String appVersion;
        public boolean downloaded;
        public String userId;
        public final Map<String, String> properties = new LinkedHashMap<>();
        public final List<Push> pushes = new ArrayList<>();
        /** Each hit as {url, pushId}; pushId is null for a hit on a listed conversion URL. */
        public final List<String[]> conversionHits = new ArrayList<>();
    }

    private final HttpServer server;
    private final String appId;
    private final String appCode;
    private final Map<String, Device> devices = new HashMap<>();
    private String functionSet;
    private List<String> conversionUrls = new ArrayList<>();
    private int lastPushNumber = 1000;

    public PushServer(int port, String appId, String appCode) throws IOException {
        this.appId = appId;
        this.appCode = appCode;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- the console's calls ----

    /** Sends a push to a device, stamped now; cvUrl and cvLimitTime may be null. */
    public synchronized Push sendPush(String deviceId, String title, String message, String linkUrl,
                                      String landingPageUrl, String lpWindow, String cvUrl, String cvLimitTime) {
        String createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Push push = new Push(String.valueOf(++lastPushNumber), title, message, linkUrl, landingPageUrl,
                lpWindow, cvUrl, cvLimitTime, createDate);
        device(deviceId).pushes.add(push);
        return push;
    }

    public synchronized void setFunctionSet(String functionSet) {
        this.functionSet = functionSet;
    }

    /** The conversion URLs that v2/conversion.php?type=get lists (at most five are sent). */
    public synchronized void setConversionUrls(List<String> urls) {
        conversionUrls = new ArrayList<>(urls);
    }

    public synchronized Device device(String deviceId) {
        return devices.computeIfAbsent(deviceId, id -> new Device());
    }

    // ---- the API ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        String deviceId = header(exchange, "DeviceId");
        String xml;
        synchronized (this) {
            if (!appId.equals(header(exchange, "AppliId")) || !appCode.equals(header(exchange, "AppliCode"))) {
                xml = result(NOT_AUTHORIZED, "");
            } else if (deviceId == null || deviceId.isEmpty()) {
                xml = result(NO_DEVICE, "");
            } else {
                xml = answer(path, query, form, device(deviceId));
            }
        }
        if (xml == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> query, Map<String, String> form, Device device) {
        switch (path) {
            case "start.php":
                if (blank(form.get("appv"))) {
                    return result(MISSING_PARAMETER, "");
                }
                device.launches++;
                device.agent = form.get("agent");
                device.osVersion = form.get("osv");
                device.appVersion = form.get("appv");
                device.downloaded = "1".equals(form.get("dl"));
                return result(OK, "");
            case "updateuid.php":
                if (!"update_uid".equals(form.get("com")) || blank(form.get("userid"))) {
                    return result(MISSING_PARAMETER, "");
                }
                device.userId = form.get("userid");
                return result(OK, "");
            case "userproperty.php":
                if (!"userproperty".equals(form.get("com")) || form.get("names") == null) {
                    return result(MISSING_PARAMETER, "");
                }
                for (String name : form.get("names").split(",")) {
                    if (!name.isEmpty() && form.get(name) != null) {
                        device.properties.put(name, form.get(name));
                    }
                }
                return result(OK, "");
            case "v2/functionset.php":
                return result(OK, functionSet == null ? "" : text("function_set", functionSet));
            case "v2/push_history.php":
                return result(OK, text("Data", device.pushes.isEmpty() ? "" : historyJson(device.pushes)));
            case "response.php":
                return pushDetail(device, form.get("id"));
            case "v2/conversion.php":
                if ("get".equals(query.get("type"))) {
                    StringBuilder urls = new StringBuilder(status(OK));
                    for (int i = 0; i < conversionUrls.size() && i < 5; i++) {
                        urls.append(text("cv_url_android_" + (i + 1), conversionUrls.get(i)));
                    }
                    return element("push_asp", urls.toString());
                }
                if ("post".equals(query.get("type")) && !blank(form.get("url"))) {
                    device.conversionHits.add(new String[]{form.get("url"), form.get("pushId")});
                    return element("push_asp", status(OK));
                }
                return element("push_asp", status(MISSING_PARAMETER));
            default:
                return null;
        }
    }

    /** The push's detail in push_asp; asking for it marks it read. */
    private String pushDetail(Device device, String pushId) {
        for (Push push : device.pushes) {
            if (push.pushId.equals(pushId)) {
                push.read = true;
                StringBuilder detail = new StringBuilder(status(OK));
                detail.append(text("Title", push.title)).append(text("Message", push.message))
                        .append(text("LinkURL", push.linkUrl)).append(text("LandingPageURL", push.landingPageUrl))
                        .append(text("LpWindow", push.lpWindow));
                if (push.cvUrl != null && push.cvLimitTime != null) {
                    detail.append(text("CvUrl", push.cvUrl)).append(text("CvLimitTime", push.cvLimitTime));
                }
                return element("push_asp", detail.toString());
            }
        }
        return element("push_asp", status(blank(pushId) ? MISSING_PARAMETER : NO_SUCH_PUSH));
    }

    private static String historyJson(List<Push> pushes) {
        StringBuilder json = new StringBuilder("[");
        for (Push push : pushes) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append('{').append(jsonField("PushID", push.pushId)).append(',')
                    .append(jsonField("Message", push.message)).append(',')
                    .append(jsonField("Title", push.title)).append(',')
                    .append(jsonField("CreateDate", push.createDate)).append(',')
                    .append(jsonField("AlreadyRead", push.read ? "1" : "0")).append(',')
                    .append(jsonField("LinkURL", push.linkUrl)).append(',')
                    .append(jsonField("LandingPageURL", push.landingPageUrl)).append(',')
                    .append(jsonField("LpWindow", push.lpWindow)).append(',')
                    .append(jsonField("CvUrl", push.cvUrl)).append(',')
                    .append(jsonField("CvLimitTime", push.cvLimitTime)).append('}');
        }
        return json.append(']').toString();
    }

    private static String jsonField(String name, String value) {
        if (value == null) {
            return "\"" + name + "\":null";
        }
        StringBuilder quoted = new StringBuilder("\"" + name + "\":\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static String result(String code, String content) {
        return element("Result", status(code) + content);
    }

    private static String status(String code) {
        return "<Status><Code>" + code + "</Code></Status>";
    }

    private static String element(String name, String content) {
        return "<" + name + ">" + content + "</" + name + ">";
    }

    private static String text(String name, String text) {
        return element(name, text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** ELPush sends the ids URL-encoded; the console names them as the app got them. */
    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
