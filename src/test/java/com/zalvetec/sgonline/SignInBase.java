package com.zalvetec.sgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Shared set-up of the sign-in tests: the stand-in, prefs, and small ways to drive the screens. */
public abstract class SignInBase {

    @Rule public BackendRule rule = new BackendRule();
    SharedPreferences prefs;
    final List<Intent> started = new ArrayList<>();

    @Before
    public void setUpSignIn() {
        prefs = PreferenceManager.getDefaultSharedPreferences(rule.app());
        Onboarding.markDone(rule.app());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }


    <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The intent that started screen c (waits for it); started screens are collected as they come. */
    Intent next(Class<?> c) {
        Intent[] found = new Intent[1];
        rule.await(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(i);
            for (Intent i : started) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        started.remove(found[0]);
        return found[0];
    }

    void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Waits for a dialog holding view id, then returns it. */
    Dialog dialogWith(int id) {
        rule.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The showing result dialog has this title. */
    void assertTitle(int string) {
        assertEquals(rule.app().getString(string), text(dialogWith(R.id.res_title), R.id.res_title));
    }

    String text(Dialog d, int id) {
        TextView t = d.findViewById(id);
        assertNotNull(t);
        return t.getText().toString();
    }

    /** Taps the digits on the dialog_mpin keypad. */
    void pin(String digits) {
        Dialog d = dialogWith(R.id.key_0);
        for (char c : digits.toCharArray()) {
            d.findViewById(new int[] {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
                    R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9}[c - '0']).performClick();
        }
    }

    /** Saved credentials of a seed user, as a former login leaves them. */
    void saved(String mobile) {
        prefs.edit().putString("umob", mobile).putString("strp", rule.backend.users.get(mobile).password).commit();
    }
}
