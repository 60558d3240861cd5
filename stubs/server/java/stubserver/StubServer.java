/*
 * Stand-in for the app's own AI-writing backend, which cannot be had. Written only from the app's
 * callers (data/network/ApiService.kt, its DTOs' @SerializedName keys, data/repository/*, TokenManager)
 * and the contract in shared/notes/map-data.md section D. Everything lives in memory.
 *
 * - Paths under /api/v1/ (trailing slash optional), JSON envelope {code, message, data}.
 * - Request bodies may be gzip-encoded (Content-Encoding: gzip); they are inflated.
 * - Auth: "Authorization: Bearer <token>"; an unknown or missing token gets HTTP 401 {code:1002}.
 * - Each endpoint answers with the success code its app-side caller accepts (see CODES below).
 * - Async work (style extraction 0, generation 1, paragraph ops 2, titles 3) is polled through
 *   tasks/status: done:0 on the first poll, done:1 on a later one (or at once after completeAllTasks()).
 * - Generated text is assembled by Text.java from the request's own text; orders stay unpaid.
 *
 * Run on its own (from /work/main):
 *   javac -d /tmp/stubsrv -cp <gson-2.11.0.jar> stubs/server/java/stubserver/*.java
 *   java -cp <gson-2.11.0.jar>:/tmp/stubsrv stubserver.StubServer 8000
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

public final class StubServer {

    // ================================================================ state (public for tests)

    public static final class User {
        public int id, type;
        public String tel = "", did = "", name = "", vtime = "", refreshToken = "";
        public final List<String> tokens = new ArrayList<>();
        public long usedChars;
        public String toString() { return "User#" + id + "{tel=" + tel + ", did=" + did + ", type=" + type + ", tokens=" + tokens + "}"; }
    }

    public static final class Profile {
        public int id, userId, isSample;
        public String name = "", description = "", color = "", ctime = "", mtime = "";
    }

    public static final class Essay {
        public int id, profileId, userId, styleId, done, isSave = 1;
        public String title = "", content = "", ctime = "", mtime = "", rule = "", spec = "", cot = "";
    }

    public static final class Material {
        public int id, userId, profileId;
        public String title = "", content = "", ctime = "", mtime = "";
    }

    public static final class Paragraph {
        public int id, opType, hasPending, done;
        public Integer index, tendency;
        public String oldContent = "", hash = "", newContent = "", extraRule = "", offset = "";
    }

    public static final class Article {
        public int id, userId, profileId, styleGroup, done, versionNo, isFree, isImported, materialMode, scope = 1, tendency = 1;
        public String draftTitle = "", title = "", draftContent = "", content = "", extraRule = "", ctime = "", mtime = "";
        public List<Integer> refIds = new ArrayList<>(), materialIds = new ArrayList<>();
        public Integer paragraphDone, titleDone, paragraphId;
        public Paragraph paragraph;
        public List<String> titles = new ArrayList<>();
        public boolean titleRunning;
    }

    public static final class Order {
        public String orderNo = "", payAmount = "", tradeNo = "", ctime = "", tel = "";
        public int packageId, payChannel, payStatus = 1, userId, type;
        public long addQuota;
    }

    public static final class Feedback {
        public int id, userId, userType, isRead, senderId;
        public String content = "", ctime = "", mtime = "";
    }

    public static final class Notice {
        public int id, targetUser;
        public String title = "", content = "", publishTime = "", expireTime = "";
    }

    /** One received request: method, path with query, Authorization header, decoded body. */
    public static final class Recorded {
        public final String method, path, authorization, body;
        Recorded(String m, String p, String a, String b) { method = m; path = p; authorization = a; body = b; }
        public String toString() { return method + " " + path + " auth=" + authorization + " body=" + body; }
    }

    private static final class Task {
        int type, owner, polls, done;
        String target;
        Integer opType;
        boolean fail;
        Function<Boolean, Integer> finish;
    }

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http, code;
        ApiError(int http, int code, String msg) { super(msg); this.http = http; this.code = code; }
    }

    private static final class Req {
        String method, path, token;
        Map<String, String> q = new HashMap<>();
        JsonObject b = new JsonObject();
        User user;
        String[] v;
        String message = "success";
    }

    private interface H { Object run(Req r) throws Exception; }

    private record Route(String method, Pattern pattern, String name, boolean open, H h) {}

    /**
     * Success code per route name, as the app's own caller checks it. Most callers use
     * RetrofitClient.safeApiCall's default (code == 0). The callers of these routes were written to
     * check code == 200 (regenerate, diagnose, PUT points, paragraph regenerate/insert, PUT content),
     * HttpStatusCode.Success (= 200) || 2101 (paragraph discard), or 0 || 200..299 (regenerate-text,
     * like insert-text); they get 200. Any other route gets 0. Tests may change the map.
     */
    private final Map<String, Integer> codes = new HashMap<>(Map.of(
        "regenerate", 200, "diagnose", 200, "points", 200, "paragraphRegenerate", 200,
        "paragraphInsert", 200, "content", 200, "regenerateText", 200, "paragraphDiscard", 200));

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String[] COLORS = {"#4F7CFF", "#2BB673", "#F5A623", "#E8556D", "#8E6CEF", "#19A7CE"};
    private static final Object[][] PLANS = {{1, "月度", 1_000_000L, "29.90", 30}, {2, "季度", 3_000_000L, "79.90", 90}, {3, "年度", 12_000_000L, "268.00", 365}};

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final List<Route> routes = new ArrayList<>();
    private final List<Recorded> requests = new ArrayList<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<Integer, Profile> profiles = new LinkedHashMap<>();
    private final Map<Integer, Essay> essays = new LinkedHashMap<>();
    private final Map<Integer, Material> materials = new LinkedHashMap<>();
    private final Map<Integer, Article> articles = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Feedback> feedback = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<String, String> extracted = new HashMap<>();
    private int lastId;
    private boolean failNext, autoComplete;
    private String model = "auto";
    private final Profile systemProfile;
    private final Essay systemEssay;
    private HttpServer http;
    private ExecutorService executor;

    public StubServer() {
        systemProfile = new Profile();
        systemProfile.id = nextId();
        systemProfile.name = "系统示例文风";
        systemProfile.description = "内置的参考文风，供自由写作使用";
        systemProfile.isSample = 1;
        systemProfile.color = COLORS[0];
        systemProfile.ctime = systemProfile.mtime = now();
        profiles.put(systemProfile.id, systemProfile);
        systemEssay = new Essay();
        systemEssay.id = nextId();
        systemEssay.profileId = systemProfile.id;
        systemEssay.title = "灯下读书";
        systemEssay.content = "小时候家里没有台灯，我总是趴在饭桌上，借着屋顶那盏昏黄的灯泡读书。\n"
            + "那时读得最多的是借来的旧杂志，纸页发脆，边角卷起，可每一篇故事都让我着迷。母亲常催我早点睡，我嘴上答应，手里的书却舍不得放下。\n"
            + "后来上了中学，学校有了图书馆。我第一次知道，原来书可以按类别排得整整齐齐，一排一排望不到头。每周三下午，我都会在那里待到闭馆。\n"
            + "读书让我明白，世界比眼前的村子大得多。书里的人物教会我勇敢，也教会我在失意时安静下来，慢慢想清楚自己要什么。\n"
            + "如今我有了明亮的台灯，书架也换成了整面墙。可每当夜深翻开一本书，我仍会想起那盏昏黄的灯泡，想起那个舍不得合上书的孩子。";
        systemEssay.ctime = systemEssay.mtime = now();
        applyStyle(systemEssay);
        essays.put(systemEssay.id, systemEssay);
        registerRoutes();
    }

    // ================================================================ lifecycle

    public synchronized void start() throws IOException { start(0); }

    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/v1/"; }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println(s.baseUrl());
    }

    // ================================================================ test hooks

    /** Every pending async task reports done:1 (or -2 if marked to fail) from now on. */
    public synchronized void completeAllTasks() { for (Task t : tasks.values()) finish(t); }

    /** When on, tasks finish as soon as they are submitted. */
    public synchronized void setAutoCompleteTasks(boolean on) { autoComplete = on; }

    /** The next submitted async task ends with done:-2. */
    public synchronized void failNextTask() { failNext = true; }

    public synchronized int pendingTaskCount() { return (int) tasks.values().stream().filter(t -> t.done == 0).count(); }

    public synchronized void expireToken(String token) { User u = tokens.remove(token); if (u != null) u.tokens.remove(token); }

    public synchronized void invalidateAllTokens() { tokens.clear(); for (User u : users.values()) u.tokens.clear(); }

    /** Removes a user (as if the server lost the account): its tokens then get 401 {code:1002}. */
    public synchronized void forgetUser(int userId) { User u = users.remove(userId); if (u != null) u.tokens.forEach(tokens::remove); }

    /** Mutable map route name -> success code (e.g. "diagnose" -> 200, default 0 when absent). */
    public synchronized Map<String, Integer> successCodes() { return codes; }

    public synchronized List<User> users() { return new ArrayList<>(users.values()); }

    public synchronized List<Recorded> requests() { return new ArrayList<>(requests); }

    public synchronized List<Recorded> requestsTo(String pathPart) {
        return requests.stream().filter(x -> x.path.contains(pathPart)).collect(Collectors.toList());
    }

    public synchronized void clearRequests() { requests.clear(); }

    public synchronized String lastSmsCode(String tel) { return smsCodes.get(tel); }

    public synchronized List<Profile> profiles() { return new ArrayList<>(profiles.values()); }

    public synchronized List<Essay> essays() { return new ArrayList<>(essays.values()); }

    public synchronized List<Article> articles() { return new ArrayList<>(articles.values()); }

    public synchronized List<Material> materials() { return new ArrayList<>(materials.values()); }

    public synchronized List<Order> orders() { return new ArrayList<>(orders.values()); }

    public synchronized List<Feedback> feedback() { return new ArrayList<>(feedback); }

    public synchronized Notice addNotice(String title, String content) {
        Notice n = new Notice();
        n.id = nextId(); n.title = title; n.content = content; n.publishTime = now();
        n.expireTime = LocalDateTime.now().plusDays(30).format(ISO);
        notices.add(n);
        return n;
    }

    public synchronized int systemProfileId() { return systemProfile.id; }

    public synchronized int systemEssayId() { return systemEssay.id; }

    // ================================================================ HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int http = 200;
        JsonObject env;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
            if (enc != null && enc.toLowerCase().contains("gzip")) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) { raw = in.readAllBytes(); }
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            URI uri = ex.getRequestURI();
            String rawPath = uri.getRawPath();
            synchronized (this) {
                requests.add(new Recorded(ex.getRequestMethod(), rawPath + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()), auth, body));
                Req r = new Req();
                r.method = ex.getRequestMethod().toUpperCase();
                String p = rawPath.startsWith("/api/v1/") ? rawPath.substring(8) : rawPath.replaceFirst("^/+", "");
                r.path = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
                if (uri.getRawQuery() != null) for (String kv : uri.getRawQuery().split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) r.q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
                }
                try { if (body.strip().startsWith("{")) r.b = JsonParser.parseString(body).getAsJsonObject(); } catch (RuntimeException bad) { /* left empty: handlers report missing fields */ }
                if (auth != null && auth.startsWith("Bearer ")) r.token = auth.substring(7).strip();
                env = dispatch(r);
                http = env.remove("_http").getAsInt();
            }
        } catch (Exception e) {
            http = 500;
            env = envelope(500, "服务器内部错误: " + e, null);
        }
        byte[] out = gson.toJson(env).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(http, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private JsonObject dispatch(Req r) {
        boolean pathKnown = false;
        for (Route rt : routes) {
            Matcher m = rt.pattern.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!rt.method.equals(r.method)) continue;
            r.v = new String[m.groupCount()];
            for (int i = 0; i < r.v.length; i++) r.v[i] = dec(m.group(i + 1));
            JsonObject env;
            try {
                r.user = r.token == null ? null : tokens.get(r.token);
                if (r.user != null && !users.containsKey(r.user.id)) r.user = null;
                if (!rt.open && r.user == null) throw new ApiError(401, 1002, "登录状态已失效，请重新登录");
                Object data = rt.h.run(r);
                env = envelope(codes.getOrDefault(rt.name, 0), r.message, data);
                env.addProperty("_http", 200);
            } catch (ApiError e) {
                env = envelope(e.code, e.getMessage(), null);
                env.addProperty("_http", e.http);
            } catch (Exception e) {
                env = envelope(4000, "请求参数错误: " + e.getMessage(), null);
                env.addProperty("_http", 400);
            }
            return env;
        }
        JsonObject env = envelope(pathKnown ? 4005 : 4004, pathKnown ? "方法不支持" : "接口不存在: " + r.path, null);
        env.addProperty("_http", pathKnown ? 405 : 404);
        return env;
    }

    private JsonObject envelope(int code, String message, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message == null ? "" : message);
        o.add("data", gson.toJsonTree(data));
        return o;
    }

    private void on(String method, String path, String name, boolean open, H h) {
        String re = path.replace("{id}", "(-?\\d+)").replace("{s}", "([^/]+)");
        routes.add(new Route(method, Pattern.compile(re), name, open, h));
    }

    private void get(String path, String name, H h) { on("GET", path, name, false, h); }
    private void post(String path, String name, H h) { on("POST", path, name, false, h); }
    private void put(String path, String name, H h) { on("PUT", path, name, false, h); }
    private void delete(String path, String name, H h) { on("DELETE", path, name, false, h); }

    // ================================================================ routes

    private void registerRoutes() {
        // ---- auth / account
        on("POST", "auth/register", "register", true, this::register);
        on("POST", "auth/login", "login", true, this::login);
        on("POST", "auth/sms/send", "sms", true, r -> {
            String tel = s(r.b, "tel");
            if (!tel.matches("1\\d{10}")) throw bad("手机号格式不正确");
            String code = String.format("%06d", random.nextInt(1_000_000));
            smsCodes.put(tel, code);
            r.message = "验证码已发送";
            return o("code", code);
        });
        on("POST", "auth/login/phone", "phoneLogin", true, this::phoneLogin);
        post("auth/logout", "logout", r -> { expireToken(r.token); return null; });
        post("auth/cancel-account", "cancelAccount", r -> {
            if (!r.user.tel.isEmpty() && !s(r.b, "code", "sms_code", "verify_code").equals(smsCodes.get(r.user.tel))) throw new ApiError(200, 1003, "验证码错误");
            smsCodes.remove(r.user.tel);
            removeUserData(r.user.id);
            forgetUser(r.user.id);
            r.message = "账号已注销";
            return null;
        });
        post("auth/update-name", "updateName", r -> {
            String name = s(r.b, "name", "nickname").strip();
            if (name.isEmpty() || name.length() > 20) throw bad("昵称长度需为1-20个字符");
            r.user.name = name;
            return o("name", name);
        });

        // ---- style profiles
        get("profiles", "profiles", r -> profiles.values().stream().filter(p -> p.userId == r.user.id && p != systemProfile).map(this::profileJson).collect(Collectors.toList()));
        post("profiles", "createProfile", r -> {
            Profile p = new Profile();
            p.id = nextId(); p.userId = r.user.id; p.ctime = p.mtime = now();
            editProfile(p, r.b);
            p.color = s(r.b, "color").isEmpty() ? COLORS[p.id % COLORS.length] : color(s(r.b, "color"));
            profiles.put(p.id, p);
            return profileJson(p);
        });
        get("profiles/system", "systemProfile", r -> o("profile_id", systemProfile.id, "article_id", systemEssay.id, "article_style_id", systemEssay.styleId));
        get("profiles/{id}", "profile", r -> profileJson(profile(r, id(r, 0))));
        put("profiles/{id}", "updateProfile", r -> { Profile p = ownProfile(r, id(r, 0)); editProfile(p, r.b); p.mtime = now(); return profileJson(p); });
        put("profiles/{id}/color", "profileColor", r -> { Profile p = ownProfile(r, id(r, 0)); p.color = color(s(r.b, "color")); return o("id", p.id, "color", p.color); });
        delete("profiles/{id}", "deleteProfile", r -> {
            Profile p = ownProfile(r, id(r, 0));
            profiles.remove(p.id);
            essays.values().removeIf(e -> e.profileId == p.id);
            articles.values().removeIf(a -> a.profileId == p.id && a.userId == r.user.id);
            return null;
        });

        // ---- sample essays
        get("articles", "essays", r -> {
            int pid = qi(r, "profile_id", 0);
            return essays.values().stream().filter(e -> pid == 0 ? e.userId == r.user.id && e.profileId != systemProfile.id : e.profileId == pid && visible(r, e))
                .sorted(Comparator.comparingInt((Essay e) -> -e.id)).map(this::essayJson).collect(Collectors.toList());
        });
        post("articles", "createEssay", r -> {
            Profile p = ownProfile(r, i(r.b, 0, "profile_id"));
            String content = s(r.b, "content");
            if (content.isBlank()) throw bad("范文内容不能为空");
            Essay e = new Essay();
            e.id = nextId(); e.userId = r.user.id; e.profileId = p.id; e.title = s(r.b, "title").strip(); e.content = content;
            e.isSave = i(r.b, 1, "is_save"); e.ctime = e.mtime = now();
            essays.put(e.id, e);
            extract(r, e);
            return essayJson(e);
        });
        get("articles/{id}", "essay", r -> essayJson(essay(r, id(r, 0))));
        delete("articles/{id}", "deleteEssay", r -> { Essay e = ownEssay(r, id(r, 0)); essays.remove(e.id); return null; });
        post("articles/{id}/re-extract", "reExtract", r -> { Essay e = ownEssay(r, id(r, 0)); extract(r, e); return essayJson(e); });
        get("articles/{id}/title", "essayTitle", r -> { Essay e = essay(r, id(r, 0)); return o("article_id", e.id, "title", e.title); });
        get("articles/{id}/style", "essayStyle", r -> {
            Essay e = essay(r, id(r, 0));
            return o("article_id", e.id, "article_style_id", e.styleId, "done", e.done, "rule", e.rule, "spec", e.spec, "cot", e.cot);
        });
        get("articles/{id}/generated-articles", "essayArticles", r -> {
            int eid = essay(r, id(r, 0)).id;
            return mine(r).stream().filter(a -> a.refIds.contains(eid)).map(this::articleJson).collect(Collectors.toList());
        });

        // ---- materials
        get("materials", "materials", r -> materials.values().stream().filter(m -> m.userId == r.user.id).map(this::materialJson).collect(Collectors.toList()));
        post("materials", "createMaterial", r -> {
            String content = s(r.b, "content");
            if (content.isBlank()) throw bad("素材内容不能为空");
            Material m = new Material();
            m.id = nextId(); m.userId = r.user.id; m.profileId = i(r.b, 0, "profile_id"); m.content = content;
            m.title = s(r.b, "title").isBlank() ? Text.titleOf(content) : s(r.b, "title").strip();
            m.ctime = m.mtime = now();
            materials.put(m.id, m);
            return materialJson(m);
        });
        delete("materials/{id}", "deleteMaterial", r -> {
            Material m = materials.get(id(r, 0));
            if (m == null || m.userId != r.user.id) throw notFound("素材不存在");
            materials.remove(m.id);
            return null;
        });

        // ---- generated articles: fixed paths first (they would match generate/{id}/...)
        get("generate/recent", "recent", this::recent);
        get("generate", "generated", r -> latestPerGroup(r).stream().filter(a -> qi(r, "profile_id", 0) == 0 || a.profileId == qi(r, "profile_id", 0)).map(this::articleJson).collect(Collectors.toList()));
        post("generate", "generate", r -> generate(r, null));
        post("generate/draft", "draft", r -> {
            Article a = newArticle(r, null);
            a.done = 1; a.content = "";
            return generateJson(a);
        });
        post("generate/import", "import", r -> {
            String content = s(r.b, "content");
            if (content.isBlank()) throw bad("导入内容不能为空");
            Article a = new Article();
            a.id = nextId(); a.userId = r.user.id; a.profileId = i(r.b, 0, "profile_id"); a.styleGroup = nextId(); a.versionNo = 1;
            a.content = content; a.title = s(r.b, "title").isBlank() ? Text.titleOf(content) : s(r.b, "title").strip(); a.draftTitle = a.title;
            a.refIds = ints(r.b, "article_ids"); a.done = 1; a.isImported = 1; a.isFree = 1; a.ctime = a.mtime = now();
            articles.put(a.id, a);
            return o("generate_article_style_id", a.styleGroup, "generate_article_id", a.id, "title", a.title, "is_imported", 1);
        });
        post("generate/title/recommend", "titleRecommend", r -> {
            Article a = ready(r, art(r, gaId(r)));
            if (a.titleRunning) throw new ApiError(409, 4009, "已有标题生成任务进行中");
            a.titleRunning = true; a.titleDone = 0; a.titles = new ArrayList<>();
            submit(r, 3, a.id, null, fail -> {
                a.titleRunning = false;
                if (fail) { a.titleDone = -2; return -2; }
                List<String> t = Text.titles(a.content, 6);
                t.remove(Text.stripPunct(a.title));
                a.titles = t.size() > 5 ? t.subList(0, 5) : t;
                a.titleDone = 1;
                return 1;
            });
            return o("generate_title_id", nextId(), "generate_article_id", a.id);
        });
        get("generate/title/pending", "titlePending", r -> {
            Article a = art(r, qi(r, "generate_article_id", 0));
            return o("has_pending", !a.titleRunning && !a.titles.isEmpty() ? 1 : 0, "titles", a.titles);
        });
        post("generate/title/done", "titleAdopt", r -> {
            Article a = art(r, gaId(r));
            String t = s(r.b, "title").strip();
            if (t.isEmpty()) throw bad("标题不能为空");
            a.title = t; a.titles = new ArrayList<>(); a.titleDone = null; a.mtime = now();
            r.message = "标题已更新";
            return titleJson(a);
        });
        post("generate/title/discard", "titleDiscard", r -> { Article a = art(r, qi(r, "generate_article_id", 0)); a.titles = new ArrayList<>(); a.titleDone = null; return null; });
        post("generate/paragraph/regenerate", "paragraphRegenerate", r -> paragraphOp(r, 1));
        post("generate/paragraph/insert", "paragraphInsert", r -> paragraphOp(r, 2));
        post("generate/paragraph/insert-text", "insertText", r -> paragraphOp(r, 3));
        post("generate/paragraph/regenerate-text", "regenerateText", r -> paragraphOp(r, 4));
        get("generate/paragraph/pending", "paragraphPending", r -> {
            Article a = art(r, qi(r, "generate_article_id", 0));
            return a.paragraph == null ? paragraphJson(new Paragraph()) : paragraphJson(a.paragraph);
        });
        post("generate/paragraph/done", "paragraphDone", r -> {
            Article a = art(r, qi(r, "generate_article_id", 0));
            if (a.paragraph == null || a.paragraph.hasPending != 1) throw new ApiError(200, 4007, "没有待确认的段落结果");
            applyParagraph(a, a.paragraph);
            a.paragraph = null; a.paragraphDone = null;
            touch(a);
            r.message = "已应用";
            return o("id", a.id, "mtime", a.mtime);
        });
        post("generate/paragraph/discard", "paragraphDiscard", r -> {
            Article a = art(r, qi(r, "generate_article_id", 0));
            tasks.remove("2:" + a.id);
            a.paragraph = null; a.paragraphDone = null;
            r.message = "已放弃";
            return null;
        });
        get("generate/style/{id}/versions", "versions", r -> group(r, id(r, 0)).stream().map(this::versionJson).collect(Collectors.toList()));
        get("generate/style/{id}/version-count", "versionCount", r -> o("generate_article_style_id", id(r, 0), "version_count", group(r, id(r, 0)).size()));
        get("generate/{id}/detail", "detail", r -> detailJson(art(r, id(r, 0))));
        get("generate/{id}/materials", "articleMaterials", r -> art(r, id(r, 0)).materialIds.stream().map(materials::get).filter(m -> m != null).map(this::materialJson).collect(Collectors.toList()));
        get("generate/{id}", "article", r -> articleJson(art(r, id(r, 0))));
        post("generate/{id}/regenerate", "regenerate", r -> generate(r, art(r, id(r, 0))));
        delete("generate/{id}", "deleteArticle", r -> {
            Article a = art(r, id(r, 0));
            List<Article> gone = "1".equals(r.q.get("cascade")) ? group(r, a.styleGroup) : List.of(a);
            for (Article g : gone) { articles.remove(g.id); tasks.keySet().removeIf(k -> k.endsWith(":" + g.id) && !k.startsWith("0:")); }
            return null;
        });
        post("generate/{id}/extract-points", "extractPoints", r -> {
            Article a = ready(r, art(r, id(r, 0)));
            int type = qi(r, "type", 2);
            if (type < 0 || type > 3) throw bad("不支持的要点类型");
            String points = Text.extractPoints(a.content, type);
            if (points.isBlank()) points = Text.shortContent(a.content);
            String key = a.id + ":" + type;
            boolean reused = points.equals(extracted.get(key));
            extracted.put(key, points);
            if (qi(r, "onlyshow", 0) == 0) a.draftContent = points;
            return o("generate_article_id", a.id, "draft_title", a.title, "draft_content", points, "reused", reused);
        });
        put("generate/{id}/points", "points", r -> { Article a = art(r, id(r, 0)); a.draftContent = s(r.b, "draft_content"); return null; });
        put("generate/{id}/title", "title", r -> {
            Article a = art(r, id(r, 0));
            String t = s(r.b, "title").strip();
            if (t.isEmpty()) throw bad("标题不能为空");
            a.title = t; a.mtime = now();
            return titleJson(a);
        });
        put("generate/{id}/content", "content", r -> {
            Article a = art(r, id(r, 0));
            a.content = s(r.b, "content");
            touch(a);
            return o("id", a.id, "mtime", a.mtime);
        });
        post("generate/{id}/diagnose", "diagnose", r -> {
            Article a = ready(r, art(r, id(r, 0)));
            JsonArray items = new JsonArray();
            for (String[] it : Text.diagnose(a.title, a.content)) items.add(o("index", items.size() + 1, "text", it[0], "scope", it[1]));
            String cat = s(r.b, "category"), type = s(r.b, "type");
            return o("generate_article_id", a.id, "article_md5", Text.md5(a.content), "category", cat.isEmpty() ? "综合检测" : cat, "type", type.isEmpty() ? "全文" : type, "items", items);
        });
        post("generate/{id}/paragraph/delete", "paragraphDelete", r -> {
            Article a = art(r, id(r, 0));
            List<String> paras = Text.paragraphs(a.content);
            int idx = locate(paras, iOrNull(r.b, "paragraph_index"), s(r.b, "content", "paragraph_data", "paragraphData"));
            if (idx < 0) throw new ApiError(200, 4008, "段落不存在或已变化");
            paras.remove(idx);
            a.content = String.join("\n\n", paras);
            touch(a);
            return o("id", a.id, "mtime", a.mtime);
        });

        // ---- tasks
        get("tasks/status", "taskStatus", this::taskStatus);

        // ---- tools / admin / quota
        post("tools/fetch", "fetch", r -> fetch(s(r.b, "url")));
        post("admin/model", "switchModel", r -> { admin(r); model = s(r.b, "model"); return null; });
        get("admin/model/generation", "generationModel", r -> o("model", model, "available", List.of("auto", "writer-standard", "writer-fast")));
        post("admin/model/generation", "switchGenerationModel", r -> { admin(r); model = s(r.b, "model"); return null; });
        get("quota/check", "quota", r -> quota(r.user));

        // ---- notices and feedback
        get("notices", "notices", r -> visibleNotices(r).stream().map(n -> o("id", n.id, "title", n.title, "content", n.content, "publsh_time", n.publishTime, "expire_time", n.expireTime)).collect(Collectors.toList()));
        get("notices/new", "noticesNew", r -> o("has_new", visibleNotices(r).isEmpty() ? 0 : 1));
        post("notices", "createNotice", r -> {
            admin(r);
            if (s(r.b, "title").isBlank()) throw bad("标题不能为空");
            Notice n = addNotice(s(r.b, "title"), s(r.b, "content"));
            n.targetUser = i(r.b, 0, "target_user");
            if (!s(r.b, "expire_time").isBlank()) n.expireTime = s(r.b, "expire_time");
            return o("id", n.id, "title", n.title, "target_user", n.targetUser);
        });
        get("feedback", "feedback", r -> {
            List<Feedback> list = visibleFeedback(r);
            for (Feedback f : list) if (f.senderId != r.user.id) f.isRead = 1;
            return list.stream().map(f -> o("id", f.id, "user_id", f.userId, "user_type", f.userType, "is_read", f.isRead, "content", f.content, "ctime", f.ctime, "mtime", f.mtime)).collect(Collectors.toList());
        });
        post("feedback", "createFeedback", r -> {
            String content = s(r.b, "content");
            if (content.isBlank()) throw bad("反馈内容不能为空");
            Integer to = iOrNull(r.b, "user_id");
            if (to != null && r.user.type != -1) to = null;
            Feedback f = new Feedback();
            f.id = nextId(); f.userId = to == null ? r.user.id : to; f.userType = r.user.type; f.senderId = r.user.id;
            f.content = content; f.ctime = f.mtime = now();
            feedback.add(f);
            return o("id", f.id, "user_id", f.userId, "content", f.content, "is_read", 0);
        });
        get("feedback/new", "feedbackNew", r -> o("has_new", visibleFeedback(r).stream().anyMatch(f -> f.senderId != r.user.id) ? 1 : 0));

        // ---- membership and orders (orders are created unpaid and stay unpaid)
        get("member/info", "memberInfo", r -> o("type", r.user.type, "type_name", typeName(r.user.type), "vtime", r.user.vtime, "quota", quota(r.user)));
        get("member/plans", "plans", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (Object[] p : PLANS) out.add(o("id", p[0], "name", p[1], "token_limit", p[2], "price", p[3], "period_days", p[4]));
            return out;
        });
        post("member/orders", "createOrder", r -> {
            Object[] plan = plan(i(r.b, 0, "package_id"));
            int channel = i(r.b, 0, "pay_channel");
            if (channel != 0 && channel != 1) throw bad("不支持的支付方式");
            Order od = new Order();
            od.orderNo = "SO" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", nextId());
            od.packageId = (Integer) plan[0]; od.payChannel = channel; od.payAmount = (String) plan[3]; od.addQuota = (Long) plan[2];
            od.userId = r.user.id; od.type = r.user.type; od.tel = r.user.tel; od.ctime = now();
            orders.put(od.orderNo, od);
            return payJson(od);
        });
        get("member/orders", "orders", r -> o("orders", orders.values().stream().filter(x -> x.userId == r.user.id).map(this::orderJson).collect(Collectors.toList())));
        get("member/orders/{s}", "order", r -> orderJson(order(r, r.v[0], false)));
        post("member/orders/{s}/pay", "continuePay", r -> payJson(order(r, r.v[0], false)));
        post("member/orders/{s}/refund", "refund", r -> refund(order(r, r.v[0], false)));
        get("admin/orders", "adminOrders", r -> {
            admin(r);
            LocalDateTime since = r.q.containsKey("days") ? LocalDateTime.now().minusDays(qi(r, "days", 0)) : null;
            List<Order> all = orders.values().stream()
                .filter(x -> !r.q.containsKey("order_no") || x.orderNo.equals(r.q.get("order_no")))
                .filter(x -> !r.q.containsKey("user_id") || x.userId == qi(r, "user_id", 0))
                .filter(x -> since == null || LocalDateTime.parse(x.ctime, ISO).isAfter(since))
                .sorted(Comparator.comparing((Order x) -> x.ctime).reversed()).collect(Collectors.toList());
            int off = qi(r, "offset", 0), lim = qi(r, "limit", 20);
            List<JsonObject> page = all.stream().skip(off).limit(lim).map(this::orderJson).collect(Collectors.toList());
            return o("items", page, "has_more", off + page.size() < all.size());
        });
        post("admin/orders/{s}/refund", "adminRefund", r -> { admin(r); return refund(order(r, r.v[0], true)); });
    }

    // ================================================================ auth handlers

    private Object register(Req r) {
        String tel = s(r.b, "tel").strip(), did = s(r.b, "did").strip();
        if (tel.isEmpty() && did.isEmpty()) throw bad("缺少手机号或设备标识");
        User u = tel.isEmpty() ? null : byTel(tel);
        boolean created = false;
        if (u == null && tel.isEmpty()) {
            if (byDid(did) != null) throw new ApiError(200, 1001, "设备已注册，请直接登录");
        }
        if (u == null && !did.isEmpty() && !tel.isEmpty() && byDid(did) != null && byDid(did).tel.isEmpty()) { u = byDid(did); u.tel = tel; }
        if (u == null) { u = newUser(tel, did); created = true; }
        issue(u);
        r.message = created ? "注册成功" : "登录成功";
        return o("user_id", u.id, "tel", u.tel, "did", u.did, "name", u.name, "access_token", last(u.tokens), "refresh_token", u.refreshToken,
            "type", u.type, "vtime", u.vtime, "type_name", typeName(u.type), "is_new_user", created);
    }

    private Object login(Req r) {
        String tel = s(r.b, "tel").strip(), did = s(r.b, "did").strip();
        User u = !tel.isEmpty() ? byTel(tel) : did.isEmpty() ? null : byDid(did);
        if (u == null) throw new ApiError(401, 1002, "账号不存在或已注销");
        issue(u);
        r.message = "登录成功";
        return o("access_token", last(u.tokens), "refresh_token", u.refreshToken, "did", u.did, "name", u.name, "type", u.type,
            "vtime", u.vtime, "type_name", typeName(u.type), "is_new_user", false);
    }

    private Object phoneLogin(Req r) {
        String tel = s(r.b, "tel").strip(), did = s(r.b, "did").strip(), code = s(r.b, "code").strip();
        if (!tel.matches("1\\d{10}")) throw bad("手机号格式不正确");
        if (code.isEmpty() || !code.equals(smsCodes.get(tel))) throw new ApiError(200, 1003, "验证码错误或已过期");
        smsCodes.remove(tel);
        User current = r.token != null ? tokens.get(r.token) : null;
        if (current == null && !did.isEmpty()) current = byDid(did);
        User u = byTel(tel);
        int op = 0;
        if (u == null) {
            if (current != null && current.tel.isEmpty()) { u = current; u.tel = tel; }
            else u = newUser(tel, did);
        } else if (current != null && current != u) op = 1;
        issue(u);
        r.message = "登录成功";
        return o("name", u.name, "type", u.type, "vtime", u.vtime, "type_name", typeName(u.type), "access_token", last(u.tokens),
            "refresh_token", u.refreshToken, "token_type", "Bearer", "op_type", op);
    }

    private User newUser(String tel, String did) {
        User u = new User();
        u.id = nextId(); u.tel = tel; u.did = did; u.name = "写作者" + (1000 + u.id);
        users.put(u.id, u);
        return u;
    }

    private void issue(User u) {
        String t = "at-" + Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
        u.tokens.add(t);
        tokens.put(t, u);
        u.refreshToken = "rt-" + Long.toHexString(random.nextLong());
    }

    private User byTel(String tel) { return users.values().stream().filter(u -> u.tel.equals(tel)).findFirst().orElse(null); }

    private User byDid(String did) { return users.values().stream().filter(u -> u.did.equals(did)).findFirst().orElse(null); }

    private void removeUserData(int uid) {
        profiles.values().removeIf(p -> p.userId == uid && p != systemProfile);
        essays.values().removeIf(e -> e.userId == uid && e != systemEssay);
        materials.values().removeIf(m -> m.userId == uid);
        articles.values().removeIf(a -> a.userId == uid);
        tasks.values().removeIf(t -> t.owner == uid);
    }

    private void admin(Req r) { if (r.user.type != -1) throw new ApiError(403, 1003, "无管理员权限"); }

    // ================================================================ essays and styles

    private void extract(Req r, Essay e) {
        e.done = 0; e.rule = e.spec = e.cot = "";
        submit(r, 0, e.id, null, fail -> {
            if (fail) { e.done = -2; return -2; }
            applyStyle(e);
            return 1;
        });
    }

    private void applyStyle(Essay e) {
        String[] st = Text.style(e.title, e.content);
        e.rule = st[0]; e.spec = st[1]; e.cot = st[2];
        if (e.title.isBlank()) e.title = Text.titleOf(e.content);
        e.styleId = nextId(); e.done = 1; e.mtime = now();
    }

    private boolean visible(Req r, Essay e) { return e.userId == r.user.id || e.profileId == systemProfile.id; }

    private Essay essay(Req r, int id) {
        Essay e = essays.get(id);
        if (e == null || !visible(r, e)) throw notFound("范文不存在");
        return e;
    }

    private Essay ownEssay(Req r, int id) {
        Essay e = essay(r, id);
        if (e.userId != r.user.id) throw new ApiError(403, 1003, "不能修改系统范文");
        return e;
    }

    private Profile profile(Req r, int id) {
        Profile p = profiles.get(id);
        if (p == null || (p.userId != r.user.id && p != systemProfile)) throw notFound("文风不存在");
        return p;
    }

    private Profile ownProfile(Req r, int id) {
        Profile p = profile(r, id);
        if (p == systemProfile) throw new ApiError(403, 1003, "不能修改系统文风");
        return p;
    }

    private void editProfile(Profile p, JsonObject b) {
        String name = s(b, "name").strip();
        if (name.isEmpty()) throw bad("文风名称不能为空");
        p.name = name;
        p.description = s(b, "description");
        if (b.has("is_sample") && !b.get("is_sample").isJsonNull()) p.isSample = b.get("is_sample").getAsInt();
    }

    private String color(String c) {
        if (!c.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) throw bad("颜色格式应为 #RRGGBB");
        return c.toUpperCase();
    }

    // ================================================================ articles

    private List<Article> mine(Req r) {
        return articles.values().stream().filter(a -> a.userId == r.user.id).sorted(Comparator.comparingInt((Article a) -> -a.id)).collect(Collectors.toList());
    }

    private Article art(Req r, int id) {
        Article a = articles.get(id);
        if (a == null || a.userId != r.user.id) throw notFound("文章不存在");
        return a;
    }

    private Article ready(Req r, Article a) {
        if (a.done != 1) throw new ApiError(200, 4006, "文章尚未生成完成");
        if (a.content.isBlank()) throw bad("文章内容为空");
        return a;
    }

    private int gaId(Req r) { return i(r.b, 0, "generate_article_id", "article_id"); }

    private List<Article> group(Req r, int styleGroup) {
        return mine(r).stream().filter(a -> a.styleGroup == styleGroup).sorted(Comparator.comparingInt((Article a) -> -a.versionNo)).collect(Collectors.toList());
    }

    private List<Article> latestPerGroup(Req r) {
        Map<Integer, Article> latest = new LinkedHashMap<>();
        for (Article a : mine(r)) latest.merge(a.styleGroup, a, (x, y) -> x.versionNo >= y.versionNo ? x : y);
        return new ArrayList<>(latest.values());
    }

    private Object recent(Req r) {
        String free = r.q.getOrDefault("free", "all"), search = r.q.getOrDefault("search", "").strip();
        int pid = qi(r, "profile_id", 0), off = qi(r, "offset", 0), lim = qi(r, "limit", 10);
        List<Article> all = latestPerGroup(r).stream()
            .filter(a -> free.equals("all") || String.valueOf(a.isFree).equals(free))
            .filter(a -> pid == 0 || a.profileId == pid)
            .filter(a -> search.isEmpty() || a.title.contains(search) || a.draftTitle.contains(search) || a.content.contains(search))
            .collect(Collectors.toList());
        List<JsonObject> page = all.stream().skip(off).limit(lim).map(this::articleJson).collect(Collectors.toList());
        return o("items", page, "has_more", off + page.size() < all.size());
    }

    private Article newArticle(Req r, Article source) {
        JsonObject b = r.b;
        Article a = new Article();
        a.profileId = i(b, source == null ? 0 : source.profileId, "profile_id");
        if (a.profileId != 0) profile(r, a.profileId);
        a.draftTitle = s(b, "draft_title").strip();
        a.draftContent = s(b, "draft_content");
        if (a.draftTitle.isEmpty() && a.draftContent.isBlank()) throw bad("标题和要点不能都为空");
        a.refIds = ints(b, "article_ids");
        if (a.refIds.isEmpty() && source != null) a.refIds = new ArrayList<>(source.refIds);
        a.refIds.removeIf(x -> !essays.containsKey(x) || !visible(r, essays.get(x)));
        a.materialIds = ints(b, "material_ids");
        a.materialIds.removeIf(x -> !materials.containsKey(x) || materials.get(x).userId != r.user.id);
        a.extraRule = s(b, "extra_rule");
        a.tendency = i(b, 1, "style_tendency");
        a.scope = i(b, source == null ? 1 : source.scope, "generate_content_scope");
        a.materialMode = i(b, 0, "material_usage_mode");
        a.isFree = i(b, source == null ? 0 : source.isFree, "is_free");
        a.id = nextId(); a.userId = r.user.id; a.title = a.draftTitle; a.ctime = a.mtime = now();
        a.styleGroup = source == null ? nextId() : source.styleGroup;
        a.versionNo = source == null ? 1 : group(r, a.styleGroup).stream().mapToInt(x -> x.versionNo).max().orElse(0) + 1;
        articles.put(a.id, a);
        return a;
    }

    private Object generate(Req r, Article source) {
        if (quota(r.user).get("status").getAsInt() == 1) throw new ApiError(403, 4003, "生成额度已用完，请升级会员");
        Article a = newArticle(r, source);
        if (source != null && i(r.b, 0, "keep_version") == 0 && source.id != a.id) { articles.remove(source.id); tasks.keySet().removeIf(k -> k.endsWith(":" + source.id) && !k.startsWith("0:")); }
        User u = r.user;
        submit(r, 1, a.id, null, fail -> {
            if (fail) { a.done = -2; return -2; }
            List<String> refs = new ArrayList<>(), mats = new ArrayList<>();
            for (int id : a.refIds) if (essays.containsKey(id)) refs.addAll(Text.sentences(essays.get(id).content));
            for (int id : a.materialIds) if (materials.containsKey(id)) mats.addAll(Text.sentences(materials.get(id).content));
            a.content = Text.compose(a.draftTitle, Text.points(a.draftContent), a.extraRule, refs, mats, words(a.scope));
            if (a.title.isBlank()) a.title = Text.titleOf(a.content);
            a.done = 1;
            a.mtime = now();
            u.usedChars += Text.len(a.content);
            return 1;
        });
        return generateJson(a);
    }

    private static int words(int scope) {
        switch (scope) { case -1: return 300; case 0: return 600; case 2: return 1500; case 3: return 2500; case 4: return 3000; default: return 1000; }
    }

    /** A new mtime, strictly later than the previous one (the app compares them). */
    private void touch(Article a) {
        LocalDateTime t = LocalDateTime.parse(now(), ISO), prev = LocalDateTime.parse(a.mtime, ISO);
        a.mtime = (t.isAfter(prev) ? t : prev.plusSeconds(1)).format(ISO);
    }

    // ================================================================ paragraph operations

    private Object paragraphOp(Req r, int op) {
        Article a = ready(r, art(r, gaId(r)));
        String old = s(r.b, "old_content");
        if (old.isBlank()) throw bad("段落内容不能为空");
        Paragraph p = new Paragraph();
        p.id = nextId(); p.opType = op; p.oldContent = old; p.index = iOrNull(r.b, "paragraph_index");
        p.hash = s(r.b, "old_content_hash", "old_paragraph_hash");
        if (p.hash.isEmpty()) p.hash = Text.sha16(op == 2 ? "insert-anchor:" + old : old);
        p.extraRule = s(r.b, "extra_rule"); p.tendency = i(r.b, 1, "style_tendency");
        int start = i(r.b, 0, "offset", "offset_start"), end = op == 4 ? i(r.b, start, "offset_end") : start;
        p.offset = op == 3 ? String.valueOf(start) : op == 4 ? start + "," + end : "";
        a.paragraph = p; a.paragraphId = p.id; a.paragraphDone = 0;
        int seed = p.id;
        submit(r, 2, a.id, op, fail -> {
            if (fail) { p.done = -2; a.paragraphDone = -2; return -2; }
            List<String> context = new ArrayList<>();
            for (String para : Text.paragraphs(a.content)) if (!para.strip().equals(old.strip())) context.addAll(Text.sentences(para));
            for (int id : a.refIds) if (essays.containsKey(id)) context.addAll(Text.sentences(essays.get(id).content));
            p.newContent = op == 1 ? Text.rewriteParagraph(old, p.extraRule, context, seed)
                : op == 2 ? Text.newParagraph(old, p.extraRule, context, seed)
                : Text.fragment(old, start, end, p.extraRule, seed);
            p.done = p.newContent.isBlank() ? 2 : 1;
            p.hasPending = p.done == 1 ? 1 : 0;
            a.paragraphDone = p.done;
            return p.done;
        });
        return o("generate_paragraph_id", p.id, "generate_article_id", a.id);
    }

    private void applyParagraph(Article a, Paragraph p) {
        List<String> paras = Text.paragraphs(a.content);
        int idx = locate(paras, p.index, p.oldContent);
        if (idx < 0 && p.opType != 2) throw new ApiError(200, 4008, "原段落已变化，无法应用");
        int[] off = new int[2];
        if (p.opType >= 3) {
            String[] parts = p.offset.split(",");
            off[0] = Math.max(0, Math.min(Integer.parseInt(parts[0].strip()), p.oldContent.length()));
            off[1] = parts.length > 1 ? Math.max(off[0], Math.min(Integer.parseInt(parts[1].strip()), p.oldContent.length())) : off[0];
        }
        switch (p.opType) {
            case 1 -> paras.set(idx, p.newContent);
            case 2 -> paras.add(idx < 0 ? paras.size() : idx + 1, p.newContent);
            default -> paras.set(idx, (p.oldContent.substring(0, off[0]) + p.newContent + p.oldContent.substring(off[1])).strip());
        }
        a.content = String.join("\n\n", paras);
    }

    /** The paragraph meant by index + text: the index if its text matches, else the first equal, else the first containing it. */
    private static int locate(List<String> paras, Integer index, String text) {
        String want = text == null ? "" : text.replaceAll("\\s+", "");
        if (want.isEmpty()) return index != null && index >= 0 && index < paras.size() ? index : -1;
        if (index != null && index >= 0 && index < paras.size() && paras.get(index).replaceAll("\\s+", "").equals(want)) return index;
        for (int i = 0; i < paras.size(); i++) if (paras.get(i).replaceAll("\\s+", "").equals(want)) return i;
        for (int i = 0; i < paras.size(); i++) if (paras.get(i).replaceAll("\\s+", "").contains(want)) return i;
        return -1;
    }

    // ================================================================ async tasks

    private void submit(Req r, int type, int target, Integer opType, Function<Boolean, Integer> finish) {
        Task t = new Task();
        t.type = type; t.target = String.valueOf(target); t.owner = r.user.id; t.opType = opType; t.finish = finish;
        t.fail = failNext;
        failNext = false;
        tasks.put(type + ":" + target, t);
        if (autoComplete) finish(t);
    }

    private void finish(Task t) { if (t.done == 0) t.done = t.finish.apply(t.fail); }

    private Object taskStatus(Req r) {
        int type = qi(r, "tasktype", -1);
        String target = r.q.getOrDefault("targetid", "");
        Task t = tasks.get(type + ":" + target);
        boolean exists = target.matches("\\d+") && (type == 0 ? essays.containsKey(Integer.parseInt(target)) : articles.containsKey(Integer.parseInt(target)));
        if (t == null || t.owner != r.user.id || !exists) {
            if (exists && type == 0 && visible(r, essays.get(Integer.parseInt(target)))) return o("done", essays.get(Integer.parseInt(target)).done, "op_type", null);
            if (exists && type == 1 && articles.get(Integer.parseInt(target)).userId == r.user.id) return o("done", articles.get(Integer.parseInt(target)).done, "op_type", null);
            throw notFound("任务不存在");
        }
        if (t.done == 0 && ++t.polls >= 2) finish(t);
        return o("done", t.done, "op_type", t.opType);
    }

    // ================================================================ misc handlers

    private Object fetch(String url) {
        if (!url.matches("https?://(127\\.0\\.0\\.1|localhost)(:\\d+)?(/.*)?")) throw new ApiError(200, 4010, "无法访问该网址");
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
            c.setConnectTimeout(3000); c.setReadTimeout(5000);
            String html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
            String title = m.find() ? m.group(1).strip() : "";
            String text = html.replaceAll("(?is)<(script|style|head)[^>]*>.*?</\\1>", "").replaceAll("(?i)<br\\s*/?>|</p>|</div>|</h\\d>", "\n")
                .replaceAll("<[^>]+>", "").replace("&nbsp;", " ").replaceAll("[ \\t]+", " ").replaceAll("\\n\\s*\\n+", "\n").strip();
            return o("url", url, "title", title.isEmpty() ? Text.titleOf(text) : title, "content", text);
        } catch (IOException e) {
            throw new ApiError(200, 4010, "网页抓取失败: " + e.getMessage());
        }
    }

    private JsonObject quota(User u) {
        long limit = u.type == 0 ? 50_000L : 1_000_000L;
        double pct = Math.min(100.0, Math.round(u.usedChars * 1000.0 / limit) / 10.0);
        return o("status", pct >= 100 ? 1 : 0, "usage_percent", pct);
    }

    private static String typeName(int type) {
        switch (type) { case -1: return "系统用户"; case 0: return "临时用户"; case 1: return "包月用户"; case 2: return "连续包月用户"; case 3: return "包年用户"; default: return "会员"; }
    }

    private List<Notice> visibleNotices(Req r) {
        int last = qi(r, "last_id", 0);
        String now = now();
        return notices.stream().filter(n -> n.id > last && (n.targetUser == 0 || n.targetUser == r.user.id) && (n.expireTime.isEmpty() || n.expireTime.replace(' ', 'T').compareTo(now) > 0)).collect(Collectors.toList());
    }

    private List<Feedback> visibleFeedback(Req r) {
        int last = qi(r, "last_id", 0);
        return feedback.stream().filter(f -> f.id > last && (r.user.type == -1 || f.userId == r.user.id)).collect(Collectors.toList());
    }

    private Object[] plan(int id) {
        for (Object[] p : PLANS) if ((Integer) p[0] == id) return p;
        throw notFound("套餐不存在");
    }

    private Order order(Req r, String no, boolean asAdmin) {
        Order od = orders.get(no);
        if (od == null || (!asAdmin && od.userId != r.user.id)) throw notFound("订单不存在");
        return od;
    }

    private Object refund(Order od) {
        if (od.payStatus != 2) throw new ApiError(200, 4011, "订单未支付，无法退款");
        return o("order_no", od.orderNo, "pay_status", od.payStatus, "refund_amount", od.payAmount);
    }

    // ================================================================ JSON shapes

    private JsonObject profileJson(Profile p) {
        long count = essays.values().stream().filter(e -> e.profileId == p.id).count();
        return o("id", p.id, "user_id", p.userId, "name", p.name, "description", p.description, "ctime", p.ctime, "mtime", p.mtime,
            "article_count", count, "is_sample", p.isSample, "color", p.color);
    }

    private JsonObject essayJson(Essay e) {
        return o("id", e.id, "profile_id", e.profileId, "article_style_id", e.styleId, "title", e.title, "content", e.content,
            "short_content", Text.shortContent(e.content), "done", e.done, "is_save", e.isSave, "ctime", e.ctime, "mtime", e.mtime);
    }

    private JsonObject materialJson(Material m) {
        return o("id", m.id, "profile_id", m.profileId, "title", m.title, "content", m.content, "ctime", m.ctime, "mtime", m.mtime);
    }

    private JsonObject articleJson(Article a) {
        Profile p = profiles.get(a.profileId);
        long count = articles.values().stream().filter(x -> x.styleGroup == a.styleGroup).count();
        return o("id", a.id, "profile_id", a.profileId, "generate_article_style_id", a.styleGroup, "custom_cot_id", 0, "done", a.done,
            "draft_title", a.draftTitle, "title", a.title, "draft_content", a.draftContent, "content", a.content,
            "reference_titles", refTitles(a), "reference_article_ids", a.refIds.stream().map(String::valueOf).collect(Collectors.toList()),
            "extra_rule", a.extraRule, "style_tendency", a.tendency, "generate_content_scope", a.scope, "profile_name", p == null ? "" : p.name,
            "ctime", a.ctime, "mtime", a.mtime, "version_count", count, "version_no", a.versionNo, "paragraph_id", a.paragraphId,
            "paragraph_done", a.paragraphDone, "title_done", a.titleDone, "is_free", a.isFree, "is_imported", a.isImported,
            "material_usage_mode", a.materialMode);
    }

    private JsonObject detailJson(Article a) {
        JsonObject o = articleJson(a);
        o.add("reference_article_ids", gson.toJsonTree(a.refIds));
        o.addProperty("article_ids_str", a.refIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        List<Article> versions = articles.values().stream().filter(x -> x.styleGroup == a.styleGroup).sorted(Comparator.comparingInt((Article x) -> -x.versionNo)).collect(Collectors.toList());
        o.addProperty("is_latest", versions.get(0) == a ? 1 : 0);
        o.addProperty("model", model);
        o.add("versions", gson.toJsonTree(versions.stream().map(this::versionJson).collect(Collectors.toList())));
        o.add("paragraph", a.paragraph == null ? null : paragraphJson(a.paragraph));
        o.add("materials", gson.toJsonTree(a.materialIds.stream().map(materials::get).filter(m -> m != null).map(this::materialJson).collect(Collectors.toList())));
        return o;
    }

    private JsonObject versionJson(Article a) {
        int max = articles.values().stream().filter(x -> x.styleGroup == a.styleGroup).mapToInt(x -> x.versionNo).max().orElse(a.versionNo);
        return o("id", a.id, "ctime", a.ctime, "mtime", a.mtime, "title", a.title, "done", a.done, "version_no", a.versionNo, "is_latest", a.versionNo == max ? 1 : 0);
    }

    private JsonObject paragraphJson(Paragraph p) {
        return o("has_pending", p.hasPending, "old_content", p.oldContent, "old_content_hash", p.hash, "new_content", p.newContent,
            "done", p.opType == 0 ? null : p.done, "extra_rule", p.extraRule, "style_tendency", p.tendency, "op_type", p.opType == 0 ? 1 : p.opType,
            "offset", p.offset, "paragraph_index", p.index);
    }

    private JsonObject generateJson(Article a) {
        return o("generate_article_style_id", a.styleGroup, "generate_article_id", a.id, "draft_title", a.draftTitle, "draft_content", a.draftContent,
            "reference_titles", refTitles(a), "extra_rule", a.extraRule, "style_tendency", a.tendency, "generate_content_scope", a.scope);
    }

    private JsonObject titleJson(Article a) {
        return o("id", a.id, "generate_article_style_id", a.styleGroup, "title", a.title, "version_count", articles.values().stream().filter(x -> x.styleGroup == a.styleGroup).count());
    }

    private List<String> refTitles(Article a) {
        return a.refIds.stream().map(essays::get).filter(e -> e != null).map(e -> e.title).collect(Collectors.toList());
    }

    private JsonObject orderJson(Order od) {
        return o("order_no", od.orderNo, "package_id", od.packageId, "pay_channel", od.payChannel, "pay_amount", od.payAmount, "add_quota", od.addQuota,
            "pay_status", od.payStatus, "pay_status_name", od.payStatus == 2 ? "已支付" : od.payStatus == 1 ? "待支付" : "支付失败", "trade_no", od.tradeNo,
            "pay_time", null, "ctime", od.ctime, "user_id", od.userId, "type", od.type, "tel", od.tel);
    }

    private JsonObject payJson(Order od) {
        String nonce = Long.toHexString(random.nextLong());
        // Alipay's app-pay order string must carry a sign field made with the merchant's RSA2
        // private key over the request parameters. The one built here has only a fixed app_id, the
        // order number, the amount and the package id, and it is not signed.
        String orderStr = "app_id=stub&method=alipay.trade.app.pay&out_trade_no=" + od.orderNo + "&total_amount=" + od.payAmount + "&subject=" + od.packageId;
        // pay_sign is only an MD5 hex digest of the order string (or the order number) plus the
        // nonce, whatever sign_type says. It is not a signature that Alipay or WeChat Pay would
        // verify. The WeChat prepay_id is built from the order number here, whereas WeChat Pay
        // issues that id itself when the order is placed with it.
        JsonObject params = od.payChannel == 0
            ? o("prepay_id", "", "nonce_str", nonce, "package", "", "sign_type", "RSA2", "pay_sign", Text.md5(orderStr + nonce), "order_str", orderStr)
            : o("prepay_id", "wx" + od.orderNo, "nonce_str", nonce, "package", "Sign=WXPay", "sign_type", "MD5", "pay_sign", Text.md5(od.orderNo + nonce).toUpperCase(), "order_str", "");
        return o("order_no", od.orderNo, "package_id", od.packageId, "pay_channel", od.payChannel, "pay_amount", od.payAmount, "pay_status", od.payStatus, "pay_params", params);
    }

    // ================================================================ small helpers

    private JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement je ? je : gson.toJsonTree(kv[i + 1]));
        return o;
    }

    private static String s(JsonObject b, String... keys) {
        for (String k : keys) if (b.has(k) && !b.get(k).isJsonNull()) return b.get(k).isJsonPrimitive() ? b.get(k).getAsString() : b.get(k).toString();
        return "";
    }

    private static int i(JsonObject b, int def, String... keys) {
        for (String k : keys) {
            JsonElement e = b.get(k);
            if (e == null || e.isJsonNull()) continue;
            if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean() ? 1 : 0;
            return e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : Integer.parseInt(e.getAsString().strip());
        }
        return def;
    }

    private static Integer iOrNull(JsonObject b, String key) { return b.has(key) && !b.get(key).isJsonNull() ? i(b, 0, key) : null; }

    private static List<Integer> ints(JsonObject b, String key) {
        List<Integer> out = new ArrayList<>();
        if (b.has(key) && b.get(key).isJsonArray()) for (JsonElement e : b.getAsJsonArray(key)) out.add(Integer.parseInt(e.getAsString().strip()));
        return out;
    }

    private static int qi(Req r, String key, int def) {
        String v = r.q.get(key);
        return v == null || v.isBlank() ? def : Integer.parseInt(v.strip());
    }

    private static int id(Req r, int n) { return Integer.parseInt(r.v[n]); }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String last(List<String> l) { return l.get(l.size() - 1); }

    private static ApiError bad(String msg) { return new ApiError(200, 4000, msg); }

    private static ApiError notFound(String msg) { return new ApiError(404, 1004, msg); }

    private int nextId() { return ++lastId; }

    private static String now() { return LocalDateTime.now().format(ISO); }
}
