/*
 * Robolectric tests exercise the Moments tab of the main screen and the post composer, mostly
 * through the UI, and check server state with direct calls. openMoments starts ActivityMain,
 * clicks the third bottom item, keeps the Fragment_Main_5 page's view in tab and waits for the
 * first feed load. The helpers list, rows, row, tap and tapIn all read that view, so openMoments
 * must run before them. Data is seeded as Bob or Mia on the test server. Some tests replace a
 * route or make it fail once to reach edge cases such as a missing author or a failed page.
 */
package com.velberel.dating.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.R;
import com.velberel.dating.common.Fragment_Main_5;
import com.velberel.dating.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Moments tab (ActivityMain page 3): feed, like, report/block/delete, detail, consent, post, badge. */
@RunWith(RobolectricTestRunner.class)
public class MomentJobsTest extends AppTestBase {

    private JsonObject me, bob;
    private ActivityMain main;
    /**
     * Both are set by openMoments: main is the host whose started intents are checked, and tab is
     * the Moments page's root view.
     */
    private View tab;

    @Before
    public void setUp() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1994-03-03");
        bob = member("bob@example.com", "Bob", 1, "1990-01-01");
        // Every screen in these tests acts as Mia.
        signIn(me);
    }

    /** Opens ActivityMain on the Moments tab and waits for the first load. */
    private void openMoments() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The Moments page is reached by clicking the third bottom item, not by starting its own
        // activity.
        main.findViewById(R.id.layout_bottom_item3).performClick();
        tab = page(main, Fragment_Main_5.class).getView();
        // The wait ends when the feed gets an adapter or when the empty-feed view is shown.
        idleUntil(() -> list().getAdapter() != null || tab.findViewById(R.id.layout_noinfo_moment).isShown());
    }

    private RecyclerView list() {
        // Looked up from tab on every call, so it follows the current page view.
        return tab.findViewById(R.id.listview_moment);
    }

    private List<String> rows(int id) {
        return texts(list(), id);
    }

    private View row(int n, int id) {
        // Idling first lets pending layout run. n is a laid-out child index, not an adapter
        // position.
        shadowOf(getMainLooper()).idle();
        return list().getChildAt(n).findViewById(id);
    }

    /** Taps a view in a row; returns the dialog it opened. */
    private Dialog tap(int row, int id) {
        row(row, id).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog's item and waits for its toast. */
    private void tapIn(Dialog d, int id, String toast) {
        d.findViewById(id).performClick();
        waitToast(toast);
    }

    /** 11.1: empty feed shows the no-info view; refresh lists moments newest first, text whole, with author and place. */
    @Test
    public void feedShowsNewestFirstAndRefreshes() throws Exception {
        openMoments();
        // No moments exist yet, so the empty view shows.
        assertTrue(tab.findViewById(R.id.layout_noinfo_moment).isShown());
        post(bob, "First walk");
        // The newline, < and & check that the text appears exactly as posted.
        post(bob, "Second walk\nWater <3 & sun");
        // Posts made after the first load only appear once the refresh button reloads the feed.
        tab.findViewById(R.id.img_refresh_moment).performClick();
        idleUntil(() -> rows(R.id.tv_content).size() == 2);
        assertEquals(List.of("Second walk\nWater <3 & sun", "First walk"), rows(R.id.tv_content));
        assertEquals(List.of("Bob", "Bob"), rows(R.id.tv_name));
        assertTrue(rows(R.id.tv_location).get(0).endsWith("United States"));
        // With no likes, the label reads Like rather than a number.
        assertEquals("Like", rows(R.id.tv_like).get(0));
    }

    /** 11.1: the feed loads 20 at a time and the next page when scrolled to the end; a failed page is asked again. */
    @Test
    public void feedLoadsNextPageAtTheEnd() throws Exception {
        for (int i = 1; i <= 21; i++) {
            post(bob, "Moment " + i);
        }
        openMoments();
        // 21 rows after the first page of 20. Page 2 must raise the count to 22.
        assertEquals(21, list().getAdapter().getItemCount());
        Fragment_Main_5 f = page(main, Fragment_Main_5.class);
        // failOnce returns a check that turns true once the failing call has been made. Waiting on
        // it and on mIsRefreshing_moment makes sure the failed load is finished before the retry.
        BooleanSupplier failed = failOnce("GET v1/buzz/moment_list");
        list().scrollToPosition(20); // page 2 fails ...
        idleUntil(() -> failed.getAsBoolean() && !(boolean) ReflectionHelpers.getField(f, "mIsRefreshing_moment"));
        f.onUpLoad(); // ... and is asked again
        idleUntil(() -> list().getAdapter().getItemCount() == 22);
    }

    /** 11.2: a like raises the count once; a second tap sends nothing. */
    @Test
    public void likeRaisesCount() throws Exception {
        post(bob, "Sunny");
        openMoments();
        row(0, R.id.img_like).performClick();
        idleUntil(() -> rows(R.id.tv_like).get(0).equals("1"));
        // The second tap must send nothing, which is checked through the server's count rather
        // than the label.
        row(0, R.id.img_like).performClick();
        shadowOf(getMainLooper()).idle();
        // Reads the feed as Bob, so the count comes from the server and not from Mia's screen.
        assertEquals(1, api("GET v1/buzz/moment_list", "token", token(bob), "page", "1", "per_page", "20")
                .getAsJsonObject("data").getAsJsonArray("list").get(0).getAsJsonObject().get("like_num").getAsInt());
    }

    /** 11.3: report and block another's moment; the blocked one leaves the feed. */
    @Test
    public void reportAndBlockAnothersMoment() throws Exception {
        post(bob, "Rude words");
        openMoments();
        Dialog d = tap(0, R.id.img_more);
        // layout_other shows for someone else's moment, while deleteOwnMoment checks layout_me for
        // Mia's own.
        assertTrue(d.findViewById(R.id.layout_other).isShown());
        tapIn(d, R.id.tv_report, "Reported successfully");
        assertEquals("moment", server.store.reports.get(0)[0]);
        // The menu is reopened because the report choice used up the first dialog.
        tapIn(tap(0, R.id.img_more), R.id.tv_block, "Blocked successfully");
        assertEquals(0, rows(R.id.tv_content).size());
    }

    /** 11.3: my own moment offers delete only and leaves the feed. */
    @Test
    public void deleteOwnMoment() throws Exception {
        post(me, "Oops");
        openMoments();
        Dialog d = tap(0, R.id.img_more);
        assertTrue(d.findViewById(R.id.layout_me).isShown());
        tapIn(d, R.id.tv_delete, "Delete successfully");
        assertEquals(0, rows(R.id.tv_content).size());
        // The delete also removes the moment on the server, not just from the feed.
        assertEquals(0, total("GET v1/buzz/my_moments", me));
    }

    /** 11.4: a row opens the moment's detail, the author's head his profile; a row without an author or photo shows none. */
    @Test
    public void rowOpensDetailAndHeadOpensProfile() throws Exception {
        post(bob, "Look");
        post(register("cal@example.com", "Cal", 1, "1990-01-01"), "Plain"); // Cal has no photo
        post(bob, "Anon");
        // Takes the stock feed handler from the server's route map before replacing it. The new
        // route calls that handler, then drops from on the newest item, Bob's Anon.
        Map<String, StubServer.Handler> routes = ReflectionHelpers.getField(server, "routes");
        StubServer.Handler feed = routes.get("GET v1/buzz/moment_list");
        server.route("GET v1/buzz/moment_list", r -> { // the newest comes without its author
            com.google.gson.JsonObject d = StubServer.GSON.toJsonTree(feed.handle(r)).getAsJsonObject();
            d.getAsJsonArray("list").get(0).getAsJsonObject().remove("from");
            return d;
        });
        openMoments();
        RecyclerView.Adapter a = list().getAdapter();
        // A holder built and bound by hand can be rebound to positions 2, 1 and 0 in turn.
        // Position 2 is the oldest, Bob's Look, moment 1.
        RecyclerView.ViewHolder h = a.createViewHolder(list(), a.getItemViewType(2));
        a.bindViewHolder(h, 2); // Bob's first
        View head = h.itemView.findViewById(R.id.img_head);
        h.itemView.findViewById(R.id.layout_item).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(".activity.ActivityMomentDetail", component(i));
        assertEquals(1, i.getIntExtra("moment_id", 0));
        assertEquals("Bob", i.getStringExtra("nickname"));
        head.performClick();
        i = shadowOf(main).getNextStartedActivity();
        assertEquals(".activity.ActivityUserHomePage", component(i));
        assertEquals(id(bob), i.getIntExtra("user_id", 0));
        // Rebinding for Cal, who has no photo, must replace Bob's drawable, so a recycled row
        // never keeps the previous author's picture.
        android.graphics.drawable.Drawable bobs = ((android.widget.ImageView) head).getDrawable();
        a.bindViewHolder(h, 1); // Bob's row recycled for Cal's moment
        assertTrue(bobs != ((android.widget.ImageView) head).getDrawable());
        a.bindViewHolder(h, 0); // then for the one without an author
        // Calls next until it returns null, emptying the intents started earlier, so the null
        // check below sees only what the head click starts.
        while (next(main) != null) {
        }
        head.performClick();
        // Without an author, clicking the head starts nothing.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        h.itemView.findViewById(R.id.layout_item).performClick();
        i = shadowOf(main).getNextStartedActivity();
        assertEquals(3, i.getIntExtra("moment_id", 0));
        // The row still opens the detail, with id 3 and an empty nickname.
        assertEquals("", i.getStringExtra("nickname"));
        h.itemView.findViewById(R.id.img_more).performClick();
        // A moment without an author gets the menu meant for other members' moments.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.layout_other).isShown());
    }

    /** 11.5, 8.6: the first tap asks consent and agree opens the composer; later taps open it at once. */
    @Test
    public void consentOnceThenComposer() throws Exception {
        openMoments();
        tab.findViewById(R.id.img_add).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        // The first tap shows the consent dialog instead of the composer.
        assertTrue(tip instanceof com.velberel.dating.common.Dialog_Moment_Tip);
        tip.findViewById(R.id.tv_agree).performClick();
        shadowOf(getMainLooper()).idle();
        // Agreeing stores 1 under moment_tip, and the composer starts.
        assertEquals(1, sp.getInt("moment_tip", 0));
        assertEquals(".activity.ActivityAddMoment", component(shadowOf(main).getNextStartedActivity()));
        tab.findViewById(R.id.img_add).performClick();
        // The latest dialog is still the first one, so the second tap opened no new dialog and
        // went straight to the composer.
        assertEquals(tip, ShadowDialog.getLatestDialog());
        assertEquals(".activity.ActivityAddMoment", component(shadowOf(main).getNextStartedActivity()));
    }

    /** 16.1: text, one picked photo and the profile place are posted from the tab; the feed then shows it without a refresh. */
    @Test
    public void postMomentWithPhotoAndPlace() throws Exception {
        // Location, media and camera permissions are granted up front for the composer's place and
        // photo steps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        // Consent is preset, so img_add opens the composer directly.
        sp.edit().putInt("moment_tip", 1).commit();
        openMoments();
        tab.findViewById(R.id.img_add).performClick();
        // Robolectric only records the started intent, so the composer is built from it by hand.
        ActivityAddMoment add = Robolectric.buildActivity(ActivityAddMoment.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Confirms the dialog the composer shows on opening, before the place is read.
        clickDialog(R.id.btn_ok);
        assertTrue(((TextView) add.findViewById(R.id.tv_location)).getText().toString().endsWith("United States"));
        ((EditText) add.findViewById(R.id.et_moment)).setText("At the lake");
        // One second of main-looper time passes after typing, before the photo is picked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        add.findViewById(R.id.img_photo).performClick();
        pickPhoto();
        // A picked photo shows its delete button.
        assertTrue(add.findViewById(R.id.img_photo_del).isShown());
        // The top-right button posts. The composer finishes once the post succeeds.
        add.findViewById(R.id.layout_top_right).performClick();
        idleUntil(add::isFinishing);
        assertEquals("Successfully", ShadowToast.getTextOfLatestToast());
        JsonObject mine = api("GET v1/buzz/my_moments", "token", token(me)).getAsJsonObject("data")
                .getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals("At the lake", mine.get("moment").getAsString());
        // The stored photo is a web address, not a local path.
        assertTrue(mine.get("photo").getAsString().startsWith("http"));
        assertEquals("234", mine.getAsJsonObject("country").get("id").getAsString());
        // The feed shows the new post with no refresh click.
        idleUntil(() -> rows(R.id.tv_content).equals(List.of("At the lake")));
        assertTrue(row(0, R.id.img_photo).isShown());
    }

    /** 16.1: with no text and no photo, post sends nothing; the server refuses such a post too. */
    @Test
    public void emptyPostIsRefused() throws Exception {
        // The composer is built without an intent, and its empty state is tested alone.
        ActivityAddMoment add = Robolectric.buildActivity(ActivityAddMoment.class).setup().get();
        ((EditText) add.findViewById(R.id.et_moment)).setText("   ");
        add.findViewById(R.id.layout_top_right).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Still open after a second, so blank text and no photo send nothing.
        assertTrue(!add.isFinishing());
        // The server itself refuses such a post with 400, and nothing is stored.
        assertEquals(400, api("POST v1/buzz/moment", "token", token(me), "moment", " ", "photo", "").get("status").getAsInt());
        assertEquals(0, total("GET v1/buzz/my_moments", me));
    }

    /** 11.6: a like on my moment pushes the notification badge; the bell opens the notifications. */
    @Test
    public void likePushesNotificationBadge() throws Exception {
        post(me, "Hello");
        openMoments();
        // Bob likes Mia's moment after the tab has loaded.
        api("GET v1/buzz/moment_like", "token", token(bob), "id", "1");
        TextView tip = tab.findViewById(R.id.tv_notification_tip);
        // The badge appears with a count of 1 without any refresh.
        idleUntil(() -> tip.isShown() && tip.getText().toString().equals("1"));
        tab.findViewById(R.id.img_notification).performClick();
        assertEquals(".activity.ActivityNotification", component(shadowOf(main).getNextStartedActivity()));
    }
}
