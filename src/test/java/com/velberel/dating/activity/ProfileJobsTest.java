/*
 * Tests the member profile screen, photo viewer, report screen and chat picture viewer under
 * Robolectric, along with the server's block rules. makeMembers registers a signed-in viewer and a
 * profile owner before each test, and uploads the owner's bio and two photos through init_info.
 * open launches the profile by user_id and waits for it to load. more, clickPopup and confirmBlock
 * drive the overflow menu and its block dialog, while blocked and report read the server store to
 * check what the UI sent. The last test calls list endpoints directly to show that a block hides
 * each member from the other.
 */
package com.velberel.dating.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.R;
import com.velberel.dating.utils.MarketUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AppTestBase {

    private static byte[] png;
    /**
     * me is the signed-in viewer and ann is the profile owner whose page is opened.
     */
    private JsonObject me, ann;
    /**
     * Set by open and read by the tests after it.
     */
    private ActivityUserHomePage page;

    @Before
    public void makeMembers() throws Exception {
        // The relative path resolves against the working directory, so tests must run from the
        // module root.
        png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/photo.png"));
        me = register("max@example.com", "Max", 1, "1990-01-01");
        signIn(me);
        ann = register("ann@example.com", "Ann", 2, "1995-04-02");
        String photo = Base64.getEncoder().encodeToString(png);
        // The bio carries an HTML bold tag, which the profile test expects to see as plain text.
        // photo_cnt 2 with photo_1 and photo_2 gives the grid and the pager their two items.
        api("POST v1/user/init_info", "token", token(ann), "bio", "Hello, I am <b>Ann</b>", "photo_cnt", "2",
                "photo_1", photo, "photo_2", photo);
    }

    /** Opens Ann's profile as a list card does (user_id) and waits for it. */
    private ActivityUserHomePage open() {
        page = Robolectric.buildActivity(ActivityUserHomePage.class,
                new Intent().putExtra("user_id", id(ann))).setup().get();
        // The name is only filled once the profile has loaded from the server, so an empty name
        // means it is still loading.
        idleUntil(() -> text(page, R.id.tv_name).length() > 0);
        return page;
    }

    /** Taps the screen's more button; returns the pop-up it opens. */
    private static PopupWindow more(android.app.Activity a) {
        a.findViewById(R.id.img_top_more).performClick();
        // Reads the newest pop-up from the application shadow. It is the one this click opened
        // only because the click shows it synchronously.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Confirms the shown block dialog. */
    private static void confirmBlock(android.app.Activity a) {
        // Found by its title string; a null result fails with the message.
        Dialog d = dialogTitled(a.getString(R.string.block_title));
        assertNotNull("no block dialog", d);
        d.findViewById(R.id.btn_ok).performClick();
    }

    private boolean blocked() {
        // Looks up a block row keyed by (viewer id, owner id). A non-null result means the
        // viewer's block reached the server.
        return server.store.find(server.store.blocks, id(me), id(ann)) != null;
    }

    /**
     * Checks the intent targets the report screen for the profile owner, then fills in the reason,
     * submits it, and checks the row the server stored.
     */
    private void report(Intent intent, String why) {
        assertEquals(".activity.ActivityReport", component(intent));
        assertEquals(id(ann), intent.getIntExtra("user_id", 0));
        ActivityReport report = Robolectric.buildActivity(ActivityReport.class, intent).setup().get();
        ((EditText) report.findViewById(R.id.et_content)).setText(why);
        // Cleared so waitToast matches this submit's success toast rather than an earlier one,
        // such as the block toast.
        ShadowToast.reset();
        report.findViewById(R.id.tv_submit).performClick();
        waitToast(report.getString(R.string.successfully));
        // The newest report row. Its fields are the kind "user", the reporter id, the reported id
        // and the reason text, in that order.
        String[] last = server.store.reports.get(server.store.reports.size() - 1);
        assertEquals(List.of("user", me.get("user_id").getAsString(), "" + id(ann), why), List.of(last));
    }

    @Test
    public void profileShowsMemberAndRecordsTheView() throws Exception {
        open();
        assertEquals("Ann", text(page, R.id.tv_name));
        assertEquals("STR", text(page, R.id.tv_star));
        // The expected age comes from the same utility the app uses, so the assert stays right as
        // years pass.
        assertEquals(MarketUtils.GetUserAgeByBirthday("1995-04-02"), text(page, R.id.tv_age));
        assertEquals("Los Angeles, California, United States", text(page, R.id.tv_location));
        // The bold tag from the uploaded bio is gone in the shown text.
        assertEquals("Hello, I am Ann", text(page, R.id.tv_bio));
        assertEquals(2, ((GridView) page.findViewById(R.id.gridview)).getAdapter().getCount());
        // Opening the profile records a visit, so the viewer is first in the owner's who-viewed-me
        // list.
        JsonObject views = api("GET v1/user/viewme_list", "token", token(ann)).getAsJsonObject("data");
        assertEquals("Max", views.getAsJsonArray("users").get(0).getAsJsonObject().get("nickname").getAsString());
    }

    @Test
    public void winkOnceThenAlreadyWinked() throws Exception {
        open().findViewById(R.id.img_wink).performClick();
        waitToast(page.getString(R.string.acp_wink_success));
        assertEquals(id(ann), last("refreshlikelist").getIntExtra("user_id", 0)); // the lists mark Ann winked
        assertNotNull(last("refreshuserinfo_1"));
        // A second tap only shows the already-winked tip. The server also answers 409 to a
        // repeated like, so one like row exists.
        page.findViewById(R.id.img_wink).performClick();
        assertEquals(page.getString(R.string.acp_winked_tip), ShadowToast.getTextOfLatestToast());
        JsonObject likes = api("GET v1/act/like_me_list", "token", token(ann)).getAsJsonObject("data");
        assertEquals("Max", likes.getAsJsonArray("users").get(0).getAsJsonObject().get("nickname").getAsString());
        assertEquals(409, api("GET v1/act/like", "token", token(me), "to_id", "" + id(ann)).get("status").getAsInt());
    }

    @Test
    public void messageButtonOpensChat() {
        // The chat intent carries the owner's nickname and uploaded photo path, plus four flags
        // that are all zero for a non-VIP, unblocked pair.
        open().findViewById(R.id.img_message).performClick();
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(".activity.ActivityMessage", component(chat));
        assertEquals(id(ann), chat.getIntExtra("user_id", 0));
        assertEquals("Ann", chat.getStringExtra("nickname"));
        assertTrue(chat.getStringExtra("photo_url").contains("/uploads/"));
        assertEquals(0, chat.getIntExtra("is_vip", -1));
        assertEquals(0, chat.getIntExtra("is_other_side_sent", -1));
        assertEquals(0, chat.getIntExtra("is_block", -1));
        assertEquals(0, chat.getIntExtra("is_blocked", -1));
    }

    @Test
    public void blockUnblockAndReportFromProfile() throws Exception {
        open();
        more(page);
        clickPopup(R.id.btn_block);
        // Blocking asks for confirmation; the unblock below does not.
        confirmBlock(page);
        waitToast(page.getString(R.string.successfully));
        // The toast can show before the block row is visible, so wait for the row.
        idleUntil(this::blocked);
        PopupWindow pop = more(page);
        // Once blocked, the same menu button reads Unblock.
        assertEquals("Unblock", ((Button) pop.getContentView().findViewById(R.id.btn_block)).getText().toString());
        ShadowToast.reset();
        clickPopup(R.id.btn_block); // no confirmation
        waitToast(page.getString(R.string.successfully));
        assertFalse(blocked());
        more(page);
        clickPopup(R.id.btn_report);
        report(shadowOf(page).getNextStartedActivity(), "Fake profile");
    }

    @Test
    public void photosBrowseThenBlockOrReport() throws Exception {
        open();
        GridView grid = page.findViewById(R.id.gridview);
        // Builds the second photo's cell directly from the adapter and taps it, so the viewer
        // should open at index 1.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.img_pic).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(".activity.ActivityShowMorePic", component(intent));
        assertEquals(1, intent.getIntExtra("index", -1));
        assertEquals(id(ann), intent.getIntExtra("user_id", 0));
        ActivityShowMorePic photos = Robolectric.buildActivity(ActivityShowMorePic.class, intent).setup().get();
        ViewPager pager = photos.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // layout_dian holds one indicator per photo, so it has two children.
        assertEquals(2, ((android.view.ViewGroup) photos.findViewById(R.id.layout_dian)).getChildCount());
        more(photos);
        clickPopup(R.id.btn_block);
        confirmBlock(photos);
        waitToast(photos.getString(R.string.successfully));
        // Here the block is checked right after the success toast, with no wait.
        assertTrue(blocked());
        more(photos);
        clickPopup(R.id.btn_report);
        report(shadowOf(photos).getNextStartedActivity(), "Stolen photos");
    }

    @Test
    public void chatPictureShowsFullScreen() {
        // The extra is the pic_before string followed by Base64 data, which is how chat pictures
        // are passed. The viewer must decode it into a non-empty bitmap.
        String pic = RuntimeEnvironment.getApplication().getString(R.string.pic_before) + Base64.getEncoder().encodeToString(png);
        ActivityShowPicture show = Robolectric.buildActivity(ActivityShowPicture.class,
                new Intent().putExtra("base64Pic", pic)).setup().get();
        BitmapDrawable d = (BitmapDrawable) ((ImageView) show.findViewById(R.id.img_picture)).getDrawable();
        assertNotNull(d.getBitmap());
        assertTrue(d.getBitmap().getWidth() > 0);
    }

    // ---- rules -------------------------------------------------------------------------------

    @Test
    public void blockHidesBothWays() throws Exception {
        // Three list endpoints that must each hide blocked members.
        String[] calls = {"GET v4/user/search", "GET v4/user/video", "GET v1/user/vicinity"};
        gps(me, 40.7, -74.0);
        // Both members are put at the same point, so each list finds exactly one other member
        // before the block.
        gps(ann, 40.7, -74.0);
        for (String call : calls) {
            assertEquals(1, total(call, me));
        }
        api("GET v1/act/block", "token", token(me), "to_id", "" + id(ann));
        for (String call : calls) {
            // After the block, neither side finds the other in any list.
            assertEquals(0, total(call, me));
            assertEquals(0, total(call, ann));
        }
        // The blocked member cannot load the blocker's info at all and gets 404.
        assertEquals(404, api("GET v1/user/info", "token", token(ann), "user_id", me.get("user_id").getAsString())
                .get("status").getAsInt());
        open(); // the blocker still sees the profile, marked blocked
        assertEquals("Unblock", ((Button) more(page).getContentView().findViewById(R.id.btn_block)).getText().toString());
    }
}
