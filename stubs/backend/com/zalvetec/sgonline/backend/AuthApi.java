/*
 * Registers one handler per request name with the backend on construction, all sharing the users
 * map and the two code stores. A code is six random digits, one per mobile, overwritten by each
 * send; take consumes it only when the typed otp is non-empty and equal, so each code works once.
 * dcreateKey turns a code into a verified mark that one later registerED or changePassword uses
 * up. Login on a phone other than the bound device sends a fresh code and answers RegisterDevice
 * instead of a token.
 */
package com.zalvetec.sgonline.backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in backend: sign-in and accounts (login with device binding, registration, one-time codes,
 * device re-binding, password change). Every code it sends is kept in {@link #codes}, where tests read it.
 */
public final class AuthApi {

    final Backend b;
    /** The last one-time code (SMS OTP, or the key the admin hands out for a device) per mobile. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Mobiles whose code dcreateKey accepted, for the one step that follows (registerED, changePassword). */
    final Set<String> verified = new HashSet<>();
    /** The SMS gateway is down: tempOTP sends nothing. */
    public volatile boolean smsDown;
    private final SecureRandom random = new SecureRandom();

    AuthApi(Backend b) {
        this.b = b;
        b.on("usrLogin", this::login);
        b.on("createKey", r -> {
            if (!b.users.containsKey(r.get("mobile"))) return Backend.status("false", "No account with this mobile number");
            send(r.get("mobile"));
            return Backend.status("true", "A code was sent to your mobile");
        });
        b.on("tempOTP", r -> {
            if (smsDown) return Backend.status("false", "SMS service is unavailable");
            send(r.get("mobile"));
            return Backend.status("true", "OTP sent to " + r.get("mobile"));
        });
        b.on("dcreateKey", r -> {
            if (!take(r)) return Backend.status("false", "Wrong code");
            synchronized (this) { verified.add(r.get("mobile")); }
            return Backend.status("true", "Code verified");
        });
        b.on("checkUser", r -> b.users.containsKey(r.get("mobile"))
                ? Backend.status("false", "This mobile number is already registered")
                : Backend.status("true", "Available"));
        b.on("registerUser", r -> register(r));
        b.on("registerNewUser", r -> take(r) ? register(r) : Backend.status("false", "Wrong OTP"));
        b.on("registerOED", r -> take(r) ? bind(r) : Backend.status("false", "Wrong OTP"));
        b.on("registerED", r -> passed(r) ? bind(r) : Backend.status("false", "Verify the key first"));
        b.on("changePassword", r -> {
            Backend.User u = b.users.get(r.get("mobile"));
            if (u == null || !passed(r)) return Backend.status("false", "Verify the code first");
            if (r.get("password").length() < 4) return Backend.status("false", "Password too short");
            u.password = r.get("password");
            return Backend.status("true", "Password changed");
        });
    }

    private String send(String mobile) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(mobile, code);
        return code;
    }

    /** The typed code ("otp") matches the one sent to "mobile"; it is then used up. */
    private boolean take(Backend.Req r) {
        return !r.get("otp").isEmpty() && codes.remove(r.get("mobile"), r.get("otp"));
    }

    private synchronized boolean passed(Backend.Req r) {
        return verified.remove(r.get("mobile"));
    }

    private synchronized Object login(Backend.Req r) {
        Backend.User u = b.users.get(r.get("mobile"));
        if (u == null || !u.password.equals(r.get("password"))) {
            return Backend.status("false", "Wrong mobile number or password");
        }
        if (u.pending) return Backend.status("false", "Your account is waiting for approval");
        if (!u.device.isEmpty() && !u.device.equals(r.get("device"))) {
            send(u.mobile);   // the key the admin gives out on request
            return Backend.status("false", "RegisterDevice");
        }
        u.device = r.get("device");
        u.session = r.get("session");
        u.token = UUID.randomUUID().toString();
        JsonObject o = Backend.status("true", "Welcome " + u.name);
        o.addProperty("wallet", String.valueOf((long) u.wallet));
        o.addProperty("token", u.token);
        return o;
    }

    private synchronized Object register(Backend.Req r) {
        JsonObject admin = b.seed.getAsJsonObject("admin");
        if (admin.get("regClosed").getAsBoolean()) return Backend.status("false", admin.get("regMsg").getAsString());
        if (b.users.containsKey(r.get("mobile"))) return Backend.status("false", "This mobile number is already registered");
        Backend.User u = new Backend.User();
        u.mobile = r.get("mobile");
        u.name = r.get("name");
        u.email = r.get("email");
        u.password = r.get("password");
        u.device = r.get("device");
        u.session = r.get("session");
        u.referredBy = r.get("referral");
        u.refCode = (u.name.replaceAll("[^A-Za-z]", "") + "XXXX").substring(0, 4).toUpperCase() + u.mobile.substring(6);
        u.pending = b.seed.getAsJsonObject("auth").get("approveSignups").getAsBoolean();
        b.users.put(u.mobile, u);
        JsonObject o = Backend.status("true", u.pending ? "" : "Account created. Log in to start.");
        o.addProperty("pending", u.pending);
        return o;
    }

    private synchronized Object bind(Backend.Req r) {
        Backend.User u = b.users.get(r.get("mobile"));
        if (u == null) return Backend.status("false", "No account with this mobile number");
        u.device = r.get("device");
        u.session = r.get("session");
        return Backend.status("true", "This phone is now linked to your account");
    }
}
