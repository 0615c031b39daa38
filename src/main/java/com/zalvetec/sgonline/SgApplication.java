package com.zalvetec.sgonline;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;

/** The app's Application: keeps the application context for code that runs outside a screen. */
public class SgApplication extends Application implements Configuration.Provider {

    private static Context app;

    /** The application context, or null before {@link #onCreate()}. */
    public static Context get() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        FirebaseApp.initializeApp(this);
    }

    /** WorkManager (the results widget's refresh) starts on first use with these settings. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
