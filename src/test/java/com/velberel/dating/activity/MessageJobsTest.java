/*
 * Exercises the Messages tab of ActivityMain and the one-to-one chat in ActivityMessage under
 * Robolectric, with a second simulated client, bobApp, exchanging websocket frames through the
 * shared test server. Every test starts from users(): two members, Meg signed in but not yet
 * connected, and Bob's client attached. Messages are seeded with bobSays, then a screen is opened
 * and rows, broadcasts and the server store are asserted. Reads of server.store take its lock, and
 * some tests hold that lock on purpose to stall the server while the app acts.
 */
package com.velberel.dating.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.R;
import com.velberel.dating.dbutils.DbMessage;
import com.velberel.dating.server.MessageApi;
import com.velberel.dating.websocket.WsManagerNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Messages tab (ActivityMain page 2, Fragment_Main_3) and the 1:1 chat (ActivityMessage), with Bob on the other side. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends AppTestBase {

    /**
     * Recreated by users() before each test; meId and bobId cache the server ids used in intents
     * and store lookups.
     */
    JsonObject me, bob;
    int meId, bobId;
    /**
     * Bob's client; its got list collects the frames the server sent to him.
     */
    OtherApp bobApp;

    @Before
    public void users() throws Exception {
        me = member("meg@example.com", "Meg", 2, "1995-01-01");
        bob = member("bob@example.com", "Bob", 1, "1990-01-01");
        meId = id(me);
        bobId = id(bob);
        // Meg is signed in but her socket opens only in connect(), so what Bob sends before that
        // stays unread on the server.
        signIn(me);
        bobApp = otherApp(bob);
    }

    /** My app's websocket, as ActivityMain connects it after sign-in. */
    void connect() {
        WsManagerNew.getInstance().init();
        // Waits until the client socket is open and the server lists me as online, since only then
        // does bobSays wait for delivery.
        idleUntil(() -> WsManagerNew.getInstance().mSocketClient.isOpen() && online(meId));
    }

    /** Bob's app sends a chat frame to me; waits for its acknowledgement and, when I am online, its delivery. */
    void bobSays(String text) {
        boolean live = online(meId);
        bobApp.say(meId, text);
        // Matching on content makes the wait pass only for this message, not for an earlier
        // messagedetail broadcast.
        idleUntil(() -> !live || last("messagedetail") != null && text.equals(last("messagedetail").getStringExtra("content")));
    }

    /** Gives the stored messages one minute apart, oldest first, as if written over time. */
    void spreadTimes() {
        // Holding the store lock keeps the server thread from changing the list while the times
        // are rewritten.
        synchronized (server.store) {
            List<MessageApi.Msg> msgs = server.store.ws.messages.msgs;
            for (int i = 0; i < msgs.size(); i++) {
                // With three messages they get now minus 3600, 3540 and 3480 seconds: the oldest
                // is an hour old and each later one a minute newer.
                msgs.get(i).time = System.currentTimeMillis() / 1000 - 3600 + i * 60;
            }
        }
    }

    int unread() {
        synchronized (server.store) {
            return server.store.ws.messages.unread(meId, false);
        }
    }

    List<String> stored() {
        List<String> l = new ArrayList<>();
        synchronized (server.store) {
            // Each entry reads as sender id, a colon and the text, so tests compare against meId +
            // ":" + text.
            server.store.ws.messages.msgs.forEach(m -> l.add(m.from + ":" + m.text));
        }
        return l;
    }

    static List<String> contents(RecyclerView rv) {
        List<String> l = new ArrayList<>();
        for (View r : rows(rv)) {
            l.add(text(r, R.id.tv_content));
        }
        return l;
    }

    static void pull(SwipeRefreshLayout s) throws Exception {
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a pull gesture would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
    }

    /** ActivityMain on the Messages tab, its list loaded. */
    ActivityMain messagesTab() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.layout_bottom_item5).performClick();
        RecyclerView list = main.findViewById(R.id.listview_message);
        // Waits for at least one bound row, so callers must seed a conversation first or the wait
        // never succeeds.
        idleUntil(() -> list.getAdapter() != null && !rows(list).isEmpty());
        return main;
    }

    Intent chatIntent() {
        // Tests that need other values add extras on top of these, as sendGateBranches does.
        return new Intent(RuntimeEnvironment.getApplication(), ActivityMessage.class).putExtra("user_id", bobId)
                .putExtra("nickname", "Bob").putExtra("photo_url", "").putExtra("is_vip", 0);
    }

    /** The chat with Bob opened as the messages list opens it, its history loaded. */
    ActivityMessage chat(Intent intent) {
        // connect() runs for every chat opened, so a test opening several chats waits on the
        // socket each time.
        connect();
        // Cleared so the wait below can only see the refreshmessage broadcast from this chat, not
        // one left by an earlier screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        ActivityMessage a = Robolectric.buildActivity(ActivityMessage.class, intent).setup().get();
        idleUntil(() -> last("refreshmessage") != null); // sent after the history is loaded and marked read
        return a;
    }

    RecyclerView bubbles(Activity a) {
        return a.findViewById(R.id.listview);
    }

    void type(ActivityMessage a, String text) {
        EditText et = a.findViewById(R.id.et_content);
        // Focus comes first because focusing the input runs the send gate, as sendGateBranches
        // shows; the looper is then drained so the send is handled before returning.
        et.requestFocus();
        et.setText(text);
        a.findViewById(R.id.tv_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    View bubble(Activity a, String content) {
        // Returns null when no bubble has exactly this text, which lets callers wait for a message
        // to arrive.
        for (View r : rows(bubbles(a))) {
            if (text(r, R.id.tv_content).equals(content)) {
                return r;
            }
        }
        return null;
    }

    void vip() {
        // Only the local preference is set; the server record is not changed.
        sp.edit().putInt("is_vip", 1).commit();
    }

    // 10.1
    @Test
    public void messagesTabListsConversationsAndBlurredViewers() throws Exception {
        bobSays("hi Meg");
        bobSays("see you");
        api("GET v1/user/info", "token", token(bob), "user_id", "" + meId); // Bob views my profile
        ActivityMain main = messagesTab();
        View row = rows(main.findViewById(R.id.listview_message)).get(0);
        assertEquals("Bob", text(row, R.id.tv_name));
        assertEquals("see you", text(row, R.id.tv_content));
        // Both messages from Bob are unread, while the latest one is the preview.
        assertEquals("2", text(row, R.id.tv_count));
        RecyclerView list = main.findViewById(R.id.listview_message);
        // The list's first child is the viewers row; its first content child holds the head of the
        // member who viewed my profile.
        View viewer = list.getChildAt(0).findViewById(R.id.layout_content);
        View head = ((android.view.ViewGroup) viewer).getChildAt(0).findViewById(R.id.img_head);
        head.performClick();
        // A non-VIP tap on a viewer's head leads to the purchase screen.
        assertEquals(".activity.ActivityPayVIP", component(next(main)));
        vip(); // for VIP the head opens the profile and the row the viewed-me list
        head.performClick();
        assertEquals(bobId, next(main).getIntExtra("user_id", 0));
        list.getChildAt(0).findViewById(R.id.layout_total).performClick();
        Intent viewers = next(main);
        assertEquals(".activity.ActivityWinkedList", component(viewers));
        assertEquals(5, viewers.getIntExtra("type", 0));
    }

    // 10.2
    @Test
    public void rowOpensChatAndHeadOpensProfile() throws Exception {
        bobSays("hi Meg");
        // Cal has no photo, so rebinding Bob's holder for Cal must replace the drawable.
        otherApp(register("cal@example.com", "Cal", 1, "1990-01-01")).say(meId, "yo"); // Cal has no photo
        ActivityMain main = messagesTab();
        RecyclerView list = main.findViewById(R.id.listview_message);
        idleUntil(() -> rows(list).size() == 2);
        View row = rows(list).stream().filter(r -> text(r, R.id.tv_name).equals("Bob")).findFirst().get();
        View cal = rows(list).stream().filter(r -> text(r, R.id.tv_name).equals("Cal")).findFirst().get();
        android.widget.ImageView head = row.findViewById(R.id.img_head);
        android.graphics.drawable.Drawable bobs = head.getDrawable();
        // Binding Bob's holder at Cal's position stands for recycling; an empty photo_url must not
        // leave Bob's picture behind.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), list.getChildAdapterPosition(cal)); // Bob's row recycled for Cal
        assertTrue(bobs != head.getDrawable());
        // Rebound to Bob's own position so the row's listeners point at Bob again before the taps.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), list.getChildAdapterPosition(row));
        row.findViewById(R.id.layout_item).performClick();
        Intent chat = next(main);
        assertEquals(".activity.ActivityMessage", component(chat));
        assertEquals(bobId, chat.getIntExtra("user_id", 0));
        assertEquals("Bob", chat.getStringExtra("nickname"));
        assertEquals(1, chat.getIntExtra("is_other_side_sent", 0));
        row.findViewById(R.id.img_head).performClick();
        Intent profile = next(main);
        assertEquals(".activity.ActivityUserHomePage", component(profile));
        assertEquals(bobId, profile.getIntExtra("user_id", 0));
    }

    // 10.3
    @Test
    public void longPressDeletesConversation() throws Exception {
        bobSays("hi Meg");
        ActivityMain main = messagesTab();
        RecyclerView list = main.findViewById(R.id.listview_message);
        // Drains every Intent already started so the check after the long press sees only what the
        // long press itself started.
        while (next(main) != null) {
        }
        assertTrue(rows(list).get(0).findViewById(R.id.layout_item).performLongClick()); // taken: no tap follows
        assertNull(next(main));
        clickDialog(R.id.btn_ok);
        View up = list;
        // Climbs the parents until one contains layout_noinfo, since that view lies outside the
        // RecyclerView.
        while (up.findViewById(R.id.layout_noinfo) == null) {
            up = (View) up.getParent(); // the tab's own empty view
        }
        View noinfo = up.findViewById(R.id.layout_noinfo);
        idleUntil(() -> noinfo.getVisibility() == View.VISIBLE);
        assertTrue(rows(list).isEmpty());
        // The server's conversation list must be empty too, so the delete reached the server.
        assertEquals(0, total("GET v2/msg/list", me));
    }

    // 10.4
    @Test
    public void markAllReadClearsUnreadCounts() throws Exception {
        bobSays("hi Meg");
        ActivityMain main = messagesTab();
        TextView badge = main.findViewById(R.id.tv_message_tip);
        idleUntil(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
        main.findViewById(R.id.img_top_read).performClick();
        clickDialog(R.id.btn_ok);
        idleUntil(() -> badge.getVisibility() == View.GONE);
        assertEquals(0, unread());
    }

    // 14.1
    @Test
    public void chatOpensWithHistoryAndMarksItRead() {
        bobSays("hi Meg");
        bobSays("how are you?");
        assertEquals(2, unread());
        // Spread a minute apart so the chat's order by time is known.
        spreadTimes();
        ActivityMessage a = chat(chatIntent());
        assertEquals(List.of("hi Meg", "how are you?"), contents(bubbles(a)));
        assertEquals(0, unread());
    }

    // 14.2
    @Test
    public void vipSendsTextConfirmedByAck() {
        vip();
        ActivityMessage a = chat(chatIntent());
        type(a, "hello Bob");
        idleUntil(() -> bubble(a, "hello Bob").findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.GONE, bubble(a, "hello Bob").findViewById(R.id.img_error).getVisibility());
        assertEquals(List.of(meId + ":hello Bob"), stored());
        // Bob's client must really have received it as a chat frame.
        idleUntil(() -> bobApp.got.stream().anyMatch(f -> f.get("type").getAsString().equals("chat")
                && f.get("text").getAsString().equals("hello Bob")));
        assertEquals("", ((EditText) a.findViewById(R.id.et_content)).getText().toString());
        // While the lock is held the server handles no frames, so both are sent before the first
        // acknowledgement; all three must still end up stored.
        synchronized (server.store) { // a second one before the first one's acknowledgement
            type(a, "one");
            type(a, "two");
        }
        idleUntil(() -> stored().size() == 3);
        // All three sent messages are also kept in the local database under Bob's id.
        assertEquals(3, new DbMessage(a).selectMessageInfoByUserId(bobId, 0, 20).size()); // all kept on the device
    }

    // 14.3, 14.7
    @Test
    public void sendsPictureAndTapOpensIt() throws Exception {
        vip();
        ActivityMessage a = chat(chatIntent());
        pictureSelectorReady(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.CAMERA);
        a.findViewById(R.id.img_send_pic).performClick();
        assertTrue(component(next(a)).contains("PictureSelector")); // the gallery opens
        pickPhoto();
        // The stored text and the viewer's base64Pic extra both must start with this picture
        // prefix.
        String pic = a.getString(R.string.pic_before);
        idleUntil(() -> stored().size() == 1 && stored().get(0).startsWith(meId + ":" + pic));
        RecyclerView list = bubbles(a);
        idleUntil(() -> rows(list).get(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        rows(list).get(0).findViewById(R.id.img_picture).performClick();
        Intent show = next(a);
        assertEquals(".activity.ActivityShowPicture", component(show));
        assertTrue(show.getStringExtra("base64Pic").startsWith(pic));
    }

    // 14.4
    @Test
    public void unacknowledgedMessageFailsAndRetrySendsIt() {
        vip();
        ActivityMessage a = chat(chatIntent());
        // Holding the lock keeps any acknowledgement from arriving.
        synchronized (server.store) { // the server is stuck: no acknowledgement comes
            type(a, "are you there?");
            assertEquals(View.VISIBLE, bubble(a, "are you there?").findViewById(R.id.progressBar).getVisibility());
            // Advancing 11 seconds on the main looper goes past how long the chat waits for an
            // acknowledgement, so the bubble turns to the error icon.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals(View.VISIBLE, bubble(a, "are you there?").findViewById(R.id.img_error).getVisibility());
        }
        // Tapping the error icon resends, now with the lock released.
        bubble(a, "are you there?").findViewById(R.id.img_error).performClick();
        idleUntil(() -> bubble(a, "are you there?").findViewById(R.id.progressBar).getVisibility() == View.GONE
                && bubble(a, "are you there?").findViewById(R.id.img_error).getVisibility() == View.GONE);
        assertEquals(List.of(meId + ":are you there?"), stored()); // the resend is matched by its request id
    }

    // 14.5
    @Test
    public void liveMessageShowsInOpenChatElseRaisesBadge() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TextView badge = main.findViewById(R.id.tv_message_tip);
        bobSays("first");
        // Bob's message arrives while no chat is open, so it only raises the badge.
        idleUntil(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
        ActivityMessage a = chat(chatIntent());
        // Opening Bob's chat marks his message read, which clears the badge.
        idleUntil(() -> badge.getVisibility() == View.GONE);
        bobSays("live now");
        // With the chat open, the live message is shown and counted as read at once.
        idleUntil(() -> bubble(a, "live now") != null && unread() == 0);
        assertEquals(List.of("first", "live now"), contents(bubbles(a)));
    }

    // 14.6
    @Test
    public void pullLoadsOlderMessagesFromLocalDb() throws Exception {
        for (int i = 1; i <= 25; i++) {
            bobSays("m" + i);
        }
        spreadTimes();
        ActivityMessage a = chat(chatIntent());
        RecyclerView list = bubbles(a);
        // The first page holds the 20 newest, m6 to m25, so 21 items with the footer.
        assertEquals(21, list.getAdapter().getItemCount()); // 20 rows and the footer
        assertEquals("m6", contents(list).get(0));
        // m26 arrives after the first page, so the next page is offset by one row; 27 items are 26
        // messages plus the footer, showing no message was loaded twice.
        bobSays("m26"); // a row on top since the first page
        pull(a.findViewById(R.id.swipe_refresh_widget));
        assertEquals(27, list.getAdapter().getItemCount()); // m6 is not shown twice
        assertEquals("m1", contents(list).get(0));
    }

    // 14.8
    @Test
    public void partnerHeadOpensProfile() {
        bobSays("hi Meg");
        ActivityMessage a = chat(chatIntent());
        bubble(a, "hi Meg").findViewById(R.id.img_head).performClick();
        Intent profile = next(a);
        assertEquals(".activity.ActivityUserHomePage", component(profile));
        assertEquals(bobId, profile.getIntExtra("user_id", 0));
    }

    boolean blocked() {
        synchronized (server.store) {
            return server.store.blockedEitherWay(meId, bobId);
        }
    }

    /** The chat's top-right icon opens PopWindow_OperateUser; taps one of its buttons. */
    static void menu(Activity a, int button) {
        a.findViewById(R.id.layout_top_right).performClick();
        clickPopup(button);
    }

    // 14.9
    @Test
    public void blockUnblockAndReportFromChatMenu() throws Exception {
        ActivityMessage a = chat(chatIntent());
        menu(a, R.id.btn_block);
        clickDialog(R.id.btn_ok); // confirm the block
        // Waits for both the server-side block and the success toast.
        idleUntil(() -> blocked() && a.getString(R.string.successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, last("blockuser").getIntExtra("is_blocked", 0));
        menu(a, R.id.btn_block); // now "Unblock": no confirmation
        idleUntil(() -> !blocked() && last("blockuser").getIntExtra("is_blocked", 1) == 0);
        menu(a, R.id.btn_report);
        Intent report = next(a);
        assertEquals(".activity.ActivityReport", component(report));
        assertEquals(bobId, report.getIntExtra("user_id", 0));
    }

    // rules: the VIP send gate's branches
    @Test
    public void sendGateBranches() throws Exception {
        // Google Play is not yet installed in this test's package manager, so the gate shows the
        // payment tip instead of starting a screen.
        ActivityMessage a = chat(chatIntent()); // non-VIP, without Google Play: the payment tip
        a.findViewById(R.id.et_content).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.zhifu_tip), dialogText(R.id.tv_message));
        assertNull(next(a));

        android.content.pm.PackageInfo play = new android.content.pm.PackageInfo();
        play.packageName = "com.android.vending";
        // Installing the com.android.vending package makes Google Play present for the chats
        // opened after this.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);
        ActivityMessage b = chat(chatIntent()); // with Play: the VIP purchase screen
        b.findViewById(R.id.et_content).requestFocus();
        Intent pay = next(b);
        assertEquals(".activity.ActivityPayVIP", component(pay));
        assertEquals(2, pay.getIntExtra("index", 0));

        // These preferences stay set for the later chats in this test.
        sp.edit().putInt("is_vpn", 1).putInt("verified", 0).commit(); // a VPN user not verified: verify first
        ActivityMessage c = chat(chatIntent());
        c.findViewById(R.id.et_content).requestFocus();
        assertEquals(".activity.ActivityVerify", component(next(c)));

        // Both extras together lift the gate, so focusing starts nothing and the text is sent.
        ActivityMessage d = chat(chatIntent().putExtra("is_vip", 1).putExtra("is_other_side_sent", 1));
        d.findViewById(R.id.et_content).requestFocus(); // a VIP peer who wrote first: no gate
        assertNull(next(d));
        type(d, "hi VIP");
        idleUntil(() -> stored().contains(meId + ":hi VIP"));

        ActivityMessage e = chat(chatIntent().putExtra("is_block", 1)); // a disabled account
        e.findViewById(R.id.et_content).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.disable_account_tip_1), ShadowToast.getTextOfLatestToast());
        assertNull(next(e));
    }

    // rules: an empty text is not sent; no network shows the network error
    @Test
    public void emptyTextAndNoNetworkAreNotSent() {
        vip();
        ActivityMessage a = chat(chatIntent());
        type(a, "   ");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the send stops at the network error.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(a, "offline");
        assertEquals(a.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // Waiting a second shows that no bubble appears later either, and nothing reaches the
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(rows(bubbles(a)).isEmpty());
        assertTrue(stored().isEmpty());
    }

    // rules: unread counts after read; an error acknowledgement is shown to the user
    @Test
    public void readClearsOnlyThatConversationAndErrorAckIsToasted() throws Exception {
        vip();
        JsonObject cat = member("cat@example.com", "Cat", 1, "1992-01-01");
        bobSays("one");
        otherApp(cat).say(meId, "meow");
        assertEquals(2, unread());
        ActivityMessage a = chat(chatIntent()); // reading Bob's chat leaves Cat's message unread
        // Also waits for the app's message_unread_cnt broadcast to report the one message left.
        idleUntil(() -> unread() == 1 && last("message_unread_cnt").getIntExtra("cnt", 0) == 1);
        JsonObject list = api("GET v2/msg/list", "token", token(me)).getAsJsonObject("data");
        assertEquals("meow", list.getAsJsonArray("list").get(0).getAsJsonObject()
                .getAsJsonObject("last_message").get("message").getAsString());
        // Cat's conversation is first in the server list with one unread; Bob's follows with none.
        assertEquals(1, list.getAsJsonArray("list").get(0).getAsJsonObject().get("unread_cnt").getAsInt());
        assertEquals(0, list.getAsJsonArray("list").get(1).getAsJsonObject().get("unread_cnt").getAsInt());

        // Bob blocks me through his own token, so my next send is refused.
        api("GET v1/act/block", "token", token(bob), "to_id", "" + meId); // Bob blocks me
        type(a, "blocked?");
        waitToast("You cannot send messages to this user");
        // Still two messages: the refused one was not stored.
        assertEquals(2, stored().size());
    }
}
