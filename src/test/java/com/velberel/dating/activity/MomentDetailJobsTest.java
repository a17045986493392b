/*
 * Robolectric tests drive the moment detail, My Moments and notification screens against the test
 * server, then check both what the screens show and what the server's moment calls return. Each UI
 * test seeds data through server calls made as one of three members, then opens a screen with
 * open, which stores the activity and its list in the shared screen and list fields. It then idles
 * the main looper before tapping views or reading rows. The last tests skip the screens and check
 * the server's rules for likes, blocks and deletes directly. The tests rely on moment ids
 * following post order from 1.
 */
package com.velberel.dating.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.R;
import com.velberel.dating.model.NotificationInfo;
import com.velberel.dating.recyclerview.SwipeRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Moment detail, comments, My Moments, notifications, and the server's moment rules. */
@RunWith(RobolectricTestRunner.class)
public class MomentDetailJobsTest extends AppTestBase {

    /**
     * The three members built in setUp. Only me is signed in, so every screen acts as Mia, while
     * bob and cat act only through direct server calls.
     */
    private JsonObject me, bob, cat;
    /**
     * Set by open and read by row, rows and upLoadFailsThenServes, so those helpers always work on
     * the screen opened most recently.
     */
    private Activity screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1994-03-03");
        bob = member("bob@example.com", "Bob", 1, "1990-01-01");
        cat = member("cat@example.com", "Cat", 2, "1992-05-05");
        // Screens opened later in any test act as this member.
        signIn(me);
    }

    /**
     * Calls the server as the given member by putting the token pair in front of the caller's
     * name-value pairs. For example, with two params p has four slots: "token", the user's token,
     * then the two params copied in from index 2.
     */
    private JsonObject call(String call, JsonObject user, String... params) throws Exception {
        String[] p = new String[params.length + 2];
        p[0] = "token";
        p[1] = token(user);
        System.arraycopy(params, 0, p, 2, params.length);
        return api(call, p);
    }

    private void comment(JsonObject user, int moment, String text) throws Exception {
        // Fails the test at once on any status other than 200, so a rejected comment can't make a
        // later check pass by accident.
        assertEquals(200, call("POST v1/buzz/moment_comment", user, "id", "" + moment, "content", text).get("status").getAsInt());
    }

    /** Opens a screen and waits until its list has rows or it shows its no-info view. */
    private <T extends Activity> T open(Class<T> c, Intent extras, int listId) {
        // setup() takes the activity through create, start and resume before the wait below.
        T a = Robolectric.buildActivity(c, extras).setup().get();
        screen = a;
        list = a.findViewById(listId);
        // The list loads asynchronously, so the wait ends either when an adapter is attached or
        // when the empty view is shown.
        idleUntil(() -> list.getAdapter() != null || a.findViewById(R.id.layout_noinfo).isShown());
        return a;
    }

    private ActivityMomentDetail detail(int id) {
        // The same nickname extra is passed for every moment, including the signed-in member's
        // own.
        return open(ActivityMomentDetail.class, new Intent().putExtra("moment_id", id).putExtra("nickname", "Bob"),
                R.id.listview_moment);
    }

    private List<String> rows(int id) {
        return texts(list, id);
    }

    private View row(int n, int id) {
        // Idling first lets pending layout run. getChildAt indexes laid-out children, not adapter
        // positions, so n counts from the first visible row.
        shadowOf(getMainLooper()).idle();
        return list.getChildAt(n).findViewById(id);
    }

    /**
     * Clicks the opener, idles so its dialog is shown, then clicks item id in the newest dialog
     * and waits for the given toast.
     */
    private void choose(View opener, int id, String toast) {
        opener.performClick();
        shadowOf(getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        waitToast(toast);
    }

    /** 16.2: the moment and its comments, 20 a page; a comment's head opens its author's profile. */
    @Test
    public void detailShowsCommentsPaged() throws Exception {
        post(bob, "Picnic");
        // 21 comments are one more than a page of 20, so the 21st only arrives with the second
        // page.
        for (int i = 1; i <= 21; i++) {
            comment(cat, 1, "Comment " + i);
        }
        detail(1);
        assertEquals("Bob's Moment", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(List.of("Picnic", "Comment 1"), rows(R.id.tv_content).subList(0, 2));
        // 22 rows on the first load. Scrolling to the end must bring the 21st comment and raise
        // the count to 23.
        assertEquals(22, list.getAdapter().getItemCount());
        list.scrollToPosition(21);
        idleUntil(() -> list.getAdapter().getItemCount() == 23);
        // Back to the top, so child 1 is the first comment row, written by Cat.
        list.scrollToPosition(0);
        row(1, R.id.img_head).performClick();
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(".activity.ActivityUserHomePage", component(i));
        assertEquals(id(cat), i.getIntExtra("user_id", 0));
    }

    /** 16.3: like from the detail raises the count. */
    @Test
    public void likeInDetail() throws Exception {
        post(bob, "Picnic");
        detail(1);
        // The count starts empty, and the wait passes once the server's answer sets it to 1.
        screen.findViewById(R.id.img_like).performClick();
        TextView like = screen.findViewById(R.id.tv_like);
        idleUntil(() -> like.getText().toString().equals("1"));
    }

    /** 16.4: a comment is sent and shows in the reloaded list; blank text sends nothing. */
    @Test
    public void commentOnMoment() throws Exception {
        post(bob, "Picnic");
        detail(1);
        EditText et = screen.findViewById(R.id.et_content);
        // Whitespace-only text counts as blank. After the click and an idle, Bob still has no
        // notification, which shows that no comment reached the server.
        et.setText("   ");
        screen.findViewById(R.id.img_send).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, total("GET v1/buzz/moment_notifications", bob));
        et.setText("Nice place");
        screen.findViewById(R.id.img_send).performClick();
        idleUntil(() -> rows(R.id.tv_content).contains("Nice place"));
        // A successful send clears the input.
        assertEquals("", et.getText().toString());
        assertEquals(1, total("GET v1/buzz/moment_notifications", bob));
    }

    /** 16.5: report, then block another's moment from the detail; block closes the screen. */
    @Test
    public void reportAndBlockMomentInDetail() throws Exception {
        post(bob, "Picnic");
        detail(1);
        // Report and block use the same top-right menu. Report leaves the screen open, so the
        // second choose can reopen the menu.
        choose(screen.findViewById(R.id.layout_top_right), R.id.tv_report, "Reported successfully");
        choose(screen.findViewById(R.id.layout_top_right), R.id.tv_block, "Blocked successfully");
        assertTrue(screen.isFinishing());
        // After the block, Mia's feed total drops to 0.
        assertEquals(0, total("GET v1/buzz/moment_list", me));
    }

    /** 16.5: delete my own moment from the detail. */
    @Test
    public void deleteOwnMomentInDetail() throws Exception {
        post(me, "Mine");
        // The moment is Mia's own, so the menu offers delete.
        detail(1);
        choose(screen.findViewById(R.id.layout_top_right), R.id.tv_delete, "Delete successfully");
        assertTrue(screen.isFinishing());
        assertEquals(0, total("GET v1/buzz/my_moments", me));
    }

    /** 16.6: report a comment, then block it; the blocked comment leaves the list. */
    @Test
    public void reportAndBlockComment() throws Exception {
        post(bob, "Picnic");
        comment(cat, 1, "Spam spam");
        detail(1);
        // Row 1 is the first comment, and its report icon opens the report/block menu. The stored
        // report's first field shows that it was filed against a comment.
        choose(row(1, R.id.img_report), R.id.tv_report, "Reported successfully");
        assertEquals("comment", server.store.reports.get(0)[0]);
        choose(row(1, R.id.img_report), R.id.tv_block, "Blocked successfully");
        assertFalse(rows(R.id.tv_content).contains("Spam spam"));
        // The server's comment_num for Mia drops to 0, so the count leaves out comments she
        // blocked.
        assertEquals(0, call("GET v1/buzz/moment_info", me, "id", "1").getAsJsonObject("data").get("comment_num").getAsInt());
    }

    /** 16.7: My Moments lists mine, likes one, opens one and deletes one. */
    @Test
    public void myMomentsLikeOpenDelete() throws Exception {
        post(me, "Old");
        post(me, "New");
        open(ActivityMyMoment.class, new Intent(), R.id.listview_moment);
        // Newest first: New was posted last.
        assertEquals(List.of("New", "Old"), rows(R.id.tv_content));
        row(0, R.id.img_like).performClick();
        idleUntil(() -> rows(R.id.tv_like).get(0).equals("1"));
        row(0, R.id.layout_item).performClick();
        // Row 0 is New, posted second, so it carries moment id 2.
        assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("moment_id", 0));
        choose(row(0, R.id.img_more), R.id.tv_delete, "Delete successfully");
        assertEquals(List.of("Old"), rows(R.id.tv_content));
    }

    /** 16.8: likes and comments on my moments, newest first; a row opens the moment. */
    @Test
    public void notificationsListLikesAndComments() throws Exception {
        post(me, "Mine");
        // Bob's like is made before Cat's comment, so the comment is the newer notification.
        call("GET v1/buzz/moment_like", bob, "id", "1");
        comment(cat, 1, "Lovely");
        open(ActivityNotification.class, new Intent(), R.id.listview_notification);
        // Cat's comment is newer, so it comes first. Only her row yields text from tv_comment, and
        // Bob's row (index 1) shows the like icon.
        assertEquals(List.of("Cat", "Bob"), rows(R.id.tv_name));
        assertEquals(List.of("Lovely"), rows(R.id.tv_comment));
        assertTrue(row(1, R.id.img_like).isShown());
        row(0, R.id.layout_item).performClick();
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(".activity.ActivityMomentDetail", component(i));
        assertEquals(1, i.getIntExtra("moment_id", 0));

        // a recycled row of a sender without a photo shows the default head, not the last sender's photo
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        // Binding position 0 into a holder made outside the list lets the same views be rebound
        // below.
        list.getAdapter().bindViewHolder(h, 0);
        ImageView head = h.itemView.findViewById(R.id.img_head);
        idleUntil(() -> AnonymousJobsTest.width(head) == 40); // Cat's photo cut to a circle
        ((List<NotificationInfo>) ReflectionHelpers.getField(screen, "notificationInfoList")).get(0).from.photo_url = "";
        list.getAdapter().bindViewHolder(h, 0);
        idleUntil(() -> AnonymousJobsTest.width(head) == 48);
    }

    /** A failed load-more asks for the same page again: the detail's comments, My Moments, notifications. */
    @Test
    public void failedLoadMoreAsksForThatPageAgain() throws Exception {
        // Mia posts 21 moments and Cat leaves 21 comments on moment 1, so each of the three lists
        // holds one item more than a page of 20.
        for (int i = 1; i <= 21; i++) {
            post(me, "Moment " + i);
            comment(cat, 1, "Comment " + i);
        }
        upLoadFailsThenServes(detail(1), "GET v1/buzz/moment_info", 23); // the moment, 21 comments, the footer
        upLoadFailsThenServes(open(ActivityMyMoment.class, new Intent(), R.id.listview_moment), "GET v1/buzz/my_moments", 22);
        upLoadFailsThenServes(open(ActivityNotification.class, new Intent(), R.id.listview_notification),
                "GET v1/buzz/moment_notifications", 22);
    }

    /**
     * Makes the next call on the route fail and starts a load-more by hand. It waits until the
     * screen clears mIsRefreshing, so the failed load is over, then loads more again. The expected
     * count is only reached if the retry asks for the same page that failed. The list checked is
     * the one the last open stored.
     */
    private void upLoadFailsThenServes(SwipeRecyclerView.OnRefreshAndLoadListener a, String call, int count) {
        failOnce(call);
        a.onUpLoad();
        idleUntil(() -> !(boolean) ReflectionHelpers.getField(a, "mIsRefreshing"));
        a.onUpLoad();
        idleUntil(() -> list.getAdapter().getItemCount() == count);
    }

    /** One like per user: repeated likes count once, another user's like counts. */
    @Test
    public void oneLikePerUser() throws Exception {
        post(me, "Mine");
        call("GET v1/buzz/moment_like", bob, "id", "1");
        // Bob's second like leaves the count at 1.
        assertEquals(1, call("GET v1/buzz/moment_like", bob, "id", "1").getAsJsonObject("data").get("like_num").getAsInt());
        assertEquals(2, call("GET v1/buzz/moment_like", cat, "id", "1").getAsJsonObject("data").get("like_num").getAsInt());
        // Mia gets one notification per liker, so Bob's repeated like adds none.
        assertEquals(2, total("GET v1/buzz/moment_notifications", me));
    }

    /** A blocked moment is hidden from the blocker only. */
    @Test
    public void blockedMomentHiddenOnlyFromBlocker() throws Exception {
        post(bob, "Picnic");
        // Mia blocks Bob's moment through a direct call, with no screen involved.
        call("GET v1/buzz/block_moment", me, "id", "1");
        assertEquals(0, total("GET v1/buzz/moment_list", me));
        assertEquals(1, total("GET v1/buzz/moment_list", cat));
        assertEquals(1, total("GET v1/buzz/moment_list", bob));
        // The author still sees his blocked moment in both his feed and his own list.
        assertEquals(1, total("GET v1/buzz/my_moments", bob));
    }

    /** A deleted moment is gone from every feed, detail and notification; only its author may delete it. */
    @Test
    public void deletedMomentGoneEverywhere() throws Exception {
        post(bob, "Picnic");
        comment(cat, 1, "Nice");
        // Only the author may delete, so Cat's attempt gets 403 and changes nothing.
        assertEquals(403, call("GET v1/buzz/delete_moment", cat, "id", "1").get("status").getAsInt());
        call("GET v1/buzz/delete_moment", bob, "id", "1");
        for (JsonObject u : List.of(me, bob, cat)) {
            assertEquals(0, total("GET v1/buzz/moment_list", u));
            // Every member, the author included, gets 404 for the deleted moment.
            assertEquals(404, call("GET v1/buzz/moment_info", u, "id", "1").get("status").getAsInt());
        }
        assertEquals(0, total("GET v1/buzz/my_moments", bob));
        // Notifications about the deleted moment are removed as well.
        assertEquals(0, total("GET v1/buzz/moment_notifications", bob));
        detail(1);
        // Opening the deleted id shows the no-info view instead of a list.
        assertTrue(screen.findViewById(R.id.layout_noinfo).isShown());
    }
}
