/*
 * Stands in for the yoga studio's backend (its PHP API) for this app's tests and launcher.
 * This file holds the in-memory state: it is loaded from seed.json, whose dates are relative to
 * the day of loading, and is changed by the requests StudioBackend serves.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

final class StudioData {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    // Records; field names match seed.json. Transient fields are filled at load time.

    static class Centre {
        int id;
        String name, description, address, phone;
    }

    static class Category {
        int id;
        String name, description;
    }

    static class Trainer {
        int id;
        String name, description, phone;
    }

    static class Admin {
        int id, trainer;
        String username, password, name;
    }

    static class User {
        int id, credit, newsletter = 1, notification = 1;
        boolean approved;
        Integer expiryDays;
        String username, password, name, nickname, gender, phone, email, add1, add2, city, postcode,
                state, country, wechatId, wechatUsername, fbId, memberId;
        transient LocalDateTime expiry;
    }

    static class ClassDef {
        int id, category, credit;
        String name, description, tips;
    }

    static class Schedule {
        int id, classId, centre, trainer, capacity;
        Integer day, month, dom;
        String start, end;
        transient LocalDateTime startAt, endAt;
    }

    /** A booking (UserClass). In the seed, "users" is shorthand for one booking per user. */
    static class Booking {
        int id, user, schedule, attendance, credit;
        List<Integer> users;
        transient LocalDateTime created;
    }

    /** A waiting-list entry (UserClassWaiting); "users" as for Booking. */
    static class Waiting {
        int id, user, schedule;
        List<Integer> users;
    }

    /** A credit-history row: attendance 3 is a cancellation refund, anything else a booking. */
    static class CreditRow {
        String ref;
        int user, schedule, credit, attendance;
        Integer day;
        String time;
        transient LocalDateTime created;
    }

    static class Payment {
        int id, user, credit, positive, centre;
        String ref, amount, time;
        Integer day;
        transient LocalDateTime at;
    }

    static class ProductCategory {
        int id;
        String name;
    }

    static class Product {
        int id, category;
        String name, description;
        List<Integer> centres;
        Integer day;
        transient LocalDateTime created;
    }

    static class Inventory {
        int id, product, stock, credit, allowPreorder, unlimited;
        String sku, size, color;
    }

    static class Purchase {
        int id, user, inventory, quantity, centre, collected, preordered, credit;
        Integer day, collectDay;
        String time;
        transient LocalDateTime at, collectedAt;
    }

    static class Ad {
        int id, ordering;
        String title, description, url;
    }

    static class Announcement {
        int centre;
        String message;
    }

    static class News {
        int id;
        String title, content, time;
        Integer day;
        transient LocalDateTime at;
    }

    static class Info {
        int id;
        String name, content;
    }

    // State; each list is one array of seed.json.
    List<Centre> centres;
    List<Category> categories;
    List<Trainer> trainers;
    List<Admin> admins;
    List<User> users;
    List<ClassDef> classes;
    List<Schedule> schedules;
    List<Booking> bookings;
    List<Waiting> waitings;
    List<CreditRow> creditHistory;
    List<Payment> payments;
    List<ProductCategory> productCategories;
    List<Product> products;
    List<Inventory> inventories;
    List<Purchase> purchases;
    List<Ad> ads;
    List<Announcement> announcements;
    List<News> news;
    List<Info> informations;
    JsonObject company;

    /** Next id for bookings, waiting entries, purchases and payments created at run time. */
    private transient int nextId = 5001;

    static StudioData load() {
        try (InputStream in = StudioData.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IllegalStateException("backend/seed.json not on the classpath");
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            StudioData data = new Gson().fromJson(reader, StudioData.class);
            data.resolve(LocalDate.now());
            return data;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns relative seed dates into real ones and expands the seed shorthands. */
    private void resolve(LocalDate today) {
        LocalDateTime now = LocalDateTime.now();
        for (User u : users) {
            u.expiry = u.expiryDays == null ? null : today.plusDays(u.expiryDays).atTime(23, 59, 59);
            if (u.memberId == null) {
                u.memberId = String.format("M%05d", u.id);
            }
        }
        for (Schedule s : schedules) {
            s.startAt = at(today, s.day, s.month, s.dom, s.start);
            s.endAt = at(today, s.day, s.month, s.dom, s.end);
        }

        List<Booking> expanded = new ArrayList<>();
        for (Booking b : bookings) {
            for (int user : b.users != null ? b.users : List.of(b.user)) {
                Booking one = new Booking();
                one.id = nextId();
                one.user = user;
                one.schedule = b.schedule;
                one.attendance = b.attendance;
                one.credit = classOf(schedule(one.schedule)).credit;
                LocalDateTime start = schedule(one.schedule).startAt;
                one.created = start.minusDays(2).isBefore(now) ? start.minusDays(2) : now.minusHours(1);
                expanded.add(one);
            }
        }
        bookings = expanded;

        List<Waiting> waiting = new ArrayList<>();
        for (Waiting w : waitings) {
            for (int user : w.users != null ? w.users : List.of(w.user)) {
                Waiting one = new Waiting();
                one.id = nextId();
                one.user = user;
                one.schedule = w.schedule;
                waiting.add(one);
            }
        }
        waitings = waiting;

        for (CreditRow row : creditHistory) {
            row.created = at(today, row.day, null, null, row.time);
            if (row.credit == 0) {
                row.credit = classOf(schedule(row.schedule)).credit;
            }
        }
        // Every seeded booking has deducted its credit once.
        for (Booking b : bookings) {
            addCreditRow(b, 0, b.created);
        }
        for (Payment p : payments) {
            p.id = nextId();
            p.at = at(today, p.day, null, null, p.time);
        }
        for (Product p : products) {
            p.created = at(today, p.day, null, null, "10:00");
        }
        for (Purchase p : purchases) {
            p.at = at(today, p.day, null, null, p.time);
            p.collectedAt = p.collectDay == null ? null : at(today, p.collectDay, null, null, "15:00");
            if (p.collectedAt != null && p.collectedAt.isBefore(p.at)) {
                p.collectedAt = p.at.plusMinutes(30);
            }
            if (p.credit == 0) {
                p.credit = inventory(p.inventory).credit;
            }
        }
        for (News n : news) {
            n.at = at(today, n.day, null, null, n.time);
        }
    }

    private static LocalDateTime at(LocalDate today, Integer day, Integer month, Integer dom, String time) {
        LocalDate date;
        if (month != null) {
            LocalDate first = today.plusMonths(month).withDayOfMonth(1);
            date = first.withDayOfMonth(Math.min(dom == null ? 1 : dom, first.lengthOfMonth()));
        } else {
            date = today.plusDays(day == null ? 0 : day);
        }
        return date.atTime(LocalTime.parse(time == null ? "00:00" : time));
    }

    int nextId() {
        return nextId++;
    }

    void addCreditRow(Booking b, int attendance, LocalDateTime when) {
        CreditRow row = new CreditRow();
        row.ref = String.valueOf(b.id);
        row.user = b.user;
        row.schedule = b.schedule;
        row.credit = b.credit;
        row.attendance = attendance;
        row.created = when;
        creditHistory.add(row);
    }

    // Look-ups by id; each returns null when nothing matches.

    Centre centre(int id) {
        for (Centre c : centres) {
            if (c.id == id) return c;
        }
        return null;
    }

    Trainer trainer(int id) {
        for (Trainer t : trainers) {
            if (t.id == id) return t;
        }
        return null;
    }

    Admin admin(int id) {
        for (Admin a : admins) {
            if (a.id == id) return a;
        }
        return null;
    }

    User user(int id) {
        for (User u : users) {
            if (u.id == id) return u;
        }
        return null;
    }

    User userByName(String username) {
        for (User u : users) {
            if (u.username.equalsIgnoreCase(username)) return u;
        }
        return null;
    }

    ClassDef classOf(Schedule s) {
        for (ClassDef c : classes) {
            if (c.id == s.classId) return c;
        }
        throw new IllegalStateException("schedule " + s.id + " names unknown class " + s.classId);
    }

    Schedule schedule(int id) {
        for (Schedule s : schedules) {
            if (s.id == id) return s;
        }
        return null;
    }

    Booking booking(int id) {
        for (Booking b : bookings) {
            if (b.id == id) return b;
        }
        return null;
    }

    Booking booking(int user, int schedule) {
        for (Booking b : bookings) {
            if (b.user == user && b.schedule == schedule) return b;
        }
        return null;
    }

    Waiting waiting(int id) {
        for (Waiting w : waitings) {
            if (w.id == id) return w;
        }
        return null;
    }

    Waiting waiting(int user, int schedule) {
        for (Waiting w : waitings) {
            if (w.user == user && w.schedule == schedule) return w;
        }
        return null;
    }

    Product product(int id) {
        for (Product p : products) {
            if (p.id == id) return p;
        }
        return null;
    }

    ProductCategory productCategory(int id) {
        for (ProductCategory c : productCategories) {
            if (c.id == id) return c;
        }
        return null;
    }

    Inventory inventory(int id) {
        for (Inventory i : inventories) {
            if (i.id == id) return i;
        }
        return null;
    }

    int bookedCount(Schedule s) {
        int n = 0;
        for (Booking b : bookings) {
            if (b.schedule == s.id) n++;
        }
        return n;
    }

    int waitingCount(Schedule s) {
        int n = 0;
        for (Waiting w : waitings) {
            if (w.schedule == s.id) n++;
        }
        return n;
    }
}
