// Stand-in for the school "suite" server and its school directory (plain JDK 17, state in memory).
// From the repo root: java stubs/server/SuiteServer.java [port]; data in stubs/server/data.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SuiteServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Path data = Path.of("stubs/server/data");
    final String base;
    // data file rows; users by login name
    final Map<String, String[]> users = new HashMap<>();
    final List<String[]> apps, courses, resources, messages;
    final Properties version = new Properties();
    // requests are served one at a time, on the server's thread
    final Map<String, Integer> wrongCount = new HashMap<>();
    final Map<String, String[]> sessions = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SuiteServer s = new SuiteServer("http://127.0.0.1:" + port);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", s::handle);
        server.start();
        System.out.println("SuiteServer listening on " + s.base);
    }

    SuiteServer(String base) throws IOException {
        this.base = base;
        for (String[] u : rows("users.txt")) users.put(u[0], u);
        apps = rows("schools.txt");
        courses = rows("courses.txt");
        resources = rows("resources.txt");
        messages = new ArrayList<>(rows("messages.txt"));
        version.load(new StringReader(Files.readString(data.resolve("version.properties"))));
    }

    /** Non-blank, non-comment lines of a data file, split on '|', {base} replaced. */
    List<String[]> rows(String file) throws IOException {
        return Files.readAllLines(data.resolve(file)).stream().filter(l -> !l.isBlank() && !l.startsWith("#"))
                .map(l -> l.trim().replace("{base}", base).split("\\s*\\|\\s*", -1)).toList();
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> p = params(ex);
            Object reply = switch (path) {
                case "/appSchool/search.do" -> search(p.getOrDefault("keyword", ""));
                case "/appLogin/login.do" -> login(ex, p);
                case "/appLogin/checkVersion.do" -> checkVersion(p.getOrDefault("version", ""));
                case "/appLive/message_list.do" -> messageList(ex, p);
                case "/appLive/message_reply.do" -> messageReply(ex, p);
                case "/androidSkills/onlineLearningDownloadCourse.do" -> course(p);
                default -> null;
            };
            Path file = data.resolve(path.equals("/html/mobile/forgetPassword.html") ? "forgetPassword.html"
                    : path.matches("/files/\\w[\\w.-]*") ? path.substring(1) : "");
            if (reply != null) send(ex, 200, "application/json;charset=UTF-8", json(reply).getBytes(UTF_8));
            else if (Files.isRegularFile(file))
                send(ex, 200, path.startsWith("/html/") ? "text/html;charset=UTF-8" : "application/octet-stream", Files.readAllBytes(file));
            else send(ex, 404, "text/plain;charset=UTF-8", "Not Found".getBytes(UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain;charset=UTF-8", e.toString().getBytes(UTF_8));
        }
    }

    /** Sends the reply and prints a line. */
    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status);
    }

    /** Parameters from the query string and the url-encoded form body (body wins). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String form = Objects.toString(ex.getRequestURI().getRawQuery(), "") + "&" + new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return p;
    }

    Object search(String keyword) {
        Map<String, List<Object>> bySchool = new LinkedHashMap<>();
        for (String[] a : apps)
            if (a[0].contains(keyword))
                bySchool.computeIfAbsent(a[0], k -> new ArrayList<>()).add(obj("name", a[1], "code", a[2], "inNet", a[3], "outNet", a[4]));
        List<Object> schools = new ArrayList<>();
        bySchool.forEach((name, list) -> schools.add(obj("name", name, "customAppList", list)));
        return obj("success", true, "data", schools);
    }

    /** Three wrong passwords in a row lock the user (errorCode 9); a right one resets the count. */
    Object login(HttpExchange ex, Map<String, String> p) {
        String[] u = users.get(p.get("loginName"));
        if (u == null) return fail(3);
        if (wrongCount.getOrDefault(u[0], 0) >= 3) return fail(9);
        String sent = p.getOrDefault("password", "").replaceAll("\\s", "");   // Base64, maybe with line breaks
        if (!sent.equals(Base64.getEncoder().encodeToString(u[1].getBytes(UTF_8)))) {
            wrongCount.merge(u[0], 1, Integer::sum);
            return fail(3);
        }
        wrongCount.remove(u[0]);
        int i = List.of("disabled", "unaudited", "bizunaudited").indexOf(u[4]);
        if (i >= 0) return fail(6 + i);
        String session = UUID.randomUUID().toString();
        sessions.put(session, u);
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
        Map<String, Object> d = obj("userKey", u[2]);
        if (!u[5].isEmpty()) d.put("index", u[5]);
        return obj("success", true, "data", d);
    }

    static Map<String, Object> fail(int code) {
        return obj("success", false, "errorCode", code);
    }

    Object checkVersion(String sent) {
        String latest = version.getProperty("version");
        boolean newer = sent.isBlank() || Arrays.compare(parts(latest), parts(sent)) > 0;
        return obj("systemError", newer ? "1" : "0", "serverVersion", latest,
                "updateAddress", base + "/files/" + version.getProperty("file"),
                "versionDesc", version.getProperty("desc"),
                "isForceUpdate", Boolean.parseBoolean(version.getProperty("force")));
    }

    /** A dotted version's parts as numbers, without trailing zero parts (2.9.0 is 2.9). */
    static long[] parts(String v) {
        return Arrays.stream(v.trim().replaceAll("(\\.0+)+$", "").split("\\.")).mapToLong(Long::parseLong).toArray();
    }

    String[] sessionUser(HttpExchange ex) {
        for (String c : String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).split(";\\s*"))
            if (c.startsWith("SESSION=")) return sessions.get(c.substring(8));
        return null;
    }

    /** Keys m1, m2... follow arrival order; times compare as strings. */
    Object messageList(HttpExchange ex, Map<String, String> p) {
        String[] me = sessionUser(ex);
        String before = time(p.get("before")), after = time(p.get("after"));
        int pageSize = Integer.parseInt(p.getOrDefault("pageSize", "-1").trim());
        List<?> out = messages.stream().filter(m -> m[0].equals(p.get("chatroom"))
                        && (before == null || m[3].compareTo(before) < 0) && (after == null || m[3].compareTo(after) > 0))
                .sorted(Comparator.comparing(m -> m[3]))   // stable: equal times keep arrival order
                .map(m -> obj("key", "m" + (messages.indexOf(m) + 1), "userKey", m[1], "username", m[2], "text", m[4], "time", m[3],
                        "mine", me != null && me[2].equals(m[1]))).toList();
        return obj("success", true, "data", pageSize > 0 ? out.subList(Math.max(0, out.size() - pageSize), out.size()) : out);
    }

    /** s as a checked time, or null when blank. */
    static String time(String s) {
        return s == null || s.isBlank() ? null : TIME.format(TIME.parse(s.trim()));
    }

    Object messageReply(HttpExchange ex, Map<String, String> p) {
        String[] me = sessionUser(ex);
        String room = p.getOrDefault("chatroom", "");
        if (me == null || room.isEmpty()) return obj("success", false);
        messages.add(new String[]{room, me[2], me[3], TIME.format(LocalDateTime.now()), p.getOrDefault("content", "")});
        return obj("success", true);
    }

    /** The tree of courseKey (its lines grouped by section and content), else the resource resKey, else {}. */
    Object course(Map<String, String> p) {
        Map<String, Object> course = null;
        List<Object> sections = new ArrayList<>(), contents = null, files = null;
        String section = null, content = null;
        for (String[] r : courses) {
            if (!r[0].equals(p.get("courseKey"))) continue;
            if (course == null) course = obj("courseKey", r[0], "courseTitle", r[1],
                    "courseImage", r[2].isEmpty() ? "" : base + "/files/" + r[2], "course", sections);
            if (!r[3].equals(section)) {
                sections.add(obj("sectionKey", section = r[3], "sectionTitle", r[4], "section", contents = new ArrayList<>()));
                content = null;
            }
            if (!r[5].equals(content))
                contents.add(obj("contentKey", content = r[5], "contentTitle", r[6], "fileUrl", files = new ArrayList<>()));
            files.add(resource(r[7], r[8]));
        }
        if (course != null) return obj("data", course);
        for (String[] r : courses) if (r[7].equals(p.get("resKey"))) return resource(r[7], r[8]);
        for (String[] r : resources) if (r[0].equals(p.get("resKey"))) return resource(r[0], r[1]);
        return obj();
    }

    Map<String, Object> resource(String resKey, String fileName) {
        return obj("resKey", resKey, "file", base + "/files/" + fileName, "fileName", fileName);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** JSON of maps, lists, numbers, booleans and strings (", \\ and controls escaped). */
    static String json(Object v) {
        if (v instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (v instanceof Collection<?> c) return c.stream().map(SuiteServer::json).collect(Collectors.joining(",", "[", "]"));
        if (!(v instanceof String s)) return String.valueOf(v);
        return s.chars().mapToObj(c -> c == '"' || c == '\\' || c < 0x20 ? "\\u%04x".formatted(c) : Character.toString(c))
                .collect(Collectors.joining("", "\"", "\""));
    }
}
