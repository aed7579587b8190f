// Stand-in school server for the app's tests and runs (not the real server): in-memory state and its seed.
package schoolserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Keeps a school server's whole state in memory: users, sessions, tables of rows held as ordered
 * maps, and a byte store keyed by file path, all filled by the constructor's seed steps. add
 * numbers each table's rows from a per-table counter starting at 1, so seed rows refer to earlier
 * rows by insertion order; for example, the third school added gets id 3. Teachers and parents
 * share one counter, so the seven seeded users get ids 1 to 7. The json helpers copy a row into a
 * new map and add derived fields such as the class name or the author's name and update time.
 */
public final class Store {

    public static final int TEACHER = 0, PARENTS = 1, ANONYMOUS = -1;

    public static final class User {
        public final int kind;
        public final long id, schoolId;
        public String username, password, name, mobile, courseName;
        public int type;
        public final List<Long> links;
        public long updateTime;

        User(int kind, long id, long schoolId, String username, String name, int type, String courseName, Long... links) {
            this.kind = kind;
            this.id = id;
            this.schoolId = schoolId;
            this.username = username;
            this.password = "123456";
            this.name = name;
            this.mobile = username;
            this.type = type;
            this.courseName = courseName;
            this.links = new ArrayList<>(Arrays.asList(links));
        }
    }

    static final class Sess {
        final int kind;
        final long userId, schoolId;

        Sess(int kind, long userId, long schoolId) {
            this.kind = kind;
            this.userId = userId;
            this.schoolId = schoolId;
        }
    }

    final long started = System.currentTimeMillis();
    public final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Sess> sessions = new HashMap<>();
    final List<User> users = new ArrayList<>();
    final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, Long> seq = new HashMap<>();
    Integer haltId;
    String haltDescription;
    int versionCode;
    String versionName, versionDescription;
    final String term = "2024-2025-1", assetVersion = "1";
    final long electiveBegin = started - 7L * 86400000L, electiveEnd = started + 30L * 86400000L;

    public synchronized void setHalt(int id, String description) {
        haltId = description == null ? null : id;
        haltDescription = description;
    }

    public synchronized void setVersion(int versionCode, String versionName, String description) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.versionDescription = description;
    }

    public Map<String, Object> add(String table, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", seq.merge(table, 1L, Long::sum));
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        all(table).add(m);
        return m;
    }

    public List<Map<String, Object>> all(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    Map<String, Object> get(String table, long id) {
        for (Map<String, Object> m : all(table)) if (num(m, "id") == id) return m;
        return null;
    }

    static long num(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    static String str(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o == null ? null : o.toString();
    }

    /** Teachers and parents take their ids from one sequence: the app tells a user by the id alone. */
    long userId() {
        return seq.merge("user", 1L, Long::sum);
    }

    User user(long id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    User user(int kind, long id) {
        for (User u : users) if (u.kind == kind && u.id == id) return u;
        return null;
    }

    Map<String, Object> schoolByCode(String code) {
        for (Map<String, Object> s : all("school")) if (s.get("code").equals(code)) return s;
        return null;
    }

    String classesName(Object classesId) {
        if (!(classesId instanceof Number)) return null;
        Map<String, Object> c = get("classes", ((Number) classesId).longValue());
        return c == null ? null : str(c, "name");
    }

    void deleteFiles(String prefix) {
        files.keySet().removeIf(k -> k.startsWith(prefix));
    }

    Map<String, Object> schoolJson(long schoolId) {
        Map<String, Object> s = get("school", schoolId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", schoolId);
        m.put("code", s.get("code"));
        m.put("name", s.get("name"));
        return m;
    }

    Map<String, Object> globalJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("asset.version", assetVersion);
        m.put("term.default", term);
        m.put("elective.begin", electiveBegin);
        m.put("elective.end", electiveEnd);
        return m;
    }

    Map<String, Object> teacherJson(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("type", u.type);
        m.put("name", u.name);
        m.put("mobile", u.mobile);
        m.put("courseName", u.courseName);
        m.put("schoolId", u.schoolId);
        m.put("updateTime", u.updateTime);
        return m;
    }

    Map<String, Object> parentsJson(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("displayName", u.name);
        m.put("mobile", u.mobile);
        m.put("studentId", u.links.isEmpty() ? null : u.links.get(0));
        m.put("schoolId", u.schoolId);
        m.put("updateTime", u.updateTime);
        return m;
    }

    Map<String, Object> studentJson(Map<String, Object> s) {
        Map<String, Object> m = new LinkedHashMap<>(s);
        m.put("classesName", classesName(s.get("classesId")));
        return m;
    }

    Map<String, Object> classesJson(long id) {
        Map<String, Object> c = get("classes", id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", c.get("name"));
        return m;
    }

    Map<String, Object> withAuthor(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<>(row);
        User u = user((int) num(row, "createUserType"), num(row, "createUserId"));
        m.put("createUserName", u == null ? null : u.name);
        m.put("createUserUpdateTime", u == null ? 0L : u.updateTime);
        return m;
    }

    static byte[] png(Color color) {
        try {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, color.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] amr(int frames) {
        byte[] head = "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = Arrays.copyOf(head, head.length + frames);
        Arrays.fill(b, head.length, b.length, (byte) 0x7C);
        return b;
    }

    static byte[] apk() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write("<manifest package=\"cn.com.ralveren.child\"/>".getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private long ago(long minutes) {
        return started - minutes * 60000L;
    }

    private static String html(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3><p>" + body + "</p></body></html>";
    }

    private void pics(String module, Map<String, Object> row, Color... colors) {
        for (int i = 0; i < colors.length; i++) {
            files.put("files/" + row.get("schoolId") + "/" + module + "/" + row.get("id") + "/" + i + ".png", png(colors[i]));
        }
        row.put("pic", colors.length);
    }

    Store() {
        versionCode = 1;
        versionName = "1.0";
        versionDescription = "首个版本";
        haltId = 1;
        haltDescription = "系统将于本周六 22:00 至 24:00 维护，其间暂停服务。";
        seedPeople();
        seedContent();
        seedFiles();
    }

    private void seedPeople() {
        add("school", "code", "47", "name", "乙号示例校");
        add("school", "code", "6865", "name", "甲号示例校");
        add("school", "code", "1176", "name", "丙号示例校");
        add("classes", "schoolId", 1L, "name", "一年级一班");
        add("classes", "schoolId", 1L, "name", "一年级二班");
        add("classes", "schoolId", 3L, "name", "三年级一班");
        add("student", "name", "张小明", "classesId", 1L, "schoolId", 1L, "mobile", "13900000001", "updateTime", ago(5000));
        add("student", "name", "陈一", "classesId", 1L, "schoolId", 1L, "mobile", "13900000002", "updateTime", ago(5000));
        add("student", "name", "陈二", "classesId", 2L, "schoolId", 1L, "mobile", "13900000002", "updateTime", ago(5000));
        add("student", "name", "孙小红", "classesId", 3L, "schoolId", 3L, "mobile", "13600000001", "updateTime", ago(5000));
        users.add(new User(TEACHER, userId(), 1, "13800000001", "王老师", 6, "语文", 1L, 2L));
        users.add(new User(TEACHER, userId(), 1, "13800000002", "李老师", 1, "数学", 1L));
        users.add(new User(TEACHER, userId(), 3, "13700000001", "赵老师", 1, "英语", 3L));
        users.add(new User(PARENTS, userId(), 1, "13900000001", "张妈妈", 0, null, 1L));
        users.add(new User(PARENTS, userId(), 1, "13900000002", "陈爸爸", 0, null, 2L, 3L));
        users.add(new User(PARENTS, userId(), 1, "13900000003", "张爸爸", 0, null, 1L));
        users.add(new User(PARENTS, userId(), 3, "13600000001", "孙妈妈", 0, null, 4L));
        for (User u : users) u.updateTime = ago(5000);
    }

    private void seedContent() {
        String[][] news = {
            {"1", "0", "学校简介", "乙号示例校创办于1958年，是一所历史悠久的公办小学。"},
            {"1", "0", "新学期开学典礼顺利举行", "全体师生在操场参加了新学期开学典礼。"},
            {"1", "1", "秋季运动会将于下周举行", "请各班做好报名和训练准备。"},
            {"1", "2", "家庭教育讲座邀请", "本周五晚七点在礼堂举办家庭教育讲座。"},
            {"1", "3", "本学期课程设置", "本学期开设语文、数学、英语、科学、音乐、美术、体育等课程。"},
            {"2", "1", "甲号示例校欢迎您", "欢迎访问甲号示例校。"},
            {"3", "0", "丙号示例校简介", "丙号示例校是一所现代化的九年一贯制学校。"},
            {"3", "1", "校园开放日通知", "本月最后一个周六为校园开放日。"},
            {"3", "2", "安全教育周活动", "全校开展安全教育周系列活动。"},
            {"3", "3", "三年级选修课程介绍", "三年级开设书法、围棋、足球等选修课程。"},
        };
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE, Color.MAGENTA, Color.CYAN, Color.PINK, Color.YELLOW, Color.GRAY, Color.DARK_GRAY};
        for (int i = 0; i < news.length; i++) {
            long t = ago(3000 - i * 60L);
            Map<String, Object> n = add("news", "schoolId", Long.valueOf(news[i][0]), "type", Integer.valueOf(news[i][1]), "title", news[i][2],
                "description", html(news[i][2], news[i][3]), "createTime", t, "updateTime", t);
            files.put("files/" + news[i][0] + "/news/" + n.get("id") + ".png", png(colors[i]));
        }
        String[][] cooks = {
            {"1", "周一食谱", "米饭、红烧鸡块、清炒西兰花、番茄蛋汤"},
            {"1", "周二食谱", "米饭、鱼香肉丝、炒青菜、紫菜汤"},
            {"1", "周三食谱", "面条、牛肉丸子、拌黄瓜、水果"},
            {"3", "本周食谱", "周一至周五营养午餐安排。"},
        };
        for (int i = 0; i < cooks.length; i++) {
            add("cook", "schoolId", Long.valueOf(cooks[i][0]), "name", cooks[i][1], "description", html(cooks[i][1], cooks[i][2]),
                "createTime", ago(2800 - i * 60L));
        }
        Object[][] stars = {{1L, 1L, "阅读之星 张小明"}, {1L, 1L, "进步之星 陈一"}, {1L, 2L, "劳动之星 陈二"}, {3L, 3L, "文明之星 孙小红"}};
        for (int i = 0; i < stars.length; i++) {
            Map<String, Object> s = add("star", "schoolId", stars[i][0], "classesId", stars[i][1], "name", stars[i][2],
                "description", html((String) stars[i][2], "本周表现突出，特此表扬。"), "createTime", ago(2600 - i * 60L), "updateTime", ago(2600 - i * 60L));
            files.put("files/" + stars[i][0] + "/star/" + s.get("id") + ".png", png(colors[i + 3]));
        }
        Map<String, Object> n1 = add("notice", "schoolId", 1L, "classesName", null, "createUserType", TEACHER, "createUserId", 1L,
            "description", "本周五下午放学时间提前到15:30。", "pic", 0, "voiceLength", 0, "pushToTeacher", true, "pushToParents", true, "createTime", ago(1500));
        pics("notice", n1);
        Map<String, Object> n2 = add("notice", "schoolId", 1L, "classesName", null, "createUserType", TEACHER, "createUserId", 1L,
            "description", "下周一起开始冬季作息时间，附作息表。", "pic", 0, "voiceLength", 0, "pushToTeacher", true, "pushToParents", true, "createTime", ago(1400));
        pics("notice", n2, Color.BLUE);
        Map<String, Object> n3 = add("notice", "schoolId", 3L, "classesName", null, "createUserType", TEACHER, "createUserId", 3L,
            "description", "请家长督促孩子按时到校。", "pic", 0, "voiceLength", 0, "pushToTeacher", false, "pushToParents", true, "createTime", ago(1300));
        pics("notice", n3);

        Object[][] bc = {
            {1L, 1L, 1L, "春游安排", "本周三一年级一班春游，请准备好午餐。", true, 0},
            {1L, null, 1L, "期中考试安排", "期中考试将于下周二开始，请同学们认真复习。", true, 5},
            {1L, 2L, 1L, "家长会通知", "本周六上午九点召开一年级二班家长会。", false, 0},
            {3L, 3L, 3L, "英语角活动", "本周四下午开展英语角活动。", true, 0},
        };
        for (int i = 0; i < bc.length; i++) {
            long t = ago(1200 - i * 60L);
            Map<String, Object> b = add("broadcast", "schoolId", bc[i][0], "classesId", bc[i][1], "createTeacherId", bc[i][2], "title", bc[i][3],
                "description", bc[i][4], "comment", bc[i][5], "push", true, "voiceLength", bc[i][6], "pic", 0, "createTime", t, "updateTime", t);
            if (i == 0) pics("broadcast", b, Color.GREEN);
            if ((Integer) bc[i][6] > 0) files.put("files/1/broadcast/" + b.get("id") + "/voice.amr", amr(250));
        }
        add("broadcastComment", "broadcastId", 1L, "schoolId", 1L, "createUserType", PARENTS, "createUserId", 4L, "description", "收到，谢谢老师。", "createTime", ago(1100));

        Object[][] wb = {
            {1L, 1L, TEACHER, 1L, null, "今天的语文课上，同学们朗读得非常认真。", 2},
            {1L, 1L, PARENTS, 4L, 1L, "小明今天在家帮忙做家务。", 1},
            {1L, 1L, TEACHER, 2L, null, "数学作业：练习册第12页。", 0},
            {1L, 2L, PARENTS, 5L, 3L, "陈二的手工作品。", 0},
            {3L, 3L, TEACHER, 3L, null, "英语角活动照片。", 1},
        };
        for (int i = 0; i < wb.length; i++) {
            Map<String, Object> w = add("weibo", "schoolId", wb[i][0], "classesId", wb[i][1], "createUserType", wb[i][2], "createUserId", wb[i][3],
                "studentId", wb[i][4], "description", wb[i][5], "pic", 0, "createTime", ago(1000 - i * 60L));
            Color[] c = new Color[(Integer) wb[i][6]];
            Arrays.fill(c, colors[i]);
            pics("weibo", w, c);
        }
        add("weiboComment", "weiboId", 1L, "schoolId", 1L, "createUserType", PARENTS, "createUserId", 4L, "description", "老师辛苦了！", "createTime", ago(900));
        add("weiboComment", "weiboId", 1L, "schoolId", 1L, "createUserType", PARENTS, "createUserId", 5L, "description", "孩子很喜欢语文课。", "createTime", ago(880));
        add("weiboComment", "weiboId", 2L, "schoolId", 1L, "createUserType", TEACHER, "createUserId", 1L, "description", "小明真棒！", "createTime", ago(860));
        add("weiboFavorit", "weiboId", 1L, "userType", PARENTS, "userId", 4L);

        Object[][] dl = {
            {1L, null, "学期 安排表.txt", "text/plain", "第一周：开学典礼\n第二周：正式上课\n"},
            {1L, 1L, "一年级一班 作业.txt", "text/plain", "语文：抄写生字\n数学：口算练习\n"},
            {1L, 2L, "二班名单.csv", "text/csv", "学号,姓名\n3,陈二\n"},
            {1L, 1L, "data.bin", null, "binary-data-0123456789"},
            {3L, 3L, "课程表.txt", "text/plain", "周一：英语 数学 语文\n"},
        };
        for (int i = 0; i < dl.length; i++) {
            byte[] bytes = ((String) dl[i][4]).getBytes(StandardCharsets.UTF_8);
            Map<String, Object> d = add("download", "schoolId", dl[i][0], "classesId", dl[i][1], "name", dl[i][2], "contentType", dl[i][3],
                "size", (long) bytes.length, "createTime", ago(800 - i * 60L));
            files.put("files/" + dl[i][0] + "/download/" + d.get("id") + "/" + dl[i][2], bytes);
        }
        String table = "<table border=\"1\"><tr><th>节次</th><th>周一</th><th>周二</th></tr><tr><td>1</td><td>%s</td><td>%s</td></tr></table>";
        add("curriculum", "schoolId", 1L, "classesId", 1L, "type", "1", "description", String.format(table, "语文", "数学"), "createTime", ago(700));
        add("curriculum", "schoolId", 1L, "classesId", 1L, "type", "2", "description", String.format(table, "数学", "英语"), "createTime", ago(690));
        add("curriculum", "schoolId", 1L, "classesId", 1L, "type", "3", "description", String.format(table, "语文", "科学"), "createTime", ago(680));
        add("curriculum", "schoolId", 3L, "classesId", 3L, "type", "3", "description", String.format(table, "英语", "数学"), "createTime", ago(670));

        add("elective", "schoolId", 3L, "term", term, "name", "书法", "teacher", "赵老师", "time", "周二 15:30", "score", 1, "maxPerson", 20, "others", 5,
            "description", html("书法", "学习楷书基本笔画。"));
        add("elective", "schoolId", 3L, "term", term, "name", "围棋", "teacher", "钱老师", "time", "周三 15:30", "score", 1, "maxPerson", 2, "others", 2,
            "description", html("围棋", "围棋入门与对弈。"));
        add("elective", "schoolId", 3L, "term", term, "name", "足球", "teacher", "周老师", "time", "周四 15:30", "score", 2, "maxPerson", 30, "others", 10,
            "description", html("足球", "足球基本技术训练。"));
        add("electiveStudent", "studentId", 4L, "electiveId", 1L, "term", term);

        Object[][] msg = {
            {TEACHER, 1L, PARENTS, 4L, "张小明妈妈您好，小明最近表现很好。", true, 600},
            {PARENTS, 4L, TEACHER, 1L, "王老师好，谢谢您的关心！", false, 590},
            {PARENTS, 4L, TEACHER, 1L, "请问下周有家长会吗？", false, 580},
            {TEACHER, 1L, PARENTS, 4L, "下周六上午有家长会。", false, 570},
        };
        for (Object[] m : msg) {
            add("message", "schoolId", 1L, "type", 0, "userTypeFrom", m[0], "userIdFrom", m[1], "userTypeTo", m[2], "userIdTo", m[3],
                "description", m[4], "voiceLength", 0, "readed", m[5], "createTime", ago((Integer) m[6]), "timeSend", ago((Integer) m[6]));
        }
        String[][] contact = {{"乙号示例校", "028-00000047", "office47@example.com", "示例市示例区一号路47号"},
            {"甲号示例校", "028-00006865", "office6865@example.com", "示例市示例区二号路6865号"},
            {"丙号示例校", "0731-00001176", "office1176@example.com", "示例市示例区三号路1176号"}};
        for (int i = 0; i < contact.length; i++) {
            Map<String, Object> c = add("contact", "schoolId", (long) (i + 1), "name", contact[i][0], "phone", contact[i][1], "email", contact[i][2],
                "address", contact[i][3], "updateTime", ago(4000));
            files.put("files/" + c.get("id") + "/logo.png", png(colors[i]));
        }
        long day = 86400000L;
        long today = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (int d = 6; d >= 1; d--) {
            if (d == 3) continue;
            long base = today - d * day;
            add("swipe", "schoolId", 3L, "studentId", 4L, "device", "校门A", "deviceTime", base + (7 * 60 + 40 + d) * 60000L);
            if (d == 5) continue;
            add("swipe", "schoolId", 3L, "studentId", 4L, "device", "食堂", "deviceTime", base + 12 * 3600000L);
            add("swipe", "schoolId", 3L, "studentId", 4L, "device", "校门B", "deviceTime", base + (16 * 60 + 30) * 60000L);
        }
        add("swipe", "schoolId", 3L, "studentId", 4L, "device", "校门A", "deviceTime", today + Math.min(465 * 60000L, (started - today) / 2));
    }

    private void seedFiles() {
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            Map<String, Object> s = all("school").get(i);
            String dir = "school/" + s.get("code") + "/";
            files.put(dir + "copyright.html", html(s.get("name") + " 版权声明", "本应用内容版权归" + s.get("name") + "所有。").getBytes(StandardCharsets.UTF_8));
            files.put(dir + "agreement.html", html(s.get("name") + " 用户协议", "使用本应用即表示您同意本协议。").getBytes(StandardCharsets.UTF_8));
            files.put(dir + "install_qrcode.png", png(colors[i]));
        }
        files.put("files/child.apk", apk());
    }
}
