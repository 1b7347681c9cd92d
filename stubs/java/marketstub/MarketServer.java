// Stand-in for the market server that the client (com.evletix) talks to; the real one can't be
// had here. A small HTTP server on loopback: each API call is a POST of one JSON object holding
// the request's params and its "action"; the answer is a JSON object worked out from
// catalogue.json and from the state this server keeps. It also serves the files and pages its
// data names (APKs with Range support, placeholder images, small HTML pages).
package marketstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class MarketServer {
    public static final int DEFAULT_PORT = 9073;
    private static final String[] IMAGE_KINDS = {"icon", "shot", "banner", "wall", "pic"};
    /** Actions the client declares but never sends; they are answered with a plain success. */
    private static final List<String> DECLARED_ONLY = Arrays.asList("", "taskSignInfo", "dailySignInfo", "userSign",
            "userTaskSignStatus", "userTaskSign", "pageViewList", "homePageList", "installMastList",
            "softDetailRecList", "actionStatistics");

    /** One API action: the answer to a request. */
    interface Action {
        JSONObject answer(Request r) throws Exception;
    }

    /** A request the server turns down: "ret":"0" with this desc. */
    static final class Refusal extends Exception {
        Refusal(String desc) {
            super(desc);
        }
    }

    /** The params of one API call, with the helpers the actions share. */
    static final class Request {
        final JSONObject params;
        final Store store;

        Request(JSONObject params, Store store) {
            this.params = params;
            this.store = store;
        }

        String s(String key) {
            return Json.s(params, key);
        }

        /** A param naming an id; the client's "null" counts as none. */
        String id(String key) {
            String v = s(key).trim();
            return "null".equals(v) ? "" : v;
        }

        /** One page of the list: pageindex counts from 0, pagesize 0 or less means all. */
        <T> List<T> page(List<T> all) {
            int index = Math.max(0, number(s("pageindex")));
            int size = number(s("pagesize"));
            if (size <= 0) {
                return all;
            }
            int from = (int) Math.min((long) index * size, all.size());
            return all.subList(from, Math.min(from + size, all.size()));
        }

        /** The user named by the base param userid, or null. */
        Store.User user() {
            return store.user(s("userid"));
        }

        Store.User needUser() throws Refusal {
            if (s("userid").length() == 0) {
                throw new Refusal("请先登录");
            }
            Store.User u = user();
            if (u == null) {
                throw new Refusal("用户不存在");
            }
            return u;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    final Catalogue cat;
    final Store store;
    private final Map<String, Action> actions = new HashMap<String, Action>();
    private final Map<String, String[]> listKeys = new HashMap<String, String[]>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final List<String> fileRequests = new ArrayList<String>();
    private volatile int fileRate;

    private MarketServer(int port) throws IOException {
        cat = Catalogue.load();
        store = new Store(cat);
        cat.store = store;
        for (String kind : IMAGE_KINDS) {
            InputStream in = MarketServer.class.getResourceAsStream("/marketstub/" + kind + ".png");
            if (in == null) {
                throw new IOException("marketstub/" + kind + ".png is not on the classpath");
            }
            images.put(kind, Catalogue.readAll(in));
            in.close();
        }
        UnionActions.register(this);
        UserActions.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "marketstub");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        HttpHandler api = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                handleApi(ex);
            }
        };
        for (String path : new String[] {"/marketThreeUnion/", "/marketThreeUser/", "/marketThreeDownload/"}) {
            http.createContext(path, api);
        }
        http.createContext("/files/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                handleFile(ex);
            }
        });
        http.createContext("/page/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                handlePage(ex);
            }
        });
        cat.host = "127.0.0.1:" + getPort();
    }

    /** Starts a server on loopback; port 0 takes a free port. */
    public static MarketServer start(int port) throws IOException {
        MarketServer server = new MarketServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL for the client's market.server setting: "http://127.0.0.1:PORT/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Publishes a new release of the market itself, which versionCheck then offers as an update. */
    public synchronized void setMarketUpdate(String version, int versionCode, String memo) {
        Json.merge(cat.market, Json.o("version", version, "versionid", versionCode, "memo", memo, "date",
                Store.now().substring(0, 10)));
    }

    /** Serves files at about bytesPerSecond from now on, as a slow network would; 0: full speed. */
    public void setFileRate(int bytesPerSecond) {
        fileRate = bytesPerSecond;
    }

    /** The files asked for so far, in order: "PATH" or "PATH RANGE" when a Range header came. */
    public synchronized List<String> fileRequests() {
        return new ArrayList<String>(fileRequests);
    }

    /** How many times a report arrived: upflow by positioncode, "downReport0" / "downReport1", "queryDown", "taskreport" ... */
    public synchronized int reportCount(String key) {
        return store.count(key);
    }

    public static void main(String[] args) throws IOException {
        MarketServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("market server stand-in listening on " + server.getBaseUrl());
    }

    /** Registers an action; listKeys are the lists its parser reads, sent empty with a refusal too. */
    void on(String action, String lists, Action a) {
        actions.put(action, a);
        listKeys.put(action, lists.length() == 0 ? new String[0] : lists.split(","));
    }

    static JSONObject ok() {
        return Json.o("ret", "1", "desc", "");
    }

    static JSONObject ok(String desc) {
        return Json.o("ret", "1", "desc", desc);
    }

    // ---- HTTP

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=UTF-8", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The body is plain UTF-8 JSON, as its Content-Type says.
            JSONObject params;
            try {
                params = new JSONObject(new String(Catalogue.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(ex, 400, "text/plain; charset=UTF-8", ("bad JSON: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = Json.s(params, "action");
            JSONObject answer;
            synchronized (this) {
                answer = answer(name, params);
            }
            send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String name, JSONObject params) throws Exception {
        Action action = actions.get(name);
        if (action == null) {
            return DECLARED_ONLY.contains(name) ? ok() : Json.o("ret", "0", "desc", "未知接口：" + name);
        }
        try {
            return action.answer(new Request(params, store));
        } catch (Refusal refusal) {
            JSONObject answer = Json.o("ret", "0", "desc", refusal.getMessage());
            for (String key : listKeys.get(name)) {
                Json.put(answer, key, Arrays.asList());
            }
            return answer;
        }
    }

    /** GET /files/apk/ID.apk (an app, or market-VERSION.apk) and /files/img/KIND/NAME.png. */
    private void handleFile(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        synchronized (this) {
            fileRequests.add(ex.getRequestURI().getPath() + (range == null ? "" : " " + range));
        }
        String[] parts = ex.getRequestURI().getPath().split("/");
        if (parts.length == 4 && "apk".equals(parts[2]) && parts[3].endsWith(".apk")) {
            String name = parts[3].substring(0, parts[3].length() - 4);
            byte[] apk = null;
            synchronized (this) {
                JSONObject app = cat.get("apps", name);
                if (app != null) {
                    apk = Apk.build(Json.s(app, "pkg"), app.optInt("code"), Json.s(app, "ver"), app.optInt("kb") * 1024);
                } else if (name.equals("market-" + Json.s(cat.market, "version"))) {
                    apk = Apk.build(Json.s(cat.market, "apkname"), cat.market.optInt("versionid"),
                            Json.s(cat.market, "version"), cat.market.optInt("kb") * 1024);
                }
            }
            if (apk != null) {
                sendRange(ex, "application/vnd.android.package-archive", apk);
                return;
            }
        } else if (parts.length == 5 && "img".equals(parts[2]) && images.containsKey(parts[3])
                && parts[4].endsWith(".png")) {
            sendRange(ex, "image/png", images.get(parts[3]));
            return;
        }
        send(ex, 404, "text/plain; charset=UTF-8", "no such file".getBytes(StandardCharsets.UTF_8));
    }

    /** GET /page/KIND/ID.html: a small HTML page made from the data. */
    private void handlePage(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        String[] text = null;
        if (parts.length == 4 && parts[3].endsWith(".html")) {
            synchronized (this) {
                text = cat.pageText(parts[2], parts[3].substring(0, parts[3].length() - 5));
            }
        }
        if (text == null) {
            send(ex, 404, "text/plain; charset=UTF-8", "no such page".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(text[0])).append("</title></head><body><h3>").append(escape(text[0])).append("</h3>");
        for (String line : text[1].split("\n")) {
            html.append("<p>").append(escape(line)).append("</p>");
        }
        send(ex, 200, "text/html; charset=UTF-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Sends the body, or with "Range: bytes=a-b" (either end may be left out) 206 and that slice. */
    private void sendRange(HttpExchange ex, String type, byte[] body) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int size = body.length;
        if (range == null || !range.trim().startsWith("bytes=")) {
            sendFile(ex, 200, type, body);
            return;
        }
        String spec = range.trim().substring(6).split(",")[0].trim();
        int dash = spec.indexOf('-');
        long from;
        long to;
        if (dash < 0) {
            sendFile(ex, 200, type, body);
            return;
        } else if (dash == 0) {
            from = Math.max(0, size - number(spec.substring(1)));
            to = size - 1;
        } else {
            from = number(spec.substring(0, dash));
            to = dash == spec.length() - 1 ? size - 1 : Math.min(size - 1, number(spec.substring(dash + 1)));
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from < 0 || from >= size || to < from) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
            send(ex, 416, "text/plain; charset=UTF-8", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        sendFile(ex, 206, type, Arrays.copyOfRange(body, (int) from, (int) to + 1));
    }

    /** Sends a file's bytes, in 4 KB pieces spaced out to the file rate when one is set. */
    private void sendFile(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        int rate = fileRate;
        if (rate <= 0 || body.length == 0) {
            send(ex, status, type, body);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        try {
            for (int at = 0; at < body.length; at += 4096) {
                out.write(body, at, Math.min(4096, body.length - at));
                out.flush();
                Thread.sleep(4096L * 1000 / rate);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }

    /** Sends a fixed-length body (never chunked, never compressed). */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (body.length == 0) {
            ex.getResponseHeaders().set("Content-Length", "0");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
