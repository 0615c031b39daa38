/*
 * Robolectric tests that place the results widget, let its WorkManager refreshes run against the
 * BackendRule server, then read the widget's views by id. setUp installs a WorkManager built from
 * the app's configuration, fakes a validated Wi-Fi link, resets the permissions cache and pins the
 * backend clock; tearDown clears the WorkManager delegate. settle polls until no worker tagged
 * with ResultsWidgetWorker's class name is running and the server has seen enough requests. The
 * tests cover the first display and its click into Login, failure then stale display on HTTP 500,
 * and a refresh started by an FCM results message.
 */
package com.zalvetec.sgonline.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvetec.sgonline.BackendRule;
import com.zalvetec.sgonline.Login;
import com.zalvetec.sgonline.PermissionsCache;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.backend.Backend;
import com.zalvetec.sgonline.firebasedir.MyFirebaseMessagingService;

import java.time.Clock;
import java.time.Instant;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The home-screen widget fed by WorkManager from the stand-in's getKgGames and getGamesStar. */
@RunWith(RobolectricTestRunner.class)
public class ResultsWidgetTest {

    /**
     * Supplies the app, the local backend (clock, named handlers, mock server) and await; tests
     * swap its handlers and clock mid-test.
     */
    @Rule public BackendRule rule = new BackendRule();

    private ShadowAppWidgetManager widgets;
    private int id;

    @Before
    public void setUp() {
        Context app = rule.app();
        // A fresh WorkManager per test with the app's own settings (its statics outlive a test).
        Configuration c = ((Configuration.Provider) app).getWorkManagerConfiguration();
        // The final true selects WorkManager's in-memory test database, so queued work and unique
        // names from an earlier test are gone.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, c, new WorkManagerTaskExecutor(c.getTaskExecutor()), true));
        // The phone is online, which the refresh work waits for.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The legacy NetworkInfo and the active network's capabilities are both faked, so a check
        // by either API sees a validated link.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        PermissionsCache.set(app, null);
        at("13:30"); // 19:00 IST: three markets and three Starline draws declared
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
    }

    private void at(String utc) {
        // Only the UTC time of day varies; at("13:30") pins 13:30:00Z on the fixed day, with
        // Backend.IST as the clock's zone.
        rule.backend.clock = Clock.fixed(Instant.parse("2026-12-16T" + utc + ":00Z"), Backend.IST);
    }

    private View view(int viewId) {
        // Reads from the views the shadow inflated for id, so createWidget must have run in this
        // test first.
        return widgets.getViewFor(id).findViewById(viewId);
    }

    private String text(int viewId) {
        return ((TextView) view(viewId)).getText().toString();
    }

    /** Places the widget and waits until its first refreshes (the one-off and the periodic) are done. */
    private void place() {
        id = widgets.createWidget(ResultsWidget.class, R.layout.widget_results);
        // Covers the one-off and periodic refreshes together; the wait ends only after the server
        // has counted this many requests.
        settle(4);
    }

    private void settle(int requests) {
        rule.await(() -> {
            try {
                for (WorkInfo w : WorkManager.getInstance(rule.app())
                        .getWorkInfosByTag(ResultsWidgetWorker.class.getName()).get()) {
                    // A running worker may still be writing the widget, so the check keeps
                    // waiting.
                    if (w.getState() == WorkInfo.State.RUNNING) return false;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The count guards the start: before any work is enqueued nothing is running either,
            // so the state check alone would pass at once.
            return rule.backend.server.getRequestCount() >= requests;
        });
    }

    @Test
    public void placedWidgetShowsTheLatestResultsAndOpensTheApp() throws Exception {
        place();

        assertEquals("Evening Mahal", text(R.id.wr_name_1));
        assertEquals("250-79-379", text(R.id.wr_res_1));
        assertEquals("Noon Gold", text(R.id.wr_name_2));
        assertEquals("Morning Star", text(R.id.wr_name_3));
        // With three markets declared, the fourth tile is hidden yet keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, view(R.id.wr_tile_4).getVisibility());
        assertEquals("Starline 04:00 PM", text(R.id.wr_star_name));
        assertEquals("480-2", text(R.id.wr_star_res));
        assertTrue(text(R.id.wr_updated).matches("Updated \\d\\d:\\d\\d [AP]M"));
        // Placement enqueued the periodic refresh under its unique name just once.
        assertEquals(1, WorkManager.getInstance(rule.app())
                .getWorkInfosForUniqueWork("results_widget_periodic").get().size());

        view(R.id.wr_root).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Login.class.getName(), open.getComponent().getClassName());
        assertEquals("games", open.getStringExtra("open"));
    }

    @Test
    public void failedRefreshesShowAFailureThenMarkOldResultsStale() {
        // Kept so the working handler can be put back after the first failure.
        Backend.Handler markets = rule.backend.handlers.get("getKgGames");
        rule.backend.on("getKgGames", r -> new MockResponse().setResponseCode(500));
        // Placed without place(), since this test waits for the failure text instead of a request
        // count.
        id = widgets.createWidget(ResultsWidget.class, R.layout.widget_results);
        // The first refresh fails with nothing saved, so the empty-state view shows the failure
        // string.
        rule.await(() -> rule.app().getString(R.string.wg_failed).equals(text(R.id.wr_empty)));

        rule.backend.on("getKgGames", markets);
        view(R.id.wr_refresh).performClick();
        rule.await(() -> "Evening Mahal".equals(text(R.id.wr_name_1)));

        // After one success, a failing refresh keeps the old rows and only changes the updated
        // line.
        rule.backend.on("getKgGames", r -> new MockResponse().setResponseCode(500));
        view(R.id.wr_refresh).performClick();
        rule.await(() -> text(R.id.wr_updated).endsWith("offline, showing old results"));
        assertEquals("Evening Mahal", text(R.id.wr_name_1));
    }

    @Test
    public void resultPushRefreshesThePlacedWidget() {
        place();
        // Moves the backend clock so Night Royal's result is declared before the push arrives.
        at("16:00"); // 21:30 IST: Night Royal's open result is out
        // The message goes straight to onMessageReceived without FCM; the widget must refresh from
        // it alone.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("server@fcm.googleapis.com").addData("type", "results")
                        .addData("title", "Night Royal").addData("body", "356-4").build());
        rule.await(() -> "Night Royal".equals(text(R.id.wr_name_1)));
        assertEquals("356-4", text(R.id.wr_res_1));
    }
}
