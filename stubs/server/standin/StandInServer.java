// Stand-in for the app's backend, SMS gateway, speech synthesis and file storage, which cannot be had here.
// One HTTP server per class loader on 127.0.0.1; the app reaches it through the JVM's http proxy settings
// (set by shared()), so it routes on the request path only; https comes through the https proxy settings to a
// CONNECT tunnel in front of an HTTPS server with the same routes. Its data comes from /standin-data.json; what the
// app changes (users, histories, recordings, SMS codes, uploads) lives in memory until reset().
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {
    private static StandInServer shared;

    /** Starts the server on first call; on every call points http.proxyHost/http.proxyPort at it, and https.* at its tunnel. */
    public static synchronized StandInServer shared() {
        if (shared == null) shared = new StandInServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(shared.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(shared.tunnel.getLocalPort()));
        return shared;
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String[] USER_FIELDS = {"uid", "username", "sex", "realname", "avater", "mobile", "role"};

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final HttpsServer tls;
    private final ServerSocket tunnel;

    // from the data file
    private JsonObject data;
    private final Map<String, JsonObject> books = new LinkedHashMap<>();   // in id order
    private final Map<String, JsonObject> plans = new LinkedHashMap<>();
    private final List<JsonObject> users = new ArrayList<>();
    // what the app changes
    private final Map<String, List<JsonObject>> histories = new HashMap<>(); // newest first
    private final Map<String, List<JsonObject>> records = new HashMap<>();   // oldest first
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    private final Set<String> upTokens = new HashSet<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();     // uploads and speech, by path
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();      // requests, by path
    private final Map<String, byte[]> generated = new ConcurrentHashMap<>(); // images, tones, update file
    private final Set<String> refused = ConcurrentHashMap.newKeySet();         // paths that answer 500, for tests
    private final Set<String> blanked = ConcurrentHashMap.newKeySet();         // page ids served without an image, for tests
    private final Set<String> unsized = ConcurrentHashMap.newKeySet();         // paths that answer without a length

    private StandInServer() {
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        tls.setExecutor(server.getExecutor());
        tls.createContext("/", this::handle);
        tls.start();
        daemon(() -> {
            try {
                while (true) {
                    Socket client = tunnel.accept();
                    daemon(() -> connect(client));
                }
            } catch (IOException ignored) { }
        });
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "standin-tunnel");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * A key for the example hosts the app reaches over https, made once per JVM by keytool into a temporary
     * keystore that also becomes the JVM's trust store, as a device trusts the real server's certificate.
     */
    private static SSLContext tlsContext() {
        try {
            String store = System.getProperty("standin.keystore");
            if (store == null) {
                File f = File.createTempFile("standin", ".p12");
                f.delete();
                f.deleteOnExit();
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=standin", "-validity", "3650",
                        "-ext", "SAN=dns:app.example,dns:media.example", "-storetype", "PKCS12",
                        "-keystore", f.getPath(), "-storepass", "standin").redirectErrorStream(true).start();
                p.getInputStream().transferTo(OutputStream.nullOutputStream());
                if (p.waitFor() != 0) throw new IOException("keytool failed");
                store = f.getPath();
                System.setProperty("standin.keystore", store);
                System.setProperty("javax.net.ssl.trustStore", store);
                System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, "standin".toCharArray());
            // The first provider's TLS: under Robolectric that is Conscrypt, after which the JDK's own TLS fails.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("no TLS key for the stand-in", e);
        }
    }

    /** One CONNECT through the https proxy: answers 200, then pipes the bytes to the HTTPS server and back. */
    private void connect(Socket client) {
        try (client; Socket to = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int last = 0, c; (c = in.read()) != -1 && !(c == '\n' && last == '\n'); last = c == '\r' ? last : c) { }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = daemon(() -> pipe(in, to));
            pipe(to.getInputStream(), client);
            up.join();
        } catch (Exception ignored) { }
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) { }
    }

    public int port() { return server.getAddress().getPort(); }

    /** Reloads all state from standin-data.json, forgetting everything the app changed. */
    public synchronized void reset() {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin-data.json")) {
            if (in == null) throw new IllegalStateException("standin-data.json is not on the classpath");
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map<?, ?> m : List.of(books, plans, histories, records, smsCodes, files, hits)) m.clear();
        for (Collection<?> c : List.of(users, verified, upTokens, refused, blanked, unsized)) c.clear();
        List<JsonObject> bookList = objects(data.getAsJsonArray("books"));   // ids in numeric order
        bookList.sort(Comparator.comparing((JsonObject b) -> str(b, "id").length()).thenComparing(b -> str(b, "id")));
        for (JsonObject b : bookList) books.put(str(b, "id"), b);
        for (JsonObject p : objects(data.getAsJsonArray("plans"))) plans.put(str(p, "id"), p);
        users.addAll(objects(data.getAsJsonArray("users")));
    }

    /** The SMS stand-in's "phone": the last code sent to that mobile, or null. */
    public synchronized String lastSmsCode(String mobile) { return smsCodes.get(mobile); }

    /** A copy of the stored user (by mobile or username), or null. */
    public synchronized JsonObject user(String mobileOrUsername) {
        JsonObject u = findUser(mobileOrUsername);
        return u == null ? null : u.deepCopy();
    }

    /** The stored recordings {bookid,pid,type,url} of that user, oldest first. */
    public synchronized List<JsonObject> recordings(String uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : records.getOrDefault(uid, List.of())) {
            out.add(obj("bookid", str(r, "bookid"), "pid", str(r, "pid"), "type", str(r, "type"),
                    "url", str(r, "url")));
        }
        return out;
    }

    /** How many requests this path has had since the last reset. */
    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** Until the next reset, requests for this path fail with a server error, as when the server is down. */
    public void refuse(String path) {
        refused.add(path);
    }

    /** Until the next reset, this page (e.g. "101_3") is served with an empty image URL. */
    public void blank(String pageId) {
        blanked.add(pageId);
    }

    /** Until the next reset, a book with this id and number of pages is served beside the data file's. */
    public synchronized void book(String id, int pages) {
        books.put(id, obj("id", id, "pages", pages));
    }

    /** Until the next reset, requests for this path get an empty answer of unknown length (chunked). */
    public void unsized(String path) {
        unsized.add(path);
    }

    /** Bytes uploaded or made (speech) and kept under that path, or null. */
    public byte[] stored(String path) {
        byte[] b = files.get(path.startsWith("/") ? path : "/" + path);
        return b == null ? null : b.clone();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path == null || path.isEmpty()) path = "/";
            hits.merge(path, 1, Integer::sum);
            String route = path.toLowerCase(Locale.ROOT);
            if (refused.contains(path)) {
                sendJson(ex, 500, fail("服务器错误"));
            } else if (unsized.contains(path)) {
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().close();
            } else if (route.equals("/upload")) {
                upload(ex);
            } else if (route.startsWith("/api/")) {
                Map<String, String> p = params(ex.getRequestURI().getRawQuery());
                p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                JsonObject answer;
                synchronized (this) {
                    answer = api(route, p);
                }
                if (answer == null) sendJson(ex, 404, fail("接口不存在"));
                else sendJson(ex, 200, answer);
            } else {
                serveFile(ex, path);
            }
        } catch (Exception e) {   // a fault of the stand-in itself: show it, answer 500 if still possible
            e.printStackTrace();
            try { sendJson(ex, 500, fail("服务器错误: " + e)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private JsonObject api(String route, Map<String, String> p) {
        switch (route) {
            case "/api/cat/tree": {
                JsonElement tree = data.getAsJsonObject("categories").get(p.get("group_id"));
                return ok(tree == null ? new JsonArray() : tree.deepCopy());
            }
            case "/api/huiben/getdata": return bookList(p);
            case "/api/huiben/getdetail": return detail(p.get("id"), p.get("uid"));
            case "/api/huiben/getdetail_nouid": return detail(p.get("id"), "");
            case "/api/huiben/get_book_detail": {
                JsonObject book = bookFor(p.get("id"));
                if (book == null) return fail("书本不存在");
                return ok(obj("huiben", pages(book)));
            }
            case "/api/history/save": return saveHistory(p);
            case "/api/history/list": return ok(page(histories.getOrDefault(p.get("uid"), List.of()), p));
            case "/api/user/login": {
                JsonObject u = findUser(p.get("username"));
                if (u == null) return fail("用户不存在");
                if (!str(u, "password").equals(p.get("password"))) return fail("密码错误");
                return loggedIn(u);
            }
            case "/api/sms/send": return sendSms(p);
            case "/api/sms/check": {
                String mobile = p.get("mobile"), code = smsCodes.get(mobile);
                if (code == null || !code.equals(p.get("code"))) return fail("验证码错误");
                smsCodes.remove(mobile);
                verified.add(mobile);
                return done("验证成功");
            }
            case "/api/user/quick_login": {
                String mobile = p.get("mobile");
                if (!verified.remove(mobile)) return fail("请先验证手机号");
                JsonObject u = userBy("mobile", mobile);
                return u == null ? fail("该手机号未注册") : loggedIn(u);
            }
            case "/api/user/reg": return register(p);
            case "/api/user/edit_passw": {
                String mobile = p.get("mobile"), uid = p.get("uid");
                if (!verified.remove(mobile)) return fail("请先验证手机号");
                JsonObject u = userBy("mobile", mobile);
                if (u == null || (!uid.isEmpty() && !uid.equals(str(u, "uid")))) return fail("用户不存在");
                u.addProperty("password", p.get("password"));
                return done("修改成功");
            }
            case "/api/user/edit": {
                JsonObject u = userBy("uid", p.get("uid"));
                if (u == null) return fail("用户不存在");
                u.addProperty("avater", p.get("avater"));
                return done("修改成功");
            }
            case "/api/huiben/record": return saveRecord(p);
            case "/api/record/list": return recordList(p);
            case "/api/record/del": {
                Set<String> ids = new HashSet<>();
                for (String id : p.get("bookid").split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
                List<JsonObject> list = records.get(p.get("uid"));
                if (list != null) list.removeIf(r -> ids.contains(str(r, "bookid")));
                return done("删除成功");
            }
            case "/api/qiniu/uptoken": {
                String token = Media.md5hex(random.nextLong() + ":" + System.nanoTime());
                upTokens.add(token);
                return obj("uptoken", token);
            }
            case "/api/yuyin/create": {
                String text = p.get("text");
                if (text.trim().isEmpty()) return fail("内容为空");
                String path = "/yuyin/" + Media.md5hex(text) + ".wav";
                // Makes a WAV of short tones, one per character for at most 19 characters, rather
                // than the synthesized speech a real speech service returns; the same text always
                // gives the same path, so asking again overwrites the kept file.
                files.put(path, Media.speech(text));
                return obj("status", 1, "data", path);
            }
            case "/api/version/get_version_updata": {
                JsonObject v = data.getAsJsonObject("version").deepCopy();
                v.remove("size");
                return ok(v);
            }
            default: return null;
        }
    }

    // ---------------------------------------------------------------- books and plans

    /** The book itself, or a plan's book. */
    private JsonObject bookFor(String id) {
        JsonObject plan = plans.get(id);
        return books.get(plan != null ? str(plan, "book") : id);
    }

    private static String cover(JsonObject book) { return "http://img.example/cover/" + str(book, "id") + ".jpg"; }

    private static JsonObject bookOdata(JsonObject b) {
        return obj("id", str(b, "id"), "title", str(b, "title"), "url", cover(b));
    }

    private JsonArray pages(JsonObject book) {
        JsonArray pages = new JsonArray();
        String id = str(book, "id");
        for (int n = 1; n <= book.get("pages").getAsInt(); n++) {
            String pid = id + "_" + n;
            pages.add(obj("id", pid, "img", blanked.contains(pid) ? "" : "http://img.example/page/" + pid + ".jpg",
                    "mp3", "http://media.example/mp3/" + pid + ".mp3"));
        }
        return pages;
    }

    private JsonObject bookList(Map<String, String> p) {
        String name = p.get("name"), cid = p.get("cid").trim();
        int dot = cid.indexOf('.');
        String cat = dot < 0 ? cid : cid.substring(0, dot), sub = dot < 0 ? "" : cid.substring(dot + 1);
        List<JsonObject> entries = new ArrayList<>();
        Set<String> planBooks = new HashSet<>();
        for (JsonObject plan : plans.values()) {
            JsonObject book = books.get(str(plan, "book"));
            if (book == null) continue;
            planBooks.add(str(book, "id"));
            if (matches(book, name, cat, sub)) {
                entries.add(obj("id", str(plan, "id"), "type", "fangan", "odata", bookOdata(book)));
            }
        }
        for (JsonObject book : books.values()) {
            if (!planBooks.contains(str(book, "id")) && matches(book, name, cat, sub)) {
                entries.add(obj("id", str(book, "id"), "type", "putong", "odata", bookOdata(book)));
            }
        }
        return ok(page(entries, p));
    }

    private static boolean matches(JsonObject book, String name, String cat, String sub) {
        return str(book, "title").contains(name)
                && (cat.isEmpty() || cat.equals(str(book, "cid")))
                && (sub.isEmpty() || sub.equals(str(book, "sub")));
    }

    private JsonObject detail(String id, String uid) {
        JsonObject plan = plans.get(id);
        JsonObject book = plan == null ? null : books.get(str(plan, "book"));
        if (book == null) return fail("书本不存在");
        JsonArray config = plan.getAsJsonArray("config").deepCopy();
        for (JsonElement e : config) {
            for (JsonElement q : e.getAsJsonObject().getAsJsonArray("questions")) {
                JsonObject question = q.getAsJsonObject();
                ensureLists(question, "audios", "name", "src", "imgssrc");
                ensureLists(question, "imgs", "name", "src", "group");
                ensureLists(question, "videos", "name", "src");
                JsonObject rec = uid.isEmpty() ? null : findRecord(uid, id, str(question, "id"));
                if (rec != null) question.addProperty("url", str(rec, "url"));
            }
        }
        JsonArray tuijian = new JsonArray();
        for (JsonElement t : plan.getAsJsonArray("tuijian")) {
            JsonObject b = books.get(t.getAsString());
            if (b != null) tuijian.add(obj("id", str(b, "id"), "url", cover(b)));
        }
        if (!uid.isEmpty()) pushHistory(uid, id, "fangan", str(book, "title"), cover(book));
        return ok(obj("info", str(book, "title"), "suggest", str(plan, "suggest"),
                "odata", obj("huiben", pages(book)), "config", config, "tuijian", tuijian));
    }

    private static void ensureLists(JsonObject question, String key, String... lists) {
        if (!question.has(key) || !question.get(key).isJsonObject()) question.add(key, new JsonObject());
        JsonObject o = question.getAsJsonObject(key);
        for (String l : lists) if (!o.has(l) || !o.get(l).isJsonArray()) o.add(l, new JsonArray());
    }

    // ---------------------------------------------------------------- history and recordings

    private JsonObject saveHistory(Map<String, String> p) {
        String id = p.get("id"), uid = p.get("uid");
        if (uid.isEmpty() || id.isEmpty()) return fail("参数错误");
        JsonObject book = bookFor(id);
        String title = p.get("book_title"), url = p.get("fengmian"), type = p.get("book_type");
        if (title.isEmpty() && book != null) title = str(book, "title");
        if (url.isEmpty() && book != null) url = cover(book);
        if (type.isEmpty()) type = plans.containsKey(id) ? "fangan" : "putong";
        pushHistory(uid, id, type, title, url);
        return done("保存成功");
    }

    private void pushHistory(String uid, String id, String type, String title, String url) {
        List<JsonObject> list = histories.computeIfAbsent(uid, k -> new ArrayList<>());
        list.removeIf(h -> id.equals(str(h, "id")));
        list.add(0, obj("id", id, "type", type, "odata", obj("title", title, "update_time", now(), "url", url)));
    }

    private JsonObject findRecord(String uid, String bookid, String pid) {
        for (JsonObject r : records.getOrDefault(uid, List.of())) {
            if (bookid.equals(str(r, "bookid")) && pid.equals(str(r, "pid"))) return r;
        }
        return null;
    }

    private JsonObject saveRecord(Map<String, String> p) {
        String uid = p.get("uid"), bookid = p.get("bookid"), pid = p.get("pid");
        if (uid.isEmpty() || bookid.isEmpty()) return fail("参数错误");
        List<JsonObject> list = records.computeIfAbsent(uid, k -> new ArrayList<>());
        list.removeIf(r -> bookid.equals(str(r, "bookid")) && pid.equals(str(r, "pid")));
        list.add(obj("bookid", bookid, "pid", pid, "type", p.get("type"), "url", p.get("url"), "time", now()));
        return done("保存成功");
    }

    private JsonObject recordList(Map<String, String> p) {
        List<JsonObject> list = records.getOrDefault(p.get("uid"), List.of());
        Map<String, JsonObject> byBook = new LinkedHashMap<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject r = list.get(i);
            String bookid = str(r, "bookid");
            if (byBook.containsKey(bookid)) continue;
            JsonObject book = bookFor(bookid);
            byBook.put(bookid, obj("id", bookid, "odata", obj("title", str(book, "title"),
                    "update_time", str(r, "time"), "url", book == null ? "" : cover(book))));
        }
        return ok(page(new ArrayList<>(byBook.values()), p));
    }

    // ---------------------------------------------------------------- users and SMS

    private JsonObject findUser(String name) {
        if (name == null || name.isEmpty()) return null;
        for (JsonObject u : users) if (name.equals(str(u, "username")) || name.equals(str(u, "mobile"))) return u;
        return null;
    }

    private JsonObject userBy(String field, String value) {
        for (JsonObject u : users) if (!value.isEmpty() && value.equals(str(u, field))) return u;
        return null;
    }

    private static JsonObject loggedIn(JsonObject u) {
        JsonObject d = new JsonObject();
        for (String k : USER_FIELDS) d.addProperty(k, str(u, k));
        return obj("status", 1, "info", "登录成功", "data", d);
    }

    private JsonObject sendSms(Map<String, String> p) {
        String mobile = p.get("mobile"), token = p.get("token"), time = p.get("token_time");
        if (mobile.isEmpty()) return fail("请输入手机号");
        JsonObject sms = data.getAsJsonObject("sms");
        boolean fresh = Math.abs(System.currentTimeMillis() / 1000 - number(time, 0)) <= 600;
        boolean good = token.equalsIgnoreCase(Media.md5hex(str(sms, "key") + "tt" + time))
                || token.equalsIgnoreCase(Media.md5hex(str(sms, "salt") + time));
        if (!fresh || !good) return fail("token错误");
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(mobile, code);
        // The code is only kept in memory and printed to standard output, unlike a real SMS
        // gateway, which delivers it to the phone as a text message; it can be read back through
        // lastSmsCode until it is checked or the server is reset.
        System.out.println("[sms] " + mobile + ": " + code);
        return done("发送成功");
    }

    private JsonObject register(Map<String, String> p) {
        String mobile = p.get("mobile");
        if (!verified.remove(mobile)) return fail("请先验证手机号");
        if (findUser(mobile) != null) return fail("该手机号已注册");
        long next = users.stream().mapToLong(u -> number(str(u, "uid"), 0)).max().orElse(0) + 1;
        users.add(obj("uid", Long.toString(next), "username", mobile, "password", p.get("password"),
                "mobile", mobile, "sex", "", "realname", "", "avater", "", "role", "1"));
        return done("注册成功");
    }

    // ---------------------------------------------------------------- files

    private void upload(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        boolean valid;
        synchronized (this) {
            valid = upTokens.contains(q.get("token"));
        }
        if (!valid) {
            sendJson(ex, 401, obj("error", "bad token"));
            return;
        }
        String hash = Media.md5hex(body), key = q.get("key").isEmpty() ? hash : q.get("key");
        // Uploads live only in this in-memory map, and reset() clears them; unlike durable file
        // storage, nothing outlasts the JVM.
        files.put(key.startsWith("/") ? key : "/" + key, body);
        sendJson(ex, 200, obj("key", key, "hash", hash));
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod(), lower = path.toLowerCase(Locale.ROOT);
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        if (!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("HEAD")) {
            sendJson(ex, 404, fail("接口不存在"));
            return;
        }
        byte[] kept = files.get(path);
        if (kept != null) {
            Media.send(ex, kept, Media.typeOf(path));
        } else if (lower.startsWith("/download/") && lower.endsWith(".apk")) {
            int size;
            synchronized (this) {
                JsonElement s = data.getAsJsonObject("version").get("size");
                size = s == null ? 300000 : s.getAsInt();
            }
            // The update file is pseudo-random bytes of the size in the data file's version entry
            // (300000 when it names none), not an installable package as a real update download
            // would be.
            Media.send(ex, generated.computeIfAbsent("apk:" + size, k -> Media.apk(size)), Media.typeOf(lower));
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || query.startsWith("imageView2") || query.startsWith("vframe")) {
            boolean png = lower.endsWith(".png") && !query.startsWith("vframe");
            // Every image path, including cover and page URLs, gets a solid 400x300 picture whose
            // colour comes from the path's hash, unlike real file storage, which returns the
            // stored picture; a query starting with "vframe" gives a JPEG even for a .png path.
            byte[] img = generated.computeIfAbsent((png ? "png:" : "jpg:") + path, k -> Media.image(path, png));
            Media.send(ex, img, png ? "image/png" : "image/jpeg");
        } else if (lower.endsWith(".mp3")) {
            // An .mp3 path is answered with a generated one-second WAV tone labelled audio/wav,
            // not with MP3 data as real storage would serve.
            Media.send(ex, generated.computeIfAbsent("tone:" + path, k -> Media.tone(path)), "audio/wav");
        } else {
            sendJson(ex, 404, fail("文件不存在"));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Form/query parameters (UTF-8); a missing parameter reads as "". */
    private static Map<String, String> params(String raw) {
        Map<String, String> p = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                String v = super.get(key);
                return v == null ? "" : v;
            }
        };
        if (raw == null || raw.isEmpty()) return p;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                // malformed escape: skip the pair
            }
        }
        return p;
    }

    private static JsonObject page(List<JsonObject> all, Map<String, String> p) {
        long page = Math.min(Math.max(1, number(p.get("page"), 1)), Integer.MAX_VALUE);
        long limit = Math.min(number(p.get("limit"), 10), Integer.MAX_VALUE);
        if (limit < 1) limit = 10;
        JsonArray arr = new JsonArray();
        for (long i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) {
            arr.add(all.get((int) i).deepCopy());
        }
        return obj("data", arr);
    }

    private static long number(String s, long fallback) {
        try {
            return s.trim().isEmpty() ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static List<JsonObject> objects(JsonArray arr) {
        List<JsonObject> out = new ArrayList<>();
        if (arr != null) for (JsonElement e : arr) out.add(e.getAsJsonObject().deepCopy());
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A JSON object from key/value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    private static String now() { return TIME.format(LocalDateTime.now()); }

    private static JsonObject ok(JsonElement data) { return obj("status", 1, "data", data); }
    private static JsonObject done(String info) { return obj("status", 1, "info", info); }
    private static JsonObject fail(String info) { return obj("status", 0, "info", info); }
}
