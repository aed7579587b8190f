// Stand-in school server for the app's tests and runs (not the real server): HTTP routing and the REST handlers.
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import static schoolserver.Store.ANONYMOUS;
import static schoolserver.Store.PARENTS;
import static schoolserver.Store.TEACHER;
import static schoolserver.Store.num;

public final class SchoolServer {

    public final Store store = new Store();
    private final HttpServer http;
    private final ExecutorService pool;
    private static final Set<String> GUEST = Set.of("news", "cook", "notice", "contact");

    private SchoolServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "school-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/child", this::handle);
        http.start();
    }

    public static SchoolServer start(int port) throws IOException {
        return new SchoolServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/child";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public void setHalt(int id, String description) {
        store.setHalt(id, description);
    }

    public void setVersion(int versionCode, String versionName, String description) {
        store.setVersion(versionCode, versionName, description);
    }

    public static void main(String[] args) throws Exception {
        SchoolServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 6080);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static final class Req {
        String method;
        String[] segs;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        Map<String, List<byte[]>> files = new LinkedHashMap<>();
        Store.Sess sess;
        String sessionId;

        String seg(int i) {
            return i < segs.length ? segs[i] : null;
        }

        boolean on(String m, int len) {
            return method.equals(m) && segs.length == len;
        }

        String p(String name) {
            List<String> l = params.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        List<String> all(String name) {
            return params.getOrDefault(name, List.of());
        }

        byte[] file(String name) {
            List<byte[]> l = files.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = parse(ex);
            synchronized (store) {
                resp = dispatch(r);
            }
        } catch (HttpError e) {
            resp = json(e.status, Map.of("error", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            resp = json(500, Map.of("error", String.valueOf(e)));
        }
        if (resp.type != null) ex.getResponseHeaders().set("Content-Type", resp.type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (resp.status == 204 || resp.body == null) {
            ex.sendResponseHeaders(resp.status, -1);
        } else if (head) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(resp.body.length));
            ex.sendResponseHeaders(resp.status, -1);
        } else {
            ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
            }
        }
        ex.close();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void form(Map<String, List<String>> into, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getRawPath().substring("/child".length());
        r.segs = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).map(SchoolServer::decode).toArray(String[]::new);
        form(r.params, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
            String boundary = Multipart.boundary(ct);
            if (boundary == null) throw new HttpError(400, "multipart without boundary");
            Multipart mp = Multipart.parse(body, boundary);
            mp.fields.forEach((k, v) -> r.params.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
            r.files = mp.files;
        } else if (body.length > 0) {
            form(r.params, new String(body, StandardCharsets.UTF_8));
        }
        List<String> cookies = ex.getRequestHeaders().getOrDefault("Cookie", List.of());
        for (String header : cookies) {
            for (String c : header.split(";")) {
                c = c.trim();
                if (c.startsWith("rsessionid=")) r.sessionId = c.substring("rsessionid=".length());
            }
        }
        return r;
    }

    private Resp dispatch(Req r) {
        String top = r.seg(0);
        if ("rest".equals(top)) return rest(r);
        if (("files".equals(top) || "school".equals(top)) && (r.method.equals("GET") || r.method.equals("HEAD"))) {
            String key = String.join("/", r.segs);
            byte[] data = store.files.get(key);
            if (data == null) throw new HttpError(404, "no file " + key);
            return new Resp(200, contentType(key), data);
        }
        throw new HttpError(404, "not found");
    }

    private static String contentType(String key) {
        String ext = key.substring(key.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "amr": return "audio/amr";
            case "apk": return "application/vnd.android.package-archive";
            case "html": return "text/html; charset=UTF-8";
            case "txt": return "text/plain; charset=UTF-8";
            case "csv": return "text/csv; charset=UTF-8";
            default: return "application/octet-stream";
        }
    }

    static Resp json(int status, Object value) {
        return new Resp(status, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Resp json(Object value) {
        return json(200, value);
    }

    static Resp text(String s) {
        return new Resp(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Resp none() {
        return new Resp(204, null, null);
    }

    private static long id(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            throw new HttpError(400, "bad id " + s);
        }
    }

    private static long optId(String s) {
        try {
            return s == null ? -1 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static <T> List<T> page(List<T> list, Req r) {
        long page = Math.max(0, optId(r.p("page")));
        long rows = optId(r.p("rows"));
        if (rows <= 0) return list;
        int from = (int) Math.min(list.size(), page * rows);
        return new ArrayList<>(list.subList(from, (int) Math.min(list.size(), from + rows)));
    }

    private static List<Map<String, Object>> newest(List<Map<String, Object>> list) {
        list.sort(Comparator.comparingLong((Map<String, Object> m) -> num(m, "createTime")).thenComparingLong(m -> num(m, "id")).reversed());
        return list;
    }

    private List<Map<String, Object>> rows(String table, Req r) {
        return store.all(table).stream().filter(m -> num(m, "schoolId") == r.sess.schoolId).collect(Collectors.toList());
    }

    private Map<String, Object> need(String table, long id, Req r) {
        Map<String, Object> m = store.get(table, id);
        if (m == null || num(m, "schoolId") != r.sess.schoolId) throw new HttpError(404, "no " + table + " " + id);
        return m;
    }

    private Map<String, Object> needStudent(long id, Req r) {
        Map<String, Object> s = need("student", id, r);
        if (r.sess.kind == PARENTS && !me(r).links.contains(id)) throw new HttpError(403, "not your child");
        return s;
    }

    private Store.User me(Req r) {
        return store.user(r.sess.kind, r.sess.userId);
    }

    private boolean mine(Req r, Map<String, Object> row, String typeKey, String idKey) {
        Store.User u = me(r);
        boolean own = (typeKey == null ? TEACHER : num(row, typeKey)) == r.sess.kind && num(row, idKey) == r.sess.userId;
        return own || (u.kind == TEACHER && u.type == 6);
    }

    private Store.User teacherOnly(Req r) {
        if (r.sess.kind != TEACHER) throw new HttpError(403, "teachers only");
        return me(r);
    }

    private Long classesParam(Req r) {
        String c = r.p("classesId");
        if (c == null || c.isEmpty() || c.equals("null")) return null;
        need("classes", id(c), r);
        return id(c);
    }

    private void storePics(Req r, String module, Map<String, Object> row) {
        List<byte[]> pics = r.files.getOrDefault("pic", List.of());
        String dir = "files/" + row.get("schoolId") + "/" + module + "/" + row.get("id") + "/";
        for (int i = 0; i < pics.size(); i++) store.files.put(dir + i + ".png", pics.get(i));
        row.put("pic", pics.size());
        byte[] voice = r.file("voice");
        if (row.containsKey("voiceLength")) {
            row.put("voiceLength", voice == null ? 0 : (int) Math.max(1, optId(r.p("voiceLength"))));
            if (voice != null) store.files.put(dir + "voice.amr", voice);
        }
    }

    private Resp rest(Req r) {
        String res = r.seg(1);
        if ("auth".equals(res)) return auth(r);
        if ("halt".equals(res) && r.on("GET", 3) && "get".equals(r.seg(2))) {
            if (store.haltDescription == null) return none();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", store.haltId);
            m.put("description", store.haltDescription);
            return json(m);
        }
        if ("version".equals(res) && r.on("GET", 2)) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("versionCode", store.versionCode);
            v.put("versionName", store.versionName);
            v.put("description", store.versionDescription);
            return json(v);
        }
        r.sess = r.sessionId == null ? null : store.sessions.get(r.sessionId);
        if (r.sess == null) throw new HttpError(401, "no session");
        if (r.sess.kind == ANONYMOUS && !(r.method.equals("GET") && GUEST.contains(res))) throw new HttpError(403, "guest");
        switch (String.valueOf(res)) {
            case "contact":
                if (!r.on("GET", 2)) break;
                return json(rows("contact", r).stream().findFirst().orElseThrow(() -> new HttpError(404, "no contact")));
            case "teacher":
            case "student":
            case "parents":
                return people(r, res);
            case "message":
                return message(r);
            case "feedback":
                if (!r.on("POST", 2)) break;
                String d = r.p("description");
                if (d == null || d.isEmpty()) throw new HttpError(400, "description required");
                return json(store.add("feedback", "schoolId", r.sess.schoolId, "userType", r.sess.kind, "userId", r.sess.userId,
                    "module", r.p("module"), "moduleId", r.p("moduleId"), "description", d, "createTime", System.currentTimeMillis()));
            case "weibo":
                return weibo(r);
            case "weiboFavorit":
                return favorit(r);
            case "weiboComment":
                return comment(r, "weiboComment", "weibo", "weiboId");
            case "broadcast":
                return broadcast(r);
            case "broadcastComment":
                return comment(r, "broadcastComment", "broadcast", "broadcastId");
            case "notice":
                return notice(r);
            case "news":
            case "cook":
            case "star":
            case "curriculum":
            case "download":
                return content(r, res);
            case "elective":
                return elective(r);
            case "security":
                return security(r);
            default:
        }
        throw new HttpError(404, "no such resource");
    }

    private Resp auth(Req r) {
        if (r.on("POST", 2)) {
            String u = r.p("username"), p = r.p("password");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Store.User user : store.users) {
                if (user.username.equals(u) && user.password.equals(p)) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("type", user.kind);
                    m.put("schoolId", store.get("school", user.schoolId).get("code"));
                    out.add(m);
                }
            }
            return json(out);
        }
        if (r.on("DELETE", 2)) {
            if (r.sessionId != null) store.sessions.remove(r.sessionId);
            return none();
        }
        if (!r.on("POST", 3)) throw new HttpError(404, "no such auth call");
        String kindName = r.seg(2);
        int kind = kindName.equals("teacher") ? TEACHER : kindName.equals("parents") ? PARENTS : kindName.equals("anonymous") ? ANONYMOUS : -2;
        if (kind == -2) throw new HttpError(404, "no such auth call");
        Map<String, Object> school = store.schoolByCode(r.p("schoolId"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("rsessionid", null);
        if (school == null) return json(out);
        long schoolId = num(school, "id");
        Store.User user = null;
        if (kind != ANONYMOUS) {
            for (Store.User u : store.users) {
                if (u.kind == kind && u.schoolId == schoolId && u.username.equals(r.p("username")) && u.password.equals(r.p("password"))) user = u;
            }
            if (user == null) return json(out);
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        store.sessions.put(sid, new Store.Sess(kind, user == null ? 0 : user.id, schoolId));
        out.put("rsessionid", sid);
        out.put("school", store.schoolJson(schoolId));
        out.put("global", store.globalJson());
        if (kind == TEACHER) {
            out.put("teacher", store.teacherJson(user));
            out.put("classes", user.links.stream().map(store::classesJson).collect(Collectors.toList()));
        } else if (kind == PARENTS) {
            out.put("parents", store.parentsJson(user));
            out.put("student", user.links.stream().map(id -> store.studentJson(store.get("student", id))).collect(Collectors.toList()));
        }
        return json(out);
    }

    private Resp people(Req r, String type) {
        int kind = type.equals("teacher") ? TEACHER : type.equals("parents") ? PARENTS : -1;
        if (r.on("GET", 2)) {
            List<Object> out = new ArrayList<>();
            if (kind == -1) {
                long c = optId(r.p("classesId"));
                for (Map<String, Object> s : rows("student", r)) if (c < 0 || num(s, "classesId") == c) out.add(store.studentJson(s));
            } else {
                long c = optId(r.p("classesId")), s = optId(r.p("studentId"));
                for (Store.User u : store.users) {
                    if (u.kind != kind || u.schoolId != r.sess.schoolId) continue;
                    if (kind == TEACHER && c >= 0 && !u.links.contains(c)) continue;
                    if (kind == PARENTS && s >= 0 && !u.links.contains(s)) continue;
                    out.add(kind == TEACHER ? store.teacherJson(u) : store.parentsJson(u));
                }
            }
            return json(page(out, r));
        }
        long id = id(r.seg(2));
        Store.User u = kind == -1 ? null : store.user(kind, id);
        Map<String, Object> student = kind == -1 ? need("student", id, r) : null;
        if (kind != -1 && (u == null || u.schoolId != r.sess.schoolId)) throw new HttpError(404, "no " + type + " " + id);
        if (r.on("GET", 3)) {
            return json(kind == TEACHER ? store.teacherJson(u) : kind == PARENTS ? store.parentsJson(u) : store.studentJson(student));
        }
        if (!r.method.equals("PUT") || r.segs.length != 4) throw new HttpError(404, "no such call");
        String what = r.seg(3);
        boolean self = kind == r.sess.kind && id == r.sess.userId;
        if (what.equals("password") || what.equals("username")) {
            if (kind == -1) throw new HttpError(404, "no such call");
            if (!self) throw new HttpError(403, "not yourself");
            if (what.equals("password")) {
                String newPassword = r.p("codeNew");
                if (!u.password.equals(r.p("codeOrgin")) || newPassword == null || newPassword.isEmpty()) return text("false");
                u.password = newPassword;
                return text("true");
            }
            String name = r.p("username");
            if (name == null || !name.matches("1\\d{10}")) return text("false");
            for (Store.User o : store.users) if (o != u && o.username.equals(name)) return text("false");
            u.username = name;
            u.mobile = name;
            return text("true");
        }
        if (!what.equals("image") && !what.equals("background")) throw new HttpError(404, "no such call");
        boolean allowed = kind == -1 ? (r.sess.kind == TEACHER || me(r).links.contains(id)) : self;
        if (!allowed) throw new HttpError(403, "not allowed");
        byte[] image = r.file("image");
        if (image == null) throw new HttpError(400, "image file required");
        store.files.put("files/" + r.sess.schoolId + "/" + type + "/" + id + (what.equals("image") ? ".png" : "_background.png"), image);
        long now = System.currentTimeMillis();
        if (u != null) u.updateTime = now;
        else student.put("updateTime", now);
        return none();
    }

    private Map<String, Object> messageJson(Map<String, Object> row, Req r) {
        Map<String, Object> m = new LinkedHashMap<>(row);
        Store.User from = store.user((int) num(row, "userTypeFrom"), num(row, "userIdFrom"));
        Store.User to = store.user((int) num(row, "userTypeTo"), num(row, "userIdTo"));
        m.put("source", num(row, "userTypeFrom") == r.sess.kind && num(row, "userIdFrom") == r.sess.userId);
        m.put("userNameFrom", from == null ? null : from.name);
        m.put("userNameTo", to == null ? null : to.name);
        return m;
    }

    private boolean is(Map<String, Object> row, String side, int kind, long id) {
        return num(row, "userType" + side) == kind && num(row, "userId" + side) == id;
    }

    private Resp message(Req r) {
        int mk = r.sess.kind;
        long mi = r.sess.userId;
        List<Map<String, Object>> mine = rows("message", r).stream()
            .filter(m -> is(m, "From", mk, mi) || is(m, "To", mk, mi)).collect(Collectors.toList());
        newest(mine);
        if (r.on("GET", 3) && r.seg(2).equals("unreaded")) {
            return text(Long.toString(mine.stream().filter(m -> is(m, "To", mk, mi) && !Boolean.TRUE.equals(m.get("readed"))).count()));
        }
        if (r.on("GET", 3) && r.seg(2).equals("session")) {
            Map<String, Map<String, Object>> peers = new LinkedHashMap<>();
            for (Map<String, Object> m : mine) {
                String side = is(m, "From", mk, mi) ? "To" : "From";
                int pk = (int) num(m, "userType" + side);
                long pi = num(m, "userId" + side);
                Map<String, Object> s = peers.get(pk + ":" + pi);
                if (s == null) {
                    Store.User peer = store.user(pk, pi);
                    s = new LinkedHashMap<>();
                    s.put("userId", pi);
                    s.put("userType", pk);
                    s.put("userName", peer == null ? null : peer.name);
                    long type = num(m, "type");
                    s.put("description", type == 1 ? "[图片]" : type == 2 ? "[语音]" : m.get("description"));
                    s.put("timeSend", m.get("timeSend"));
                    s.put("unreaded", 0);
                    peers.put(pk + ":" + pi, s);
                }
                if (side.equals("From") && !Boolean.TRUE.equals(m.get("readed"))) s.put("unreaded", (Integer) s.get("unreaded") + 1);
            }
            return json(page(new ArrayList<>(peers.values()), r));
        }
        long peerId = id(r.method.equals("GET") ? r.p("userId") : r.p("userIdTo"));
        Store.User peer = store.user(peerId);
        if (peer == null || peer.schoolId != r.sess.schoolId) throw new HttpError(404, "no such user " + peerId);
        int peerKind = peer.kind;
        if (r.on("GET", 2)) {
            List<Map<String, Object>> conv = new ArrayList<>();
            for (Map<String, Object> m : mine) {
                if (is(m, "From", peerKind, peerId)) {
                    conv.add(messageJson(m, r));
                    m.put("readed", true);
                } else if (is(m, "To", peerKind, peerId)) {
                    conv.add(messageJson(m, r));
                }
            }
            return json(page(conv, r));
        }
        if (!r.on("POST", 2)) throw new HttpError(404, "no such call");
        if (peerKind == mk && peerId == mi) throw new HttpError(400, "cannot message yourself");
        int type = (int) optId(r.p("type"));
        if (type < 0 || type > 2) throw new HttpError(400, "bad type");
        byte[] file = r.file("description");
        String description = r.p("description");
        if (type == 0 && (description == null || description.isEmpty())) throw new HttpError(400, "description required");
        if (type > 0 && file == null) throw new HttpError(400, "description file required");
        long now = System.currentTimeMillis();
        Map<String, Object> m = store.add("message", "schoolId", r.sess.schoolId, "type", type, "userTypeFrom", mk, "userIdFrom", mi,
            "userTypeTo", peerKind, "userIdTo", peerId, "description", type == 0 ? description : null,
            "voiceLength", type == 2 ? (int) Math.max(1, optId(r.p("voiceLength"))) : 0, "readed", false, "createTime", now, "timeSend", now);
        if (type > 0) store.files.put("files/" + r.sess.schoolId + "/message/" + m.get("id") + (type == 1 ? ".png" : ".amr"), file);
        return json(messageJson(m, r));
    }

    private Map<String, Object> weiboJson(Map<String, Object> row, Req r) {
        Map<String, Object> m = store.withAuthor(row);
        long id = num(row, "id");
        m.put("classesName", store.classesName(row.get("classesId")));
        m.put("commentCount", store.all("weiboComment").stream().filter(c -> num(c, "weiboId") == id).count());
        m.put("favorit", store.all("weiboFavorit").stream().anyMatch(f -> num(f, "weiboId") == id
            && num(f, "userType") == r.sess.kind && num(f, "userId") == r.sess.userId));
        return m;
    }

    private Resp weibo(Req r) {
        if (r.on("GET", 2)) {
            long c = optId(r.p("classesId")), t = optId(r.p("teacherId")), s = optId(r.p("studentId"));
            List<Map<String, Object>> out = newest(rows("weibo", r)).stream()
                .filter(w -> c < 0 || num(w, "classesId") == c)
                .filter(w -> t < 0 || (num(w, "createUserType") == TEACHER && num(w, "createUserId") == t))
                .filter(w -> s < 0 || (num(w, "createUserType") == PARENTS && num(w, "studentId") == s))
                .map(w -> weiboJson(w, r)).collect(Collectors.toList());
            return json(page(out, r));
        }
        if (r.on("POST", 2)) {
            Long c = classesParam(r);
            Long studentId = null;
            if (r.sess.kind == PARENTS) {
                for (long sid : me(r).links) {
                    if (studentId == null || (c != null && num(store.get("student", sid), "classesId") == c)) studentId = sid;
                }
            }
            String d = r.p("description");
            Map<String, Object> w = store.add("weibo", "schoolId", r.sess.schoolId, "classesId", c, "createUserType", r.sess.kind,
                "createUserId", r.sess.userId, "studentId", studentId, "description", d == null ? "" : d, "pic", 0, "createTime", System.currentTimeMillis());
            storePics(r, "weibo", w);
            return json(weiboJson(w, r));
        }
        Map<String, Object> w = need("weibo", id(r.seg(2)), r);
        if (r.on("GET", 3)) return json(weiboJson(w, r));
        if (!r.on("DELETE", 3)) throw new HttpError(404, "no such call");
        if (!mine(r, w, "createUserType", "createUserId")) throw new HttpError(403, "not yours");
        store.all("weibo").remove(w);
        store.all("weiboComment").removeIf(m -> num(m, "weiboId") == num(w, "id"));
        store.all("weiboFavorit").removeIf(m -> num(m, "weiboId") == num(w, "id"));
        store.deleteFiles("files/" + w.get("schoolId") + "/weibo/" + w.get("id") + "/");
        return none();
    }

    private Resp favorit(Req r) {
        if (!r.on("POST", 2) && !r.on("DELETE", 2)) throw new HttpError(404, "no such call");
        long weiboId = id(r.p("weiboId"));
        need("weibo", weiboId, r);
        List<Map<String, Object>> favs = store.all("weiboFavorit");
        favs.removeIf(f -> num(f, "weiboId") == weiboId && num(f, "userType") == r.sess.kind && num(f, "userId") == r.sess.userId);
        if (r.method.equals("POST")) store.add("weiboFavorit", "weiboId", weiboId, "userType", r.sess.kind, "userId", r.sess.userId);
        return none();
    }

    private Resp comment(Req r, String table, String parent, String key) {
        if (r.on("GET", 2)) {
            long pid = id(r.p(key));
            need(parent, pid, r);
            List<Object> out = newest(rows(table, r)).stream().filter(c -> num(c, key) == pid).map(store::withAuthor).collect(Collectors.toList());
            return json(page(out, r));
        }
        if (r.on("POST", 2)) {
            Map<String, Object> p = need(parent, id(r.p(key)), r);
            if (parent.equals("broadcast") && !Boolean.TRUE.equals(p.get("comment"))) throw new HttpError(403, "comments closed");
            String d = r.p("description");
            if (d == null || d.isEmpty()) throw new HttpError(400, "description required");
            return json(store.withAuthor(store.add(table, key, p.get("id"), "schoolId", r.sess.schoolId, "createUserType", r.sess.kind,
                "createUserId", r.sess.userId, "description", d, "createTime", System.currentTimeMillis())));
        }
        if (!r.on("DELETE", 3)) throw new HttpError(404, "no such call");
        Map<String, Object> c = need(table, id(r.seg(2)), r);
        if (!mine(r, c, "createUserType", "createUserId")) throw new HttpError(403, "not yours");
        store.all(table).remove(c);
        return none();
    }

    private Map<String, Object> broadcastJson(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<>(row);
        Store.User t = store.user(TEACHER, num(row, "createTeacherId"));
        m.put("classesName", store.classesName(row.get("classesId")));
        m.put("createTeacherName", t == null ? null : t.name);
        return m;
    }

    private Resp broadcast(Req r) {
        if (r.on("GET", 2)) {
            long c = optId(r.p("classesId"));
            List<Object> out = newest(rows("broadcast", r)).stream().filter(b -> c < 0 || b.get("classesId") == null || num(b, "classesId") == c)
                .map(this::broadcastJson).collect(Collectors.toList());
            return json(page(out, r));
        }
        if (r.on("POST", 2)) {
            teacherOnly(r);
            Long c = classesParam(r);
            long now = System.currentTimeMillis();
            String title = r.p("title"), d = r.p("description");
            Map<String, Object> b = store.add("broadcast", "schoolId", r.sess.schoolId, "classesId", c, "createTeacherId", r.sess.userId,
                "title", title == null ? "" : title, "description", d == null ? "" : d, "comment", flag(r.p("comment")), "push", flag(r.p("push")),
                "voiceLength", 0, "pic", 0, "createTime", now, "updateTime", now);
            storePics(r, "broadcast", b);
            return json(broadcastJson(b));
        }
        Map<String, Object> b = need("broadcast", id(r.seg(2)), r);
        if (r.on("GET", 3)) return json(broadcastJson(b));
        if (!r.on("DELETE", 3)) throw new HttpError(404, "no such call");
        if (!mine(r, b, null, "createTeacherId")) throw new HttpError(403, "not yours");
        store.all("broadcast").remove(b);
        store.all("broadcastComment").removeIf(m -> num(m, "broadcastId") == num(b, "id"));
        store.deleteFiles("files/" + b.get("schoolId") + "/broadcast/" + b.get("id") + "/");
        return none();
    }

    private static boolean flag(String v) {
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    private Resp notice(Req r) {
        if (r.on("GET", 2)) {
            return json(page(newest(rows("notice", r)).stream().map(store::withAuthor).collect(Collectors.toList()), r));
        }
        if (r.on("POST", 2)) {
            teacherOnly(r);
            String d = r.p("description");
            Map<String, Object> n = store.add("notice", "schoolId", r.sess.schoolId, "classesName", null, "createUserType", TEACHER,
                "createUserId", r.sess.userId, "description", d == null ? "" : d, "pic", 0, "voiceLength", 0,
                "pushToTeacher", flag(r.p("pushToTeacher")), "pushToParents", flag(r.p("pushToParents")), "createTime", System.currentTimeMillis());
            storePics(r, "notice", n);
            return json(store.withAuthor(n));
        }
        Map<String, Object> n = need("notice", id(r.seg(2)), r);
        if (r.on("GET", 3)) return json(store.withAuthor(n));
        if (!r.on("DELETE", 3)) throw new HttpError(404, "no such call");
        if (!mine(r, n, "createUserType", "createUserId")) throw new HttpError(403, "not yours");
        store.all("notice").remove(n);
        store.deleteFiles("files/" + n.get("schoolId") + "/notice/" + n.get("id") + "/");
        return none();
    }

    private Resp content(Req r, String table) {
        if (r.on("GET", 3)) return json(need(table, id(r.seg(2)), r));
        if (!r.on("GET", 2)) throw new HttpError(404, "no such call");
        List<Map<String, Object>> list = rows(table, r);
        if (!table.equals("curriculum")) newest(list);
        long type = optId(r.p("type")), c = optId(r.p("classesId"));
        List<Map<String, Object>> out = list.stream()
            .filter(m -> !table.equals("news") || type < 0 || num(m, "type") == type)
            .filter(m -> !(table.equals("star") || table.equals("curriculum")) || num(m, "classesId") == c)
            .filter(m -> !table.equals("download") || c < 0 || m.get("classesId") == null || num(m, "classesId") == c)
            .collect(Collectors.toList());
        return json(page(out, r));
    }

    private long currentPerson(Map<String, Object> e) {
        return num(e, "others") + store.all("electiveStudent").stream().filter(x -> num(x, "electiveId") == num(e, "id")).count();
    }

    private Map<String, Object> electiveJson(Map<String, Object> e, long studentId) {
        Map<String, Object> m = new LinkedHashMap<>(e);
        m.remove("others");
        m.put("currentPerson", currentPerson(e));
        m.put("checked", store.all("electiveStudent").stream().anyMatch(x -> num(x, "electiveId") == num(e, "id") && num(x, "studentId") == studentId));
        m.put("courseName", e.get("name"));
        m.put("courseTeacher", e.get("teacher"));
        m.put("courseTime", e.get("time"));
        m.put("courseScore", e.get("score"));
        return m;
    }

    private Resp elective(Req r) {
        if (r.on("GET", 2)) {
            long s = optId(r.p("studentId"));
            if (s >= 0) needStudent(s, r);
            return json(page(rows("elective", r).stream().map(e -> electiveJson(e, s)).collect(Collectors.toList()), r));
        }
        if ("student".equals(r.seg(2)) && r.segs.length == 3) {
            long s = id(r.p("studentId"));
            needStudent(s, r);
            String term = r.p("term") == null || r.p("term").isEmpty() ? store.term : r.p("term");
            if (r.method.equals("GET")) {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> x : store.all("electiveStudent")) {
                    if (num(x, "studentId") != s || (r.p("term") != null && !term.equals(x.get("term")))) continue;
                    Map<String, Object> e = electiveJson(store.get("elective", num(x, "electiveId")), s);
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (String k : new String[] {"id", "courseName", "courseTeacher", "courseTime", "courseScore", "term"}) m.put(k, e.get(k));
                    out.add(m);
                }
                return json(page(out, r));
            }
            if (!r.method.equals("POST")) throw new HttpError(404, "no such call");
            List<Long> chosen = new ArrayList<>();
            for (String v : r.all("electiveId")) {
                long eid = id(v);
                need("elective", eid, r);
                if (!chosen.contains(eid)) chosen.add(eid);
            }
            List<Map<String, Object>> current = store.all("electiveStudent").stream()
                .filter(x -> num(x, "studentId") == s && term.equals(x.get("term"))).collect(Collectors.toList());
            for (long eid : chosen) {
                boolean had = current.stream().anyMatch(x -> num(x, "electiveId") == eid);
                Map<String, Object> e = store.get("elective", eid);
                if (!had && currentPerson(e) >= num(e, "maxPerson")) throw new HttpError(409, "elective " + eid + " is full");
            }
            store.all("electiveStudent").removeAll(current);
            for (long eid : chosen) store.add("electiveStudent", "studentId", s, "electiveId", eid, "term", term);
            return none();
        }
        if (!r.on("GET", 3)) throw new HttpError(404, "no such call");
        return json(electiveJson(need("elective", id(r.seg(2)), r), -1));
    }

    private long[] reachLeave(long studentId, long dayStart) {
        List<Long> times = store.all("swipe").stream().filter(x -> num(x, "studentId") == studentId)
            .map(x -> num(x, "deviceTime")).filter(t -> t >= dayStart && t < dayStart + 86400000L).sorted().collect(Collectors.toList());
        if (times.isEmpty()) return new long[] {0, 0};
        return new long[] {times.get(0), times.size() > 1 ? times.get(times.size() - 1) : 0};
    }

    private Resp security(Req r) {
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        if (r.on("GET", 2)) {
            long s = id(r.p("studentId"));
            needStudent(s, r);
            List<Map<String, Object>> out = new ArrayList<>();
            for (int d = 0; d < 14; d++) {
                long day = LocalDate.now().minusDays(d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                long[] rl = reachLeave(s, day);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("studentId", s);
                m.put("date", day);
                m.put("reachTime", rl[0]);
                m.put("leaveTime", rl[1]);
                out.add(m);
            }
            return json(page(out, r));
        }
        if (r.on("GET", 3) && r.seg(2).equals("classes")) {
            long c = id(r.p("classesId"));
            need("classes", c, r);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> st : rows("student", r)) {
                if (num(st, "classesId") != c) continue;
                long[] rl = reachLeave(num(st, "id"), today);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("studentId", st.get("id"));
                m.put("studentName", st.get("name"));
                m.put("date", today);
                m.put("reachTime", rl[0]);
                m.put("leaveTime", rl[1]);
                out.add(m);
            }
            return json(page(out, r));
        }
        if (r.on("GET", 3) && r.seg(2).equals("record")) {
            long s = id(r.p("studentId"));
            needStudent(s, r);
            List<Map<String, Object>> out = rows("swipe", r).stream().filter(x -> num(x, "studentId") == s)
                .sorted(Comparator.comparingLong((Map<String, Object> x) -> num(x, "deviceTime")).reversed()).collect(Collectors.toList());
            return json(page(out, r));
        }
        throw new HttpError(404, "no such call");
    }
}
