/*
 * Drives the anonymous chat screens under Robolectric against the test server, signed in as Meg,
 * with Bob as the only other member. Bob's side is played by anonymously(), which asks for a
 * random match with his token and then sends a frame over a second app's socket, so the screen
 * under test sees a real partner. Tests follow the Intents each tap starts, and they read the
 * server's store only while holding its lock.
 */
package com.velberel.dating.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.R;
import com.velberel.dating.model.MessageInfo;
import com.velberel.dating.websocket.WsManagerNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Anonymous chat: random match (ActivityAnonymousChat), the anonymous list, its badge. */
@RunWith(RobolectricTestRunner.class)
public class AnonymousJobsTest extends AppTestBase {

    /**
     * Set fresh before every test by users(), so no test sees another's sign-in.
     */
    JsonObject me, bob;
    int meId, bobId;

    @Before
    public void users() throws Exception {
        // Meg is gender 2 and Bob gender 1, and with only these two members the random match for
        // either one is the other.
        me = member("meg@example.com", "Meg", 2, "1995-01-01");
        bob = member("bob@example.com", "Bob", 1, "1990-01-01");
        meId = id(me);
        bobId = id(bob);
        signIn(me);
    }

    /** A user's app matches at random (only the other one is there) and sends a chat frame; waits for the ack. */
    void anonymously(JsonObject from, int toId, String text) throws Exception {
        api("GET v1/act/anonymous", "token", token(from));
        OtherApp app = otherApp(from);
        app.say(toId, text);
        // 1000 is the WebSocket normal-closure code, so after say() only the screen's own socket
        // stays open.
        app.ws.close(1000, null);
    }

    boolean anonymousConv() {
        // Reads under the store's lock, as every store read in these tests does; conv(meId, bobId,
        // false) picks the pair's conversation.
        synchronized (server.store) {
            return server.store.ws.messages.conv(meId, bobId, false).anonymous;
        }
    }

    // 15.1; the match signed up without a city
    @Test
    public void randomMatchIsMessagedWithoutVipGate() {
        // With a blank city, tv_location is expected to show state and country only, joined
        // without a space.
        server.store.users.get(bobId).cityId = "";
        ActivityAnonymousChat a = Robolectric.buildActivity(ActivityAnonymousChat.class,
                new Intent().putExtra("ano_cnt", 0)).setup().get();
        // tv_start begins the match, and the wait ends when tv_name shows Bob, the only candidate.
        a.findViewById(R.id.tv_start).performClick();
        idleUntil(() -> ((TextView) a.findViewById(R.id.tv_name)).getText().toString().equals("Bob"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_2).getVisibility());
        assertEquals("California,United States", ((TextView) a.findViewById(R.id.tv_location)).getText().toString());
        a.findViewById(R.id.tv_message_now).performClick();
        Intent chat = next(a);
        assertEquals(".activity.ActivityMessage", component(chat));
        assertEquals(bobId, chat.getIntExtra("user_id", 0));
        // The defaults passed to getIntExtra are the opposite of the expected values, so a missing
        // is_anonymouschat reads 0 and a missing is_msg_replied reads 1, and either one fails.
        assertEquals(1, chat.getIntExtra("is_anonymouschat", 0));
        assertEquals(0, chat.getIntExtra("is_msg_replied", 1));

        // The socket is opened and awaited before ActivityMessage starts, so tv_send has a live
        // connection to send through.
        WsManagerNew.getInstance().init();
        idleUntil(() -> WsManagerNew.getInstance().mSocketClient.isOpen());
        ActivityMessage m = Robolectric.buildActivity(ActivityMessage.class, chat).setup().get();
        EditText et = m.findViewById(R.id.et_content);
        et.requestFocus(); // a non-VIP user: no purchase screen, no tip
        assertNull(next(m));
        // Besides no purchase screen, no Dialog_Model may pop up either.
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof com.velberel.dating.common.Dialog_Model));
        et.setText("hi stranger");
        m.findViewById(R.id.tv_send).performClick();
        // Exactly one stored message shows the send reached the server, and reached it once.
        idleUntil(() -> {
            synchronized (server.store) {
                return server.store.ws.messages.msgs.size() == 1;
            }
        });
        assertTrue(anonymousConv());
    }

    // 15.2
    @Test
    public void anonymousListBlursHeadUntilReply() throws Exception {
        // Meg writes first, so the conversation starts unreplied.
        anonymously(me, bobId, "hi anon");
        ActivityAnonymousChatList a = Robolectric.buildActivity(ActivityAnonymousChatList.class).setup().get();
        RecyclerView list = a.findViewById(R.id.listview_message);
        idleUntil(() -> !rows(list).isEmpty());
        View row = rows(list).get(0);
        assertEquals("Bob", text(row, R.id.tv_name));
        assertEquals("hi anon", text(row, R.id.tv_content));
        row.findViewById(R.id.img_head).performClick();
        assertNull(next(a)); // blurred: no profile yet

        // Bob's reply followed by a refresh should both change the row's text and unlock its head.
        anonymously(bob, meId, "hello back");
        a.findViewById(R.id.img_refresh).performClick();
        idleUntil(() -> text(rows(list).get(0), R.id.tv_content).equals("hello back"));
        rows(list).get(0).findViewById(R.id.img_head).performClick();
        Intent profile = next(a);
        assertEquals(".activity.ActivityUserHomePage", component(profile));
        assertEquals(bobId, profile.getIntExtra("user_id", 0));
        rows(list).get(0).findViewById(R.id.layout_item).performClick();
        Intent chat = next(a);
        assertEquals(".activity.ActivityMessage", component(chat));
        assertEquals(1, chat.getIntExtra("is_anonymouschat", 0));
        assertEquals(1, chat.getIntExtra("is_msg_replied", 0));
        // The anonymous exchange must leave total() for the normal message list at 0.
        assertEquals(0, total("GET v2/msg/list", me));

        // a recycled row of a partner without a photo shows the default head, not the last one's photo
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(h, 0);
        ImageView head = h.itemView.findViewById(R.id.img_head);
        idleUntil(() -> width(head) == 64); // Bob's photo
        ((List<MessageInfo>) ReflectionHelpers.getField(a, "messageInfoList")).get(0).with.photo_url = "";
        list.getAdapter().bindViewHolder(h, 0);
        idleUntil(() -> width(head) == 48);
    }

    /**
     * Idles the main looper so posted image loads land, then returns the bitmap width, or -1 when
     * the head holds no BitmapDrawable.
     */
    static int width(ImageView v) {
        shadowOf(Looper.getMainLooper()).idle();
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
    }

    // 15.3
    @Test
    public void longPressDeletesAnonymousConversation() throws Exception {
        anonymously(bob, meId, "psst");
        ActivityAnonymousChatList a = Robolectric.buildActivity(ActivityAnonymousChatList.class).setup().get();
        RecyclerView list = a.findViewById(R.id.listview_message);
        idleUntil(() -> !rows(list).isEmpty());
        // performLongClick returns true only when a listener consumed it; next(a) being null then
        // shows no chat opened as well.
        assertTrue(rows(list).get(0).findViewById(R.id.layout_item).performLongClick()); // the tap does not open the chat too
        assertNull(next(a));
        // Confirming the dialog deletes the row, so the noinfo layout appears and total() for the
        // anonymous list drops to 0.
        clickDialog(R.id.btn_ok);
        idleUntil(() -> a.findViewById(R.id.layout_noinfo).getVisibility() == View.VISIBLE);
        assertTrue(rows(list).isEmpty());
        assertEquals(0, total("GET v1/msg/anonymous_list", me));
    }

    // 8.5
    @Test
    public void anonymousBadgeRisesAndOpensAnonymousChat() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Waits for an open socket and a first chat_unread_ano_msg intent, so the tip's GONE state
        // is the settled starting point.
        idleUntil(() -> WsManagerNew.getInstance().mSocketClient.isOpen() && last("chat_unread_ano_msg") != null);
        View tip = main.findViewById(R.id.img_ano_tip);
        assertEquals(View.GONE, tip.getVisibility());
        anonymously(bob, meId, "guess who");
        idleUntil(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals(0, last("message_unread_cnt").getIntExtra("cnt", -1)); // counted apart from normal chats
        main.findViewById(R.id.layout_anonymous_chat).performClick();
        Intent ano = next(main);
        assertEquals(".activity.ActivityAnonymousChat", component(ano));
        // ano_cnt carries the one unread anonymous message into the screen, whose own tip must
        // then show.
        assertEquals(1, ano.getIntExtra("ano_cnt", 0));
        ActivityAnonymousChat a = Robolectric.buildActivity(ActivityAnonymousChat.class, ano).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_ano_tip).getVisibility());
        // Drains pending main-looper work before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
