/*
 * Checks under Robolectric that the onboarding pager appears after Login only while
 * Onboarding.PREF is unset, and that it stops appearing once the user finishes or skips it. Back
 * moves the pager back one page, and a saved mobile keeps Login open.
 */
package com.zalvetec.sgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends SignInBase {

    /** First run: Login hands over to three pages (Next, Back, Get started / Skip), shown once; a known user skips them. */
    @Test
    public void firstRunShowsThePagesOnce() {
        // Clearing the flag restores first-run state, so Login finishes at once and hands over to
        // OnboardingActivity.
        prefs.edit().remove(Onboarding.PREF).commit();
        assertTrue(open(Login.class, null).isFinishing());
        OnboardingActivity ob = open(OnboardingActivity.class, next(OnboardingActivity.class));
        ViewPager2 pager = ob.findViewById(R.id.ob_pager);
        TextView nextButton = ob.findViewById(R.id.ob_next);
        click(ob, R.id.ob_next);
        assertEquals(1, pager.getCurrentItem());
        ob.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        click(ob, R.id.ob_next);
        click(ob, R.id.ob_next);
        // The label changes only after the pager settles on the last page, so the test waits for
        // it rather than reading it straight after the click.
        rule.await(() -> nextButton.getText().toString().equals(rule.app().getString(R.string.ob_get_started)));
        assertEquals(View.INVISIBLE, ob.findViewById(R.id.ob_skip).getVisibility());
        click(ob, R.id.ob_next);
        next(Login.class);
        assertFalse(Onboarding.shouldShow(rule.app()));

        prefs.edit().remove(Onboarding.PREF).commit();
        click(open(OnboardingActivity.class, null), R.id.ob_skip);
        next(Login.class);
        assertFalse(Onboarding.shouldShow(rule.app()));

        // With a mobile stored under "umob", Login stays open even though the flag is cleared.
        prefs.edit().remove(Onboarding.PREF).putString("umob", "9876543210").commit();
        assertFalse(open(Login.class, null).isFinishing());
    }
}
