package com.zalvetec.sgonline.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in backend: settling bids, bid history, winners, charts and game rates. settle() judges each
 * pending bid once its result is out (the seed's results by daysAgo; today's once the session's time
 * has passed): a won bid is paid points × its rate (seed "rates" by game and type code) into the
 * wallet as "wins". getBidHis and getWinns settle first. getChart gives a market's or slot's declared
 * results by date, oldest first; getRates the seed's rates.
 */
public final class HistoryApi {

    static final List<String> OPEN_ONLY = Arrays.asList("3", "5", "6", "7");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.US),
            TIME = DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.US);

    private final Backend b;
    /** Each won bid with its "wins" ledger row, in the order they were paid. */
    public final Map<Backend.Bid, Backend.Entry> wins = new LinkedHashMap<>();

    HistoryApi(Backend b) {
        this.b = b;
        b.on("getBidHis", r -> {
            synchronized (b) {
                Backend.User u = b.user(r);
                if (u == null) return none("Session expired");
                settle();
                // The k-th bet debit of a user is the k-th bid (BetApi writes one per bid, in order).
                List<Backend.Entry> paid = new ArrayList<>();
                for (Backend.Entry e : b.ledger) {
                    if (e.mobile.equals(u.mobile) && e.kind.equals("bets") && e.amount < 0) paid.add(e);
                }
                JsonArray out = new JsonArray();
                for (Backend.Bid x : b.bids) {
                    if (!x.mobile.equals(u.mobile)) continue;
                    Backend.Entry e = paid.get(out.size());
                    JsonObject o = Backend.status("true", "");
                    String name = rate(x).get("name").getAsString(), sel = select(x);
                    o.addProperty("gtype", x.game.equals("kg") ? (sel.matches("Open|Close") ? sel + " - " : "") + name
                            : (x.game.equals("ks") ? "Starline - " : "Jackpot - ") + name);
                    o.addProperty("gmid", x.game.equals("ks") ? place(x) + " (Starline)" : place(x));
                    o.addProperty("dates", day(x.at).format(DAY));
                    o.addProperty("gtime", Instant.ofEpochMilli(x.at).atZone(Backend.IST).format(TIME));
                    o.addProperty("gmselect", x.number);
                    o.addProperty("result", x.status);
                    o.addProperty("amount", num(x.points));
                    o.addProperty("winamt", num(x.win));
                    o.addProperty("before", num(e.before));
                    o.addProperty("after", num(e.after));
                    out.add(o);
                }
                return out.size() == 0 ? none("No records found") : out;
            }
        });
        b.on("getWinns", r -> {
            synchronized (b) {
                Backend.User u = b.user(r);
                if (u == null) return none("Session expired");
                settle();
                JsonArray out = new JsonArray();
                for (Map.Entry<Backend.Bid, Backend.Entry> w : wins.entrySet()) {
                    Backend.Bid x = w.getKey();
                    Backend.Entry e = w.getValue();
                    if (!x.mobile.equals(u.mobile)) continue;
                    JsonObject o = Backend.status("true", "");
                    o.addProperty("winamt", num(x.win));
                    o.addProperty("cbal", num(e.before));
                    o.addProperty("wbal", num(e.after));
                    o.addProperty("wdate", day(e.at).format(DAY));
                    o.addProperty("wtime", Instant.ofEpochMilli(e.at).atZone(Backend.IST).format(TIME));
                    o.addProperty("wgmid", place(x));
                    o.addProperty("gmselected", select(x));
                    o.addProperty("gametype", (x.game.equals("ks") ? "Starline " : x.game.equals("ab") ? "Jackpot " : "")
                            + rate(x).get("name").getAsString() + " (" + x.number + ")");
                    o.addProperty("betamt", num(x.points));
                    o.addProperty("reverted", "");
                    out.add(o);
                }
                return out;
            }
        });
        b.on("getChart", r -> chart(r.get("oid"), r.get("mode")));
        b.on("getRates", r -> {
            JsonArray out = new JsonArray();
            for (Map.Entry<String, JsonElement> g : b.seed.getAsJsonObject("rates").entrySet()) {
                for (JsonElement e : g.getValue().getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    o.addProperty("game", g.getKey());
                    out.add(o);
                }
            }
            return out;
        });
    }

    /** Settles every pending bid whose result is out; won bids are paid into the wallet. */
    public void settle() {
        synchronized (b) {
            for (Backend.Bid x : b.bids) {
                String winning = x.status.equals("pending") ? winning(x) : null;
                if (winning == null) continue;
                x.status = winning.equals(x.number) ? "won" : "lost";
                if (x.status.equals("lost")) continue;
                x.win = x.points * rate(x).get("rate").getAsDouble();
                wins.put(x, b.move(b.users.get(x.mobile), x.win, "wins", x.marketName, x.number));
            }
        }
    }

    /** The number that wins this bid, or null while its result is not out. */
    private String winning(Backend.Bid x) {
        boolean kg = x.game.equals("kg");
        JsonObject item = kg ? b.market(x.marketId) : slot(x.game, x.marketId);
        int days = (int) ChronoUnit.DAYS.between(day(x.at), b.today());
        JsonObject r = item == null ? null : CoreApi.result(item, days);
        String time = !kg ? "time" : OPEN_ONLY.contains(x.type) ? "open" : "close";
        if (r == null || days == 0 && LocalTime.now(b.clock).isBefore(Backend.time(item.get(time).getAsString()))) {
            return null;
        }
        if (!kg) {
            String p = r.get(x.game.equals("ks") ? "panel" : "jodi").getAsString();
            return x.type.equals("3") || x.type.equals("8") ? CoreApi.digit(p) : p;
        }
        String o = r.get("open").getAsString(), c = r.get("close").getAsString();
        switch (x.type) {
            case "3": return CoreApi.digit(o);
            case "8": return CoreApi.digit(c);
            case "4": return CoreApi.digit(o) + CoreApi.digit(c);
            case "21": return o + "-" + CoreApi.digit(c);
            case "22": return CoreApi.digit(o) + "-" + c;
            case "23": return o + "-" + c;
            default: return OPEN_ONLY.contains(x.type) ? o : c;
        }
    }

    /** Declared results of a market ("kg") or a Starline ("ks") or Jackpot ("ab") slot, a row per date. */
    private JsonArray chart(String oid, String mode) {
        boolean kg = mode.equals("kg");
        JsonObject item = kg ? b.market(oid) : slot(mode, oid);
        JsonArray out = new JsonArray();
        if (item == null) return out;
        String key = kg ? "open" : mode.equals("ks") ? "panel" : "jodi";
        List<JsonElement> results = new ArrayList<>();
        item.getAsJsonArray("results").forEach(results::add);
        results.sort((p, q) -> q.getAsJsonObject().get("daysAgo").getAsInt() - p.getAsJsonObject().get("daysAgo").getAsInt());
        for (JsonElement e : results) {
            JsonObject res = e.getAsJsonObject();
            int d = res.get("daysAgo").getAsInt();
            String first = d > 0 ? res.get(key).getAsString() : CoreApi.declared(b, item, kg ? "open" : "time", key);
            if (first == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("dates", b.today().minusDays(d).format(DAY));
            if (mode.equals("ab")) {
                o.addProperty("odigi", first.substring(0, 1));
                o.addProperty("cdigi", first.substring(1));
            } else {
                o.addProperty("opan", first);
                o.addProperty("odigi", CoreApi.digit(first));
            }
            if (kg) {
                String close = d > 0 ? res.get("close").getAsString() : CoreApi.declared(b, item, "close", "close");
                o.addProperty("cpan", close == null ? "***" : close);
                o.addProperty("cdigi", close == null ? "*" : CoreApi.digit(close));
            }
            out.add(o);
        }
        return out;
    }

    /** The seed's rate row (codes, name, rate) for the bid's game and type code. */
    private JsonObject rate(Backend.Bid x) {
        for (JsonElement e : b.seed.getAsJsonObject("rates").getAsJsonArray(x.game)) {
            if (Arrays.asList(e.getAsJsonObject().get("codes").getAsString().split(" ")).contains(x.type)) {
                return e.getAsJsonObject();
            }
        }
        throw new IllegalStateException("No rate for " + x.game + " " + x.type);
    }

    private JsonObject slot(String game, String id) {
        for (JsonElement e : b.seed.getAsJsonArray(game.equals("ks") ? "starline" : "jackpot")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The market's name, or the slot's time. */
    private static String place(Backend.Bid x) {
        return x.game.equals("kg") ? x.marketName : x.marketName.substring(x.marketName.indexOf(' ') + 1);
    }

    /** The sessions a bid plays: "Jodi", "Open + Close" (sangams), "Open" or "Close"; "" on Starline. */
    private static String select(Backend.Bid x) {
        if (x.type.equals("4")) return "Jodi";
        if (x.type.startsWith("2")) return "Open + Close";
        return x.session.isEmpty() ? "" : x.session.substring(0, 1).toUpperCase(Locale.US) + x.session.substring(1);
    }

    private static LocalDate day(long at) {
        return Instant.ofEpochMilli(at).atZone(Backend.IST).toLocalDate();
    }

    private static String num(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static JsonArray none(String message) {
        JsonArray a = new JsonArray();
        a.add(Backend.status("false", message));
        return a;
    }
}
