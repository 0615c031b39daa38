/*
 * Checks where the launcher screen routes the app under Robolectric, with rule supplying the app
 * and a backend that answers it. The tests cover the theme, first and later starts, launcher
 * shortcuts, offline retry, maintenance and block notices, forced and offered updates, pushed API
 * bases and the developer-options gate. Most tests start SplashActivity, wait with rule.await for
 * it to finish or show something, then read the intent it started from its shadow. Backend
 * behaviour is set on rule.backend before the activity is built, so it is in place when the splash
 * first calls it.
 */
package com.zalvetec.sgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.zalvetec.sgonline.api.files.Bases;
import com.zalvetec.sgonline.backend.Backend;
import com.zalvetec.sgonline.firebasedir.MyFirebaseMessagingService;

import java.io.File;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import okhttp3.HttpUrl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void launcherStartsWithTheAppTheme() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        assertEquals((long) R.style.Theme_SGOnline, (long) shadow.callGetThemeResId());
    }

    /** The README's start command: prints the screen each start reached. */
    @Test
    public void firstStartReachesOnboardingLaterStartsReachLogin() {
        // In a fresh app onboarding is not marked done, so the first start reaches onboarding; the
        // same start after markDone reaches Login.
        assertEquals(OnboardingActivity.class.getName(), start());
        Onboarding.markDone(rule.app());
        assertEquals(Login.class.getName(), start());
    }

    @Test
    public void shortcutsThroughTheLauncherHandTheirScreenOnToLogin() throws Exception {
        Onboarding.markDone(rule.app());
        XmlResourceParser xml = rule.app().getResources().getXml(R.xml.shortcuts);
        String target = null, ns = "http://schemas.android.com/apk/res/android";
        int routed = 0;
        // Walks every XML event. target keeps the targetClass of the last intent tag, so each
        // extra tag is paired with the intent before it.
        for (int e = xml.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
            if (e != XmlResourceParser.START_TAG) continue;
            if ("intent".equals(xml.getName())) target = xml.getAttributeValue(ns, "targetClass");
            // Only extras of intents aimed at SplashActivity are launched; all others are skipped.
            if (!"extra".equals(xml.getName()) || !SplashActivity.class.getName().equals(target)) continue;
            String open = xml.getAttributeValue(ns, "value");
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(rule.app(), SplashActivity.class).putExtra("open", open)).setup().get();
            // Routing happens after setup returns, so the test waits for the splash to finish
            // before reading what it started.
            rule.await(splash::isFinishing);
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(Login.class.getName(), next.getComponent().getClassName());
            assertEquals(open, next.getStringExtra("open"));
            routed++;
        }
        // Exactly three such extras must exist in the shortcuts XML; adding or removing one
        // changes this count.
        assertEquals(3, routed);
    }

    @Test
    public void noBaseAnswersShowsOfflineAndRetrySucceedsOnceTheBackendIsUp() throws Exception {
        // Binds port 0 to get a free loopback port and closes it, so at first nothing listens
        // there.
        int port = freePort();
        String base = "http://127.0.0.1:" + port + Backend.PREFIX;
        // The override in the bases prefs points the app at that silent port, so the launcher
        // finds no answering base and shows the offline text and the retry button.
        rule.app().getSharedPreferences("bases", 0).edit().putString("api_base_override", base).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = splash.findViewById(R.id.splash_retry);
        rule.await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(splash.getString(R.string.splash_offline), text(splash.findViewById(R.id.splash_status)));

        Backend up = new Backend();
        // The Backend object itself serves as the dispatcher, answering on the port the app
        // already tried.
        up.server.setDispatcher(up);
        up.server.start(InetAddress.getByName("127.0.0.1"), port);
        try {
            retry.performClick();
            rule.await(splash::isFinishing);
            assertEquals(OnboardingActivity.class.getName(),
                    shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            // After retry, the working base is the override the app was given.
            assertEquals(base, SplashActivity.apiBase);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            up.stop();
        }
    }

    @Test
    public void maintenanceReplyShowsTheServersMessageAndClosesAfterTheCountdown() {
        ActivityController<MaintenanceActivity> c = maintenanceAfterStart("Back at 6 PM", false);
        MaintenanceActivity m = c.get();
        assertEquals("Back at 6 PM", text(m.findViewById(R.id.tv_maint_msg)));
        assertEquals("Closing in 5 seconds…", text(m.findViewById(R.id.tv_maint_count)));
        // 5100 ms covers five one-second ticks, from 5 down to 0, with 100 ms spare for the last
        // tick to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("Closing in 0 seconds…", text(m.findViewById(R.id.tv_maint_count)));
        assertTrue(m.isFinishing());
        c.destroy(); // drops the process exit that follows
    }

    @Test
    public void blockedReplyClearsTheAppData() {
        maintenanceAfterStart("This device is blocked", true);
        // Ten seconds of main-looper time lets the blocked notice run on to clearing the app data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf((ActivityManager) rule.app().getSystemService(ActivityManager.class))
                .isApplicationUserDataCleared());
    }

    @Test
    public void newerServerBuildForcesTheUpdateAndHandsTheApkToTheInstaller() throws Exception {
        // 23 is taken here as newer than the app's build. Another test here uses 22 to get the
        // "latest" case.
        rule.backend.latestVersion = 23;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        rule.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The update sheet cannot be dismissed, so the update is forced.
        assertFalse(shadowOf(sheet).isCancelable());
        assertEquals("Version 23", text(sheet.findViewById(R.id.upd_version)));

        sheet.findViewById(R.id.upd_primary).performClick();
        // peek waits without consuming the intent; get then takes the install intent.
        rule.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent install = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through the app's file provider from cache/update.apk, whose bytes
        // are what the backend served for version 23.
        assertEquals("com.zalvetec.sgonline.fileprovider", install.getData().getAuthority());
        assertEquals("/cache/update.apk", install.getData().getPath());
        assertEquals("APK 23", new String(Files.readAllBytes(new File(splash.getCacheDir(), "update.apk").toPath()),
                StandardCharsets.UTF_8));
        // The splash stays open through the install and finishes only when the secondary button is
        // tapped.
        assertFalse(splash.isFinishing());
        sheet.findViewById(R.id.upd_secondary).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void updateScreenOffersTheNewerBuildAndClosesWithTheSheetOrSaysLatest() {
        rule.backend.latestVersion = 23;
        // Opened with fromChat, the sheet's secondary button reads upd_later, and tapping it
        // finishes the screen.
        Intent fromChat = new Intent(rule.app(), UpdateActivity.class).putExtra("fromChat", true);
        UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, fromChat).setup().get();
        rule.await(() -> ShadowDialog.getLatestDialog() != null);
        View later = ShadowDialog.getLatestDialog().findViewById(R.id.upd_secondary);
        assertEquals(u.getString(R.string.upd_later), text(later));
        later.performClick();
        rule.await(u::isFinishing);

        // With no newer build, UpdateActivity shows the upd_latest toast and finishes.
        rule.backend.latestVersion = 22;
        UpdateActivity latest = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        rule.await(latest::isFinishing);
        assertEquals(latest.getString(R.string.upd_latest), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushedBaseIsAdoptedOnlyWhenOursAndAnswering() throws Exception {
        // The same live server under the other name of this machine: not one of the app's bases.
        HttpUrl base = HttpUrl.get(rule.backend.base());
        String live = base.newBuilder().host(base.host().equals("localhost") ? "127.0.0.1" : "localhost").build().toString();
        String dead = "http://127.0.0.1:" + freePort() + Backend.PREFIX;
        // Before it is saved as a spare, the pushed live base is only logged as ignored.
        push(live);
        rule.await(() -> logged("ignored: " + live));
        // Spares are a comma-separated list; after this both pushed bases count as the app's own.
        Bases.saveSpares(rule.app(), dead + "," + live);
        push(dead);
        // The dead base is probed and logged as dead, so the API base stays unset.
        rule.await(() -> logged("probe " + dead + " -> dead"));
        assertNull(SplashActivity.apiBase);

        // The same push is now adopted: it becomes both SplashActivity.apiBase and Bases.current.
        push(live);
        rule.await(() -> live.equals(SplashActivity.apiBase));
        assertEquals(live, Bases.current(rule.app()));
    }

    @Test
    public void developerOptionsBlockTheAppUntilSwitchedOff() {
        ContentResolver cr = rule.app().getContentResolver();
        // With developer options on, the splash finishes during setup and starts DevGateActivity,
        // so no waiting is needed.
        Settings.Global.putInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        Intent gate = shadowOf(splash).getNextStartedActivity();
        assertEquals(DevGateActivity.class.getName(), gate.getComponent().getClassName());

        ActivityController<DevGateActivity> c = Robolectric.buildActivity(DevGateActivity.class, gate).setup();
        c.get().findViewById(R.id.btn_devgate_settings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                shadowOf(c.get()).getNextStartedActivity().getAction());
        // Each pause and resume rechecks the setting. While it is on the gate stays; once it is
        // off the gate finishes and restarts the splash.
        c.pause().resume();
        assertFalse(c.get().isFinishing());
        Settings.Global.putInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        c.pause().resume();
        assertTrue(c.get().isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the app at its launcher and returns (and prints) the screen it opened. */
    private String start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        rule.await(splash::isFinishing);
        String reached = shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
        System.out.println("The app started at " + reached);
        return reached;
    }

    /** The server goes into maintenance right after the launcher found it; returns the notice it led to. */
    private ActivityController<MaintenanceActivity> maintenanceAfterStart(String message, boolean blocked) {
        // Answers the version check with ok but turns maintenance on while doing so, so the
        // requests after the check meet the notice.
        rule.backend.on("TestingDemo/checkVer", r -> {
            rule.backend.maintenance(message, blocked);
            return Backend.status("true", "ok");
        });
        // The splash is not kept, so the notice is read from the application's started activities.
        Robolectric.buildActivity(SplashActivity.class).setup();
        rule.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MaintenanceActivity.class.getName(), notice.getComponent().getClassName());
        return Robolectric.buildActivity(MaintenanceActivity.class, notice).setup();
    }

    private void push(String url) {
        // Sends a domain push through the messaging service's handler, with the other arguments
        // left null or false.
        MyFirebaseMessagingService.handle(rule.app(), Map.of("type", "domain", "url", url), null, null, null, false);
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("Bases").stream().anyMatch(l -> l.msg.contains(text));
    }

    private static int freePort() throws Exception {
        // Backlog of one, bound to loopback; try-with-resources closes the socket so the port is
        // free again.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
