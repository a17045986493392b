/*
 * Tests push notifications, the suggested-member banner and call dialog, and the store and
 * free-points rating prompts. Most tests send app broadcasts, then read the dialogs, toasts and
 * started intents that follow. members creates two members before each test and empties the
 * server's suggestion schedule. openMain signs in and launches the main screen into main. push
 * feeds a data message to the messaging service and returns the intent saved in the newest
 * notification, which the push tests then launch. broadcast and shows send actions prefixed with
 * the app package, and shows idles the main looper before comparing dialogs.
 */
package com.velberel.dating.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Push_User_Online;
import com.velberel.dating.dbutils.DbNotification;
import com.velberel.dating.model.NotificationInfo_1;
import com.velberel.dating.server.Store;
import com.velberel.dating.utils.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Jobs 7.4, 7.5/G3, G6 and G7: notifications, suggested members and the rating prompts. */
@RunWith(RobolectricTestRunner.class)
public class PromptJobsTest extends AppTestBase {

    /**
     * me is the member openMain signs in; bob is the sender of pushes and the suggested member.
     */
    private JsonObject me, bob;
    /**
     * Set by openMain and read by the tests that follow it.
     */
    private ActivityMain main;

    @Before
    public void members() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        bob = member("bob@example.com", "Bob", 1, "1990-01-01");
        server.store.pushChat.clear(); // no suggestion schedule unless a test sets one
    }

    private ActivityMain openMain(Intent intent) throws Exception {
        signIn(me);
        main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        return main;
    }

    /**
     * Accepts null for the first banner, when no earlier countdown exists. Otherwise it waits up
     * to 2 s for the thread to end and fails if it still runs.
     */
    private static void assertEnded(Thread countdown) throws InterruptedException {
        if (countdown != null) {
            countdown.join(2000);
            assertFalse(countdown.isAlive());
        }
    }

    private static void broadcast(String action, String type) {
        // Actions are prefixed with com.velberel.dating., and the type extra is put even when it
        // is null.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.velberel.dating." + action).putExtra("type", type));
    }

    /** Sends the broadcast and tells whether a new dialog showed. */
    private static boolean shows(String action) {
        // The newest dialog before sending. After idling, a different instance means the broadcast
        // opened a new one, while the same instance means nothing new showed.
        Dialog before = ShadowDialog.getLatestDialog();
        broadcast(action, null);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog() != before;
    }

    // ---- 7.4 -----------------------------------------------------------------------------------

    /** The host's part: the push service gets Bob's message of this type; returns its notification's tap. */
    private Intent push(String type) {
        Bundle data = new Bundle();
        // push_type selects what the notification and its tap do. The user id, nickname and empty
        // photo url describe the sender.
        data.putString("push_type", type);
        data.putString("user_id", "" + id(bob));
        data.putString("nickname", "Bob");
        data.putString("photo_url", "");
        // The service is created through Robolectric, and onMessageReceived is called directly in
        // place of a real delivery.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // The newest notification is last in the list. The intent saved in its contentIntent is
        // the tap target, and it carries the notification's no_id.
        return shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
    }

    @Test
    public void likePushOpensTheMessagesTabThroughTheSplash() throws Exception {
        signIn(me);
        Intent tap = push("like_you");
        assertEquals(".activity.ActivitySplash", component(tap));
        // a failed insert under the same no_id (no nickname) says so and keeps the stored row
        NotificationInfo_1 bad = new NotificationInfo_1();
        bad.no_id = tap.getIntExtra("no_id", 0);
        bad.push_type = "video_invite";
        DbNotification db = new DbNotification(RuntimeEnvironment.getApplication());
        assertFalse(db.insertNotificationInfoBySql(bad));
        db.closeDb();
        // The splash passes the tap on to the main screen, and the main screen opens tab index 2
        // for a like push.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, tap).setup().get();
        Intent next = started(splash);
        assertEquals(".activity.ActivityMain", component(next));
        ActivityMain m = openMain(next);
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) m.findViewById(R.id.viewpager_main)).getCurrentItem());
    }

    @Test
    public void videoInvitePushShowsTheInviterOthersStayOnTheFirstTab() throws Exception {
        signIn(me);
        // A push of any other type leaves the main screen on tab 0.
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class,
                new Intent().putExtra("no_id", push("something").getIntExtra("no_id", 0))).setup();
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) c.get().findViewById(R.id.viewpager_main)).getCurrentItem());
        // newIntent delivers the video invite to the already running main screen, which shows the
        // inviter's dialog.
        c.newIntent(new Intent().putExtra("no_id", push("video_invite").getIntExtra("no_id", 0)));
        Dialog invite = dialogWith(R.id.tv_chat);
        assertTrue(invite instanceof Dialog_Push_User_Online);
        assertEquals("Bob", text(invite.getWindow().getDecorView(), R.id.tv_name));
        // fetched from the server: the push carries no place
        assertEquals("Los Angeles, California, United States", text(invite.getWindow().getDecorView(), R.id.tv_location));
    }

    // ---- 7.5 -----------------------------------------------------------------------------------

    @Test
    public void suggestedMemberBannerOpensTheChatForVip() throws Exception {
        // VIP is set directly in the store, so the chat start below opens the chat rather than the
        // VIP shop.
        user(me).isVip = 1;
        server.store.pushChat.add(1); // the first suggestion after 1 s
        openMain(new Intent());
        // The banner shows after the scheduled delay; idleUntil runs the looper until it is
        // visible.
        idleUntil(() -> main.findViewById(R.id.layout_push_user).getVisibility() == View.VISIBLE);
        assertEquals("Bob is nearby, just say hi!", text(main, R.id.tv_push_user));
        main.findViewById(R.id.layout_push_user).performClick();
        // Tapping the banner opens a dialog whose tv_start starts the chat with the suggested
        // member.
        dialogWith(R.id.tv_start).findViewById(R.id.tv_start).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(".activity.ActivityMessage", component(chat));
        assertEquals(id(bob), chat.getIntExtra("user_id", 0));
        assertEquals("Bob", chat.getStringExtra("nickname"));
    }

    /** message and vicinity end in the banner, online in the call dialog; a chat needs VIP. */
    @Test
    public void eachSuggestionTypeShowsItsPromptAndChatNeedsVip() throws Exception {
        gps(me, 52.52, 13.40);
        // Places the two members close together so the vicinity suggestion can find the other
        // member.
        gps(bob, 52.52, 13.41);
        openMain(new Intent());
        View banner = main.findViewById(R.id.layout_push_user);
        Thread countdown = null;
        for (String type : new String[] {"message", "vicinity"}) {
            // Hidden first, so waiting for VISIBLE proves this broadcast showed the banner again.
            banner.setVisibility(View.GONE);
            broadcast("push_user_thread", type);
            idleUntil(() -> banner.getVisibility() == View.VISIBLE);
            assertEquals("Bob is nearby, just say hi!", text(main, R.id.tv_push_user));
            assertEnded(countdown); // a new banner ends the earlier one's countdown
            // Keeps this banner's countdown thread so the next round can check that the new banner
            // ended it.
            countdown = ReflectionHelpers.getField(main, "thread_push_user_back_time");
        }
        banner.performClick();
        dialogWith(R.id.tv_start).findViewById(R.id.tv_start).performClick();
        // me is not VIP here, so starting a chat leads to the VIP shop instead.
        assertEquals(".activity.ActivityPayVIP", component(shadowOf(main).getNextStartedActivity()));
        otherApp(bob);
        // The online type opens the call dialog rather than the banner.
        broadcast("push_user_thread", "online");
        Dialog call = dialogWith(R.id.tv_location_tip);
        assertTrue(call instanceof Dialog_Push_User_Online);
        assertEquals("Bob", text(call.getWindow().getDecorView(), R.id.tv_name));
    }

    // ---- G3 ------------------------------------------------------------------------------------

    @Test
    public void chatInvitationOnAnotherScreenOpensTheChat() throws Exception {
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class);
        signIn(me);
        // Pausing the main screen means the banner must appear on the screen in front, while the
        // main screen's banner stays gone.
        c.setup().pause(); // another screen is in front
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        broadcast("push_user_thread", "message");
        idleUntil(() -> about.findViewById(R.id.layout_push_user).getVisibility() == View.VISIBLE);
        assertEquals("Chat Invitation from Bob", text(about, R.id.tv_push_user));
        assertEquals(View.GONE, c.get().findViewById(R.id.layout_push_user).getVisibility());
        Thread countdown = ReflectionHelpers.getField(about, "thread_push_user_back_time");
        broadcast("push_user_thread", "message"); // a second invitation ends the first one's countdown
        // Waits until the field holds a new thread before checking that the old one has ended.
        idleUntil(() -> ReflectionHelpers.getField(about, "thread_push_user_back_time") != countdown);
        assertEnded(countdown);
        about.findViewById(R.id.layout_push_user).performClick();
        // On this screen the banner's dialog uses tv_chat, which opens the chat directly.
        dialogWith(R.id.tv_chat).findViewById(R.id.tv_chat).performClick();
        Intent chat = shadowOf(about).getNextStartedActivity();
        assertEquals(".activity.ActivityMessage", component(chat));
        assertEquals(id(bob), chat.getIntExtra("user_id", 0));
    }

    // ---- G6 ------------------------------------------------------------------------------------

    @Test
    public void thirdProfileViewPromptsTheStoreRating() throws Exception {
        openMain(new Intent());
        // Each pass opens a new member's profile, waits until see_user_list ends with that id,
        // then destroys the screen. The third visit triggers the rating prompt.
        for (String name : new String[] {"Cid", "Dan", "Eli"}) {
            Store.User u = user(member(name.toLowerCase() + "@example.com", name, 1, "1990-01-01"));
            ActivityController<ActivityUserHomePage> home = Robolectric.buildActivity(ActivityUserHomePage.class,
                    new Intent().putExtra("user_id", u.id)).setup();
            idleUntil(() -> sp.getString("see_user_list", "").endsWith("" + u.id));
            home.pause().stop().destroy();
        }
        Dialog rating = dialogWith(R.id.tv_done);
        // The first showing raises the stored show count to 1.
        assertEquals(1, sp.getInt("show_system_rate_pop_count", 0));
        rating.findViewById(R.id.tv_done).performClick();
        // Done starts the store page intent for the app's package.
        assertEquals("market://details?id=com.velberel.dating", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeRatingShowsAtMostThreeTimes() throws Exception {
        openMain(new Intent());
        int shown = 0;
        // Four broadcasts show only three dialogs, so the store prompt is capped at three.
        for (int n = 0; n < 4; n++) {
            shown += shows("start_showreviewinapp") ? 1 : 0;
        }
        assertEquals(3, shown);
    }

    // ---- G7 ------------------------------------------------------------------------------------

    @Test
    public void leavingThePointsShopOffersTenFreePointsThenTheRating() throws Exception {
        openMain(new Intent());
        // Leaving the points shop without a purchase offers free points.
        Robolectric.buildActivity(ActivityPayVideoTime.class).setup().pause().stop().destroy(); // nothing bought
        Dialog offer = dialogWith(R.id.btn_ok);
        assertEquals("Looking forward to getting Free points?", text(offer.getWindow().getDecorView(), R.id.tv_title));
        offer.findViewById(R.id.btn_ok).performClick();
        // Accepting the offer credits 10 points on the server.
        waitToast("10 free points have been added to your account.");
        assertEquals(10, user(me).points);
        // About two seconds later a different dialog, the store rating, follows the offer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotSame(offer, dialogWith(R.id.tv_done));
    }

    /** The award is credited once; the offer needs can_grade 1 and shows at most twice. */
    @Test
    public void freePointsAreGivenOnceAndOfferedAtMostTwice() throws Exception {
        // The first claim gets 200 and the second 403, so points end at 10, not 20.
        assertEquals(200, api("GET v1/act/mall_grade_award", "token", token(bob)).get("status").getAsInt());
        JsonObject again = api("GET v1/act/mall_grade_award", "token", token(bob));
        assertEquals(403, again.get("status").getAsInt());
        assertEquals(10, user(bob).points);
        openMain(new Intent());
        int shown = 0;
        // Three broadcasts show the offer only twice.
        for (int n = 0; n < 3; n++) {
            shown += shows("check_pop_rating") ? 1 : 0;
        }
        assertEquals(2, shown);
        // can_grade is set to 0 and the stored show time is cleared, after which no offer shows.
        sp.edit().putInt("can_grade", 0).putInt("show_custom_rate_pop_time", 0).commit();
        assertFalse(shows("check_pop_rating"));
    }
}
