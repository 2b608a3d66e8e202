/*
 * StubServer: a small working stand-in for the servers the app talks to, for the tests
 * and the start command. It plays the app API server (/api/app.php), the test-push
 * endpoint (/api/push-one.php), the shop's site (/shop: login and pages), the app-store
 * details page (/store/apps/details), the notice list (/notice/user_list.php) and serves
 * the images (/img/...). Answers come from data.json and from what earlier requests
 * stored. Firebase delivery of pushes is not rebuilt: the test push is only recorded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int PORT = Integer.getInteger("stubs.port", 18880);
    static final String PACKAGE = "kr.co.undress.magicapp";
    static final byte[] NOTICE_KEY = "fenlera-magicapp-notice-key-256!".getBytes(StandardCharsets.UTF_8);

    public static class Request {
        public final String method, path;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Request(String method, String path, Map<String, String> params, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    /** An answer: status, content type and body. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> pushAgree = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, String> loginStat = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, String> matching = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, Integer> enterCnt = Collections.synchronizedMap(new HashMap<>());
    final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<>());
    /** API modes this server fails (503), as a server that is down for them. */
    public final Set<String> failing = Collections.synchronizedSet(new HashSet<>());

    private final JSONObject data;
    private final File imgDir;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    StubServer(JSONObject data, File imgDir) {
        this.data = data;
        this.imgDir = imgDir;
    }

    public static StubServer start() throws IOException {
        File dir = new File(System.getProperty("stubs.dir", "stubs"));
        File dataFile = new File(System.getProperty("stubs.data", new File(dir, "data.json").getPath()));
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
        StubServer stub = new StubServer(data, new File(dir, "img"));
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        stub.executor = Executors.newFixedThreadPool(4);
        stub.server.setExecutor(stub.executor);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public JSONObject app() {
        return data.optJSONObject("apps").optJSONObject(PACKAGE);
    }

    public List<Request> find(String key) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) {
                if (key.equals(r.params.get("mode")) || key.equals(r.path)) found.add(r);
            }
        }
        return found;
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), String.join(",", v)));
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), params);
            Request req = new Request(method, path, params, headers);
            requests.add(req);
            String host = headers.getOrDefault("host", "127.0.0.1:" + PORT);
            reply = route(req, "http://" + host);
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Request req, String base) throws Exception {
        String p = req.path;
        if (p.startsWith("/img/")) return image(p.substring(5));
        synchronized (this) {
            if (p.equals("/api/app.php") && req.method.equals("POST")) return api(req, base);
            if (p.equals("/api/push-one.php") && req.method.equals("POST")) return pushOne(req);
            if (p.equals("/shop/main/exec.php") && req.method.equals("POST")) return login(req);
            if (p.equals("/shop") || p.startsWith("/shop/")) return shopPage(req);
            if (p.equals("/store/apps/details")) return storePage(req);
            if (p.equals("/notice/user_list.php")) return noticeList(req);
        }
        return error(404, "not found");
    }

    // ---- /api/app.php ----

    private Reply api(Request req, String base) throws Exception {
        Map<String, String> q = req.params;
        JSONObject app = data.getJSONObject("apps").optJSONObject(q.getOrDefault("pack_name", ""));
        if (app == null) return error(404, "unknown app");
        JSONObject settings = app.getJSONObject("settings");
        String device = q.getOrDefault("device_id", "");
        String mode = q.getOrDefault("mode", "");
        if (failing.contains(mode)) return error(503, "unavailable");
        switch (mode) {
            case "check_apikey": {
                JSONObject s = new JSONObject(settings.toString());
                s.put("site_url", base + settings.getString("site_url"));
                return json(200, s);
            }
            case "get_intro": {
                JSONObject intro = app.getJSONObject("intro");
                JSONArray urls = new JSONArray();
                JSONArray images = intro.getJSONArray("images");
                for (int i = 0; i < images.length(); i++) urls.put(base + images.getString(i));
                return json(200, new JSONObject().put("version", String.valueOf(intro.get("version"))).put("intro_img", urls));
            }
            case "get_theme": {
                String kind = app.optString("theme", "");
                List<String> able = Arrays.asList(q.getOrDefault("able_theme", "").split(","));
                JSONObject theme = app.getJSONObject("themes").optJSONObject(kind);
                if (theme == null || !able.contains(kind)) return json(200, new JSONObject().put("version", "0"));
                Object ui = absolutize(new JSONObject(theme.getJSONObject("ui_data").toString()), base);
                return json(200, new JSONObject().put("version", theme.getString("version"))
                        .put("theme", kind).put("ui_data", ui));
            }
            case "get_marketing_msg":
                return json(200, new JSONObject().put("marketing", app.getJSONObject("marketing")));
            case "set_push_agree_tot": {
                String agree = "Y".equals(q.get("marketing_agree")) ? "Y" : "N";
                pushAgree.put(device, agree);
                return json(200, new JSONObject().put("result", agree));
            }
            case "get_push_agree_tot":
                return json(200, new JSONObject().put("result", pushAgree.getOrDefault(device, "N")));
            case "add_token":
                tokens.put(device, q.getOrDefault("token", ""));
                return ok();
            case "matching":
                matching.put(q.getOrDefault("member_id", ""), q.getOrDefault("token", ""));
                return ok();
            case "set_login_stat":
                loginStat.put(q.getOrDefault("member_id", ""), q.getOrDefault("login_stat", ""));
                return ok();
            case "enter_cnt": {
                int n = enterCnt.merge(q.getOrDefault("idx", ""), 1, Integer::sum);
                return json(200, new JSONObject().put("result", "ok").put("count", n));
            }
            case "page_view":
            case "first_visit":
                if (!settings.optString("tracker_id").equals(q.get("tracker_id")))
                    return error(403, "unknown tracker");
                return ok();
            default:
                return error(400, "unknown mode");
        }
    }

    /** Prefixes base to every "/img/..." string under a key ending with "_url". */
    private Object absolutize(Object node, String base) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = o.get(key);
                if (v instanceof String && key.endsWith("_url") && ((String) v).startsWith("/img/")) {
                    o.put(key, base + v);
                } else {
                    absolutize(v, base);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) absolutize(a.get(i), base);
        }
        return node;
    }

    // ---- /api/push-one.php (delivery needs Firebase's server, which is not rebuilt) ----

    private Reply pushOne(Request req) throws JSONException {
        JSONObject app = appByAccount(req.params.get("account_id"));
        if (app == null) return error(404, "unknown account");
        return json(200, new JSONObject().put("result", "ok").put("sent", 1));
    }

    // ---- shop site ----

    private Reply login(Request req) throws JSONException {
        String id = req.params.getOrDefault("member_id", "");
        String pwd = req.params.getOrDefault("pwd", "");
        if (!"member/login.exe.php".equals(req.params.get("exec_file")))
            return json(400, new JSONObject().put("success", false).put("message", "unknown exec_file"));
        boolean known = false;
        JSONObject apps = data.getJSONObject("apps");
        for (Iterator<String> it = apps.keys(); it.hasNext(); ) {
            JSONObject members = apps.getJSONObject(it.next()).optJSONObject("members");
            if (members != null && pwd.equals(members.optString(id, null))) known = true;
        }
        if (!known) {
            return json(200, new JSONObject().put("success", false)
                    .put("message", "아이디 또는 비밀번호가 일치하지 않습니다."));
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder session = new StringBuilder();
        for (byte x : b) session.append(String.format("%02x", x));
        sessions.put(session.toString(), id);
        JSONArray cookies = new JSONArray()
                .put("smartwing_session=" + session + "; path=/")
                .put("member_id=" + id + "; path=/");
        return json(200, new JSONObject().put("success", true).put("cookie", cookies));
    }

    private Reply shopPage(Request req) throws JSONException {
        String member = null;
        for (String part : req.headers.getOrDefault("cookie", "").split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("smartwing_session")) member = sessions.get(kv[1]);
        }
        String body = "<p>" + esc(req.path) + "</p>"
                + (member != null ? "<p>" + esc(member) + " 님 로그인 중</p>" : "");
        return html(200, page(app().getJSONObject("settings").optString("app_name"), body));
    }

    // ---- store details page ----

    private Reply storePage(Request req) throws JSONException {
        JSONObject app = data.getJSONObject("apps").optJSONObject(req.params.getOrDefault("id", ""));
        if (app == null) return html(404, page("Not Found", "<p>We're sorry, the requested URL was not found.</p>"));
        String name = app.getJSONObject("settings").optString("app_name");
        // Apart from the app name and the version, every field on this page is fixed text that is
        // the same for each app, unlike the real store page, whose size, update and required
        // Android entries come from each app's own listing.
        String body = "<h1>" + esc(name) + "</h1><div class=\"info\">"
                + "<div class=\"BgcNfc\">Size</div><div class=\"htlgb\">Varies with device</div>"
                + "<div class=\"BgcNfc\">Updated</div><div class=\"htlgb\">January 1, 2024</div>"
                + "<div class=\"BgcNfc\">Current Version</div><div class=\"htlgb\">"
                + esc(app.optString("store_version")) + "</div>"
                + "<div class=\"BgcNfc\">Requires Android</div><div class=\"htlgb\">5.0 and up</div></div>";
        return html(200, page(name, body));
    }

    // ---- notice list ----

    private Reply noticeList(Request req) throws Exception {
        JSONObject app = appByAccount(req.params.get("account_id"));
        if (app == null) return html(404, page("Not Found", "<p>unknown account</p>"));
        String device = req.headers.get("magic_device_id");
        String user = req.headers.get("magic_user_id");
        String seq = req.headers.get("magic_notifi_seq");
        try {
            if (device != null) req.params.put("device_id", decrypt(device));
            if (user != null && !user.isEmpty()) req.params.put("user_id", decrypt(user));
        } catch (Exception e) {
            return html(400, page("Bad Request", "<p>cannot decrypt header: " + esc(String.valueOf(e)) + "</p>"));
        }
        if (seq != null) req.params.put("notifi_seq", seq);
        boolean eventsOnly = "event".equals(req.params.get("view"));
        StringBuilder body = new StringBuilder();
        String userId = req.params.get("user_id");
        if (userId != null && !userId.isEmpty()) body.append("<p>").append(esc(userId)).append(" 님의 알림</p>");
        body.append("<ul>");
        JSONArray notices = app.optJSONArray("notices");
        for (int i = 0; notices != null && i < notices.length(); i++) {
            JSONObject n = notices.getJSONObject(i);
            if (eventsOnly && !"event".equals(n.optString("type"))) continue;
            body.append("<li class=\"").append(esc(n.optString("type"))).append("\"><b>")
                    .append(esc(n.optString("title"))).append("</b><p>").append(esc(n.optString("body")))
                    .append("</p><span>").append(esc(n.optString("date"))).append("</span></li>");
        }
        body.append("</ul>");
        return html(200, page("알림", body.toString()));
    }

    static String decrypt(String base64) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(NOTICE_KEY, "AES"),
                new IvParameterSpec(Arrays.copyOf(NOTICE_KEY, 16)));
        return new String(c.doFinal(Base64.getDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
    }

    // ---- images ----

    private Reply image(String name) throws IOException {
        File f = new File(imgDir, name);
        if (!name.matches("[A-Za-z0-9_.-]+") || !f.isFile())
            return error(404, "no image");
        return new Reply(200, "image/png", Files.readAllBytes(f.toPath()));
    }

    // ---- helpers ----

    private JSONObject appByAccount(String accountId) throws JSONException {
        JSONObject apps = data.getJSONObject("apps");
        for (Iterator<String> it = apps.keys(); it.hasNext(); ) {
            JSONObject app = apps.getJSONObject(it.next());
            if (app.getJSONObject("settings").optString("account_id").equals(accountId)) return app;
        }
        return null;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** A JSON answer {"error": message}. */
    private static Reply error(int status, String message) {
        return json(status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    private static Reply json(int status, String s) {
        return new Reply(status, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok() throws JSONException {
        return json(200, new JSONObject().put("result", "ok"));
    }

    private static Reply json(int status, JSONObject o) {
        return json(status, o.toString());
    }

    private static Reply html(int status, String s) {
        return new Reply(status, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head>\n<body>" + body + "</body></html>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
