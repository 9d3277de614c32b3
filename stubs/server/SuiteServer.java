// Stand-in for the school "suite" server and its school directory, which can't be had here.
// Plain JDK 17, no dependencies. Run from the repo root:  java stubs/server/SuiteServer.java [port]
// Listens on 127.0.0.1 (default port 8080), keeps all state in memory, reads its data from
// stubs/server/data at start, and prints one line per request: method, path, status.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

public class SuiteServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();

    record User(String login, String password, String key, String name, String status, String index) {}
    record Msg(String room, String key, String userKey, String username, LocalDateTime time, String text) {}
    /** One resource of a course (or a standalone one when course is empty). */
    record Res(String course, String courseTitle, String image, String section, String sectionTitle,
               String content, String contentTitle, String resKey, String fileName) {}

    final Path data;
    final String base;
    final Map<String, User> users = new LinkedHashMap<>();
    final List<String[]> apps = new ArrayList<>();   // school, appName, code, inNet, outNet
    final List<Res> resources = new ArrayList<>();
    final Properties version = new Properties();
    // mutable state, guarded by "this"
    final Map<String, Integer> wrongCount = new HashMap<>();
    final Set<String> locked = new HashSet<>();
    final Map<String, User> sessions = new HashMap<>();
    final List<Msg> messages = new ArrayList<>();
    int msgSeq = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Paths.get(System.getProperty("user.dir"), "stubs", "server");
        if (!Files.isDirectory(dir)) dir = Paths.get(System.getProperty("user.dir"));
        SuiteServer s = new SuiteServer(dir.resolve("data"), "http://127.0.0.1:" + port);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Suite stand-in listening on " + s.base + " (data: " + s.data + ")");
    }

    SuiteServer(Path data, String base) throws IOException {
        this.data = data;
        this.base = base;
        for (String[] f : rows("users.txt", 6)) users.put(f[0], new User(f[0], f[1], f[2], f[3], f[4], f[5]));
        for (String[] f : rows("schools.txt", 5)) {
            f[3] = f[3].replace("{base}", base);
            f[4] = f[4].replace("{base}", base);
            apps.add(f);
        }
        for (String[] f : rows("courses.txt", 9)) resources.add(new Res(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]));
        for (String[] f : rows("resources.txt", 2)) resources.add(new Res("", "", "", "", "", "", "", f[0], f[1]));
        for (String[] f : rows("messages.txt", 5)) messages.add(new Msg(f[0], "m" + (++msgSeq), f[1], f[2], LocalDateTime.parse(f[3], TIME), f[4]));
        try (Reader r = Files.newBufferedReader(data.resolve("version.properties"), StandardCharsets.UTF_8)) { version.load(r); }
    }

    /** Non-blank, non-comment lines of a data file, split on '|' into exactly n fields. */
    List<String[]> rows(String file, int n) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = Arrays.copyOf(line.split("\\|", -1), n);
            for (int i = 0; i < n; i++) f[i] = f[i] == null ? "" : f[i].trim();
            out.add(f);
        }
        return out;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status;
        try {
            Map<String, String> p = params(ex);
            Object reply = switch (path) {
                case "/appSchool/search.do" -> search(p.getOrDefault("keyword", ""));
                case "/appLogin/login.do" -> login(ex, p.get("loginName"), p.get("password"));
                case "/appLogin/checkVersion.do" -> checkVersion(p.get("version"));
                case "/appLive/message_list.do" -> messageList(ex, p);
                case "/appLive/message_reply.do" -> messageReply(ex, p.get("chatroom"), p.get("content"));
                case "/androidSkills/onlineLearningDownloadCourse.do" -> course(p.get("courseKey"), p.get("resKey"));
                default -> null;
            };
            if (reply != null) status = send(ex, 200, "application/json;charset=UTF-8", json(reply).getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/html/mobile/forgetPassword.html"))
                status = send(ex, 200, "text/html;charset=UTF-8", Files.readAllBytes(data.resolve("forgetPassword.html")));
            else if (path.matches("/files/\\w[\\w.-]*") && Files.isRegularFile(data.resolve(path.substring(1))))
                status = send(ex, 200, "application/octet-stream", Files.readAllBytes(data.resolve(path.substring(1))));
            else status = send(ex, 404, "text/plain;charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            status = send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(ex.getRequestMethod() + " " + path + " " + status);
    }

    static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        return status;
    }

    /** Parameters from the query string and the url-encoded form body (body wins). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- endpoints ----

    Object search(String keyword) {
        Map<String, List<Object>> bySchool = new LinkedHashMap<>();
        for (String[] a : apps)
            if (a[0].contains(keyword))
                bySchool.computeIfAbsent(a[0], k -> new ArrayList<>()).add(obj("name", a[1], "code", a[2], "inNet", a[3], "outNet", a[4]));
        List<Object> schools = new ArrayList<>();
        bySchool.forEach((name, list) -> schools.add(obj("name", name, "customAppList", list)));
        return obj("success", true, "data", schools);
    }

    synchronized Object login(HttpExchange ex, String loginName, String password) {
        User u = loginName == null ? null : users.get(loginName);
        if (u == null) return fail(3);
        if (locked.contains(u.login())) return fail(9);
        if (!u.password().equals(decodeBase64(password))) {
            int n = wrongCount.merge(u.login(), 1, Integer::sum);
            if (n >= 3) locked.add(u.login());
            return fail(3);
        }
        wrongCount.remove(u.login());
        switch (u.status()) {
            case "disabled": return fail(6);
            case "unaudited": return fail(7);
            case "bizunaudited": return fail(8);
        }
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        String session = HexFormat.of().formatHex(b);
        sessions.put(session, u);
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
        Map<String, Object> d = obj("userKey", u.key());
        if (!u.index().isEmpty()) d.put("index", u.index());
        return obj("success", true, "data", d);
    }

    static String decodeBase64(String s) {
        try {
            return s == null ? null : new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static Map<String, Object> fail(int code) { return obj("success", false, "errorCode", code); }

    Object checkVersion(String clientVersion) {
        String latest = version.getProperty("version", "0");
        boolean newer = clientVersion == null || clientVersion.isBlank() || compareVersions(latest, clientVersion) > 0;
        return obj("systemError", newer ? "1" : "0", "serverVersion", latest,
                "updateAddress", base + "/files/" + version.getProperty("file", ""),
                "versionDesc", version.getProperty("desc", ""),
                "isForceUpdate", Boolean.parseBoolean(version.getProperty("force", "false")));
    }

    /** Compares dotted versions part by part as numbers. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    synchronized User sessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SESSION") && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        return null;
    }

    Object messageList(HttpExchange ex, Map<String, String> p) {
        User me = sessionUser(ex);
        LocalDateTime before = time(p.get("before")), after = time(p.get("after"));
        int pageSize = Integer.parseInt(p.getOrDefault("pageSize", "-1").trim());
        List<Msg> hits = new ArrayList<>();
        synchronized (this) {
            for (Msg m : messages)
                if (m.room().equals(p.get("chatroom")) && (before == null || m.time().isBefore(before)) && (after == null || m.time().isAfter(after)))
                    hits.add(m);
        }
        hits.sort(Comparator.comparing(Msg::time));   // stable: equal times keep arrival order
        if (pageSize > 0 && hits.size() > pageSize) hits = hits.subList(hits.size() - pageSize, hits.size());
        List<Object> out = new ArrayList<>();
        for (Msg m : hits)
            out.add(obj("key", m.key(), "userKey", m.userKey(), "username", m.username(), "text", m.text(),
                    "time", TIME.format(m.time()), "mine", me != null && me.key().equals(m.userKey())));
        return obj("success", true, "data", out);
    }

    static LocalDateTime time(String s) {
        return s == null || s.isBlank() ? null : LocalDateTime.parse(s.trim(), TIME);
    }

    Object messageReply(HttpExchange ex, String room, String content) {
        User me = sessionUser(ex);
        if (me == null || room == null || room.isEmpty()) return obj("success", false);
        synchronized (this) {
            LocalDateTime now = LocalDateTime.now().withNano(0);
            messages.add(new Msg(room, "m" + (++msgSeq), me.key(), me.name(), now, content == null ? "" : content));
        }
        return obj("success", true);
    }

    Object course(String courseKey, String resKey) {
        Map<String, Object> course = null;
        Map<String, Map<String, Object>> sections = new LinkedHashMap<>(), contents = new LinkedHashMap<>();
        for (Res r : resources) {
            if (r.course().isEmpty() || !r.course().equals(courseKey)) continue;
            if (course == null) course = obj("courseKey", r.course(), "courseTitle", r.courseTitle(),
                    "courseImage", r.image().isEmpty() ? "" : fileUrl(r.image()), "course", new ArrayList<>());
            Map<String, Object> section = sections.get(r.section());
            if (section == null) {
                sections.put(r.section(), section = obj("sectionKey", r.section(), "sectionTitle", r.sectionTitle(), "section", new ArrayList<>()));
                list(course, "course").add(section);
            }
            Map<String, Object> content = contents.get(r.content());
            if (content == null) {
                contents.put(r.content(), content = obj("contentKey", r.content(), "contentTitle", r.contentTitle(), "fileUrl", new ArrayList<>()));
                list(section, "section").add(content);
            }
            list(content, "fileUrl").add(resource(r));
        }
        if (course != null) return obj("data", course);
        for (Res r : resources) if (r.resKey().equals(resKey)) return resource(r);
        return obj();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String key) { return (List<Object>) m.get(key); }

    Map<String, Object> resource(Res r) { return obj("resKey", r.resKey(), "file", fileUrl(r.fileName()), "fileName", r.fileName()); }

    String fileUrl(String name) {
        return base + "/files/" + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ---- tiny JSON writer ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Boolean || v instanceof Number) return v.toString();
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> j.add(quote(k.toString()) + ":" + json(x)));
            return j.toString();
        }
        if (v instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(x -> j.add(json(x)));
            return j.toString();
        }
        return quote(v.toString());
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
