package com.zalvetec.sgonline.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's backend, which is not available here: a small real HTTP server on
 * 127.0.0.1 (OkHttp's MockWebServer with a dispatcher routing each path to its handler). Its state
 * lives in memory, seeded from stubs/backend/seed.json. Path = base + the Retrofit method name.
 */
public class Backend extends Dispatcher {

    public static final String PREFIX = "/api2/index.php/api/";
    public static final ZoneId IST = ZoneId.of("Asia/Kolkata");

    /** Answers one call: a model (sent as JSON) or a ready MockResponse. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** One request: path name, form fields and query parameters. */
    public static final class Req {
        public final String name;
        public final RecordedRequest raw;
        public final Map<String, String> form = new HashMap<>();

        Req(String name, RecordedRequest raw) {
            this.name = name;
            this.raw = raw;
            String body = raw.getBody().readUtf8();
            parse(body, form);
            String q = raw.getRequestUrl().encodedQuery();
            if (q != null) parse(q, form);
        }

        public String get(String key) {
            String v = form.get(key);
            return v == null ? "" : v;
        }

        /** The bearer token the app sends, or "". */
        public String token() {
            String h = raw.getHeader("Authorization");
            return h != null && h.startsWith("Bearer ") ? h.substring(7) : "";
        }
    }

    /** A player account. */
    public static final class User {
        public String mobile, name, email = "", password, device = "", session = "", token = "";
        public String refCode = "", referredBy = "";
        public double wallet;
        public boolean pending;
    }

    /** One wallet movement; kind is one of money, bets, wins, withdrawals, bonus. */
    public static final class Entry {
        public long id, at;
        public String mobile, kind, title, sub;
        /** Signed: credits are positive, debits negative. */
        public double amount, before, after;
    }

    /** One placed bid. game: "kg" market, "ks" Starline, "ab" Jackpot; status: pending, won, lost. */
    public static final class Bid {
        public long id, at;
        public String mobile, game, marketId, marketName, type, session = "", number;
        public String status = "pending";
        public double points, win;
    }

    public final MockWebServer server = new MockWebServer();
    public final Gson gson = new Gson();
    public final JsonObject seed;
    /** Market and slot times are judged on this clock (IST); tests may replace it. */
    public volatile Clock clock = Clock.system(IST);
    /** The versionCode of the newest build the server offers. */
    public volatile int latestVersion;
    public final Map<String, Handler> handlers = new LinkedHashMap<>();

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Entry> ledger = new ArrayList<>();
    public final List<Bid> bids = new ArrayList<>();
    public final BetApi bets = new BetApi(this);
    public final AuthApi auth = new AuthApi(this);
    public final ChatApi chat = new ChatApi(this);
    public final HomeApi home = new HomeApi(this);
    public final ProfileApi profile = new ProfileApi(this);
    public final HistoryApi history = new HistoryApi(this);
    public final WalletApi wallet = new WalletApi(this);

    private volatile String maintenance;
    private volatile boolean blocked;

    public Backend() throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        latestVersion = seed.getAsJsonObject("app").get("versionCode").getAsInt();
        for (JsonElement u : seed.getAsJsonArray("users")) {
            User user = gson.fromJson(u, User.class);
            users.put(user.mobile, user);
        }
        on("TestingDemo/checkVer", r -> status("true", "ok"));
        on("getVer", r -> {
            JsonObject o = status("true", String.valueOf(latestVersion));
            o.addProperty("api_limit", server.url("/files/app.apk").toString());
            o.addProperty("api_sts", seed.getAsJsonObject("app").get("notes").getAsString());
            return o;
        });
        // Each area of the app registers its endpoints here.
        CoreApi.register(this);
    }

    public Backend start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return this;
    }

    /** The API base the app is pointed at, with a trailing "/". */
    public String base() {
        return server.url(PREFIX).toString();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public void on(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /** Every call answers 503 with X-Maintenance (and X-Blocked) and this message; null switches it off. */
    public void maintenance(String message, boolean block) {
        maintenance = message;
        blocked = block;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/files/app.apk")) {
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody("APK " + latestVersion);
        }
        if (maintenance != null) {
            JsonObject o = new JsonObject();
            o.addProperty("message", maintenance);
            MockResponse m = new MockResponse().setResponseCode(503).setHeader("X-Maintenance", "1")
                    .setBody(o.toString());
            return blocked ? m.setHeader("X-Blocked", "1") : m;
        }
        if (!path.startsWith(PREFIX)) return new MockResponse().setResponseCode(404);
        Handler h = handlers.get(path.substring(PREFIX.length()));
        if (h == null) return new MockResponse().setResponseCode(404);
        try {
            Object out = h.handle(new Req(path.substring(PREFIX.length()), request));
            if (out instanceof MockResponse) return (MockResponse) out;
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(out instanceof String ? (String) out : gson.toJson(out));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    /** The account named by the "mobile" field, or null; a "session" field sent must be the current one. */
    public synchronized User user(Req r) {
        User u = users.get(r.get("mobile"));
        if (u == null || u.pending || (r.form.containsKey("session") && !u.session.equals(r.get("session")))) {
            return null;
        }
        return u;
    }

    /** Moves amount (signed) in or out of the wallet and writes the ledger row. */
    public synchronized Entry move(User u, double amount, String kind, String title, String sub) {
        Entry e = new Entry();
        e.id = ledger.size() + 1;
        e.at = clock.millis();
        e.mobile = u.mobile;
        e.kind = kind;
        e.title = title;
        e.sub = sub;
        e.amount = amount;
        e.before = u.wallet;
        u.wallet += amount;
        e.after = u.wallet;
        ledger.add(e);
        if (kind.equals("money") && amount > 0) referralBonus(u, amount);
        return e;
    }

    /**
     * The seed's "referral" rule: a referred friend's first deposit of at least minDeposit pays the
     * referrer "bonus" (its row's sub is the friend's mobile) and the friend "friendBonus", once.
     */
    private void referralBonus(User friend, double amount) {
        JsonObject rule = seed.getAsJsonObject("referral");
        if (!rule.get("on").getAsBoolean() || amount < rule.get("minDeposit").getAsDouble()) return;
        if (ledger.stream().filter(e -> e.mobile.equals(friend.mobile) && e.kind.equals("money") && e.amount > 0).count() > 1) return;
        for (User referrer : users.values()) {
            if (referrer.refCode.isEmpty() || !referrer.refCode.equalsIgnoreCase(friend.referredBy)) continue;
            move(referrer, rule.get("bonus").getAsDouble(), "bonus", "Referral bonus", friend.mobile);
            move(friend, rule.get("friendBonus").getAsDouble(), "bonus", "Referral bonus", "Joined with " + referrer.refCode);
            return;
        }
    }

    public LocalDate today() {
        return LocalDate.now(clock);
    }

    /** A seed time such as "11:30 AM" on today's IST clock. */
    public static LocalTime time(String hhmmA) {
        return LocalTime.parse(hhmmA.trim().toUpperCase(Locale.US), DateTimeFormatter.ofPattern("hh:mm a", Locale.US));
    }

    /** The seed's main market with this id, or null. */
    public JsonObject market(String id) {
        for (JsonElement m : seed.getAsJsonArray("markets")) {
            if (m.getAsJsonObject().get("id").getAsString().equals(id)) return m.getAsJsonObject();
        }
        return null;
    }

    /**
     * A main market's mode now: "3" holiday (its weekly off day), "1" both sessions open (before the
     * open time), "2" only the close session open (before the close time), "0" closed.
     */
    public String mode(JsonObject market) {
        if (market.has("offDay") && today().getDayOfWeek().toString().equalsIgnoreCase(
                market.get("offDay").getAsString())) {
            return "3";
        }
        LocalTime now = LocalTime.now(clock);
        if (now.isBefore(time(market.get("open").getAsString()))) return "1";
        if (now.isBefore(time(market.get("close").getAsString()))) return "2";
        return "0";
    }

    /** {"status": status, "message": message}, the reply most endpoints give. */
    public static JsonObject status(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
