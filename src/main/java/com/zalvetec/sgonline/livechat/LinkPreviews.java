package com.zalvetec.sgonline.livechat;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Link previews of chat messages: the title of the linked page, fetched once per link and kept while
 *  the app runs. A page without a title, or out of reach, gets an empty one (the row shows the host). */
public final class LinkPreviews {
    private LinkPreviews() {
    }

    /** Told when the preview of a link (by its canonical URL) is ready. */
    public interface Listener {
        void onPreview(String canonical);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)<", Pattern.CASE_INSENSITIVE);
    private static final Map<String, String> titles = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> loading = new ConcurrentHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** The link with a scheme (http when it has none) and without its #fragment. */
    public static String canonical(String url) {
        HttpUrl u = HttpUrl.parse(url.contains("://") ? url : "http://" + url);
        return u == null ? url : u.newBuilder().fragment(null).build().toString();
    }

    /** The page's title ("" when it has none), or null until fetched. */
    public static String title(String canonical) {
        return titles.get(canonical);
    }

    /** Fetches the page's title once; the listener hears on the main thread. */
    public static void load(String canonical, Listener listener) {
        HttpUrl u = HttpUrl.parse(canonical);
        if (u == null || titles.containsKey(canonical) || loading.put(canonical, true) != null) return;
        CLIENT.newCall(new Request.Builder().url(u).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done("");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    Matcher m = TITLE.matcher(r.peekBody(32 * 1024).string());
                    done(m.find() ? m.group(1).trim() : "");
                }
            }

            private void done(String title) {
                titles.put(canonical, title);
                loading.remove(canonical);
                main.post(() -> listener.onPreview(canonical));
            }
        });
    }
}
