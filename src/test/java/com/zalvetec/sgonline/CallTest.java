/*
 * Drives the chat's call controller through Robolectric, with the main looper's clock simulated.
 * Before each test, the backend is reset, the support chat is opened and the microphone is
 * allowed. Each test then acts through the chat or call screen, or pushes a signal from the
 * backend, and uses rule.await until the controller state or the server's call record changes.
 * Ring, connect and media-reconnect deadlines are reached by advancing virtual time with idle, not
 * by waiting. sent() gives the ordered signalling actions the server got from the player, so tests
 * check the UI and the protocol sequence together.
 */
package com.zalvetec.sgonline;

import static com.zalvetec.sgonline.SupportChatTest.MOB;
import static com.zalvetec.sgonline.BackendRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.zalvetec.sgonline.livechat.CallController;
import com.zalvetec.sgonline.livechat.CallController.State;
import com.zalvetec.sgonline.livechat.CallService;
import com.zalvetec.sgonline.livechat.LiveSession;
import com.zalvetec.sgonline.livechat.PlayerCallActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Live voice call with an agent over the chat socket: outgoing, incoming, timeouts, reconnect, queue, voice-note fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SupportChatTest.Recorder.class)
public class CallTest {

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * Set before every test; call is the controller that belongs to this chat activity, and the
     * tests read its state() and snapshot().
     */
    private SupportChatActivity chat;
    private CallController call;

    @Before
    public void openChat() throws Exception {
        // The backend is reset before the chat opens, so the activity starts against an empty
        // conversation.
        SupportChatTest.fresh(rule);
        chat = SupportChatTest.open(rule);
        call = CallController.get(chat);
        // Granted last, so a test that needs the microphone refused must deny it itself, as the
        // outgoing-call test does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void fresh() throws Exception {
        // Resets again so calls or messages left by one test cannot reach the next.
        SupportChatTest.fresh(rule);
    }

    private static void idle(long seconds) {
        // Runs every main-looper task that falls due within this many virtual seconds; timers in
        // the call code advance only this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps "Call support" in the chat's quick-help menu and waits for the server to have the call. */
    private void startCall() {
        ((ViewGroup) chat.findViewById(R.id.chat_menu)).getChildAt(1).performClick();
        // Child 1 of the quick-help menu is the call entry; the wait ends once the backend holds a
        // call record for the player.
        rule.await(() -> rule.backend.chat.call(MOB) != null);
    }

    private PlayerCallActivity screen() {
        // Takes the next started activity intent off the queue, so each call of this helper
        // consumes one launch.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerCallActivity.class.getName(), shown.getComponent().getClassName());
        // Building from the started intent hands the screen the same extras the app sent.
        return Robolectric.buildActivity(PlayerCallActivity.class, shown).setup().get();
    }

    private List<String> sent() {
        return rule.backend.chat.actions(MOB);
    }

    /** The agent rings and the player answers in the chat. */
    private void talk() {
        // The backend rings first, and the answer tap waits for RINGING_IN so the controller is
        // ready to accept.
        rule.backend.chat.ring(MOB, "Asha");
        rule.await(() -> call.state() == State.RINGING_IN);
        chat.findViewById(R.id.chat_call_answer).performClick();
        rule.await(() -> call.state() == State.ACTIVE);
    }

    /** A voice-note sheet newer than before is showing. */
    private Dialog sheet(Dialog before) {
        // Passing the dialog seen before the action makes sure a new dialog opened, and vn_mic
        // marks it as the voice-note sheet.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotSame(before, d);
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(R.id.vn_mic));
        return d;
    }

    @Test
    public void outgoingCallConnectsMutesAndHangsUp() {
        // With the microphone denied, tapping call only shows a toast and leaves the controller
        // IDLE, with no call sent.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ((ViewGroup) chat.findViewById(R.id.chat_menu)).getChildAt(1).performClick();
        assertEquals("Allow the microphone to talk to support, then try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(State.IDLE, call.state());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        startCall();
        assertEquals("ringing", rule.backend.chat.call(MOB).state);
        PlayerCallActivity p = screen();
        assertEquals("Calling support\u2026", text(p, R.id.call_status));
        assertEquals(View.VISIBLE, p.findViewById(R.id.call_note_instead).getVisibility());
        assertEquals("Calling support\u2026", text(chat, R.id.chat_call_status));

        rule.backend.chat.pickUp(MOB, "Asha");
        rule.await(() -> call.state() == State.ACTIVE);
        // An outgoing call signals "invite", then "offer" once the agent picks up.
        assertEquals(Arrays.asList("invite", "offer"), sent());
        assertEquals("talking", rule.backend.chat.call(MOB).state);
        assertEquals("Call with Asha", text(p, R.id.call_title));
        assertEquals("Call in progress", text(chat, R.id.chat_call_status));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CallService.class.getName(), service.getComponent().getClassName());
        // The service is created and started by hand, because Robolectric only records the start
        // intent; this lets the foreground notification be checked.
        CallService s = Robolectric.buildService(CallService.class, service).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(s).getLastForegroundNotification());

        p.findViewById(R.id.call_mute).performClick();
        assertEquals("Unmute", text(p, R.id.call_mute_label));
        // 5.5 virtual seconds show as "0:05", so the timer shows whole elapsed seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("0:05", text(p, R.id.call_status));
        p.findViewById(R.id.call_end).performClick();
        assertEquals(State.IDLE, call.state());
        assertTrue(p.isFinishing());
        rule.await(() -> rule.backend.chat.call(MOB) == null);
        // A call ended by the player keeps its duration in the chat status.
        assertEquals("Call ended \u00b7 0:05", text(chat, R.id.chat_call_status));
        // After four more seconds the call panel is hidden.
        idle(4);
        assertEquals(View.GONE, chat.findViewById(R.id.chat_call_panel).getVisibility());
    }

    @Test
    public void incomingCallRingsAndIsAnswered() {
        Vibrator vibrator = (Vibrator) rule.app().getSystemService(Context.VIBRATOR_SERVICE);
        rule.backend.chat.ring(MOB, "Asha");
        rule.await(() -> call.state() == State.RINGING_IN);
        // An incoming ring vibrates until it is answered.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals("Incoming call", text(chat, R.id.chat_call_status));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_call_answer).getVisibility());

        chat.findViewById(R.id.chat_call_answer).performClick();
        rule.await(() -> call.state() == State.ACTIVE);
        assertFalse(shadowOf(vibrator).isVibrating());
        // Answering sends "accept" instead of "invite", then the same "offer".
        assertEquals(Arrays.asList("accept", "offer"), sent());
        assertEquals("Asha", call.snapshot().agent);

        // An end from the server side gives the outcome "Call ended", with no duration appended.
        rule.backend.chat.signal(MOB, "end");
        rule.await(() -> call.state() == State.IDLE);
        assertEquals("Call ended", call.snapshot().outcome);
    }

    /** Unanswered outgoing: ends after 45 s and offers a note; unanswered incoming: missed, no reply; an answered
     *  call that never connects fails after 30 s. */
    @Test
    public void ringAndConnectTimeouts() {
        startCall();
        Dialog before = ShadowDialog.getLatestDialog();
        // At 44 s the outgoing call is still ringing, and the 45th second ends it.
        idle(44);
        assertEquals(State.CALLING, call.state());
        idle(1);
        assertEquals("No agent could take your call right now.", call.snapshot().outcome);
        sheet(before);
        rule.await(() -> rule.backend.chat.call(MOB) == null);
        // The timeout itself sends "end" to the server.
        assertEquals(Arrays.asList("invite", "end"), sent());

        rule.backend.chat.ring(MOB, "Asha");
        rule.await(() -> call.state() == State.RINGING_IN);
        // A missed incoming call sends nothing more, so the action list is the same as before.
        idle(45);
        assertEquals("Missed call", call.snapshot().outcome);
        assertEquals(Arrays.asList("invite", "end"), sent());

        rule.backend.chat.ring(MOB, "Asha");
        rule.await(() -> call.state() == State.RINGING_IN);
        // The socket is dropped before answering, so the answer cannot get through and the call
        // stays CONNECTING.
        rule.backend.chat.drop(MOB);
        rule.await(() -> !LiveSession.get(chat).socket().isLive());
        call.answer();
        assertEquals(State.CONNECTING, call.state());
        // Still connecting after 29 s, and failed at the 30th second.
        idle(29);
        assertEquals(State.CONNECTING, call.state());
        idle(1);
        assertEquals(State.IDLE, call.state());
        assertEquals("Call failed", call.snapshot().outcome);
    }

    /** A dropped chat socket comes back without ending the call; stalled media gets 60 s to resume. */
    @Test
    public void reconnectKeepsTheCall() {
        talk();
        // Recorded so the test can show the resumed call keeps its original start time.
        long since = call.snapshot().activeSince;
        Toolbar bar = chat.findViewById(R.id.toolbar_chat);
        // Losing the chat socket only changes the toolbar subtitle; the call stays ACTIVE.
        rule.backend.chat.drop(MOB);
        rule.await(() -> "Reconnecting\u2026".equals(String.valueOf(bar.getSubtitle())));
        assertEquals(State.ACTIVE, call.state());
        // One second lets the reconnect run; the subtitle is cleared once the socket is live.
        idle(1);
        rule.await(() -> LiveSession.get(chat).socket().isLive() && bar.getSubtitle() == null);

        rule.backend.chat.signal(MOB, "reconnecting");
        rule.await(() -> call.state() == State.RECONNECTING);
        // 31 s goes past the 30 s connect deadline, yet media reconnecting keeps its own longer
        // grace.
        idle(31);
        assertEquals(State.RECONNECTING, call.state());
        rule.backend.chat.signal(MOB, "resumed");
        // Resuming sends a fresh "offer", so the wait is for the third action.
        rule.await(() -> call.state() == State.ACTIVE && sent().size() == 3);
        assertEquals(Arrays.asList("accept", "offer", "offer"), sent());
        assertEquals(since, call.snapshot().activeSince);

        rule.backend.chat.signal(MOB, "reconnecting");
        rule.await(() -> call.state() == State.RECONNECTING);
        // Sixty seconds in RECONNECTING ends the call with a "Call failed · " outcome.
        idle(60);
        assertEquals(State.IDLE, call.state());
        assertTrue(call.snapshot().outcome.startsWith("Call failed \u00b7 "));
    }

    /** With the only agent on another call, the call waits in the queue, without the ring timeout, until picked up. */
    @Test
    public void queuedCallWaitsThenConnects() {
        // Another player's ring takes up the agent, so this player's call is queued.
        rule.backend.chat.ring("2222222222", "Asha");
        startCall();
        rule.await(() -> call.state() == State.QUEUED);
        PlayerCallActivity p = screen();
        assertEquals("On hold: you are number 1 in line", text(p, R.id.call_status));
        // Sixty seconds is past the 45 s ring deadline, yet a queued call is not timed out.
        idle(60);
        assertEquals(State.QUEUED, call.state());

        // The other call ends, then the agent picks up the waiting one.
        rule.backend.chat.signal("2222222222", "end");
        rule.backend.chat.pickUp(MOB, "Asha");
        rule.await(() -> call.state() == State.ACTIVE);
        assertEquals("Call with Asha", text(p, R.id.call_title));
    }

    /** "Leave a voice note instead" ends the call and sends the note; a refused call offers one too. */
    @Test
    public void voiceNoteInsteadOfTheCall() {
        startCall();
        Dialog before = ShadowDialog.getLatestDialog();
        // Choosing a note from the call screen ends the call straight away.
        screen().findViewById(R.id.call_note_instead).performClick();
        assertEquals(State.IDLE, call.state());
        assertEquals("", call.snapshot().outcome);
        sheet(before);
        // Records a note on the open sheet; the server then stores one message marked as chosen
        // instead of the call.
        SupportChatTest.record();
        rule.await(() -> rule.backend.chat.messages(MOB).size() == 1);
        JsonObject note = rule.backend.chat.messages(MOB).get(0);
        assertEquals("player_chose_note", note.get("label").getAsString());
        assertTrue(note.has("audio"));
        // The call signalling ends before the note goes out as "message".
        assertEquals(Arrays.asList("invite", "end", "message"), sent());

        // With no agents, the call tap ends at once with the "no agent" outcome and opens a note
        // sheet.
        rule.backend.chat.agents = 0;
        before = ShadowDialog.getLatestDialog();
        ((ViewGroup) chat.findViewById(R.id.chat_menu)).getChildAt(1).performClick();
        rule.await(() -> call.state() == State.IDLE);
        assertEquals("No agent could take your call right now.", call.snapshot().outcome);
        sheet(before);
    }
}
