package com.zalvetec.sgonline.backend;

import com.google.gson.JsonObject;

import java.time.format.DateTimeFormatter;

/** Stand-in backend: the home screen's own endpoints (the promo banner, the festival greeting, the device-date check). */
public final class HomeApi {

    HomeApi(Backend b) {
        // The seed's banner; its image path is served from this stand-in (404: the popup shows without art).
        b.on("getBanner", r -> {
            JsonObject o = b.seed.getAsJsonObject("banner").deepCopy();
            o.addProperty("url", b.server.url(o.get("url").getAsString()).toString());
            return o;
        });
        // The seed's festival; "on": false says there is none today.
        b.on("getFestival", r -> b.seed.getAsJsonObject("festival"));
        // "false" when the app's date (dd-MM-yyyy) is not the server's today.
        b.on("getUserData", r -> Backend.status(
                r.get("date").equals(b.today().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))) ? "true" : "false", ""));
    }
}
