/*
 * Drives the Me tab of ActivityMain, the people lists of ActivityWinkedList, profile editing in
 * ActivityUpdateInfo and the selfie check in ActivityVerify under Robolectric, against the server
 * object inherited from AppTestBase. Each test first seeds relations through api calls or
 * server.store, then signs in and opens a screen, so the screen's first load already sees that
 * data. Screens are opened through openMain or list, and taps are followed by next to read the
 * Intent they started. Asynchronous work is drained with idle or idleUntil before asserting. The
 * fields me and main are set per test and read by the helpers.
 */
package com.velberel.dating.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.luck.picture.lib.basic.PictureSelector;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.R;
import com.velberel.dating.common.Fragment_Main_2;
import com.velberel.dating.common.Fragment_Main_4;
import com.velberel.dating.model.UserInfo_Winked;
import com.velberel.dating.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Jobs 12.1-12.4, 17.1-17.3, 21.12, 21.11/9.4: the Me tab, people lists, profile editing, verification. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest extends AppTestBase {

    /**
     * The signed-in member for the current test; each test assigns it before calling openMain or
     * signIn.
     */
    private JsonObject me;
    /**
     * Set only by openMain; tap reads started screens from it, so tap works only after openMain
     * has run in the same test.
     */
    private ActivityMain main;

    /**
     * Runs the tasks on the main looper that are due now; work posted with a delay stays queued,
     * which is why slower results are awaited with idleUntil.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs me in and opens the main screen as the splash does (profile refresh flag set), on item's page. */
    private View openMain(int item, Class<? extends Fragment> fragment) throws Exception {
        // The flag is written before the activity is built, so ActivityMain already sees it during
        // its first creation.
        signIn(me);
        sp.edit().putInt("userProfile", 1).commit();
        // the window gets its focus after the first layout, as on a device
        main = Robolectric.buildActivity(ActivityMain.class).setup().windowFocusChanged(true).get();
        // Clicks the bottom-bar item, then drains the looper so the page's fragment is attached
        // and has a view before page() looks it up.
        main.findViewById(item).performClick();
        idle();
        return page(main, fragment).getView();
    }

    private View openMe() throws Exception {
        return openMain(R.id.layout_bottom_item4, Fragment_Main_4.class);
    }

    /**
     * Counts the cards placed in one strip of the Me tab; tests poll it because the strips fill
     * only after the profile refresh returns.
     */
    private static int strip(View tab, int id) {
        return ((LinearLayout) tab.findViewById(id)).getChildCount();
    }

    /** Taps a view and returns the screen it starts. */
    private Intent tap(View root, int id) {
        // Each tap consumes the next started Intent of main, so taps and checks must alternate one
        // for one.
        root.findViewById(id).performClick();
        return next(main);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible before it
        // is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens a people list as the Me tab does and waits for its first card. */
    private ActivityWinkedList list(int type) {
        ActivityWinkedList a = open(ActivityWinkedList.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityWinkedList.class).putExtra("type", type));
        // Waiting for the first card means the list's load has returned; a list with nobody in it
        // never shows one, so callers must seed at least one relation first.
        idleUntil(() -> a.findViewById(R.id.cardview_1) != null);
        return a;
    }

    // ---- 12.1 ----------------------------------------------------------------------------------

    @Test
    public void meTabShowsStoredProfileThenRefreshedStrips() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        // user(me) is the server-side record, so these fields are set directly in the store and
        // come back in the profile the app later loads.
        Store.User u = user(me);
        u.isVip = 1;
        u.vipDesc = "VIP until 2030-01-01";
        u.verified = 1;
        // verifiedTime is in seconds; the assertion below multiplies it by 1000 to format the same
        // instant in milliseconds.
        u.verifiedTime = 1700000000L;
        JsonObject bob = member("bob@example.com", "Bob", 1, "1990-01-01");
        JsonObject carl = member("carl@example.com", "Carl", 1, "1991-01-01");
        // Two incoming winks, from Bob and Carl, and one outgoing wink to Carl give the strip
        // sizes asserted below: two cards in layout_wink_me and one in layout_me_wink.
        api("GET v1/act/like", "token", token(bob), "to_id", "" + id(me));
        api("GET v1/act/like", "token", token(carl), "to_id", "" + id(me));
        api("GET v1/act/like", "token", token(me), "to_id", "" + id(carl));
        server.store.mark(server.store.videoChats, id(carl), id(me)); // a call Carl made to me
        View tab = openMe();
        assertEquals("Mia", text(tab, R.id.tv_name));
        assertEquals("VIP until 2030-01-01", text(tab, R.id.tv_me_vip));
        // The expected text is computed with the JVM's default zone rather than written literally,
        // so the assertion does not depend on where the tests run.
        assertEquals("Verified on " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(1700000000000L)),
                text(tab, R.id.tv_me_verify));
        // Drawn from the stored profile before any refresh: the first of one photo.
        assertEquals("1/1", text(tab, R.id.tv_count));
        // points is changed after the tab first drew, so seeing 40 below shows the text came from
        // the later refresh and not from the sign-in data.
        u.points = 40; // credited since the sign-in: the refresh through v2/user/profile shows it
        // The strips fill only when the refresh returns, so this wait also covers the two
        // single-card strips checked next.
        idleUntil(() -> strip(tab, R.id.layout_wink_me) == 2);
        assertEquals(1, strip(tab, R.id.layout_me_wink));
        assertEquals(1, strip(tab, R.id.layout_video_chat));
        assertEquals("40 points", text(tab, R.id.tv_me_video));
    }

    /** 12.1: a profile that comes back after the Me tab is gone is stored, and the dead tab is not drawn. */
    @Test
    public void lateProfileAfterTheTabIsGoneIsOnlyStored() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        api("GET v1/act/like", "token", token(member("bob@example.com", "Bob", 1, "1990-01-01")), "to_id", "" + id(me));
        openMe(); // the window's focus has the tab refresh the profile after 1 s
        // The fragment is removed at once, before its delayed refresh fires, so the response
        // arrives with no tab to draw on; the test passes only if handling it does not fail.
        main.getSupportFragmentManager().beginTransaction().remove(page(main, Fragment_Main_4.class)).commitNow();
        // The winked-me list on the application instance becoming non-null shows that the late
        // response was still handled and stored.
        idleUntil(() -> com.velberel.dating.AchatApplication.getInstance().getWinkedMeList() != null);
    }

    // ---- 12.2, 12.3, 12.4 ----------------------------------------------------------------------

    @Test
    public void meTabButtonsOpenTheirScreens() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        View tab = openMe();
        // Each assert checks, by relative class name, which screen a tap on the tab starts.
        assertEquals(".activity.ActivityMyMoment", component(tap(tab, R.id.layout_mymoment_data)));
        assertEquals(".activity.ActivityUpdateInfo", component(tap(tab, R.id.img_data)));
        assertEquals(".activity.ActivitySetting", component(tap(tab, R.id.img_setting)));
        assertEquals(".activity.ActivityPayVideoTime", component(tap(tab, R.id.layout_me_video)));
        assertEquals(".activity.ActivityVerify", component(tap(tab, R.id.layout_me_verify)));
        assertEquals(".activity.ActivityPayVIP", component(tap(tab, R.id.layout_me_vip)));
        // These three lists open with types 2, 3 and 4 in array order, which the loop checks as n
        // + 2.
        int[] ids = {R.id.layout_me_wink_data, R.id.layout_video_chat_data, R.id.tv_block_list};
        for (int n = 0; n < ids.length; n++) {
            Intent i = tap(tab, ids[n]);
            assertEquals(".activity.ActivityWinkedList", component(i));
            assertEquals(n + 2, i.getIntExtra("type", 0));
        }
    }

    @Test
    public void winkedMeAndVipAreGatedByVipAndVerification() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        View tab = openMe();
        // With none of the flags set, the winked-me strip sends a non-VIP user to the VIP purchase
        // screen.
        assertEquals(".activity.ActivityPayVIP", component(tap(tab, R.id.layout_wink_me_data)));
        // The same tab is tapped again without reopening, so these flags must be read from the
        // preferences at tap time.
        sp.edit().putInt("is_vpn", 1).commit();
        // With is_vpn set and verified unset, both the winked-me strip and the VIP row lead to
        // verification first.
        assertEquals(".activity.ActivityVerify", component(tap(tab, R.id.layout_wink_me_data)));
        assertEquals(".activity.ActivityVerify", component(tap(tab, R.id.layout_me_vip)));
        sp.edit().putInt("verified", 1).commit();
        // Once verified, the VIP row reaches the purchase screen again.
        assertEquals(".activity.ActivityPayVIP", component(tap(tab, R.id.layout_me_vip)));
        sp.edit().putInt("is_vip", 1).commit();
        // Only with is_vip set does the strip open the list itself, with type 1.
        Intent i = tap(tab, R.id.layout_wink_me_data);
        assertEquals(".activity.ActivityWinkedList", component(i));
        assertEquals(1, i.getIntExtra("type", 0));
    }

    // ---- 17.1 ----------------------------------------------------------------------------------

    @Test
    public void winkedMeListMarksNewOnesUntilSeen() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        api("GET v1/act/like", "token", token(member("bob@example.com", "Bob", 1, "1990-01-01")), "to_id", "" + id(me));
        signIn(me);
        ActivityWinkedList a = list(1);
        assertEquals("Winked Me", text(a, R.id.tv_title));
        assertEquals("Bob", text(a, R.id.tv_name_1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_new_1).getVisibility());
        // Only one person exists, so the row's second card is hidden but keeps its space.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.cardview_2).getVisibility());
        // A second opening of the same list shows Bob without the new mark, so the first opening
        // recorded him as seen.
        assertEquals(View.GONE, list(1).findViewById(R.id.img_new_1).getVisibility());
    }

    /** Each list type reads its own relation: 2 I winked, 3 video chats, 4 blocked, 5 viewed me. */
    @Test
    public void listTypesShowTheirOwnPeople() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        String[] names = {"Ann", "Bob", "Cid", "Dan"};
        JsonObject[] o = new JsonObject[4];
        for (int n = 0; n < 4; n++) {
            o[n] = member(names[n].toLowerCase() + "@example.com", names[n], 1, "1990-01-01");
        }
        // One relation of each kind, each with a different person, so a list that read the wrong
        // relation would show the wrong name.
        api("GET v1/act/like", "token", token(me), "to_id", "" + id(o[0]));
        server.store.mark(server.store.videoChats, id(me), id(o[1]));
        api("GET v1/act/block", "token", token(me), "to_id", "" + id(o[2]));
        // Dan fetching my profile with his own token records a view of me, which list type 5
        // reads.
        api("GET v1/user/info", "token", token(o[3]), "user_id", "" + id(me));
        signIn(me);
        String[] titles = {"I Winked", "Video Chats", "Blocked Users", "Views Me"};
        for (int type = 2; type <= 5; type++) {
            // The decor view is passed so text() can search the whole window.
            View a = list(type).getWindow().getDecorView();
            // titles and names are indexed by type - 2, so type 2 reads the first entry.
            assertEquals(titles[type - 2], text(a, R.id.tv_title));
            assertEquals(names[type - 2], text(a, R.id.tv_name_1));
            // The blocked list hides the message button; only the viewed-me list shows the new
            // mark and hides the top-right edit control.
            assertEquals(type == 4 ? View.GONE : View.VISIBLE, a.findViewById(R.id.tv_message_1).getVisibility());
            assertEquals(type == 5 ? View.VISIBLE : View.GONE, a.findViewById(R.id.img_new_1).getVisibility());
            assertEquals(type == 5 ? View.INVISIBLE : View.VISIBLE, a.findViewById(R.id.layout_top_right).getVisibility());
        }
    }

    // ---- 17.2 ----------------------------------------------------------------------------------

    /** Edit, then remove the first card: type 1 hide_like_me, 2 hide_like, 3 delete_video_chat, 4 unblock. */
    @Test
    public void editingAListRemovesThePerson() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        JsonObject bob = member("bob@example.com", "Bob", 1, "1990-01-01");
        api("GET v1/act/like", "token", token(bob), "to_id", "" + id(me));
        api("GET v1/act/like", "token", token(me), "to_id", "" + id(bob));
        // Bob is in lists 1 to 3 from the start; his block is made only when the loop reaches type
        // 4, so the first three lists are read while no block exists.
        server.store.mark(server.store.videoChats, id(me), id(bob));
        signIn(me);
        sp.edit().putInt("is_vip", 1).commit();
        // Indexed by type - 1; after each removal the matching server list must count zero entries
        // for me.
        String[] lists = {"v1/act/like_me_list", "v1/act/like_list", "v1/act/video_chat_list", "v1/act/block_list"};
        for (int type = 1; type <= 4; type++) {
            if (type == 4) {
                api("GET v1/act/block", "token", token(me), "to_id", "" + id(bob));
            }
            ActivityWinkedList a = list(type);
            // The first tap on the top-right control switches the list into edit mode, whose label
            // the next line checks.
            a.findViewById(R.id.layout_top_right).performClick();
            idle();
            assertEquals("Save", ((TextView) a.findViewById(R.id.tv_top_right)).getText().toString());
            a.findViewById(R.id.img_close_1).performClick();
            // Removal asks for confirmation first; the empty view then appearing means the list
            // reloaded with nobody left.
            clickDialog(R.id.btn_ok);
            idleUntil(() -> a.findViewById(R.id.layout_noinfo).getVisibility() == View.VISIBLE);
            assertEquals("Successfully", ShadowToast.getTextOfLatestToast());
            // The server's list for this type must be empty too, so the removal reached the server
            // and not only the screen.
            assertEquals(0, total("GET " + lists[type - 1], me));
        }
        // The unblock done in the type 4 pass must have deleted the block record itself.
        assertNull(server.store.find(server.store.blocks, id(me), id(bob)));
        // the second card asks first too
        for (String name : new String[] {"Cat", "Dan"}) {
            // Two more winks from me put two people in list 2, so a second card exists to close.
            api("GET v1/act/like", "token", token(me), "to_id", "" + id(register(name + "@example.com", name, 1, "1990-01-01")));
        }
        ActivityWinkedList a = list(2);
        a.findViewById(R.id.layout_top_right).performClick();
        idle();
        a.findViewById(R.id.img_close_2).performClick();
        // Cancel must leave both winks on the server.
        clickDialog(R.id.btn_cancel);
        assertEquals(2, total("GET v1/act/like_list", me));
        a.findViewById(R.id.img_close_2).performClick();
        // The toast is reset so the wait below sees a new success toast and not the one left by
        // the loop above.
        ShadowToast.reset();
        clickDialog(R.id.btn_ok);
        idleUntil(() -> "Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, total("GET v1/act/like_list", me));
    }

    // ---- 17.3 ----------------------------------------------------------------------------------

    @Test
    public void aListOpensAPersonsProfileOrChat() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        JsonObject bob = member("bob@example.com", "Bob", 1, "1990-01-01");
        api("GET v1/act/like", "token", token(me), "to_id", "" + id(bob));
        signIn(me);
        ActivityWinkedList a = list(2);
        a.findViewById(R.id.img_head_1).performClick();
        // Read from the list screen itself, since main is not set in this test.
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(".activity.ActivityUserHomePage", component(home));
        assertEquals(id(bob), home.getIntExtra("user_id", 0));
        a.findViewById(R.id.tv_message_1).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(".activity.ActivityMessage", component(chat));
        assertEquals(id(bob), chat.getIntExtra("user_id", 0));
        assertEquals("Bob", chat.getStringExtra("nickname"));
        // The default of -1 makes a missing extra fail instead of passing as 0.
        assertEquals(0, chat.getIntExtra("is_block", -1));

        // a recycled card of a person without a photo shows the default head, not the last one's photo
        RecyclerView rv = a.findViewById(R.id.listview);
        // A fresh holder is created and bound by hand to stand for a recycled card: binding it
        // twice at position 0 with different data shows whether the old photo is cleared.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(0));
        rv.getAdapter().bindViewHolder(h, 0);
        ImageView head = h.itemView.findViewById(R.id.img_head_1);
        idleUntil(() -> loaded(head)); // Bob's photo
        // The first drawable is kept so the later wait can tell a new image from Bob's; blanking
        // photo_url in the screen's backing list then rebinds position 0 as a person without a
        // photo.
        Drawable photo = head.getDrawable();
        ((List<UserInfo_Winked>) ReflectionHelpers.getField(a, "dataList")).get(0).userInfo_1.photo_url = "";
        rv.getAdapter().bindViewHolder(h, 0);
        idleUntil(() -> loaded(head) && head.getDrawable() != photo); // the default head
    }

    /** The image view shows a picture Glide loaded, not its placeholder. */
    private static boolean loaded(ImageView v) {
        idle();
        // A loaded picture is told from a placeholder by its intrinsic width equalling the view's
        // layout width, so for a view sized by wrap or match constants this never returns true.
        return v.getDrawable() != null && v.getDrawable().getIntrinsicWidth() == v.getLayoutParams().width;
    }

    /** A failed load-more asks for the same page again (50 a page). */
    @Test
    public void failedLoadMoreAsksForThatPageAgain() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        // 52 people is more than one page of 50, so a second page exists to load.
        for (int n = 0; n < 52; n++) {
            server.store.mark(server.store.videoChats, id(me), id(register("u" + n + "@example.com", "U" + n, 1, "1990-01-01")));
        }
        signIn(me);
        ActivityWinkedList a = list(3);
        RecyclerView rv = a.findViewById(R.id.listview);
        // The next request to this endpoint fails, so the first onUpLoad hits the error path.
        failOnce("GET v1/act/video_chat_list");
        a.onUpLoad();
        // mIsRefreshing is read by reflection; waiting for it to clear starts the retry only after
        // the failed load has finished.
        idleUntil(() -> !(boolean) ReflectionHelpers.getField(a, "mIsRefreshing"));
        a.onUpLoad();
        // 52 people at three cards a row round up to 18 rows, plus one footer, so 19 items appear
        // only if the retry fetched the second page that held the last two people.
        idleUntil(() -> rv.getAdapter().getItemCount() == 19); // 52 people in 18 rows, the footer
    }

    // ---- 21.12 ---------------------------------------------------------------------------------

    @Test
    public void updateInfoChangesProfileAndTheMeTabShowsIt() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        View tab = openMe();
        // The Intent the tab started is reused, so the edit screen gets the same extras the tab
        // passes.
        ActivityUpdateInfo a = open(ActivityUpdateInfo.class, tap(tab, R.id.img_data));
        assertEquals("Mia", ((EditText) a.findViewById(R.id.et_name)).getText().toString());
        type(a, R.id.et_name, "Mila");
        // two photos picked one after the other: the empty cell after the photos opens
        // PictureSelector, whose listener gets the pick; a pick keeps what was typed
        pictureSelectorReady(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        GridView grid = a.findViewById(R.id.gridview_picture);
        // Cell 1 is the empty cell after the single existing photo; after that pick fills it, cell
        // 2 becomes the empty one used below.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        pickPhoto();
        assertEquals("Mila", ((EditText) a.findViewById(R.id.et_name)).getText().toString());
        pictureSelectorReady();
        grid.performItemClick(null, 2, 2);
        pickPhoto();
        type(a, R.id.et_bio, "Painter");
        choose(a, R.id.layout_gender, 0); // Male
        choose(a, R.id.layout_orientation, 2); // Gay
        // the place pop-up: United States (its first country), then Texas, Austin, done
        a.findViewById(R.id.layout_location).performClick();
        View area = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.ListView places = area.findViewById(R.id.listview_data);
        View texas = tapForRow(area, places.getAdapter().getView(0, null, places).findViewById(R.id.layout_item), 2);
        tapForRow(area, texas, 1).performClick();
        area.findViewById(R.id.tv_done).performClick();
        idle();
        a.findViewById(R.id.layout_birth).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May and the stored birth reads
        // 1990-05-07.
        d.updateDate(1990, 4, 7);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        a.findViewById(R.id.layout_top_right).performClick();
        // Waiting for the screen to finish lets the save complete before the store is read.
        idleUntil(a::isFinishing);
        Store.User u = user(me);
        // Joined into one string so a failure shows every field at once; gender row 0 is stored as
        // 1 and orientation row 2 as 3, and three photos are the original plus the two picks.
        assertEquals("Mila Painter 1 3 1990-05-07 3 7 3", u.nickname + " " + u.bio + " " + u.gender + " "
                + u.orientation + " " + u.birth + " " + u.stateId + " " + u.cityId + " " + u.photos.size());
        // The tab is read again without reopening it, so it must redraw from the updated profile.
        idle();
        assertEquals("Mila", text(tab, R.id.tv_name));
        assertEquals("Gay", text(tab, R.id.tv_orientation));
        assertEquals("Austin, Texas, United States", text(tab, R.id.tv_location));
        assertEquals("1/3", text(tab, R.id.tv_count));
    }

    /** Taps a view of the place pop-up, waits for the list it loads and returns its n-th row. */
    private static View tapForRow(View area, View tapped, int n) {
        android.widget.ListView l = area.findViewById(R.id.listview_data);
        // The adapter is compared by identity: the pop-up installs a new adapter when the next
        // level loads, which is the signal to read rows.
        Object before = l.getAdapter();
        tapped.performClick();
        idleUntil(() -> l.getAdapter() != before);
        return l.getAdapter().getView(n, null, l).findViewById(R.id.layout_item);
    }

    @Test
    public void updateInfoChecksNameAndBioBeforeSending() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        signIn(me);
        ActivityUpdateInfo a = open(ActivityUpdateInfo.class, new Intent());
        // Each row holds the name, the bio and the expected toast: an empty name, a one-letter
        // name, then a bio of a single space, which is rejected as empty.
        String[][] cases = {{"", "Hi", a.getString(R.string.reg_nickname_empty_tip)},
                {"M", "Hi", a.getString(R.string.reg_nickname_length_tip)},
                {"Mila", " ", a.getString(R.string.reg_bio_empty_tip)}};
        for (String[] c : cases) {
            type(a, R.id.et_name, c[0]);
            type(a, R.id.et_bio, c[1]);
            a.findViewById(R.id.layout_top_right).performClick();
            idle();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected saves reached the server, so the stored nickname is unchanged.
        assertEquals("Mia", user(me).nickname);
    }

    // ---- 21.11 and 9.4 -------------------------------------------------------------------------

    @Test
    public void verifySendsTheSelfieAndThenShowsPending() throws Exception {
        me = member("mia@example.com", "Mia", 2, "1995-04-02");
        // Verification is opened here from the Online tab's badge, not from the Me tab.
        View online = openMain(R.id.layout_bottom_item2, Fragment_Main_2.class);
        ActivityVerify v = open(ActivityVerify.class, tap(online, R.id.img_verified));
        assertEquals(View.GONE, v.findViewById(R.id.tv_verified_status).getVisibility());
        pictureSelectorReady(Manifest.permission.CAMERA);
        // Cleared so the next started-for-result entry can only be the camera.
        shadowOf(v).clearNextStartedActivities();
        v.findViewById(R.id.tv_take_a_photo).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(v).getNextStartedActivityForResult();
        // The Intent's text is the failure message, so a wrong start shows what was launched
        // instead.
        assertEquals(camera.intent.toString(), 909, camera.requestCode);
        // The photo is handed back in PictureSelector's own result extras, as that library returns
        // a pick.
        shadowOf(v).receiveResult(camera.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(picked()));
        idleUntil(v::isFinishing);
        assertEquals(v.getString(R.string.profile_verify_tips), ShadowToast.getTextOfLatestToast());
        // 3 is the stored state that the reopened screen labels Pending below.
        assertEquals(3, user(me).verified);
        assertTrue(user(me).verifiedPhoto.contains("/uploads/"));
        // the Me tab reloads the profile; the screen then shows Pending and takes no new photo
        idleUntil(() -> sp.getInt("verified", 0) == 3);
        ActivityVerify again = open(ActivityVerify.class, new Intent());
        assertEquals("Pending", text(again, R.id.tv_verified_status));
        shadowOf(again).clearNextStartedActivities();
        again.findViewById(R.id.tv_take_a_photo).performClick();
        idle();
        // No screen starts: while verification is pending no new selfie can be taken.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
