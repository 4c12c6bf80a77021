/*
 * Stands in for the yoga studio's backend (its PHP API) for this app's tests and launcher.
 * An in-process HTTP server on loopback: form POSTs under /api/ get JSON objects computed from the
 * in-memory state of StudioData, and /images/ serves a generated placeholder PNG.
 */
package backend;

import backend.StudioData.Admin;
import backend.StudioData.Booking;
import backend.StudioData.ClassDef;
import backend.StudioData.CreditRow;
import backend.StudioData.Inventory;
import backend.StudioData.Payment;
import backend.StudioData.Product;
import backend.StudioData.Purchase;
import backend.StudioData.Schedule;
import backend.StudioData.Trainer;
import backend.StudioData.User;
import backend.StudioData.Waiting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import javax.imageio.ImageIO;

public final class StudioBackend {

    private static final String IMAGE_PATH = "/images/placeholder.png";
    private static final String NULL_TIME = "0000-00-00 00:00:00";

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer server;
    private final byte[] placeholderPng;
    private final AtomicInteger handled = new AtomicInteger();
    private StudioData data;
    private volatile String failingPrefix;

    private StudioBackend(HttpServer server) {
        this.server = server;
        this.placeholderPng = placeholderPng();
        this.data = StudioData.load();
    }

    /** Starts a server on loopback; port 0 picks any free port. */
    public static StudioBackend start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "studio-backend");
                t.setDaemon(true);
                return t;
            });
            StudioBackend backend = new StudioBackend(server);
            server.createContext("/", backend::handle);
            server.setExecutor(executor);
            server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the studio backend on port " + port, e);
        }
    }

    /** The app's Retrofit base URL, e.g. "http://localhost:8080/api/". */
    public String baseUrl() {
        return origin() + "/api/";
    }

    /** Puts the state back to the seed. */
    public synchronized void reset() {
        data = StudioData.load();
        failingPrefix = null;
    }

    /**
     * From now on, every API path that starts with the prefix ("" for all) is answered with HTTP 500
     * and no body, as a server in trouble answers; null, or reset, ends it.
     */
    public void failFrom(String pathPrefix) {
        failingPrefix = pathPrefix;
    }

    /** How many requests have been answered, so a test can wait until the app's calls are done. */
    public int requestsHandled() {
        return handled.get();
    }

    /** The student's current credit, or -1 for an unknown user id. */
    public synchronized int credit(String userId) {
        User u = data.user(toInt(userId, -1));
        return u == null ? -1 : u.credit;
    }

    /** Approves a registered account, as the studio staff would; false for an unknown username. */
    public synchronized boolean approve(String username) {
        User u = data.userByName(username);
        if (u == null) return false;
        u.approved = true;
        return true;
    }

    /**
     * Adds a copy of a schedule, at the same time and with copies of its bookings and waiting
     * entries, so one day can list more of a student's classes than the seed has (the lists show
     * "show all" past three); returns the new schedule id, or -1 for an unknown id.
     */
    public synchronized int copySchedule(int scheduleId) {
        Schedule s = data.schedule(scheduleId);
        if (s == null) return -1;
        Schedule copy = gson.fromJson(gson.toJson(s), Schedule.class);
        copy.id = data.nextId();
        copy.startAt = s.startAt;
        copy.endAt = s.endAt;
        data.schedules.add(copy);
        for (Booking b : new ArrayList<>(data.bookings)) {
            if (b.schedule != scheduleId) continue;
            Booking one = gson.fromJson(gson.toJson(b), Booking.class);
            one.id = data.nextId();
            one.schedule = copy.id;
            one.created = b.created;
            data.bookings.add(one);
        }
        for (Waiting w : new ArrayList<>(data.waitings)) {
            if (w.schedule != scheduleId) continue;
            Waiting one = new Waiting();
            one.id = data.nextId();
            one.user = w.user;
            one.schedule = copy.id;
            data.waitings.add(one);
        }
        return copy.id;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private String origin() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private String image() {
        return origin() + IMAGE_PATH;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                send(ex, "image/png", placeholderPng);
                return;
            }
            String failing = failingPrefix;
            if (failing != null && path.startsWith("/api/" + failing)) {
                ex.getRequestBody().readAllBytes();
                ex.sendResponseHeaders(500, -1);
                return;
            }
            JsonObject reply;
            try {
                Map<String, String> form = parseForm(ex);
                synchronized (this) {
                    reply = path.startsWith("/api/") ? route(path.substring(5), form) : null;
                }
                if (reply == null) {
                    reply = fail("找不到此功能：" + path);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = fail("伺服器錯誤，請稍後再試");
            }
            send(ex, "application/json; charset=UTF-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
            handled.incrementAndGet();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads the query string and an x-www-form-urlencoded body (UTF-8). */
    private static Map<String, String> parseForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static byte[] placeholderPng() {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xD8CBE8));
        g.fillRect(0, 0, 96, 96);
        g.setColor(new Color(0x8E6FB5));
        g.fillOval(28, 28, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- routing

    /** Returns null for a path nobody calls. */
    private JsonObject route(String path, Map<String, String> f) {
        switch (path) {
            case "admin/login.php": return adminLogin(f);
            case "admin/get_class_upcoming.php": return adminClasses(f, true);
            case "admin/get_class_history.php": return adminClasses(f, false);
            case "admin/mark_attendance.php": return markAttendance(f);
            case "user/login_normal_v2.php": return userLogin(f);
            case "user/register_v2.php": return register(f);
            case "user/get_profile.php": return profile(f);
            case "user/update_profile.php": return updateProfile(f);
            case "user/get_booking.php": return bookings(f, true);
            case "user/get_booking_history.php": return bookings(f, false);
            case "user/get_waiting.php": return waitingList(f);
            case "user/cancel_booking.php": return cancelBooking(f);
            case "user/cancel_waiting.php": return cancelWaiting(f);
            case "user/get_credit_history": return creditHistory(f);
            case "user/get_payment_history": return paymentHistory(f);
            case "class/get_class_category.php": return classCategories();
            case "class/get_all_activities_by_date.php": return classesByDate(f);
            case "class/get_all_activities_monthly.php": return daysWithClass(f);
            case "class/get_class_upcoming.php": return categoryUpcoming(f);
            case "class/get_class_monthly.php": return categoryMonthly(f);
            case "class/join_class.php": return joinClass(f);
            case "class/join_waiting_class.php": return joinWaiting(f);
            case "ads/get_all_ads.php": return ads();
            case "announcement/get_announcement.php": return announcements(f);
            case "news/get_news.php": return news();
            case "company/get_info.php": return companyInfo();
            case "company/get_other_info.php": return otherInfo();
            case "centre/get_all_centre.php": return centres();
            case "product/get_all_categories.php": return productCategories();
            case "product/get_all_products_by_category.php": return products(f);
            case "product/get_product_inventory.php": return inventories(f);
            case "product/get_all_user_purchase.php": return purchases(f, false);
            case "product/get_all_user_purchase_history.php": return purchases(f, true);
            case "product/buy.php": return buy(f);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", 1);
        return o;
    }

    private static JsonObject ok(String message) {
        JsonObject o = ok();
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", 0);
        o.addProperty("message", message);
        return o;
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String time(LocalDateTime t) {
        return t == null ? NULL_TIME : t.format(StudioData.DATE_TIME);
    }

    /** The requesting student, or null when the id is unknown or the account is not approved. */
    private User student(Map<String, String> f) {
        User u = data.user(toInt(f.get("userid"), -1));
        return u != null && u.approved ? u : null;
    }

    private Admin admin(Map<String, String> f) {
        return data.admin(toInt(f.get("adminid"), -1));
    }

    /** The centre sent; an unknown or missing one means the default centre 1. */
    private int centre(Map<String, String> f) {
        int id = toInt(f.get("centreid"), 1);
        return data.centre(id) != null ? id : 1;
    }

    private boolean full(Schedule s) {
        return data.bookedCount(s) >= s.capacity;
    }

    /** Status for a student: 2 booked, 3 waiting, 0 full, 1 open. */
    private int status(Schedule s, int userId) {
        if (data.booking(userId, s.id) != null) return 2;
        if (data.waiting(userId, s.id) != null) return 3;
        return full(s) ? 0 : 1;
    }

    /** The class keys every class list shares, with Status for the given user (-1 for none). */
    private JsonObject classJson(Schedule s, int userId) {
        ClassDef c = data.classOf(s);
        Trainer t = data.trainer(s.trainer);
        JsonObject o = new JsonObject();
        o.addProperty("ClassID", String.valueOf(c.id));
        o.addProperty("ClassScheduleID", String.valueOf(s.id));
        o.addProperty("Name", c.name);
        o.addProperty("Description", nz(c.description));
        o.addProperty("PhotoUrl", image());
        o.addProperty("StartDate", time(s.startAt));
        o.addProperty("EndDate", time(s.endAt));
        o.addProperty("Credit", String.valueOf(c.credit));
        o.addProperty("TrainerID", String.valueOf(s.trainer));
        o.addProperty("TrainerName", t == null ? "" : t.name);
        o.addProperty("TrainerDescription", t == null ? "" : nz(t.description));
        o.addProperty("TrainerPhone", t == null ? "" : nz(t.phone));
        o.addProperty("TrainerPhotoUrl", image());
        o.addProperty("Tips", nz(c.tips));
        o.addProperty("Status", status(s, userId));
        o.addProperty("Capacity", s.capacity);
        o.addProperty("ClassUserCount", data.bookedCount(s));
        o.addProperty("ClassUserWaitingCount", data.waitingCount(s));
        o.addProperty("CentreID", s.centre);
        return o;
    }

    private JsonObject classList(List<Schedule> list, int userId) {
        list.sort(Comparator.comparing(s -> s.startAt));
        JsonArray array = new JsonArray();
        for (Schedule s : list) {
            array.add(classJson(s, userId));
        }
        JsonObject o = ok();
        o.add("ClassSchedule", array);
        return o;
    }

    /**
     * Groups items by their class's start date ("yyyy-MM-dd") in time order, ascending or
     * descending. Empty means success 0, so the app shows its "no record" view.
     */
    private <T> JsonObject grouped(String key, List<T> items, Function<T, Schedule> schedule,
                                   Function<T, JsonObject> json, boolean ascending) {
        Comparator<T> byStart = Comparator.comparing(item -> schedule.apply(item).startAt);
        items.sort(ascending ? byStart : byStart.reversed());
        if (items.isEmpty()) {
            return fail("暫無記錄");
        }
        JsonObject groups = new JsonObject();
        for (T item : items) {
            String date = schedule.apply(item).startAt.format(StudioData.DATE);
            if (!groups.has(date)) {
                groups.add(date, new JsonArray());
            }
            groups.getAsJsonArray(date).add(json.apply(item));
        }
        JsonObject o = ok();
        o.add(key, groups);
        return o;
    }

    private JsonObject array(String key, JsonArray array) {
        JsonObject o = ok();
        o.add(key, array);
        return o;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject adminLogin(Map<String, String> f) {
        String username = nz(f.get("username")).trim();
        String password = nz(f.get("password")).trim();
        for (Admin a : data.admins) {
            if (a.username.equalsIgnoreCase(username) && md5(a.password).equalsIgnoreCase(password)) {
                JsonObject o = ok();
                o.addProperty("AdminID", String.valueOf(a.id));
                o.addProperty("Name", a.name);
                o.addProperty("TrainerPhotoUrl", image());
                return o;
            }
        }
        return fail("帳號或密碼錯誤");
    }

    private JsonObject userLogin(Map<String, String> f) {
        User u = data.userByName(nz(f.get("username")).trim());
        if (u == null || !u.password.equals(nz(f.get("password")))) {
            return fail("用戶名稱或密碼錯誤");
        }
        if (!u.approved) {
            return fail("帳號正在審批中，審批通過後才可以登入");
        }
        JsonObject o = ok();
        o.addProperty("UserID", String.valueOf(u.id));
        o.addProperty("ProfilePhotoUrl", image());
        o.addProperty("Name", nz(u.name));
        o.addProperty("Nickname", nz(u.nickname));
        o.addProperty("Email", nz(u.email));
        o.addProperty("Username", u.username);
        return o;
    }

    private JsonObject register(Map<String, String> f) {
        String username = nz(f.get("username")).trim();
        String password = nz(f.get("password"));
        String name = nz(f.get("name")).trim();
        String phone = nz(f.get("phone")).trim();
        if (username.isEmpty() || password.isEmpty() || name.isEmpty() || phone.isEmpty()) {
            return fail("請填寫所有資料");
        }
        if (data.userByName(username) != null) {
            return fail("此用戶名稱已被使用");
        }
        User u = new User();
        for (User other : data.users) {
            u.id = Math.max(u.id, other.id + 1);
        }
        u.username = username;
        u.password = password;
        u.name = name;
        u.phone = phone;
        u.memberId = String.format("M%05d", u.id);
        u.approved = false;
        data.users.add(u);
        return ok("註冊成功，帳號正在審批中");
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("UserID", String.valueOf(u.id));
        o.addProperty("Username", u.username);
        o.addProperty("Nickname", nz(u.nickname));
        o.addProperty("Name", nz(u.name));
        o.addProperty("Gender", nz(u.gender));
        o.addProperty("Phone", nz(u.phone));
        o.addProperty("Email", nz(u.email));
        o.addProperty("Add1", nz(u.add1));
        o.addProperty("Add2", nz(u.add2));
        o.addProperty("City", nz(u.city));
        o.addProperty("Postcode", nz(u.postcode));
        o.addProperty("State", nz(u.state));
        o.addProperty("Country", nz(u.country));
        o.addProperty("WechatID", nz(u.wechatId));
        o.addProperty("WechatUsername", nz(u.wechatUsername));
        o.addProperty("FBID", nz(u.fbId));
        o.addProperty("Newsletter", u.newsletter);
        o.addProperty("Notification", u.notification);
        o.addProperty("ProfilePhotoUrl", image());
        o.addProperty("MemberID", nz(u.memberId));
        o.addProperty("CreditExpiryDate", time(u.expiry));
        o.addProperty("Credit", u.credit);
        return o;
    }

    private JsonObject profile(Map<String, String> f) {
        User u = student(f);
        if (u == null) {
            return fail("找不到此用戶");
        }
        JsonObject o = ok();
        o.add("User", userJson(u));
        return o;
    }

    private JsonObject updateProfile(Map<String, String> f) {
        User u = student(f);
        if (u == null) {
            return fail("找不到此用戶");
        }
        if (f.containsKey("name") && f.get("name").trim().isEmpty()) {
            return fail("名字不能留空");
        }
        int newsletter = f.containsKey("newsletter") ? toInt(f.get("newsletter"), -1) : u.newsletter;
        int notification = f.containsKey("notification") ? toInt(f.get("notification"), -1) : u.notification;
        if (newsletter < 0 || newsletter > 1 || notification < 0 || notification > 1) {
            return fail("資料格式不正確");
        }
        u.name = f.containsKey("name") ? f.get("name").trim() : u.name;
        u.nickname = f.getOrDefault("nickname", u.nickname);
        u.gender = f.getOrDefault("gender", u.gender);
        u.phone = f.getOrDefault("phone", u.phone);
        u.add1 = f.getOrDefault("add1", u.add1);
        u.add2 = f.getOrDefault("add2", u.add2);
        u.city = f.getOrDefault("city", u.city);
        u.postcode = f.getOrDefault("postcode", u.postcode);
        u.state = f.getOrDefault("state", u.state);
        u.country = f.getOrDefault("country", u.country);
        u.newsletter = newsletter;
        u.notification = notification;
        JsonObject o = ok("資料已更新");
        o.add("User", userJson(u));
        return o;
    }

    // ---------------------------------------------------------------- classes

    private JsonObject classCategories() {
        JsonArray array = new JsonArray();
        for (StudioData.Category c : data.categories) {
            JsonObject o = new JsonObject();
            o.addProperty("ClassCategoryID", String.valueOf(c.id));
            o.addProperty("Name", c.name);
            o.addProperty("Description", nz(c.description));
            o.addProperty("PhotoUrl", image());
            array.add(o);
        }
        JsonObject o = array("ClassCategory", array);
        o.addProperty("CompanyPhone", data.company.get("Phone").getAsString());
        return o;
    }

    private JsonObject classesByDate(Map<String, String> f) {
        String text = nz(f.get("date")).trim();
        LocalDate date;
        try {
            date = LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
        } catch (DateTimeParseException e) {
            return fail("日期格式不正確");
        }
        int centre = centre(f);
        List<Schedule> list = new ArrayList<>();
        for (Schedule s : data.schedules) {
            if (s.centre == centre && s.startAt.toLocalDate().equals(date)) list.add(s);
        }
        return classList(list, toInt(f.get("userid"), -1));
    }

    /** True when the schedule starts in that month (1-12) of that year. */
    private static boolean inMonth(Schedule s, int month, int year) {
        return s.startAt.getMonthValue() == month && s.startAt.getYear() == year;
    }

    private JsonObject daysWithClass(Map<String, String> f) {
        int month = toInt(f.get("month"), -1);
        int year = toInt(f.get("year"), -1);
        if (month < 1 || month > 12 || year < 1) {
            return fail("月份不正確");
        }
        int centre = centre(f);
        TreeSet<Integer> days = new TreeSet<>();
        for (Schedule s : data.schedules) {
            if (s.centre == centre && inMonth(s, month, year)) days.add(s.startAt.getDayOfMonth());
        }
        JsonArray array = new JsonArray();
        days.forEach(array::add);
        return array("DaysWithClass", array);
    }

    private JsonObject categoryUpcoming(Map<String, String> f) {
        int category = toInt(f.get("classcategoryid"), -1);
        int centre = centre(f);
        LocalDateTime now = LocalDateTime.now();
        List<Schedule> list = new ArrayList<>();
        for (Schedule s : data.schedules) {
            if (s.centre == centre && data.classOf(s).category == category && s.endAt.isAfter(now)) list.add(s);
        }
        return classList(list, toInt(f.get("userid"), -1));
    }

    private JsonObject categoryMonthly(Map<String, String> f) {
        int category = toInt(f.get("classcategoryid"), -1);
        int month = toInt(f.get("month"), -1);
        int year = toInt(f.get("year"), -1);
        if (month < 1 || month > 12 || year < 1) {
            return fail("月份不正確");
        }
        int centre = centre(f);
        List<Schedule> list = new ArrayList<>();
        for (Schedule s : data.schedules) {
            if (s.centre == centre && data.classOf(s).category == category && inMonth(s, month, year)) list.add(s);
        }
        return classList(list, toInt(f.get("userid"), -1));
    }

    private JsonObject joinClass(Map<String, String> f) {
        User u = student(f);
        if (u == null) {
            return fail("請先登入學員帳號");
        }
        Schedule s = data.schedule(toInt(f.get("classscheduleid"), -1));
        if (s == null) {
            return fail("找不到此課堂");
        }
        if (data.booking(u.id, s.id) != null) {
            return fail("你已報名此課堂");
        }
        if (full(s)) {
            return fail("此課堂已額滿，可加入候補名單");
        }
        int credit = data.classOf(s).credit;
        if (u.credit < credit) {
            return fail("積分不足，請先增值");
        }
        u.credit -= credit;
        Booking b = new Booking();
        b.id = data.nextId();
        b.user = u.id;
        b.schedule = s.id;
        b.credit = credit;
        b.created = LocalDateTime.now();
        data.bookings.add(b);
        Waiting w = data.waiting(u.id, s.id);
        if (w != null) {
            data.waitings.remove(w);
        }
        data.addCreditRow(b, 0, b.created);
        return ok("報名成功");
    }

    private JsonObject joinWaiting(Map<String, String> f) {
        User u = student(f);
        if (u == null) {
            return fail("請先登入學員帳號");
        }
        Schedule s = data.schedule(toInt(f.get("classscheduleid"), -1));
        if (s == null) {
            return fail("找不到此課堂");
        }
        if (data.booking(u.id, s.id) != null) {
            return fail("你已報名此課堂");
        }
        if (data.waiting(u.id, s.id) != null) {
            return fail("你已在候補名單中");
        }
        if (!full(s)) {
            return fail("此課堂尚有名額，請直接報名");
        }
        Waiting w = new Waiting();
        w.id = data.nextId();
        w.user = u.id;
        w.schedule = s.id;
        data.waitings.add(w);
        return ok("已加入候補名單");
    }

    // ---------------------------------------------------------------- bookings

    private JsonObject bookings(Map<String, String> f, boolean upcoming) {
        User u = student(f);
        if (u == null) {
            return fail("請先登入學員帳號");
        }
        int centre = centre(f);
        LocalDateTime now = LocalDateTime.now();
        List<Booking> list = new ArrayList<>();
        for (Booking b : data.bookings) {
            Schedule s = data.schedule(b.schedule);
            if (b.user == u.id && s.centre == centre && s.endAt.isAfter(now) == upcoming) list.add(b);
        }
        return grouped("UserClass", list, b -> data.schedule(b.schedule), b -> {
            JsonObject o = classJson(data.schedule(b.schedule), u.id);
            o.addProperty("UserClassID", String.valueOf(b.id));
            o.addProperty("Attendance", b.attendance);
            return o;
        }, upcoming);
    }

    private JsonObject waitingList(Map<String, String> f) {
        User u = student(f);
        if (u == null) {
            return fail("請先登入學員帳號");
        }
        int centre = centre(f);
        LocalDateTime now = LocalDateTime.now();
        List<Waiting> list = new ArrayList<>();
        for (Waiting w : data.waitings) {
            Schedule s = data.schedule(w.schedule);
            if (w.user == u.id && s.centre == centre && s.endAt.isAfter(now)) list.add(w);
        }
        return grouped("UserClass", list, w -> data.schedule(w.schedule), w -> {
            JsonObject o = classJson(data.schedule(w.schedule), u.id);
            o.addProperty("UserClassWaitingID", String.valueOf(w.id));
            o.addProperty("Status", 3);
            return o;
        }, true);
    }

    private JsonObject cancelBooking(Map<String, String> f) {
        User u = student(f);
        if (u == null) {
            return fail("請先登入學員帳號");
        }
        Booking b = data.booking(toInt(f.get("userclassid"), -1));
        if (b == null || b.user != u.id) {
            return fail("找不到此預約");
        }
        if (!data.schedule(b.schedule).endAt.isAfter(LocalDateTime.now())) {
            return fail("課堂已結束，不能取消");
        }
        data.bookings.remove(b);
        u.credit += b.credit;
        data.addCreditRow(b, 3, LocalDateTime.now());
        return ok("已取消預約，積分已退回");
    }

    private JsonObject cancelWaiting(Map<String, String> f) {
        User u = student(f);
        if (u == null) {
            return fail("請先登入學員帳號");
        }
        Waiting w = data.waiting(toInt(f.get("userclasswaitingid"), -1));
        if (w == null || w.user != u.id) {
            return fail("找不到此候補記錄");
        }
        data.waitings.remove(w);
        return ok("已取消候補");
    }

    private JsonObject creditHistory(Map<String, String> f) {
        User u = student(f);
        if (u == null) {
            return fail("找不到此用戶");
        }
        List<CreditRow> rows = new ArrayList<>();
        for (CreditRow r : data.creditHistory) {
            if (r.user == u.id) rows.add(r);
        }
        if (rows.isEmpty()) {
            return fail("暫無記錄");
        }
        rows.sort(Comparator.comparing((CreditRow r) -> r.created).reversed());
        JsonArray array = new JsonArray();
        for (CreditRow r : rows) {
            Schedule s = data.schedule(r.schedule);
            JsonObject o = new JsonObject();
            o.addProperty("ReferenceID", r.ref);
            o.addProperty("ClassName", data.classOf(s).name);
            o.addProperty("StartDate", time(s.startAt));
            o.addProperty("Credit", String.valueOf(r.credit));
            o.addProperty("CreatedDate", time(r.created));
            o.addProperty("UpdatedDate", time(r.created));
            o.addProperty("Attendance", r.attendance);
            o.addProperty("CentreID", s.centre);
            array.add(o);
        }
        return array("CreditHistory", array);
    }

    private JsonObject paymentHistory(Map<String, String> f) {
        User u = student(f);
        if (u == null) {
            return fail("找不到此用戶");
        }
        List<Payment> rows = new ArrayList<>();
        for (Payment p : data.payments) {
            if (p.user == u.id) rows.add(p);
        }
        if (rows.isEmpty()) {
            return fail("暫無記錄");
        }
        rows.sort(Comparator.comparing((Payment p) -> p.at).reversed());
        JsonArray array = new JsonArray();
        for (Payment p : rows) {
            JsonObject o = new JsonObject();
            o.addProperty("UserPaymentID", String.valueOf(p.id));
            o.addProperty("ReferenceID", p.ref);
            o.addProperty("Amount", p.amount);
            o.addProperty("Credit", String.valueOf(p.credit));
            o.addProperty("PaymentDate", time(p.at));
            o.addProperty("Positive", p.positive);
            o.addProperty("CentreID", p.centre);
            array.add(o);
        }
        return array("UserPayment", array);
    }

    // ---------------------------------------------------------------- trainer (admin) side

    private JsonObject adminClasses(Map<String, String> f, boolean upcoming) {
        Admin a = admin(f);
        if (a == null) {
            return fail("請先登入管理員帳號");
        }
        int centre = centre(f);
        LocalDateTime now = LocalDateTime.now();
        List<Schedule> list = new ArrayList<>();
        for (Schedule s : data.schedules) {
            if (s.trainer == a.trainer && s.centre == centre && s.endAt.isAfter(now) == upcoming) list.add(s);
        }
        return grouped("Class", list, s -> s, s -> {
            JsonObject o = classJson(s, -1);
            JsonArray students = new JsonArray();
            boolean allMarked = true;
            for (Booking b : data.bookings) {
                if (b.schedule != s.id) continue;
                User u = data.user(b.user);
                JsonObject st = new JsonObject();
                st.addProperty("UserID", String.valueOf(u.id));
                st.addProperty("UserClassID", String.valueOf(b.id));
                st.addProperty("Attendance", b.attendance);
                st.addProperty("Name", nz(u.name));
                st.addProperty("Nickname", nz(u.nickname));
                st.addProperty("ProfilePhotoUrl", image());
                students.add(st);
                allMarked &= b.attendance != 0;
            }
            o.addProperty("StudentCount", students.size());
            if (!upcoming) {
                // 2 once every student has been marked, else 1.
                o.addProperty("Attendance", allMarked && students.size() > 0 ? 2 : 1);
            }
            o.add("Students", students);
            return o;
        }, upcoming);
    }

    private JsonObject markAttendance(Map<String, String> f) {
        Admin a = admin(f);
        if (a == null) {
            return fail("請先登入管理員帳號");
        }
        String[] ids = nz(f.get("userclassids")).split(",");
        String[] marks = nz(f.get("attendances")).split(",");
        if (nz(f.get("userclassids")).trim().isEmpty()) {
            return fail("沒有學員資料");
        }
        if (ids.length != marks.length) {
            return fail("學員與出席資料數量不一致");
        }
        List<Booking> targets = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            Booking b = data.booking(toInt(ids[i], -1));
            if (b == null || data.schedule(b.schedule).trainer != a.trainer) {
                return fail("找不到此學員的預約：" + ids[i].trim());
            }
            int mark = toInt(marks[i], -1);
            if (mark < 0 || mark > 2) {
                return fail("出席資料不正確：" + marks[i].trim());
            }
            targets.add(b);
            values.add(mark);
        }
        for (int i = 0; i < targets.size(); i++) {
            targets.get(i).attendance = values.get(i);
        }
        return ok("提交成功");
    }

    // ---------------------------------------------------------------- content

    private JsonObject ads() {
        JsonArray array = new JsonArray();
        List<StudioData.Ad> list = new ArrayList<>(data.ads);
        list.sort(Comparator.comparingInt(ad -> ad.ordering));
        for (StudioData.Ad ad : list) {
            JsonObject o = new JsonObject();
            o.addProperty("AdsID", String.valueOf(ad.id));
            o.addProperty("Title", ad.title);
            o.addProperty("Description", ad.description);
            o.addProperty("URL", ad.url);
            o.addProperty("ImageName", image());
            o.addProperty("Ordering", ad.ordering);
            array.add(o);
        }
        return array("Ads", array);
    }

    private JsonObject announcements(Map<String, String> f) {
        int centre = centre(f);
        JsonArray array = new JsonArray();
        for (StudioData.Announcement a : data.announcements) {
            if (a.centre != centre) continue;
            JsonObject o = new JsonObject();
            o.addProperty("Message", a.message);
            array.add(o);
        }
        return array("announcement", array);
    }

    private JsonObject news() {
        List<StudioData.News> list = new ArrayList<>(data.news);
        list.sort(Comparator.comparing((StudioData.News n) -> n.at).reversed());
        JsonArray array = new JsonArray();
        for (StudioData.News n : list) {
            JsonObject o = new JsonObject();
            o.addProperty("NewsID", String.valueOf(n.id));
            o.addProperty("Title", n.title);
            o.addProperty("Content", n.content);
            o.addProperty("CreatedDate", time(n.at));
            array.add(o);
        }
        return array("News", array);
    }

    private JsonObject companyInfo() {
        JsonObject o = ok();
        for (Map.Entry<String, JsonElement> e : data.company.entrySet()) {
            o.add(e.getKey(), e.getValue().deepCopy());
        }
        for (int i = 1; i <= 5; i++) {
            o.addProperty("Photo" + i + "Url", image());
        }
        JsonArray trainers = new JsonArray();
        for (Trainer t : data.trainers) {
            JsonObject tr = new JsonObject();
            tr.addProperty("TrainerID", String.valueOf(t.id));
            tr.addProperty("Name", t.name);
            tr.addProperty("Description", nz(t.description));
            tr.addProperty("Phone", nz(t.phone));
            tr.addProperty("PhotoUrl", image());
            trainers.add(tr);
        }
        o.add("Trainer", trainers);
        return o;
    }

    private JsonObject otherInfo() {
        JsonArray array = new JsonArray();
        for (StudioData.Info info : data.informations) {
            JsonObject o = new JsonObject();
            o.addProperty("InformationID", String.valueOf(info.id));
            o.addProperty("Name", info.name);
            o.addProperty("Content", info.content);
            array.add(o);
        }
        return array("Information", array);
    }

    private JsonObject centres() {
        JsonArray array = new JsonArray();
        for (StudioData.Centre c : data.centres) {
            JsonObject o = new JsonObject();
            o.addProperty("CentreID", c.id);
            o.addProperty("Name", c.name);
            o.addProperty("Description", nz(c.description));
            o.addProperty("Address", nz(c.address));
            o.addProperty("Phone", nz(c.phone));
            o.addProperty("PhotoUrl", image());
            array.add(o);
        }
        return array("Centres", array);
    }

    // ---------------------------------------------------------------- shop

    private JsonObject productCategories() {
        JsonArray array = new JsonArray();
        for (StudioData.ProductCategory c : data.productCategories) {
            JsonObject o = new JsonObject();
            o.addProperty("ProductCategoryID", c.id);
            o.addProperty("Name", c.name);
            array.add(o);
        }
        return array("Categories", array);
    }

    private JsonObject products(Map<String, String> f) {
        int category = toInt(f.get("productcategoryid"), -1);
        int centre = centre(f);
        JsonArray array = new JsonArray();
        for (Product p : data.products) {
            if (p.category != category || !p.centres.contains(centre)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ProductID", String.valueOf(p.id));
            o.addProperty("Name", p.name);
            o.addProperty("Category", data.productCategory(p.category).name);
            o.addProperty("Description", p.description);
            o.addProperty("Photo", image());
            o.addProperty("CreatedDate", time(p.created));
            o.addProperty("UpdatedDate", time(p.created));
            array.add(o);
        }
        return array("Products", array);
    }

    private JsonObject inventories(Map<String, String> f) {
        int product = toInt(f.get("productid"), -1);
        JsonArray array = new JsonArray();
        for (Inventory i : data.inventories) {
            if (i.product != product) continue;
            JsonObject o = new JsonObject();
            o.addProperty("InventoryID", String.valueOf(i.id));
            o.addProperty("ProductID", String.valueOf(i.product));
            o.addProperty("SKU", i.sku);
            o.addProperty("Size", i.size);
            o.addProperty("Color", i.color);
            o.addProperty("Stock", i.stock);
            o.addProperty("Credit", i.credit);
            o.addProperty("AllowPreorder", i.allowPreorder);
            o.addProperty("Unlimited", i.unlimited);
            array.add(o);
        }
        return array("Inventories", array);
    }

    /** Uncollected or collected purchases (by iscollected), or all of them for the history. */
    private JsonObject purchases(Map<String, String> f, boolean history) {
        User u = student(f);
        if (u == null) {
            return fail("請先登入學員帳號");
        }
        int centre = centre(f);
        int collected = toInt(f.get("iscollected"), 0);
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : data.purchases) {
            if (p.user == u.id && p.centre == centre && (history || p.collected == collected)) list.add(p);
        }
        if (history && list.isEmpty()) {
            return fail("暫無記錄");
        }
        list.sort(Comparator.comparing((Purchase p) -> p.at).reversed());
        JsonArray array = new JsonArray();
        for (Purchase p : list) {
            Inventory i = data.inventory(p.inventory);
            Product product = data.product(i.product);
            JsonObject o = new JsonObject();
            o.addProperty("UserPurchaseID", String.valueOf(p.id));
            o.addProperty("ProductID", String.valueOf(product.id));
            o.addProperty("InventoryID", String.valueOf(i.id));
            o.addProperty("Name", product.name);
            o.addProperty("Category", data.productCategory(product.category).name);
            o.addProperty("Description", product.description);
            o.addProperty("Color", i.color);
            o.addProperty("Size", i.size);
            o.addProperty("Photo", image());
            o.addProperty("PurchaseDate", time(p.at));
            o.addProperty("CollectDate", p.collectedAt == null ? null : time(p.collectedAt));
            o.addProperty("Stock", i.stock);
            o.addProperty("Credit", p.credit);
            o.addProperty("IsCollected", p.collected);
            o.addProperty("Preordered", p.preordered);
            o.addProperty("Quantity", p.quantity);
            if (history) {
                o.addProperty("CentreID", p.centre);
            }
            array.add(o);
        }
        return array("UserPurchases", array);
    }

    private JsonObject buy(Map<String, String> f) {
        User u = student(f);
        if (u == null) {
            return fail("請先登入學員帳號");
        }
        int quantity = toInt(f.get("quantity"), 0);
        if (quantity < 1) {
            return fail("購買數量不正確");
        }
        Inventory i = data.inventory(toInt(f.get("inventoryid"), -1));
        if (i == null) {
            return fail("找不到此商品");
        }
        boolean preorder = i.unlimited == 0 && i.stock < quantity;
        if (preorder && i.allowPreorder == 0) {
            return fail("庫存不足");
        }
        int total = i.credit * quantity;
        if (u.credit < total) {
            return fail("積分不足，請先增值");
        }
        u.credit -= total;
        if (i.unlimited == 0) {
            i.stock = Math.max(0, i.stock - quantity);
        }
        Purchase p = new Purchase();
        p.id = data.nextId();
        p.user = u.id;
        p.inventory = i.id;
        p.quantity = quantity;
        p.centre = centre(f);
        p.preordered = preorder ? 1 : 0;
        p.credit = i.credit;
        p.at = LocalDateTime.now();
        data.purchases.add(p);
        String name = data.product(i.product).name;
        return ok(preorder
                ? "預購成功！已扣除 " + total + " 積分。" + name + " 到貨後請到中心領取。"
                : "購買成功！已扣除 " + total + " 積分。請到中心領取 " + name + "。");
    }
}
