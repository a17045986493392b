/*
 * Drives the main screen and its five tab pages under Robolectric against the test server, signed
 * in as Max, a man at place 234/1/1. Members are made through user() with a "country/state/city"
 * place, and tests then tap tabs, filters and cards and read what the lists bind. Lists are read
 * by binding fresh view holders with row(), so rows off screen count as well. names() gathers
 * every visible tv_name a row shows, skipping the final end row. failOnce() sets a named request
 * to fail, letting tests check that a switch, refresh or scroll asks again.
 */
package com.velberel.dating.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Loading_1;
import com.velberel.dating.common.Fragment_Main_1;
import com.velberel.dating.common.Fragment_Main_2;
import com.velberel.dating.common.Fragment_Main_3;
import com.velberel.dating.common.Fragment_Main_4;
import com.velberel.dating.common.Fragment_Main_5;
import com.velberel.dating.common.MySeekBar;
import com.velberel.dating.dbutils.DbSearchFilter;
import com.velberel.dating.dbutils.DbSearchFilter_VideoChat;
import com.velberel.dating.model.SearchFilterInfo;
import com.velberel.dating.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest extends AppTestBase {

    /**
     * me is signed in before each test, and main is set by startMain() or by a test building the
     * activity itself.
     */
    private JsonObject me;
    private ActivityMain main;

    @Before
    public void signInMax() throws Exception {
        // The tests below expect Max's default filter to list women of his area.
        me = user("Max", 1, "1990-01-01", "234/1/1");
        signIn(me);
    }

    /** A member with a photo at a place "country/state/city", made through sign-up and init_info. */
    private JsonObject user(String name, int gender, String birth, String place) throws Exception {
        // The email is the name plus "@example.com", which filterSavedRefreshesMeet relies on when
        // it looks up Gay by email.
        return member(name + "@example.com", name, gender, birth, place);
    }

    private void grantLocation(double lat, double lon) {
        // Grants both fine and coarse permissions, then enables GPS with a last known fix at lat
        // and lon, so the app can read a location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    private ActivityMain startMain() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        return main;
    }

    private static <V extends View> V find(Fragment f, int id) {
        // f.getView() is null before the fragment's view exists, which would throw here, so
        // callers must use a page already shown.
        return f.getView().findViewById(id);
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int i) {
        RecyclerView.Adapter a = list.getAdapter();
        // Creates and binds a new holder for position i instead of reading a laid-out child, so
        // any position can be checked whatever is on screen; each call binds again.
        RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
        a.bindViewHolder(h, i);
        return h;
    }

    /** The names on a list's rows, card or grid, as bound now. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // The last adapter item is the end row and is skipped, and a null adapter gives an empty
        // list; in grid mode one item holds several cards, so one row can add several names.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount() - 1; i++) {
            collect(row(list, i).itemView, names);
        }
        return names;
    }

    private static void collect(View v, List<String> names) {
        // A tv_name counts only when non-empty, and other groups are entered only when visible, so
        // hidden cards add nothing.
        if (v.getId() == R.id.tv_name && ((TextView) v).length() > 0) {
            names.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), names);
            }
        }
    }

    private List<String> waitNames(Fragment f, int listId, String... expected) {
        RecyclerView list = find(f, listId);
        // Waits until the bound names equal the expected ones in order, then returns them.
        idleUntil(() -> names(list).equals(Arrays.asList(expected)));
        return names(list);
    }

    @Test
    public void tabsSwitchPagesAndBadgeSumsPushedCounts() throws Exception {
        JsonObject ann = user("Ann", 2, "1995-01-01", "234/1/1");
        startMain();
        idleUntil(() -> online(id(me)));
        // Clicking item2, item5, item3, item4, item1 expects pages 1, 2, 3, 4, 0, which (n + 1) %
        // 5 gives: n = 1 gives page 2 for item5, and n = 4 gives page 0 for item1.
        int[] items = {R.id.layout_bottom_item2, R.id.layout_bottom_item5, R.id.layout_bottom_item3,
                R.id.layout_bottom_item4, R.id.layout_bottom_item1};
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.viewpager_main);
        for (int n = 0; n < items.length; n++) {
            main.findViewById(items[n]).performClick();
            assertEquals((n + 1) % 5, pager.getCurrentItem());
        }
        // A like, a profile view and a message from Ann, which the badge is expected to sum to 3,
        // with the liked tip showing as well.
        api("GET v1/act/like", "token", token(ann), "to_id", "" + id(me));
        api("GET v1/user/info", "token", token(ann), "user_id", "" + id(me));
        otherApp(ann).say(id(me), "hi");
        TextView badge = main.findViewById(R.id.tv_message_tip);
        idleUntil(() -> badge.getText().toString().equals("3"));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_liked_tip).getVisibility());
    }

    @Test
    public void oldAppGetsBlockingUpdateDialog() {
        // 101 is above the app's 100, so the update dialog must appear.
        server.store.minAppVersion = 101; // the app is 1.0.0, sent as "100"
        startMain();
        String title = main.getString(R.string.update_app_notice);
        idleUntil(() -> dialogTitled(title) != null);
        Dialog d = dialogTitled(title);
        // A back press must leave the dialog showing, and its cancel button reads exit.
        d.onBackPressed();
        assertTrue(d.isShowing());
        assertEquals(main.getString(R.string.exit), ((TextView) d.findViewById(R.id.btn_cancel)).getText().toString());
    }

    @Test
    public void grantedLocationSendsGps() {
        grantLocation(40.7, -74.0);
        startMain();
        // user(me) gives Max's server record, whose lat stays null until the app sends a fix.
        Store.User u = user(me);
        idleUntil(() -> u.lat != null);
        assertEquals(40.7, u.lat, 1e-9);
        assertEquals(-74.0, u.lon, 1e-9);
    }

    @Test
    public void meetShowsMembersOfTheFilterInCardsAndGridAndRefreshes() throws Exception {
        startMain();
        Fragment_Main_1 f = page(main, Fragment_Main_1.class);
        idleUntil(() -> find(f, R.id.layout_noinfo).getVisibility() == View.VISIBLE);
        // Only Ann and Bea should match; Cat, Cora and Dan are left out for the reasons noted, and
        // the expected order, Bea then Ann, is the reverse of creation.
        user("Ann", 2, "1995-01-01", "234/1/1");
        user("Bea", 2, "1980-01-01", "234/1/2");
        user("Cat", 2, "1995-01-01", "234/2/4"); // other state
        user("Cora", 2, "1995-01-01", "38/4/9"); // other country
        user("Dan", 1, "1995-01-01", "234/1/1"); // a man
        // The page has already loaded empty, so only a refresh brings in the new members.
        find(f, R.id.img_refresh).performClick();
        waitNames(f, R.id.listview_spark, "Bea", "Ann");
        assertEquals(View.GONE, find(f, R.id.layout_noinfo).getVisibility());
        find(f, R.id.img_switch).performClick(); // card -> grid, three a row
        RecyclerView list = find(f, R.id.listview_spark);
        // The grid holds up to three members per item, so two members fill one item, and with the
        // end row the count is 2.
        assertEquals(2, list.getAdapter().getItemCount()); // one row of members, one end row
        assertEquals(Arrays.asList("Bea", "Ann"), names(list));
    }

    @Test
    public void nearbyOrdersByDistanceOrAsksForGps() throws Exception {
        // Nearby should list by fix alone: Near is a man and Far is in another country, yet both
        // appear, while Nowhere, made without a fix, is never listed.
        gps(me, 40.70, -74.00);
        gps(user("Far", 2, "1995-01-01", "38/4/9"), 43.65, -79.38);
        gps(user("Near", 1, "1995-01-01", "234/2/4"), 40.701, -74.001);
        gps(user("Mid", 2, "1995-01-01", "234/1/1"), 40.80, -74.10);
        user("Nowhere", 2, "1995-01-01", "234/1/1");
        startMain();
        Fragment_Main_1 f = page(main, Fragment_Main_1.class);
        // No permission is granted yet, so the gps panel shows and its button opens the app's
        // details settings.
        find(f, R.id.layout_top_vicinity).performClick();
        assertEquals(View.VISIBLE, find(f, R.id.layout_gps).getVisibility());
        find(f, R.id.tv_gps_ok).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", next(main).getAction());

        grantLocation(40.70, -74.00);
        // Leaving the vicinity tab and coming back makes it check the permission again.
        find(f, R.id.layout_top_meet).performClick();
        find(f, R.id.layout_top_vicinity).performClick();
        assertEquals(View.GONE, find(f, R.id.layout_gps).getVisibility());
        waitNames(f, R.id.listview_vicinity, "Near", "Mid", "Far");
        RecyclerView list = find(f, R.id.listview_vicinity);
        // Near is 0.001° off each way, about 0.11 km by 0.08 km, so "< 1 km"; Mid is 0.1° north
        // and west, about 11.1 km and 11.1 × cos 40.7° ≈ 8.4 km, and √(11.1² + 8.4²) ≈ 13.9.
        assertEquals("< 1 km", ((TextView) row(list, 0).itemView.findViewById(R.id.tv_location)).getText().toString());
        assertEquals("13.9 km", ((TextView) row(list, 1).itemView.findViewById(R.id.tv_location)).getText().toString());
    }

    @Test
    public void cardOpensProfileOrChat() throws Exception {
        JsonObject ann = user("Ann", 2, "1995-01-01", "234/1/1");
        startMain();
        Fragment_Main_1 f = page(main, Fragment_Main_1.class);
        waitNames(f, R.id.listview_spark, "Ann");
        RecyclerView cards = find(f, R.id.listview_spark);
        RecyclerView.ViewHolder h = row(cards, 0);
        View card = h.itemView;
        androidx.viewpager.widget.ViewPager photos = card.findViewById(R.id.viewpager);
        cards.getAdapter().bindViewHolder(h, 0); // bound again, as a recycled card is
        // The pager keeps listeners both in a list and in a single field, and the sum must be 1,
        // so rebinding must not stack page listeners.
        List<?> added = ReflectionHelpers.getField(photos, "mOnPageChangeListeners");
        Object set = ReflectionHelpers.getField(photos, "mOnPageChangeListener");
        assertEquals(1, (added == null ? 0 : added.size()) + (set == null ? 0 : 1)); // one page listener
        ((View) photos.getAdapter().instantiateItem(photos, 0)).findViewById(R.id.imageView).performClick();
        Intent profile = next(main);
        assertEquals(".activity.ActivityUserHomePage", component(profile));
        assertEquals(id(ann), profile.getIntExtra("user_id", 0));
        card.findViewById(R.id.img_message).performClick();
        Intent chat = next(main);
        assertEquals(".activity.ActivityMessage", component(chat));
        assertEquals(id(ann), chat.getIntExtra("user_id", 0));
        assertEquals("Ann", chat.getStringExtra("nickname"));
        assertTrue(chat.getStringExtra("photo_url").contains("/uploads/"));
        // Both block flags default to -1, so a missing extra fails instead of passing as 0.
        assertEquals(0, chat.getIntExtra("is_block", -1));
        assertEquals(0, chat.getIntExtra("is_blocked", -1));
    }

    /** Taps a row of the area popup with this name. */
    private static void pick(PopupWindow pop, String name) {
        // Uses a row(ListView, String) lookup by name, not the RecyclerView row() above; a missing
        // row fails with the name as its message.
        View row = row((ListView) pop.getContentView().findViewById(R.id.listview_data), name);
        assertNotNull(name, row);
        row.performClick();
    }

    @Test
    public void filterSavedRefreshesMeet() throws Exception {
        user("Ann", 2, "1995-01-01", "234/1/1");
        user("Tex", 1, "1998-01-01", "234/3/7");
        user("Old", 1, "1960-01-01", "234/3/7");
        user("Gay", 1, "1998-01-01", "234/3/7");
        // Orientation 3 leaves Gay out of a straight-only filter.
        server.store.userByEmail("Gay@example.com").orientation = 3;
        startMain();
        Fragment_Main_1 f = page(main, Fragment_Main_1.class);
        waitNames(f, R.id.listview_spark, "Ann");
        find(f, R.id.img_setting).performClick();
        ActivityNearByFilter filter = Robolectric.buildActivity(ActivityNearByFilter.class, next(main)).setup().get();
        filter.findViewById(R.id.tv_gender_all).performClick();
        filter.findViewById(R.id.tv_orientation_straight).performClick();
        ((MySeekBar) filter.findViewById(R.id.mySeekBar)).setPos(20 - 18, 40 - 18);
        assertEquals("20", ((TextView) filter.findViewById(R.id.tv_min)).getText().toString());
        filter.findViewById(R.id.tv_location).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pick(pop, "United States");
        idleUntil(() -> pop.getContentView().findViewById(R.id.view_state).getVisibility() == View.VISIBLE);
        pick(pop, "Texas");
        idleUntil(() -> pop.getContentView().findViewById(R.id.view_city).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, pop.getContentView().findViewById(R.id.layout_vip).getVisibility()); // not VIP
        pick(pop, "Austin"); // greyed: not taken
        pop.getContentView().findViewById(R.id.tv_done).performClick();
        // Idles so that done's result reaches the filter screen before its label is read.
        shadowOf(main.getMainLooper()).idle();
        assertEquals("Texas, United States", ((TextView) filter.findViewById(R.id.tv_location)).getText().toString());
        // tv_sava saves and finishes the screen; meet then lists only Tex, since Ann is in
        // California, Old is outside 20 to 40 and Gay is not straight.
        filter.findViewById(R.id.tv_sava).performClick();
        assertTrue(filter.isFinishing());
        waitNames(f, R.id.listview_spark, "Tex");
        SearchFilterInfo saved = new DbSearchFilter(main).selectInfoByUserId(id(me));
        // Gender 0 comes from tv_gender_all, orientation 1 from straight, and state_id "3" from
        // Texas, Tex's 234/3/7; city_id stays blank because the city pick was not taken.
        assertEquals(0, saved.gender);
        assertEquals(1, saved.orientation);
        assertEquals(40, saved.filter_max_age);
        assertEquals("3", saved.state_id);
        assertEquals("", saved.city_id);
    }

    @Test
    public void closedScreensLeaveNoReceiverBehind() {
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        main = c.get();
        // One receiver while the meet page lives; after destroy, none of the five pages may keep
        // one.
        assertEquals(1, receivers(Fragment_Main_1.class));
        c.pause().stop().destroy();
        for (Class<?> page : Arrays.asList(Fragment_Main_1.class, Fragment_Main_2.class, Fragment_Main_3.class,
                Fragment_Main_4.class, Fragment_Main_5.class)) {
            assertEquals(page.getSimpleName(), 0, receivers(page));
        }
        Robolectric.buildActivity(ActivityNearByFilter.class).setup().pause().stop().destroy();
        SearchFilterInfo saved = new SearchFilterInfo();
        saved.user_id = id(me);
        // Every id and name is an empty string rather than null, so the stored row has no null
        // fields.
        saved.country_id = saved.country_name = saved.country_iso = saved.state_id = saved.state_name = "";
        saved.city_id = saved.city_name = "";
        new DbSearchFilter_VideoChat(main).insertSearchFilter(saved); // no screen saves one yet
        Robolectric.buildActivity(ActivityVideoChatFilter.class).setup().pause().stop().destroy();
        // Both filter screens, started and destroyed, must leave receivers() at 0.
        assertEquals(0, receivers(ActivityNearByFilter.class) + receivers(ActivityVideoChatFilter.class));
    }

    @Test
    public void onlineAndVerifiedTabsListTheirMembers() throws Exception {
        JsonObject ann = user("Ann", 2, "1995-01-01", "234/1/1");
        user("Bob", 1, "1995-01-01", "38/4/9");
        // verified = 1 puts Ann on the verified tab as well, while Bob stays off it.
        user(ann).verified = 1;
        startMain();
        main.findViewById(R.id.layout_bottom_item2).performClick();
        Fragment_Main_2 f = page(main, Fragment_Main_2.class);
        // Page 1 lists Bob, from another country, as well as Ann, newest first.
        waitNames(f, R.id.listview_spark, "Bob", "Ann");
        View card = row(find(f, R.id.listview_spark), 0).itemView;
        androidx.viewpager.widget.ViewPager photos = card.findViewById(R.id.viewpager);
        ((View) photos.getAdapter().instantiateItem(photos, 0)).findViewById(R.id.imageView).performClick();
        assertEquals(".activity.ActivityUserHomePage", component(next(main)));

        find(f, R.id.layout_top_verified).performClick();
        waitNames(f, R.id.listview_verified, "Ann");
        card = row(find(f, R.id.listview_verified), 0).itemView;
        card.findViewById(R.id.img_message).performClick();
        Intent chat = next(main);
        assertEquals(".activity.ActivityMessage", component(chat));
        assertEquals(id(ann), chat.getIntExtra("user_id", 0));
    }

    /** The meet tab sends one first load (its dialog closes); a grid/card switch before any list asks again. */
    @Test
    public void oneFirstLoadAndTheSwitchAfterAFailedOneAsksAgain() throws Exception {
        JsonObject ann = user("Ann", 2, "1995-01-01", "234/1/1");
        user(ann).verified = 1;
        // Both requests are set to fail on their first call, so each page starts empty.
        failOnce("GET v4/user/search");
        failOnce("GET v4/user/video");
        startMain();
        Fragment_Main_1 f = page(main, Fragment_Main_1.class);
        idleUntil(() -> find(f, R.id.layout_noinfo).getVisibility() == View.VISIBLE);
        // The loading dialog must close even though the first load failed.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof Dialog_Loading_1 && d.isShowing()));
        // A switch after the failed load must ask again, and this time the list fills.
        find(f, R.id.img_switch).performClick(); // to the grid
        waitNames(f, R.id.listview_spark, "Ann");
        main.findViewById(R.id.layout_bottom_item2).performClick();
        Fragment_Main_2 g = page(main, Fragment_Main_2.class);
        idleUntil(() -> find(g, R.id.layout_noinfo).getVisibility() == View.VISIBLE);
        find(g, R.id.img_switch).performClick();
        waitNames(g, R.id.listview_spark, "Ann");
        // The verified list fails once too, and its switch must retry in the same way.
        failOnce("GET v3/user/verifieds");
        find(g, R.id.layout_top_verified).performClick();
        idleUntil(() -> find(g, R.id.layout_noinfo_verified).getVisibility() == View.VISIBLE);
        find(g, R.id.img_switch).performClick();
        waitNames(g, R.id.listview_verified, "Ann");
    }

    // ---- rules -------------------------------------------------------------------------------

    @Test
    public void filterDefaultsFollowOwnGenderAndCountry() throws Exception {
        // Eva, a woman at 38/4/9, is signed in in place of Max.
        JsonObject eva = user("Eva", 2, "1990-01-01", "38/4/9"); // a woman outside the US
        signIn(eva);
        user("Bob", 1, "1995-01-01", "232/6/13");
        user("Kai", 1, "1995-01-01", "234/3/7");
        user("Ida", 2, "1995-01-01", "38/4/9");
        startMain();
        // Her defaults list only men, from every country (country_id "0"), so Ida is left out;
        // Max, made first, comes last.
        waitNames(page(main, Fragment_Main_1.class), R.id.listview_spark, "Kai", "Bob", "Max");
        SearchFilterInfo saved = new DbSearchFilter(main).selectInfoByUserId(id(eva));
        // Gender 1 is the opposite of Eva's 2, and ages span the full 18 to 99.
        assertEquals(1, saved.gender);
        assertEquals("0", saved.country_id);
        assertEquals(18, saved.filter_min_age);
        assertEquals(99, saved.filter_max_age);
    }

    @Test
    public void cityIsWipedForNonVip() throws Exception {
        user("Ann", 2, "1995-01-01", "234/1/1");
        user("Sue", 2, "1995-01-01", "234/1/2");
        SearchFilterInfo old = new SearchFilterInfo();
        old.user_id = id(me);
        old.gender = 2;
        old.country_id = "234";
        old.country_name = "United States";
        old.country_iso = "US";
        old.state_id = "1";
        old.state_name = "California";
        old.city_id = "1";
        old.city_name = "Los Angeles";
        old.filter_min_age = 18;
        old.filter_max_age = 99;
        // A filter saved with city 1, which the app must clear on start because Max is not VIP.
        new DbSearchFilter(RuntimeEnvironment.getApplication()).insertSearchFilter(old); // saved while VIP
        startMain();
        // Sue, in city 2, appears beside Ann, so city 1 is no longer applied.
        waitNames(page(main, Fragment_Main_1.class), R.id.listview_spark, "Sue", "Ann");
        assertEquals("", new DbSearchFilter(main).selectInfoByUserId(id(me)).city_id);
    }

    @Test
    public void pagingStopsAtTheEnd() throws Exception {
        // 31 women, one more than the page of 30.
        for (int n = 0; n < 31; n++) {
            register("w" + n + "@example.com", "W" + n, 2, "1995-01-01");
        }
        startMain();
        Fragment_Main_1 f = page(main, Fragment_Main_1.class);
        RecyclerView list = find(f, R.id.listview_spark);
        // The first page gives 30 members plus the end row, for 31 items.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 31);
        idleUntil(() -> row(list, 30).itemView.findViewById(R.id.footerRiv) != null); // the list fills the screen
        assertEquals(View.VISIBLE, row(list, 30).itemView.findViewById(R.id.footerRiv).getVisibility()); // more to come
        // The returned check reports once the failing call has happened.
        BooleanSupplier failed = failOnce("GET v4/user/search");
        list.scrollToPosition(30); // page 2 fails ...
        // Waits for both the failure and mIsRefreshing_spark turning false, so the retry starts
        // only after the failed load has finished.
        idleUntil(() -> failed.getAsBoolean() && !(boolean) ReflectionHelpers.getField(f, "mIsRefreshing_spark"));
        f.onUpLoad(); // ... and is asked again
        // 32 items are the 31 members plus the end row; W0, the oldest, comes last.
        idleUntil(() -> list.getAdapter().getItemCount() == 32);
        assertEquals("W0", names(list).get(30));
        assertEquals(View.GONE, row(list, 31).itemView.findViewById(R.id.footerRiv).getVisibility()); // 2 x 30 >= 31
        // Scrolling away and back to the end must not fetch a third page, so the count stays 32.
        list.scrollToPosition(0);
        shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        list.scrollToPosition(31);
        shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(32, list.getAdapter().getItemCount());
        RecyclerView.Adapter<?> two = list.getAdapter();
        // The refresh replaces the adapter and starts again from page 1, giving 30 plus the end
        // row.
        find(f, R.id.img_refresh).performClick(); // from page 1 again
        idleUntil(() -> list.getAdapter() != two);
        assertEquals(31, list.getAdapter().getItemCount());
    }
}
