package com.zalvetec.sgonline.api.files;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.zalvetec.sgonline.MaintenanceGate;
import com.zalvetec.sgonline.SgApplication;
import com.zalvetec.sgonline.SplashActivity;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the Retrofit client of the API, built on first use against the base in use
 * (SplashActivity.apiBase, else the stored base) and rebuilt after reset().
 */
public class UrlFile {

    private static UrlFile instance;
    private final Api myApi;

    private UrlFile() {
        Context ctx = SgApplication.get();
        // Null when the app was opened from a notification or the widget straight into a screen.
        String base = SplashActivity.apiBase != null ? SplashActivity.apiBase : Bases.current(ctx);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(UrlFile::intercept).build();
        // Callbacks run on the main thread, as Retrofit does on a phone.
        myApi = new Retrofit.Builder()
                .baseUrl(base)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(ctx))
                .build()
                .create(Api.class);
    }

    public static synchronized UrlFile getInstance() {
        if (instance == null) instance = new UrlFile();
        return instance;
    }

    public Api getMyApi() {
        return myApi;
    }

    /** Drops the client, so the next getInstance() builds one on the current base. */
    public static synchronized void reset() {
        instance = null;
    }

    public static synchronized boolean isBuilt() {
        return instance != null;
    }

    /** Sends the saved auth token and hands a maintenance reply to MaintenanceGate. */
    private static Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String token = AuthToken.get(SgApplication.get());
        if (token != null && !token.isEmpty()) {
            request = request.newBuilder().header("Authorization", "Bearer " + token).build();
        }
        Response response = chain.proceed(request);
        if (MaintenanceGate.isMaintenance(response)) {
            // The gate reads a copy of the body, so the caller can still read it.
            MaintenanceGate.trigger(response.newBuilder().body(response.peekBody(Long.MAX_VALUE)).build());
        }
        return response;
    }
}
