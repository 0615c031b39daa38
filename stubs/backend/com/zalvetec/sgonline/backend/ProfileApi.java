package com.zalvetec.sgonline.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Stand-in backend: the profile area's endpoints (daily check-in, referral, ideas). */
public final class ProfileApi {

    /** A user's check-in record: the days claimed, newest first. */
    public static final class Checkin {
        public final List<LocalDate> days = new ArrayList<>();
        public final List<Double> rewards = new ArrayList<>();
        public final List<Integer> streaks = new ArrayList<>();
    }

    /** One idea sent through the suggestion box. */
    public static final class Idea {
        public String mobile, subject, body;
    }

    private final Backend b;
    public final Map<String, Checkin> checkins = new HashMap<>();
    public final List<Idea> ideas = new ArrayList<>();

    ProfileApi(Backend b) {
        this.b = b;
        b.on("checkinStatus", r -> {
            Backend.User u = b.user(r);
            return u == null ? new JsonObject() : status(u, r.get("history").equals("1"));
        });
        b.on("checkinClaim", r -> {
            Backend.User u = b.user(r);
            return u == null ? new JsonObject() : claim(u);
        });
        b.on("myReferral", r -> referral(b.user(r)));
        b.on("submitIdea", r -> {
            if (b.user(r) == null) return reply(false, "Session expired");
            if (r.get("subject").trim().isEmpty() || r.get("body").trim().isEmpty()) return reply(false, "Subject and idea are needed");
            Idea i = new Idea();
            i.mobile = r.get("mobile");
            i.subject = r.get("subject");
            i.body = r.get("body");
            synchronized (ideas) {
                ideas.add(i);
            }
            return reply(true, "");
        });
    }

    private JsonObject settings(String key) {
        return b.seed.getAsJsonObject(key);
    }

    /** The streak that still counts today: the last claim was today or yesterday. */
    private static int streak(Checkin c, LocalDate today) {
        return c.days.isEmpty() || c.days.get(0).isBefore(today.minusDays(1)) ? 0 : c.streaks.get(0);
    }

    private synchronized JsonObject status(Backend.User u, boolean history) {
        Checkin c = checkins.computeIfAbsent(u.mobile, k -> new Checkin());
        LocalDate today = b.today();
        JsonObject o = new JsonObject();
        o.addProperty("on", settings("checkin").get("on").getAsBoolean());
        o.addProperty("streak", streak(c, today));
        o.addProperty("todayDone", !c.days.isEmpty() && c.days.get(0).equals(today));
        o.addProperty("totalRewards", c.rewards.stream().mapToDouble(Double::doubleValue).sum());
        if (!history) return o;
        JsonArray h = new JsonArray();
        for (int i = 0; i < c.days.size(); i++) {
            JsonObject d = new JsonObject();
            d.addProperty("date", c.days.get(i).toString());
            d.addProperty("shown", c.days.get(i).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)));
            d.addProperty("streak", c.streaks.get(i));
            d.addProperty("reward", c.rewards.get(i));
            h.add(d);
        }
        o.add("history", h);
        return o;
    }

    /** Credits today's reward once per IST day: day n of the streak earns rewards[(n - 1) % size]. */
    private synchronized JsonObject claim(Backend.User u) {
        Checkin c = checkins.computeIfAbsent(u.mobile, k -> new Checkin());
        LocalDate today = b.today();
        JsonObject s = settings("checkin");
        if (s.get("on").getAsBoolean() && (c.days.isEmpty() || !c.days.get(0).equals(today))) {
            int day = streak(c, today) + 1;
            JsonArray rewards = s.getAsJsonArray("rewards");
            double reward = rewards.get((day - 1) % rewards.size()).getAsDouble();
            c.days.add(0, today);
            c.streaks.add(0, day);
            c.rewards.add(0, reward);
            b.move(u, reward, "bonus", "Daily check-in", "Day " + day);
        }
        return status(u, true);
    }

    /** The code, the bonus settings and the friends who registered with the code. */
    private JsonObject referral(Backend.User u) {
        if (u == null) return reply(false, "Session expired");
        JsonObject o = settings("referral").deepCopy();
        String share = b.seed.getAsJsonObject("texts").get("share").getAsString();
        o.addProperty("status", true);
        o.addProperty("code", u.refCode);
        o.addProperty("shareText", share + " Code: " + u.refCode);
        o.addProperty("appShareText", share);
        JsonArray friends = new JsonArray();
        double earned = 0;
        synchronized (b) {
            for (Backend.User f : b.users.values()) {
                if (u.refCode.isEmpty() || !u.refCode.equalsIgnoreCase(f.referredBy)) continue;
                JsonObject fr = new JsonObject();
                fr.addProperty("name", f.name);
                fr.addProperty("mobile", f.mobile);
                fr.addProperty("status", "waiting");
                // Paid once the friend's referral bonus has been credited to this user.
                for (Backend.Entry e : b.ledger) {
                    if (e.mobile.equals(u.mobile) && e.kind.equals("bonus") && f.mobile.equals(e.sub)) {
                        fr.addProperty("status", "paid");
                        fr.addProperty("bonusAmt", e.amount);
                        earned += e.amount;
                    }
                    if (e.mobile.equals(f.mobile) && e.kind.equals("money") && e.amount > 0 && !fr.has("depositAmt")) {
                        fr.addProperty("depositAmt", e.amount);
                    }
                }
                friends.add(fr);
            }
        }
        o.addProperty("earned", earned);
        o.add("friends", friends);
        return o;
    }

    private static JsonObject reply(boolean status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }
}
