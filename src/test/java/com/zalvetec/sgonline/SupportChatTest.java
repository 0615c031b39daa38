/*
 * Tests the support chat screen against the chat part of rule's backend. The cases cover messages
 * both ways, the support button's unread count, link previews, action buttons, rating, voice notes
 * and photos, send timeouts, retry order and recalled broadcasts. The chat session, the call
 * controller and the shown chat are statics, so fresh clears them by reflection before and after
 * each test and signs MOB in again. Tests open the screen with open, which waits for history, and
 * read it through rows, bodies and last, which lay the list out first. The Recorder shadow,
 * registered through Config, writes AUDIO when recording stops, so a sent note carries known
 * bytes.
 */
package com.zalvetec.sgonline;

import static com.zalvetec.sgonline.BackendRule.layOut;
import static com.zalvetec.sgonline.BackendRule.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalvetec.sgonline.chat.ChatActivity;
import com.zalvetec.sgonline.firebasedir.MyFirebaseMessagingService;
import com.zalvetec.sgonline.livechat.CallController;
import com.zalvetec.sgonline.livechat.LiveSession;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Support chat: messages both ways, history, the support button, link previews, actions, rating, voice notes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SupportChatTest.Recorder.class)
public class SupportChatTest {

    /**
     * Signed in by fresh and used as the key for every backend chat lookup.
     */
    static final String MOB = "9876543210";

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * Runs both before and after each test, so statics left by one test never reach the next.
     */
    @Before
    @After
    public void fresh() throws Exception {
        fresh(rule);
    }

    /** The chat socket, the call controller and the shown chat live in statics: each test starts afresh. */
    static void fresh(BackendRule rule) throws Exception {
        // Private static fields are read by name; renaming any of them makes getDeclaredField
        // throw.
        Field live = LiveSession.class.getDeclaredField("instance"), call = CallController.class.getDeclaredField("instance"),
                shown = SupportChatActivity.class.getDeclaredField("shown");
        for (Field f : new Field[] {live, call, shown}) f.setAccessible(true);
        // Stops the earlier session's socket before the reference is dropped.
        if (live.get(null) != null) ((LiveSession) live.get(null)).socket().stop();
        live.set(null, null);
        call.set(null, null);
        // shown gets a WeakReference to nothing rather than null.
        shown.set(null, new WeakReference<>(null));
        rule.signIn(MOB);
    }

    /** Opens the chat and waits for its history and menu. */
    static ActivityController<SupportChatActivity> open(BackendRule rule, Intent intent) {
        ActivityController<SupportChatActivity> c = Robolectric.buildActivity(SupportChatActivity.class, intent).setup();
        // The menu strip turning visible is taken as the sign that history and menu have loaded.
        rule.await(() -> c.get().findViewById(R.id.chat_menu_scroll).getVisibility() == View.VISIBLE);
        return c;
    }

    static SupportChatActivity open(BackendRule rule) {
        return open(rule, new Intent(rule.app(), SupportChatActivity.class)).get();
    }

    /** The rows the list shows, laid out now. */
    static List<View> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.chat_list);
        // A RecyclerView has child views only for rows inside its laid-out area; layOut is given
        // 20000 so that all the rows these tests create fit.
        layOut(list, 20000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    static List<String> bodies(Activity a) {
        List<String> out = new ArrayList<>();
        for (View row : rows(a)) {
            TextView body = row.findViewById(R.id.chat_body);
            // Rows without a chat_body are skipped, so this list can be shorter than rows().
            if (body != null) out.add(body.getText().toString());
        }
        return out;
    }

    static View last(Activity a) {
        List<View> rows = rows(a);
        // Needs at least one row; an empty list throws.
        return rows.get(rows.size() - 1);
    }

    /** Robolectric's recorder, which also writes a little audio where it was told to when stopped. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Four known bytes that the upload assertion compares against.
         */
        static final byte[] AUDIO = {1, 2, 3, 4};

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // The output path set on the recorder is written after the normal stop; a write
            // failure fails the test.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(AUDIO);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records a note of two seconds in the open voice-note sheet and sends it. */
    static void record() {
        // Granted first so the mic tap records instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.vn_mic).performClick();
        // Two seconds of looper time pass between the taps; the note's label later reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        sheet.findViewById(R.id.vn_mic).performClick();
        // The second tap stopped the recording, which wrote AUDIO; send then uploads it.
        sheet.findViewById(R.id.vn_send).performClick();
    }

    /** Acceptance: a message typed in the app reaches the backend and an agent reply shows in the app. */
    @Test
    public void typedMessageReachesAgentAndReplyShows() {
        SupportChatActivity a = open(rule, new Intent(rule.app(), SupportChatActivity.class)
                .putExtra("greeting", "Hello from support")).get();
        assertEquals("Hello from support", text(a, R.id.chat_welcome_sub));
        // The welcome block shows until the first message arrives, as checked after the reply.
        assertEquals(View.VISIBLE, a.findViewById(R.id.chat_welcome).getVisibility());

        send(a, "Where is my deposit?");
        // The backend stores each sent message under the mobile.
        rule.await(() -> rule.backend.chat.messages(MOB).size() == 1);
        assertEquals("Where is my deposit?", rule.backend.chat.messages(MOB).get(0).get("text").getAsString());
        rule.backend.chat.say(MOB, "agent", "It is on its way.", null);

        rule.await(() -> bodies(a).equals(Arrays.asList("Where is my deposit?", "It is on its way.")));
        // Once the server has it, the user's own message shows a single check mark, and the
        // agent's reply is labelled Support.
        assertEquals("\u2713", text(rows(a).get(0), R.id.chat_ticks));
        assertEquals("Support", text(rows(a).get(1), R.id.chat_who));
        assertEquals(View.GONE, a.findViewById(R.id.chat_welcome).getVisibility());
        assertEquals("", text(a, R.id.chat_input));
    }

    /** The support button shows the unread replies, opens the chat with its history, and WhatsApp when chat is off. */
    @Test
    public void supportButtonCountsUnreadAndOpensChatOrWhatsApp() {
        // Two agent replies before any screen is open make the unread count 2.
        rule.backend.chat.say(MOB, "agent", "Your withdrawal is paid.", null);
        rule.backend.chat.say(MOB, "agent", "Anything else?", null);
        ChatActivity host = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ViewGroup content = host.findViewById(android.R.id.content);
        SupportFab fab = SupportFab.attach(host, content, MOB, "test-session", "919800000001");
        // attach adds the button as the last child of content; the button's child at index 1 is
        // the count text.
        ViewGroup button = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // onResume loads the count, which MainNav.badge then holds for SUPPORT.
        fab.onResume();
        rule.await(() -> MainNav.badge(MainNav.SUPPORT) == 2);
        assertEquals("2", ((TextView) button.getChildAt(1)).getText().toString());

        button.performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SupportChatActivity.class.getName(), started.getComponent().getClassName());
        // The button hands the chat this greeting.
        assertEquals("Hi! How can we help you today?", started.getStringExtra("greeting"));
        ActivityController<SupportChatActivity> chat = open(rule, started);
        assertEquals(Arrays.asList("Your withdrawal is paid.", "Anything else?"), bodies(chat.get()));
        // Opening the chat with its history leaves nothing unread at the backend.
        assertEquals(0, rule.backend.chat.unread(MOB));

        // Chat closed: a reply comes with a push, which refreshes the button.
        chat.pause().stop();
        // Stopping the screen takes the chat offline at the backend, so the next reply counts as
        // unread.
        rule.await(() -> !rule.backend.chat.online(MOB));
        rule.backend.chat.say(MOB, "agent", "Done.", null);
        // Refreshes the button's count, which becomes 1 for the single new reply.
        SupportFab.onChatPush();
        rule.await(() -> "1".equals(((TextView) button.getChildAt(1)).getText().toString()));

        // Switches chat off in the seed data. After onResume, MainNav.chatOn is false, and the
        // button opens the external chat URI built from the number given to attach.
        rule.backend.seed.getAsJsonObject("chat").addProperty("on", false);
        fab.onResume();
        rule.await(() -> !MainNav.chatOn());
        button.performClick();
        assertEquals(Uri.parse("https://wa.me/919800000001?text=%20Hi%20Mr%20Admin"), shadowOf(host).getNextStartedActivity().getData());
    }

    /** A link shows the page's title and host and opens in the browser; buttons open app screens; the chat can be rated. */
    @Test
    public void linkPreviewActionsAndRating() {
        SupportChatActivity a = open(rule);
        String url = rule.backend.base().replace("localhost", "127.0.0.1") + "chatPage?id=offer";
        rule.backend.chat.say(MOB, "agent", "See " + url + " today", null);
        rule.await(() -> rows(a).size() == 1);
        // The title comes from fetching the page, so it fills in after the row appears.
        rule.await(() -> rows(a).size() == 1 && text(rows(a).get(0), R.id.chat_link_title).equals("Festival offer: 10% bonus on deposits"));
        assertEquals("127.0.0.1", text(rows(a).get(0), R.id.chat_link_site));
        rows(a).get(0).findViewById(R.id.chat_link).performClick();
        assertEquals(Uri.parse(url), shadowOf(a).getNextStartedActivity().getData());

        // A quick-help question gets the bot's answer, with a button to add money.
        ViewGroup menu = a.findViewById(R.id.chat_menu);
        assertEquals("Add money", ((TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(0).performClick();
        // Three rows: the link message, the question and the bot's answer.
        rule.await(() -> rows(a).size() == 3);
        assertEquals("Add money", text(last(a), R.id.chat_action));
        last(a).findViewById(R.id.chat_action).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), open.getComponent().getClassName());
        // The action opens DrawerActivity with open set to addmoney.
        assertEquals("addmoney", open.getStringExtra("open"));

        // The fourth argument "update" gives the message an Update the app button, which opens a
        // screen with fromChat set.
        rule.backend.chat.say(MOB, "agent", "A new version is out.", "update");
        rule.await(() -> rows(a).size() == 4);
        assertEquals("Update the app", text(last(a), R.id.chat_action));
        last(a).findViewById(R.id.chat_action).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("fromChat", false));

        // say returns the stored message, and the rating is written onto that same object.
        JsonObject ask = rule.backend.chat.say(MOB, "rate", null, null);
        rule.await(() -> rows(a).size() == 5);
        assertEquals("How was your chat with us?", text(last(a), R.id.chat_rate_title));
        last(a).findViewById(R.id.chat_rate_up).performClick();
        rule.await(() -> ask.has("rating"));
        // Thumbs up is stored as 1; the card then thanks the user and hides its buttons.
        assertEquals(1, ask.get("rating").getAsInt());
        assertEquals("Thank you for your rating!", text(last(a), R.id.chat_rate_title));
        assertEquals(View.GONE, last(a).findViewById(R.id.chat_rate_buttons).getVisibility());
    }

    /** A voice note is recorded, sent as a message, and plays back; a photo goes the same way. */
    @Test
    public void voiceNoteAndPhotoAreSentAndTheNotePlays() throws Exception {
        SupportChatActivity a = open(rule);
        a.findViewById(R.id.chat_mic).performClick();
        // Idling lets the voice-note sheet show, so record() finds it as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        record();
        rule.await(() -> rule.backend.chat.messages(MOB).size() == 1);
        JsonObject note = rule.backend.chat.messages(MOB).get(0);
        // The note's audio field names uploaded media whose bytes equal what the Recorder wrote.
        assertArrayEquals(Recorder.AUDIO, rule.backend.chat.media(note.get("audio").getAsString()));
        assertEquals("composer", note.get("label").getAsString());

        rule.await(() -> text(rows(a).get(0), R.id.chat_ticks).equals("\u2713"));
        assertEquals("0:02", text(rows(a).get(0), R.id.chat_audio_label));
        // Registers a length of 3000 ms for the note's URI, so after 4 seconds of looper time
        // playback has ended and play is no longer selected.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Uri.parse(note.get("audio").getAsString())),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        View play = rows(a).get(0).findViewById(R.id.chat_audio_play);
        play.performClick();
        assertTrue(play.isSelected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(play.isSelected());

        Uri photo = Uri.parse("content://media/external/images/1");
        // The content resolver returns these two bytes for the photo URI, which is handed back as
        // the picker's result.
        shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {9, 8}));
        a.findViewById(R.id.chat_attach).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        rule.await(() -> rule.backend.chat.messages(MOB).size() == 2);
        assertArrayEquals(new byte[] {9, 8}, rule.backend.chat.media(rule.backend.chat.messages(MOB).get(1).get("image").getAsString()));
    }

    /** Mine not echoed in time shows as not sent, until the late echo; one that cannot go stays last as not sent
     *  and goes on retry, after the replies the server had first; a recalled broadcast leaves the history
     *  reloaded on its push. */
    @Test
    public void sendTimeoutRetryOrderAndHistoryReloadOnPush() {
        SupportChatActivity a = open(rule);
        JsonObject news = rule.backend.chat.say(MOB, "broadcast", "Markets closed on Sunday", null);
        rule.await(() -> bodies(a).size() == 1);
        assertEquals("Announcement", text(rows(a).get(0), R.id.chat_who));

        // Holding the chat's monitor stalls the server's handling, so the send stays "Sending…"
        // until SEND_TIMEOUT_MS passes and it then shows as not sent.
        synchronized (rule.backend.chat) {   // the server stalls
            send(a, "one");
            assertEquals("Sending\u2026", text(last(a), R.id.chat_ticks));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SupportChatActivity.SEND_TIMEOUT_MS));
            assertEquals("Not sent. Tap to retry.", text(last(a), R.id.chat_ticks));
        }
        // Leaving the block lets the late echo through, which turns the same message to a check
        // mark.
        rule.await(() -> text(last(a), R.id.chat_ticks).equals("\u2713"));

        // Dropping the connection leaves the toolbar showing "Reconnecting…", and a send in that
        // state fails at once.
        rule.backend.chat.drop(MOB);
        Toolbar bar = a.findViewById(R.id.toolbar_chat);
        rule.await(() -> "Reconnecting\u2026".equals(String.valueOf(bar.getSubtitle())));
        send(a, "two");
        assertEquals("Not sent. Tap to retry.", text(last(a), R.id.chat_ticks));
        rule.backend.chat.say(MOB, "agent", "three", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the reconnect, "three" arrives and sorts before the unsent "two", which stays
        // last.
        rule.await(() -> bodies(a).equals(Arrays.asList("Markets closed on Sunday", "one", "three", "two")));
        // Tapping the failed ticks retries the send; the order stays the same and the backend then
        // holds four messages.
        last(a).findViewById(R.id.chat_ticks).performClick();
        rule.await(() -> text(last(a), R.id.chat_ticks).equals("\u2713"));
        assertEquals(Arrays.asList("Markets closed on Sunday", "one", "three", "two"), bodies(a));
        assertEquals(4, rule.backend.chat.messages(MOB).size());

        // Recalled at the backend first, so the reload that the push triggers comes back without
        // the broadcast.
        rule.backend.chat.recall(MOB, news.get("id").getAsLong());
        Map<String, String> push = new HashMap<>();
        push.put("type", "bcast_recall");
        push.put("id", news.get("id").getAsString());
        MyFirebaseMessagingService.handle(rule.app(), push, null, null, null, false);
        rule.await(() -> bodies(a).equals(Arrays.asList("one", "three", "two")));
    }

    static void send(SupportChatActivity a, String text) {
        ((EditText) a.findViewById(R.id.chat_input)).setText(text);
        a.findViewById(R.id.chat_send).performClick();
    }
}
