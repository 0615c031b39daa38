/*
 * One callback object serving five interfaces: target is the object it acts on, and kind chooses
 * the cast where two targets share a method. onActivityResult, onComplete and open each cast
 * target to a single fixed class whatever kind is, so a target of another class fails with
 * ClassCastException.
 */
package com.zalvetec.sgonline;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvetec.sgonline.update.UpdateSheet;

public final class ActivityCallback implements Mpin.Done, OnCompleteListener, ActivityResultCallback, BetClock.Session, UpdateSheet.OnExit {
    public final int kind;
    public final Object target;

    public ActivityCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onActivityResult(Object result) {
        NotificationSettingsActivity.onPermissionResult((NotificationSettingsActivity) this.target, (Boolean) result);
    }

    @Override
    public void exit() {
        // Kind 5 finishes a SplashActivity; every other kind finishes an UpdateActivity and the
        // activities below it with finishAffinity.
        switch (this.kind) {
            case 5:
                ((SplashActivity) this.target).finish();
                return;
            default:
                ((UpdateActivity) this.target).finishAffinity();
                return;
        }
    }

    @Override
    public void ok() {
        // Kind 0 goes to Login.MpinOtpCallback, any other kind to SecurityActivity.
        switch (this.kind) {
            case 0:
                Login.MpinOtpCallback.showMpinChangedDialog((Login.MpinOtpCallback) this.target);
                return;
            default:
                ((SecurityActivity) this.target).showMpinChanged();
                return;
        }
    }

    @Override
    public void onComplete(Task task) {
        ((MaintenanceActivity) this.target).fcmDone = true;
    }

    @Override
    public boolean open() {
        return ((SetGamePoint) this.target).isOpenRadioChecked();
    }
}
