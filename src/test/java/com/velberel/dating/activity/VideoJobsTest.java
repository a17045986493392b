/*
 * Tests video calls between the app under test and a second member whose app is simulated by an
 * OtherApp over the server's websocket. The tests use its send to push named events toward the app
 * and its gets to await messages the app caused the server to forward. Screens are opened through
 * open, which imitates an activity stack by pausing and stopping the screen below and records each
 * controller so closeAll can destroy them newest first. RtcEngine is then destroyed so no engine
 * carries over between tests. bobCallsMe and meCallsBob set up the two call directions from
 * scratch, and accepted answers an incoming call. Server state such as points and busy users is
 * read under the store's lock.
 */
package com.velberel.dating.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velberel.dating.AchatApplication;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.R;
import com.velberel.dating.common.Fragment_Main_2;
import com.velberel.dating.model.VideoChatInfo;
import com.velberel.dating.server.VideoApi;
import com.velberel.dating.utils.MarketUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.agora.rtc2.RtcEngine;

/** Video chat jobs: me in the app, Bob as a second app on the server's websocket. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest extends AppTestBase {

    JsonObject me, bob;
    ActivityMain main;
    OtherApp bobApp;
    /**
     * Controllers in the order built; the last entry is the top screen, which open pauses below a
     * new one and closeAll destroys first.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void users() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        bob = member("bob@example.com", "Bob", 1, "1990-01-01");
        // Granted up front so permission checks in the call screens pass;
        // refusedCameraLeavesTheOldFlowsTogglesInert revokes the first two.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void closeAll() {
        // Walking backwards destroys the top screens before those below, as a back stack unwinds.
        for (int n = opened.size() - 1; n >= 0; n--) {
            // A RuntimeException from one destroy is swallowed so the remaining screens are still
            // destroyed and the engine is still torn down.
            try {
                opened.get(n).destroy(); // ends the screens' timer threads
            } catch (RuntimeException ignored) {
            }
        }
        RtcEngine.destroy();
    }

    /** Buys a points pack for a user as the app's purchase check does. */
    void buyPoints(JsonObject u, String product) throws Exception {
        // The purchase token is t followed by the user's id, so each member's purchase carries a
        // different token.
        api("GET v1/app/google_in_app_phurcase", "token", token(u),
                "purchase_data", "{\"productId\":\"" + product + "\",\"purchaseToken\":\"t" + id(u) + "\"}");
    }

    int points(JsonObject u) {
        // The same lock is taken wherever these tests read the server store.
        synchronized (server.store) {
            return user(u).points;
        }
    }

    VideoApi video() {
        return server.store.ws.video;
    }

    String callId() {
        synchronized (server.store) {
            // The newest call is the last one in calls; with no calls this throws.
            return video().calls.get(video().calls.size() - 1).id;
        }
    }

    /** Opens a screen over the top one, as startActivity would (the one below pauses, then stops). */
    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // The top screen is paused before the new one is set up and stopped afterwards, the order
        // Android uses when one activity covers another.
        ActivityController<?> below = opened.isEmpty() ? null : opened.get(opened.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        if (below != null) {
            below.stop();
        }
        opened.add(c);
        return c.get();
    }

    void openMain() throws Exception {
        signIn(me);
        // Written before the main screen is built.
        sp.edit().putInt("userProfile", 1).commit();
        main = open(ActivityMain.class, null);
        // Later steps reach me through the server, so the test waits until the server reports me
        // online.
        idleUntil(() -> online(id(me)));
    }

    void bobOnline() {
        bobApp = otherApp(bob);
    }

    /** Another member's app invites me to a call (video_invite). */
    void invite(OtherApp from) throws Exception {
        from.send("video_invite", "to_id", id(me));
        // The call returns only once the invitation dialog with its chat button is present.
        dialogWith(R.id.tv_chat);
    }

    /** Bob calls me: my main screen joins the channel, Bob's video arrives, the call screen opens (7.7). */
    ActivityNewVideoChat bobCallsMe() throws Exception {
        // Bob is the caller here, so he is the one given points.
        buyPoints(bob, "points_100");
        bobOnline();
        openMain();
        bobApp.send("begin_video", "to_id", id(me));
        // The simulated remote join is fired only after the application has created its engine.
        idleUntil(() -> AchatApplication.getInstance().mRtcEngine != null);
        RtcEngine.remoteUserJoined(id(bob));
        return open(ActivityNewVideoChat.class, started(main));
    }

    ActivityNewVideoChat accepted(ActivityNewVideoChat call) {
        call.findViewById(R.id.tv_ok_in).performClick();
        // Fails unless accepting makes the server forward ag_start_video to Bob.
        bobApp.gets("ag_start_video");
        return call;
    }

    /** I call Bob (as the price dialog's OK does) and Bob answers: the video page shows (19.3). */
    ActivityNewVideoChat meCallsBob() throws Exception {
        bobOnline();
        openMain();
        MarketUtils.BeginVideoChat(id(bob));
        ActivityNewVideoChat call = open(ActivityNewVideoChat.class, started(main));
        assertEquals("Connecting to this member...", text(call, R.id.tv_des));
        RtcEngine.remoteUserJoined(id(bob));
        // Bob answers with the id of the newest call; the video layout is expected to become
        // visible only after this.
        bobApp.send("ag_pick_up", "video_chat_id", callId());
        idleUntil(() -> call.findViewById(R.id.layout_videochat).getVisibility() == View.VISIBLE);
        return call;
    }

    @Test
    public void onlineListCallShowsPriceThenBeginsVideo() throws Exception { // 9.2
        buyPoints(me, "points_100");
        bobOnline();
        openMain();
        // Switches to the page that holds the list of online members.
        main.findViewById(R.id.layout_bottom_item2).performClick();
        RecyclerView list = page(main, Fragment_Main_2.class).getView().findViewById(R.id.listview_spark);
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // The first row is expected to be Bob, the only other member created.
        list.getChildAt(0).findViewById(R.id.img_message).performClick();
        assertEquals("Online chat costs 10 points per minute.", dialogText(R.id.tv_message));
        clickDialog(R.id.btn_ok);
        // The server forwards the room to Bob with side to and my id, while my own call screen
        // receives side from.
        JsonObject room = bobApp.gets("ag_join_room").getAsJsonObject("model");
        assertEquals("to", room.get("side").getAsString());
        assertEquals(id(me), room.get("user_id").getAsInt());
        Intent call = started(main);
        assertEquals(".activity.ActivityNewVideoChat", component(call));
        assertEquals("from", ((VideoChatInfo) call.getSerializableExtra("model")).side);
        // The app keeps the same room id the server sent to Bob.
        assertEquals(room.get("id").getAsString(), AchatApplication.getInstance().getVideoChatId());
    }

    @Test
    public void profileVideoButtonBeginsVideo() throws Exception { // 13.4
        buyPoints(me, "points_100");
        bobOnline();
        openMain();
        Intent i = new Intent().putExtra("user_id", id(bob)).putExtra("nickname", "Bob");
        ActivityUserHomePage page = open(ActivityUserHomePage.class, i);
        idleUntil(() -> page.findViewById(R.id.img_video).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.img_video).performClick();
        assertEquals("Online chat costs 10 points per minute.", dialogText(R.id.tv_message));
        clickDialog(R.id.btn_ok);
        assertEquals(id(me), bobApp.gets("ag_join_room").getAsJsonObject("model").get("user_id").getAsInt());
        assertEquals(".activity.ActivityNewVideoChat", component(started(main)));
    }

    @Test
    public void invitationOnMainAcceptedBeginsVideo() throws Exception { // 7.6
        buyPoints(me, "points_100");
        bobOnline();
        openMain();
        invite(bobApp);
        assertEquals("Bob", dialogText(R.id.tv_name));
        clickDialog(R.id.tv_chat);
        assertEquals("Online chat costs 10 points per minute.", dialogText(R.id.tv_message));
        clickDialog(R.id.btn_ok);
        assertEquals("to", bobApp.gets("ag_join_room").getAsJsonObject("model").get("side").getAsString());
        // Accepting an invitation also stores this flag and clears the server's pending invites.
        assertEquals(1, sp.getInt("is_video_invite", 0));
        assertTrue(video().invites.isEmpty());
    }

    @Test
    public void invitationElsewhereIgnoredRefusesAndTellsBob() throws Exception { // G2
        bobOnline();
        openMain();
        // The settings screen is on top, so the invitation must still appear while the main screen
        // is not showing.
        open(ActivitySetting.class, null);
        invite(bobApp);
        clickDialog(R.id.tv_ignore);
        assertEquals("Mia declined your video chat invitation", bobApp.gets("videochat_error").get("error").getAsString());
        assertTrue(video().invites.isEmpty());
    }

    @Test
    public void incomingCallJoinsChannelThenAcceptedStartsBilledVideo() throws Exception { // 7.7
        ActivityNewVideoChat call = bobCallsMe();
        // The intent records that my main screen had already joined the channel and which remote
        // uid joined it.
        assertEquals(1, call.getIntent().getIntExtra("is_ag_connect", 0));
        assertEquals(id(bob), call.getIntent().getIntExtra("video_chat_uid", 0));
        assertEquals("Chat Invitation...", text(call, R.id.tv_des));
        call.findViewById(R.id.tv_ok_in).performClick();
        assertEquals(callId(), bobApp.gets("ag_start_video").get("video_chat_id").getAsString());
        assertEquals(View.VISIBLE, call.findViewById(R.id.layout_videochat).getVisibility());
        // The remote container's first view is tagged with Bob's uid.
        assertEquals(id(bob), ((ViewGroup) call.findViewById(R.id.remote_video_view_container)).getChildAt(0).getTag());
        assertEquals(1, ((ViewGroup) call.findViewById(R.id.local_video_view_container)).getChildCount());
        bobApp.send("ag_ping_video", "video_chat_id", callId());
        // Bob bought points_100; one billed minute at the 10 points the price dialog states leaves
        // 90.
        idleUntil(() -> points(bob) == 90);
        assertEquals(0, points(me)); // the callee pays nothing
    }

    @Test
    public void placedCallShowsVideoWhenAnsweredAndBillsEachMinute() throws Exception { // 19.3
        buyPoints(me, "points_100");
        ActivityNewVideoChat call = meCallsBob();
        assertEquals(id(bob), ((ViewGroup) call.findViewById(R.id.remote_video_view_container)).getChildAt(0).getTag());
        // Answering bills the first minute, 100 to 90; sixty more seconds of main looper time bill
        // the next, 90 to 80.
        idleUntil(() -> points(me) == 90);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntil(() -> points(me) == 80);
        // The finished call is listed in my call history with Bob as the other user.
        JsonObject list = api("GET v1/act/video_chat_list", "token", token(me)).getAsJsonObject("data");
        assertEquals(id(bob), list.getAsJsonArray("users").get(0).getAsJsonObject().get("user_id").getAsInt());
    }

    @Test
    public void oldFlowWaitAcceptThenTalk() throws Exception { // 19.1, 19.2
        System.setProperty("video.flow", "legacy"); // the server is started again with the setting
        try {
            // The server is restarted so the property takes effect, and users() recreates the
            // members and permissions against it.
            stopServer();
            startServer();
            users();
        } finally {
            // Cleared in finally so later tests get the default flow even if the restart throws.
            System.clearProperty("video.flow");
        }
        buyPoints(bob, "points_100");
        bobOnline();
        openMain();
        bobApp.send("begin_video", "to_id", id(me));
        // The old flow starts a waiting screen with side to, instead of joining a channel first.
        Intent wait = started(main);
        assertEquals("to", wait.getStringExtra("side"));
        ActivityVideoConnect connect = open(ActivityVideoConnect.class, wait);
        assertEquals("Chat Invitation...", text(connect, R.id.tv_des));
        connect.findViewById(R.id.tv_ok_in).performClick();
        // Accepting sends videochat_join_room carrying the call id.
        assertEquals(callId(), bobApp.gets("videochat_join_room").get("id").getAsString());
        Intent talk = started(connect);
        // The old flow's channel name is room_ followed by the call id.
        assertEquals("room_" + callId(), talk.getStringExtra("chat_name"));
        ActivityVideoChat chat = open(ActivityVideoChat.class, talk);
        assertEquals("Bob", text(chat, R.id.tv_name));
        RtcEngine.remoteUserJoined(id(bob));
        ViewGroup remote = chat.findViewById(R.id.remote_video_view_container);
        idleUntil(() -> remote.getChildCount() == 1);
        // Billing in the old flow is triggered by ping_video rather than ag_ping_video.
        bobApp.send("ping_video", "video_chat_id", callId());
        idleUntil(() -> points(bob) == 90);
    }

    @Test
    public void callControlsAndHangUpEndBothSides() throws Exception { // 19.4
        ActivityNewVideoChat call = accepted(bobCallsMe());
        call.findViewById(R.id.img_mic).performClick();
        // Muting swaps the mic icon to its off drawable.
        assertEquals(R.mipmap.ic_videochat_mic_off, shadowOf(((ImageView) call.findViewById(R.id.img_mic)).getDrawable()).getCreatedFromResId());
        call.findViewById(R.id.img_video).performClick();
        // Turning video off shows the cover view over the local picture.
        assertEquals(View.VISIBLE, call.findViewById(R.id.view_cover).getVisibility());
        call.findViewById(R.id.tv_disconnect).performClick();
        assertTrue(call.isFinishing());
        bobApp.gets("videochat_leave_room");
        // Hanging up clears the app's call id, and the server must no longer list Bob as busy.
        idleUntil(() -> AchatApplication.getInstance().getVideoChatId().isEmpty());
        assertEquals(null, video().busy(id(bob)));
    }

    @Test
    public void backDuringTheCallHangsUpOnBothSides() throws Exception { // 19.4
        ActivityNewVideoChat call = accepted(bobCallsMe());
        // Back is delivered straight to onKeyDown, as a key press would be.
        call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(call.isFinishing());
        bobApp.gets("videochat_leave_room");
        assertEquals(null, video().busy(id(me)));
    }

    @Test
    public void leavingARingingCallLeavesTheChannel() throws Exception { // 19.3
        buyPoints(me, "points_100");
        bobOnline();
        openMain();
        MarketUtils.BeginVideoChat(id(bob));
        ActivityNewVideoChat call = open(ActivityNewVideoChat.class, started(main));
        assertNotNull(ReflectionHelpers.getStaticField(RtcEngine.class, "current")); // the caller joins while ringing
        call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The controller is removed and taken through pause, stop and destroy here, so closeAll
        // does not destroy it a second time.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        assertNull(ReflectionHelpers.getStaticField(RtcEngine.class, "current"));
    }

    @Test
    public void refusedCameraLeavesTheOldFlowsTogglesInert() { // 19.2
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Built alone, without sign-in or a main screen, with only a nickname extra.
        ActivityVideoChat chat = open(ActivityVideoChat.class, new Intent().putExtra("nickname", "Bob"));
        chat.findViewById(R.id.img_video).performClick();
        chat.findViewById(R.id.img_mic).performClick();
        // The cover stays hidden because the toggles do nothing without the permissions.
        assertEquals(View.GONE, chat.findViewById(R.id.view_cover).getVisibility());
    }

    @Test
    public void reportOrBlockFromTheCall() throws Exception { // 19.5
        ActivityNewVideoChat call = accepted(bobCallsMe());
        call.findViewById(R.id.img_report).performClick();
        // The report menu offers report and block; report opens the report screen for Bob.
        clickPopup(R.id.btn_report);
        Intent report = started(call);
        assertEquals(".activity.ActivityReport", component(report));
        assertEquals(id(bob), report.getIntExtra("user_id", 0));
        call.findViewById(R.id.img_report).performClick();
        clickPopup(R.id.btn_block);
        assertEquals("Block this user?", dialogText(R.id.tv_title));
        // Confirming the block ends the call, shows a toast, tells Bob the call was left and
        // records the block on the server.
        clickDialog(R.id.btn_ok);
        idleUntil(call::isFinishing);
        assertEquals("Successfully", ShadowToast.getTextOfLatestToast());
        bobApp.gets("videochat_leave_room");
        synchronized (server.store) {
            assertTrue(server.store.blockedEitherWay(id(me), id(bob)));
        }
    }

    @Test
    public void lowBalanceLeadsToBuyingMinutes() throws Exception { // G4
        bobOnline();
        openMain();
        MarketUtils.BeginVideoChat(id(bob)); // as the price dialog's OK does
        dialogWith(R.id.tv_message);
        assertEquals("Your video chat balance is not enough. Buy more minutes?", dialogText(R.id.tv_message));
        clickDialog(R.id.btn_ok);
        assertEquals(".activity.ActivityPayVideoTime", component(started(main)));
        // Nothing is sent to Bob when the balance is too low.
        assertEquals(null, bobApp.last("ag_join_room"));
    }

    @Test
    public void serverErrorIsToasted() throws Exception { // G5
        openMain();
        open(ActivitySetting.class, null);
        MarketUtils.BeginVideoChat(id(bob)); // Bob is offline
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Bob never came online in this test, so the server's error reaches me as a toast.
        assertEquals("Bob is offline now", ShadowToast.getTextOfLatestToast());
    }

    // rules the jobs rest on

    @Test
    public void busyUserCannotBeCalledAndAppPlacesNoSecondCall() throws Exception {
        ActivityNewVideoChat call = accepted(bobCallsMe());
        JsonObject carl = member("carl@example.com", "Carl", 1, "1991-01-01");
        buyPoints(carl, "points_100");
        OtherApp carlApp = otherApp(carl);
        carlApp.send("begin_video", "to_id", id(me));
        // A second caller gets the busy error while my call with Bob is active.
        assertEquals("Mia is busy now, please try again later", carlApp.gets("videochat_error").get("error").getAsString());
        invite(carlApp); // shown on the call screen; accepting it sends nothing while a chat id is held
        clickDialog(R.id.tv_chat);
        clickDialog(R.id.btn_ok);
        call.findViewById(R.id.tv_disconnect).performClick();
        bobApp.gets("videochat_leave_room");
        // Still only one call on the server, and Carl never received a room.
        assertEquals(1, video().calls.size());
        assertEquals(null, carlApp.last("ag_join_room"));
    }

    @Test
    public void pointsRunningOutEndTheCallForBoth() throws Exception {
        api("GET v1/act/mall_grade_award", "token", token(me)); // 10 points: one minute
        ActivityNewVideoChat call = meCallsBob();
        idleUntil(() -> points(me) == 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        bobApp.gets("videochat_leave_room");
        idleUntil(call::isFinishing);
        dialogWith(R.id.tv_message);
        assertEquals("Your video chat balance is not enough. Buy more minutes?", dialogText(R.id.tv_message));
        assertEquals(null, video().busy(id(me)));
    }

    @Test
    public void declineEndsTheCallOnBothSides() throws Exception {
        ActivityNewVideoChat call = bobCallsMe();
        // Declining finishes the screen and sends Bob the leave message with the call's id.
        call.findViewById(R.id.tv_decline_in).performClick();
        assertTrue(call.isFinishing());
        assertEquals(callId(), bobApp.gets("videochat_leave_room").get("video_chat_id").getAsString());
        idleUntil(() -> AchatApplication.getInstance().getVideoChatId().isEmpty());
        assertEquals(null, video().busy(id(me)));
    }

    @Test
    public void goingToTheBackgroundHangsUp() throws Exception {
        ActivityNewVideoChat call = accepted(bobCallsMe());
        opened.get(opened.size() - 1).pause().stop(); // no screen of the app is started now
        idleUntil(call::isFinishing);
        bobApp.gets("videochat_leave_room");
        assertEquals(null, video().busy(id(me)));
    }
}
