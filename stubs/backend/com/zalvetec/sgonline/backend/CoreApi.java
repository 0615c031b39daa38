package com.zalvetec.sgonline.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalTime;

/** Stand-in backend: the read endpoints that several screens share (admin, wallet, markets, slots, notices, texts). */
final class CoreApi {

    private CoreApi() {}

    static void register(Backend b) {
        b.on("getAdmin", r -> {
            JsonObject o = b.seed.getAsJsonObject("admin").deepCopy();
            o.addProperty("status", "true");
            return o;
        });
        b.on("getWallets", r -> wallet(b, b.user(r)));
        b.on("getWallet", r -> wallet(b, b.users.get(r.get("mobile"))));
        b.on("sendProfile", r -> {
            Backend.User u = b.user(r);
            if (u == null) return Backend.status("false", "Session expired");
            JsonObject o = Backend.status("true", "");
            o.addProperty("name", u.name);
            o.addProperty("div_id", u.refCode);
            return o;
        });
        b.on("getShare", r -> Backend.status("true", b.seed.getAsJsonObject("texts").get("share").getAsString()));
        b.on("getAppText", r -> {
            JsonElement v = b.seed.getAsJsonObject("texts").get(r.get("key"));
            JsonObject o = Backend.status(v == null ? "false" : "true", "");
            o.addProperty("value", v == null ? "" : v.getAsString());
            return o;
        });
        b.on("getNotices", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : b.seed.getAsJsonArray("notices")) {
                JsonObject n = e.getAsJsonObject(), o = new JsonObject();
                o.add("id", n.get("id"));
                o.add("msg", n.get("msg"));
                o.add("dates", n.get("date"));
                o.add("times", n.get("time"));
                out.add(o);
            }
            return out;
        });
        b.on("getMyPermissions", r -> {
            JsonObject o = b.seed.has("permissions") ? b.seed.getAsJsonObject("permissions").deepCopy() : new JsonObject();
            o.addProperty("status", b.user(r) != null);
            return o;
        });
        b.on("getKgGames", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : b.seed.getAsJsonArray("markets")) out.add(market(b, e.getAsJsonObject()));
            return out;
        });
        b.on("timesNowKg", r -> {
            JsonObject m = b.market(r.get("market"));
            if (m == null) return Backend.status("false", "Unknown market");
            JsonObject o = Backend.status("true", "");
            o.addProperty("date", b.mode(m));
            return o;
        });
        b.on("getGamesStar", r -> slots(b, "starline", "panel"));
        b.on("getGamesNames", r -> slots(b, "jackpot", "jodi"));
        b.on("getKsStaus", r -> {
            JsonObject o = Backend.status("true", "");
            o.addProperty("starstatus", b.seed.getAsJsonArray("starline").size() > 0 ? "1" : "0");
            o.addProperty("jpstatus", b.seed.getAsJsonArray("jackpot").size() > 0 ? "1" : "0");
            return o;
        });
        b.on("chatConfig", r -> chat(b, null));
        b.on("chatConfigFor", r -> chat(b, b.user(r)));
    }

    static JsonObject wallet(Backend b, Backend.User u) {
        if (u == null) return Backend.status("false", "Session expired");
        JsonObject o = Backend.status("true", "");
        o.addProperty("wallet", String.valueOf((long) u.wallet));
        return o;
    }

    /** Today's result for a session once its time has passed, else null. */
    static String declared(Backend b, JsonObject item, String timeKey, String session) {
        if (LocalTime.now(b.clock).isBefore(Backend.time(item.get(timeKey).getAsString()))) return null;
        JsonObject r = result(item, 0);
        return r == null || !r.has(session) ? null : r.get(session).getAsString();
    }

    /** The seed result of this many days ago, or null. */
    static JsonObject result(JsonObject item, int daysAgo) {
        for (JsonElement e : item.getAsJsonArray("results")) {
            if (e.getAsJsonObject().get("daysAgo").getAsInt() == daysAgo) return e.getAsJsonObject();
        }
        return null;
    }

    /** The digit of a panna: the last digit of the sum of its digits. */
    static String digit(String panna) {
        int sum = 0;
        for (char c : panna.toCharArray()) sum += c - '0';
        return String.valueOf(sum % 10);
    }

    static JsonObject market(Backend b, JsonObject m) {
        JsonObject o = new JsonObject();
        o.add("id", m.get("id"));
        o.add("gmnm", m.get("name"));
        o.add("gotym", m.get("open"));
        o.add("gctym", m.get("close"));
        String open = declared(b, m, "open", "open"), close = declared(b, m, "close", "close");
        o.addProperty("opan", open == null ? "***" : open);
        o.addProperty("odigi", open == null ? "*" : digit(open));
        o.addProperty("cpan", close == null ? "***" : close);
        o.addProperty("cdigi", close == null ? "*" : digit(close));
        o.addProperty("now", b.mode(m));
        o.addProperty("bgColor", m.has("color") ? m.get("color").getAsString() : "");
        o.addProperty("offToday", "3".equals(b.mode(m)));
        return o;
    }

    /** Starline ("panel" results shown as panel-digit) or Jackpot ("jodi") slots with today's state. */
    static JsonArray slots(Backend b, String family, String key) {
        JsonArray out = new JsonArray();
        for (JsonElement e : b.seed.getAsJsonArray(family)) {
            JsonObject s = e.getAsJsonObject(), o = new JsonObject();
            String result = declared(b, s, "time", key);
            o.add("id", s.get("id"));
            o.add("oid", s.get("id"));
            o.add("gtym", s.get("time"));
            o.addProperty("gmnm", result == null ? "***" : key.equals("panel") ? result + "-" + digit(result) : result);
            o.addProperty("tymstatus", LocalTime.now(b.clock).isBefore(Backend.time(s.get("time").getAsString())) ? "1" : "0");
            out.add(o);
        }
        return out;
    }

    static JsonObject chat(Backend b, Backend.User u) {
        JsonObject c = b.seed.getAsJsonObject("chat"), o = new JsonObject();
        o.add("on", c.get("on"));
        o.add("greeting", c.get("greeting"));
        o.addProperty("unread", u == null ? 0 : b.chat.unread(u.mobile));
        return o;
    }
}
