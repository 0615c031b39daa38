/*
 * Packs a deferred call into a Runnable so it can be posted or scheduled and run later. The id
 * picks one of ten calls, and target and arg are cast to the types that call expects only when run
 * executes. A target or arg of the wrong type therefore fails with ClassCastException at run time,
 * not at construction.
 */
package com.zalvetec.sgonline;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.zalvetec.sgonline.api.response.Festival;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;

public final class ActionRunnable implements Runnable {
    /**
     * Values 0 to 8 each select their own call. Any other value, negative ones included, runs the
     * support-chat case.
     */
    public final int id;
    /**
     * Its meaning depends on id: for example a boolean[] for 0, a ViewGroup for 1, and a Context
     * for 2, 4 and 5.
     */
    public final Object target;
    /**
     * Cast per case, for example a File for 2, a String for 5 and 7, and a Retrofit Call for 8.
     */
    public final Object arg;

    public ActionRunnable(int id, Object target, Object arg) {
        this.id = id;
        this.target = target;
        this.arg = arg;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.id) {
            case 0:
                RegPending.loginOnce((boolean[]) this.target, (Activity) this.arg);
                return;
            case 1:
                Celebration.removeNow((ViewGroup) this.target, (View) this.arg);
                return;
            case 2:
                CrashReporter.sendReport((Context) this.target, (File) this.arg);
                return;
            case 3:
                ((DrawerActivity) this.target).showFestival((Festival) this.arg);
                return;
            case 4:
                LiveEvents.dispatch((Context) this.target, (LiveEvents.Event) this.arg);
                return;
            case 5:
                MaintenanceGate.startMaintenanceActivity((Context) this.target, (String) this.arg);
                return;
            case 6:
                ResultDialog.playAnimation((ResultDialog) this.target, (LottieAnimationView) this.arg);
                return;
            case 7:
                SplashActivity.onMessage((SplashActivity) this.target, (String) this.arg);
                return;
            case 8:
                SplashActivity.retryCall((SplashActivity) this.target, (Call) this.arg);
                return;
            default:
                SupportChatActivity.showMessages((SupportChatActivity) this.target, (ArrayList) this.arg);
                return;
        }
    }
}
