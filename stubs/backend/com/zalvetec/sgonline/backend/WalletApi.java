package com.zalvetec.sgonline.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in backend: the wallet. userPassbook serves the ledger (and the deposits that were not
 * added) as passbook rows; sendReq places a withdrawal (minimum and window from the seed's
 * "wallet", balance checked), kept in {@link #requests} with its state; addMoney asks the payment
 * provider whether an order was paid, which this stand-in never confirms unless a test has put the
 * order in {@link #paid}; saveBank keeps bank details (confirmed with the code createKey sent) and
 * getBank their history.
 */
public final class WalletApi {

    /** A withdrawal request; state is requested, processing, paid or declined. */
    public static final class Request {
        public String id, to, state = "requested";
        public Backend.Entry entry, refund;
        public long settledAt;
    }

    /** A deposit the provider did not confirm. */
    static final class Deposit {
        String mobile, ref;
        double amount, balance;
        long at;
    }

    /** One save of the bank details. */
    public static final class Bank {
        public String name, accno, ifsc, bank, upi;
        public long at;
    }

    private static final DateTimeFormatter AT = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm:ss a", Locale.US);

    private final Backend b;
    public final List<Request> requests = new ArrayList<>();
    /** Order references the payment provider reports paid; only tests add to it. */
    public final Set<String> paid = ConcurrentHashMap.newKeySet();
    final List<Deposit> notAdded = new ArrayList<>();
    /** Bank details per mobile, newest first. */
    public final Map<String, List<Bank>> banks = new HashMap<>();

    WalletApi(Backend b) {
        this.b = b;
        b.on("withLimit", r -> {
            JsonObject o = Backend.status("true", "");
            o.addProperty("w_limit", seed("w_limit"));
            return o;
        });
        b.on("checkMoneyTime", r -> !"w".equals(r.get("type")) ? Backend.status("false", "Unknown window")
                : open() ? Backend.status("true", "Withdrawals are open from " + seed("open") + " to " + seed("close") + ".")
                : Backend.status("false", "Withdrawals are closed now. They open at " + seed("open") + "."));
        b.on("sendReq", r -> {
            synchronized (b) {
                Backend.User u = b.user(r);
                if (u == null) return Backend.status("false", "Session expired");
                double amount;
                try {
                    amount = Double.parseDouble(r.get("amount"));
                } catch (NumberFormatException e) {
                    return Backend.status("false", "Invalid amount");
                }
                if (amount < Double.parseDouble(seed("w_limit"))) return Backend.status("false", "Minimum withdrawal is ₹" + seed("w_limit"));
                if (!open()) return Backend.status("false", "Withdrawals are closed now");
                if (amount > u.wallet) return Backend.status("false", "Insufficient balance");
                if (r.get("accno").isEmpty() || r.get("ifsc").isEmpty()) return Backend.status("false", "Add your bank details first");
                Request q = new Request();
                q.id = "WD" + (requests.size() + 1);
                q.to = r.get("upi").isEmpty() ? "A/c " + r.get("accno") + " · " + r.get("ifsc") : r.get("upi");
                q.entry = b.move(u, -amount, "withdrawals", "Withdrawal requested", "To " + q.to);
                requests.add(q);
                return Backend.status("true", "Withdrawal request placed");
            }
        });
        b.on("userPassbook", this::passbook);
        b.on("addMoney", r -> {
            synchronized (b) {
                Backend.User u = b.user(r);
                if (u == null) return Backend.status("false", "Session expired");
                double amount = Double.parseDouble(r.get("amount"));
                if (paid.remove(r.get("ref"))) {
                    b.move(u, amount, "money", "Money added via UPI", "Ref " + r.get("ref"));
                    return CoreApi.wallet(b, u);
                }
                Deposit d = new Deposit();
                d.mobile = u.mobile;
                d.ref = r.get("ref");
                d.amount = amount;
                d.balance = u.wallet;
                d.at = b.clock.millis();
                notAdded.add(d);
                return Backend.status("false", "Payment not received. Your wallet was not changed.");
            }
        });
        b.on("saveBank", r -> {
            synchronized (b) {
                Backend.User u = b.user(r);
                if (u == null) return Backend.status("false", "Session expired");
                if (r.get("otp").isEmpty() || !b.auth.codes.remove(u.mobile, r.get("otp"))) return Backend.status("false", "Wrong code");
                Bank k = new Bank();
                k.name = r.get("name");
                k.accno = r.get("accno");
                k.ifsc = r.get("ifsc");
                k.bank = r.get("bank");
                k.upi = r.get("upi");
                k.at = b.clock.millis();
                banks.computeIfAbsent(u.mobile, m -> new ArrayList<>()).add(0, k);
                return Backend.status("true", "Bank details saved");
            }
        });
        b.on("getBank", r -> {
            synchronized (b) {
                Backend.User u = b.user(r);
                JsonArray out = new JsonArray();
                for (Bank k : u == null ? new ArrayList<Bank>() : banks.getOrDefault(u.mobile, new ArrayList<>())) {
                    JsonObject o = b.gson.toJsonTree(k).getAsJsonObject();
                    String[] at = at(k.at).split(" ", 2);
                    o.addProperty("date", at[0]);
                    o.addProperty("time", at[1]);
                    out.add(o);
                }
                return out;
            }
        });
    }

    /** The admin moves a request on to processing, paid, or declined (the amount goes back to the wallet). */
    public void settle(Request q, String state) {
        synchronized (b) {
            q.state = state;
            q.settledAt = b.clock.millis();
            if (state.equals("declined")) {
                q.refund = b.move(b.users.get(q.entry.mobile), -q.entry.amount, "withdrawals", "Withdrawal refunded", q.id + " declined");
            }
        }
    }

    private String seed(String key) {
        return b.seed.getAsJsonObject("wallet").get(key).getAsString();
    }

    /** Whether withdrawals may be requested now. */
    private boolean open() {
        LocalTime now = LocalTime.now(b.clock);
        return !now.isBefore(Backend.time(seed("open"))) && now.isBefore(Backend.time(seed("close")));
    }

    private String at(long millis) {
        return AT.format(Instant.ofEpochMilli(millis).atZone(Backend.IST));
    }

    private static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(Backend.IST).toLocalDate();
    }

    private JsonObject row(String id, String kind, String dir, String tone, String title, String sub, long at,
                           double amount, double before, double after) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("kind", kind);
        o.addProperty("dir", dir);
        o.addProperty("tone", tone);
        o.addProperty("title", title);
        o.addProperty("sub", sub);
        o.addProperty("at", at(at));
        o.addProperty("amount", amount);
        o.addProperty("before", before);
        o.addProperty("after", after);
        o.addProperty("ms", at);
        return o;
    }

    /** The user's rows from..to (yyyy-MM-dd, IST) of one kind, newest first, one page; and the range's totals. */
    private Object passbook(Backend.Req r) {
        synchronized (b) {
            Backend.User u = b.user(r);
            JsonObject o = new JsonObject();
            if (u == null) {
                o.addProperty("status", false);
                o.addProperty("message", "Session expired");
                return o;
            }
            LocalDate from = LocalDate.parse(r.get("from")), to = LocalDate.parse(r.get("to"));
            List<JsonObject> rows = new ArrayList<>();
            double opening = u.wallet, closing = u.wallet, bets = 0, wins = 0, withdrawals = 0, bonus = 0;
            boolean opened = false, closed = false;
            for (Backend.Entry e : b.ledger) {
                if (!e.mobile.equals(u.mobile)) continue;
                LocalDate d = day(e.at);
                if (!opened && !d.isBefore(from)) {
                    opening = e.before;
                    opened = true;
                }
                if (!closed && d.isAfter(to)) {
                    closing = e.before;
                    closed = true;
                }
                if (d.isBefore(from) || d.isAfter(to)) continue;
                if (e.kind.equals("bets")) bets -= e.amount;
                if (e.kind.equals("wins")) wins += e.amount;
                if (e.kind.equals("withdrawals")) withdrawals -= e.amount;
                if (e.kind.equals("bonus")) bonus += e.amount;
                Request w = null;
                for (Request q : requests) if (q.entry == e || q.refund == e) w = q;
                String tone = w == null || w.entry != e ? "" : w.state.equals("requested") ? "pending" : w.state.equals("declined") ? "fail" : "";
                rows.add(row(w == null ? String.valueOf(e.id) : w.id, e.kind, e.amount < 0 ? "out" : "in", tone, e.title, e.sub,
                        e.at, Math.abs(e.amount), e.before, e.after));
                if (w != null && w.entry == e && w.state.equals("paid") && !day(w.settledAt).isAfter(to)) {
                    rows.add(row(w.id, e.kind, "none", "", "Withdrawal paid", "Requested " + at(e.at) + "  " + e.sub,
                            w.settledAt, -e.amount, e.after, e.after));
                }
            }
            for (Deposit n : notAdded) {
                if (!n.mobile.equals(u.mobile) || day(n.at).isBefore(from) || day(n.at).isAfter(to)) continue;
                rows.add(row(n.ref, "notadded", "none", "fail", "UPI deposit not added", "Ref " + n.ref, n.at,
                        n.amount, n.balance, n.balance));
            }
            String kind = r.get("kind");
            rows.removeIf(x -> !kind.equals("all") && !kind.equals(x.get("kind").getAsString()));
            // Newest first; rows of the same moment in reverse order of writing.
            Collections.reverse(rows);
            rows.sort((x, y) -> Long.compare(y.get("ms").getAsLong(), x.get("ms").getAsLong()));
            int page = Integer.parseInt(r.get("page")), size = Integer.parseInt(r.get("size"));
            JsonArray out = new JsonArray();
            for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++) out.add(rows.get(i));
            JsonObject totals = new JsonObject();
            totals.addProperty("opening", opening);
            totals.addProperty("closing", closing);
            totals.addProperty("bets", bets);
            totals.addProperty("wins", wins);
            totals.addProperty("withdrawals", withdrawals);
            totals.addProperty("bonus", bonus);
            o.addProperty("status", true);
            o.add("rows", out);
            o.addProperty("wallet", u.wallet);
            o.addProperty("total", rows.size());
            o.addProperty("hasMore", (page + 1) * size < rows.size());
            o.add("totals", totals);
            return o;
        }
    }
}
