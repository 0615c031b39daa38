package com.zalvetec.sgonline.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in backend: placing bids. sendGames places one Jackpot bid ("game" "ab") on a slot;
 * gamesDelete places the slip's batch, a JSON array of {str1 "kg"+market or "ks"+slot, str2 number,
 * str3 type code, str4 points, str5 mobile, str6 session}, all or none. Bids are kept in
 * Backend.bids as "pending" and paid from the wallet; a closed session or slot, a bad number or
 * too little balance refuses them with {status "false", message}.
 */
public final class BetApi {

    static final List<String> OPEN = Arrays.asList("3", "4", "5", "6", "7", "21", "22", "23");
    static final List<String> CLOSE = Arrays.asList("8", "9", "10", "11");

    private final Backend b;

    BetApi(Backend b) {
        this.b = b;
        b.on("sendGames", r -> {
            synchronized (b) {
                Backend.User u = b.user(r);
                Object bid = "ab".equals(r.get("game"))
                        ? bid(u, "ab", r.get("slot"), "4", r.get("number"), r.get("points")) : "Unknown game";
                return bid instanceof String ? Backend.status("false", (String) bid)
                        : place(u, Collections.singletonList((Backend.Bid) bid));
            }
        });
        b.on("gamesDelete", r -> {
            synchronized (b) {
                List<Backend.Bid> bids = new ArrayList<>();
                Backend.User u = null;
                for (JsonElement e : JsonParser.parseString(r.get("bets")).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    r.form.put("mobile", text(o, "str5"));
                    r.form.put("session", text(o, "str6"));
                    u = b.user(r);
                    String at = text(o, "str1");
                    Object bid = at.length() < 3 ? "Unknown market"
                            : bid(u, at.substring(0, 2), at.substring(2), text(o, "str3"), text(o, "str2"), text(o, "str4"));
                    if (bid instanceof String) return Backend.status("false", (String) bid);
                    bids.add((Backend.Bid) bid);
                }
                return bids.isEmpty() ? Backend.status("false", "No bids") : place(u, bids);
            }
        });
    }

    /** The bid, or why it is refused: game "kg" market, "ks" Starline or "ab" Jackpot slot id. */
    private Object bid(Backend.User u, String game, String id, String code, String number, String points) {
        if (u == null) return "Session expired";
        Backend.Bid bid = new Backend.Bid();
        bid.mobile = u.mobile;
        bid.game = game;
        bid.marketId = id;
        bid.type = code;
        bid.number = number;
        try {
            bid.points = Double.parseDouble(points);
        } catch (NumberFormatException e) {
            return "Invalid points";
        }
        if (bid.points < 5) return "Minimum points is 5";
        if (!(OPEN.contains(code) || CLOSE.contains(code)) || !number.matches(shape(code))) {
            return "Invalid number " + number;
        }
        if (game.equals("kg")) {
            JsonObject m = b.market(id);
            if (m == null) return "Unknown market";
            bid.marketName = m.get("name").getAsString();
            bid.session = CLOSE.contains(code) ? "close" : "open";
            String mode = b.mode(m);
            if (!mode.equals("1") && !(mode.equals("2") && bid.session.equals("close"))) {
                return bid.marketName + " " + bid.session + " is closed";
            }
            return bid;
        }
        if (!game.equals("ks") && !game.equals("ab")) return "Unknown market";
        JsonObject slot = null;
        for (JsonElement e : b.seed.getAsJsonArray(game.equals("ks") ? "starline" : "jackpot")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) slot = e.getAsJsonObject();
        }
        if (slot == null) return "Unknown slot";
        bid.marketName = (game.equals("ks") ? "Starline " : "Jackpot ") + slot.get("time").getAsString();
        if (!LocalTime.now(b.clock).isBefore(Backend.time(slot.get("time").getAsString()))) {
            return bid.marketName + " is closed";
        }
        return bid;
    }

    /** Keeps the bids and pays them from the wallet, or refuses all when the balance is short. */
    private JsonObject place(Backend.User u, List<Backend.Bid> bids) {
        double total = 0;
        for (Backend.Bid x : bids) total += x.points;
        if (total > u.wallet) return Backend.status("false", "Insufficient balance");
        for (Backend.Bid x : bids) {
            x.id = b.bids.size() + 1;
            x.at = b.clock.millis();
            b.bids.add(x);
            b.move(u, -x.points, "bets", x.marketName, x.number);
        }
        return Backend.status("true", bids.size() == 1 ? "Bid placed" : bids.size() + " bids placed");
    }

    /** The number a type code takes: digit, jodi, pana, or the sangams "pana-ank", "ank-pana", "pana-pana". */
    static String shape(String code) {
        switch (code) {
            case "3": case "8": return "\\d";
            case "4": return "\\d\\d";
            case "21": return "\\d{3}-\\d";
            case "22": return "\\d-\\d{3}";
            case "23": return "\\d{3}-\\d{3}";
            default: return "\\d{3}";
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
