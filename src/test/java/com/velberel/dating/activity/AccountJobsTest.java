/*
 * Robolectric tests that drive the account screens through their views against AppTestBase's
 * server. They check both what the app shows (toasts, the next screen, dialogs) and what the
 * server stored. Each test builds the screen it needs with Robolectric.buildActivity and taps
 * views through click(), which idles the main looper so the tap's posted work runs. idleUntil
 * covers steps that must wait for a server answer. Users are created directly on the server with
 * register() or member(), and signIn() stores a login in preferences without a login screen.
 */
package com.velberel.dating.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.R;
import com.velberel.dating.server.Store;
import com.velberel.dating.utils.MarketUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The account jobs from the splash on: sign up, log in, reset, complete the profile, stay signed in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling runs the tasks the click posted, but not answers still in flight from the server;
     * tests wait for those separately.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Builds and sets up a fresh splash and returns the short name of the screen it starts,
     * waiting up to 10 s.
     */
    private String splash() {
        return component(started(Robolectric.buildActivity(ActivitySplash.class).setup().get()));
    }

    private Store.User user(String email) {
        // Returns the store's record, so tests can change it in place.
        return server.store.userByEmail(email);
    }

    // 1.1

    @Test
    public void splashOpensMainWithPhotoAndBlockWhenBlocked() throws Exception {
        // member() gives the user a photo, which is why the splash goes straight to the main
        // screen.
        signIn(member("bob@example.com", "Bob", 1, "1990-01-01"));
        assertEquals(".activity.ActivityMain", splash());
        // Changing the stored record is enough for the next splash to route to ActivityBlock.
        user("bob@example.com").isBlock = 1;
        assertEquals(".activity.ActivityBlock", splash());
        assertEquals(1, sp.getInt("userProfile", 0));
    }

    @Test
    public void splashWithoutLoginGoesToLogOrReg() {
        assertEquals(".activity.ActivityLogOrReg", splash());
        // left with back before its delay ends, the splash opens nothing
        ActivityController<ActivitySplash> left = Robolectric.buildActivity(ActivitySplash.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Three seconds of looper time pass the splash's delay, so any start it still made would
        // be recorded by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void splashWithUnknownTokenClearsLoginAndGoesToLogOrReg() {
        // A token the server does not know.
        sp.edit().putString("token", "gone").putString("secret", "gone").commit();
        assertEquals(".activity.ActivityLogOrReg", splash());
        assertEquals("", sp.getString("token", ""));
    }

    @Test
    public void splashWithoutPhotoGoesToMoreInfo() throws Exception {
        // register() alone leaves the user without a photo, unlike member().
        signIn(register("ann@example.com", "Ann", 2, "1995-04-02"));
        assertEquals(".activity.ActivityMoreInfo", splash());
        assertEquals("Ann", sp.getString("nickname", ""));
    }

    // 2.1

    @Test
    public void logOrRegOpensSignUpAndLogInAndClosesOnBroadcast() {
        ActivityLogOrReg a = Robolectric.buildActivity(ActivityLogOrReg.class).setup().get();
        // started() consumes each intent, so the second check sees only the log-in start.
        click(a, R.id.tv_reg);
        assertEquals(".activity.ActivityRegister", component(started(a)));
        click(a, R.id.tv_login);
        assertEquals(".activity.ActivityLogin", component(started(a)));
        // The full action is the package name followed by closelogorreg.
        app.sendBroadcast(new Intent("com.velberel.dating.closelogorreg"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    // 5.1

    private static DatePickerDialog birthday(Activity a, LocalDate date) {
        // DatePicker months are 0-based, hence getMonthValue() - 1; the 15th of January goes in as
        // month 0, day 15. The positive button then applies the date.
        click(a, R.id.layout_birthday);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** Taps the named rows of PopWindow_ChoiseArea in turn (each waits for its list), then done. */
    private void area(Activity a, String... names) {
        // Each tap in the pop-up loads the next level into the same ListView (country, then state,
        // then city), so every name waits until its row appears.
        click(a, R.id.layout_location_country);
        View pop = shadowOf(app).getLatestPopupWindow().getContentView();
        ListView list = pop.findViewById(R.id.listview_data);
        for (String name : names) {
            idleUntil(() -> row(list, name) != null);
            row(list, name).performClick();
        }
        pop.findViewById(R.id.tv_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signUp(Activity a, String nickname, String email, String password) {
        type(a, R.id.et_nickname, nickname);
        type(a, R.id.et_email, email);
        type(a, R.id.et_password, password);
        click(a, R.id.tv_signup);
    }

    @Test
    public void registerWizardCreatesTheAccount() throws Exception {
        ActivityRegister a = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        // Row 1 of the first choice shows Female and is stored as gender 2; row 0 of the second is
        // stored as orientation 1.
        choose(a, R.id.layout_xingbie, 1);
        choose(a, R.id.layout_xingquxiang, 0);
        birthday(a, LocalDate.of(2000, 1, 15));
        assertEquals("Female/2000-01-15", text(a, R.id.tv_xingbie) + "/" + text(a, R.id.tv_birthday));
        click(a, R.id.tv_continue1);
        area(a, "Canada", "Ontario", "Toronto");
        assertEquals("Toronto", text(a, R.id.tv_location_city));
        click(a, R.id.tv_continue2);
        // img_xieyi must be ticked before sign-up; the checks test shows the toast given without
        // it.
        click(a, R.id.img_xieyi);
        signUp(a, "Cleo", "cleo@example.com", "secret1");
        assertEquals(".activity.ActivityMoreInfo", component(started(a)));
        Store.User u = user("cleo@example.com");
        assertEquals(2, u.gender);
        assertEquals(1, u.orientation);
        assertEquals("2000-01-15", u.birth);
        // The names picked above are stored as the ids 38, 4 and 9.
        assertEquals("38/4/9", u.countryId + "/" + u.stateId + "/" + u.cityId);
        // The server keeps MarketUtils.encrypt of the password, the same value register() sends.
        assertEquals(MarketUtils.encrypt("secret1"), u.passHash);
        assertEquals(server.store.sessionOf(u).token, sp.getString("token", ""));
    }

    @Test
    public void registerChecksShowTheirMessages() throws Exception {
        // An existing account; signing up later with the same email in other letter case must be
        // refused.
        register("cleo@example.com", "Cleo", 2, "1999-05-05");
        ActivityRegister a = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        // The first tap has nothing chosen, and each later step fills in one more field so that
        // the next message shows.
        click(a, R.id.tv_continue1);
        assertEquals(a.getString(R.string.register_tip_1), toast());
        choose(a, R.id.layout_xingbie, 0);
        click(a, R.id.tv_continue1);
        assertEquals(a.getString(R.string.register_tip_2), toast());
        choose(a, R.id.layout_xingquxiang, 2);
        click(a, R.id.tv_continue1);
        assertEquals(a.getString(R.string.register_tip_3), toast());
        long max = birthday(a, LocalDate.of(2001, 2, 3)).getDatePicker().getMaxDate(); // 18+ only
        // getMaxDate is in epoch millis, so it is turned into a local date in the default zone
        // before comparing.
        assertEquals(LocalDate.now().minusYears(18), Instant.ofEpochMilli(max).atZone(ZoneId.systemDefault()).toLocalDate());
        click(a, R.id.tv_continue1);
        click(a, R.id.tv_continue2); // no place yet: stays on step 2
        assertEquals(View.GONE, a.findViewById(R.id.layout_step3).getVisibility());
        area(a, "Germany", "Bavaria", "Munich");
        click(a, R.id.tv_continue2);
        // Each row is nickname, email, password and expected toast. The first row is valid apart
        // from the unticked box, which is ticked right after it. The others test the limits:
        // nicknames of 1 or 26 characters and passwords of 5 or 17 are refused.
        String[][] checks = {
                {"Al", "al@example.com", "secret1", a.getString(R.string.acp_need_checked)},
                {"", "al@example.com", "secret1", a.getString(R.string.reg_nickname_empty_tip)},
                {"A", "al@example.com", "secret1", a.getString(R.string.reg_nickname_length_tip)},
                {"A234567890123456789012345X", "al@example.com", "secret1", a.getString(R.string.reg_nickname_length_tip)},
                {"Al", "", "secret1", a.getString(R.string.reg_email_empty_tip)},
                {"Al", "al@example.com", "", a.getString(R.string.reg_password_empty_tip)},
                {"Al", "al@example.com", "12345", a.getString(R.string.reg_password_length_tip)},
                {"Al", "al@example.com", "12345678901234567", a.getString(R.string.reg_password_length_tip)},
        };
        for (String[] c : checks) {
            signUp(a, c[0], c[1], c[2]);
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], toast());
            // Compares by identity to spot the first row.
            if (c == checks[0]) {
                click(a, R.id.img_xieyi);
            }
        }
        assertEquals("", text(a, R.id.et_password));
        // Differs from the existing email only in letter case; the server refuses it and still
        // holds one user.
        signUp(a, "Al", "CLEO@example.com", "secret1");
        idleUntil(() -> "Email already registered".equals(toast()));
        assertEquals(1, server.store.users.size());
    }

    // 6.1

    @Test
    public void moreInfoUploadsPhotoAndBioThenOpensMain() throws Exception {
        signIn(register("dan@example.com", "Dan", 1, "1992-03-03"));
        ActivityMoreInfo a = Robolectric.buildActivity(ActivityMoreInfo.class).setup().get();
        pictureSelectorReady(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        GridView grid = a.findViewById(R.id.gridview_picture);
        // Cell 0 opens PictureSelector's activity, and pickPhoto then hands photo.png to the
        // screen.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("com.luck.picture.lib.basic.PictureSelectorSupporterActivity", component(started(a)));
        pickPhoto();
        // a second, taller photo, then a tap on it makes it the head photo
        pictureSelectorReady();
        // Position 1, after the first photo, opens the picker again.
        grid.performItemClick(null, 1, 1);
        started(a); // the picker
        File tall = new File(app.getCacheDir(), "tall.png");
        // A 20 by 90 image whose 90-pixel height identifies it in the final check.
        ImageIO.write(new BufferedImage(20, 90, BufferedImage.TYPE_INT_RGB), "png", tall);
        LocalMedia m = new LocalMedia();
        m.setRealPath(tall.getPath());
        m.setPath(tall.getPath());
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(List.of(m)));
        grid.performItemClick(null, 1, 1);
        click(a, R.id.tv_continue1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_step2).getVisibility());
        // Whitespace alone counts as an empty bio.
        type(a, R.id.et_desc, "  ");
        click(a, R.id.tv_submit);
        assertEquals(a.getString(R.string.reg_bio_empty_tip), toast());
        type(a, R.id.et_desc, "I like hiking");
        click(a, R.id.tv_submit);
        assertEquals(".activity.ActivityMain", component(started(a)));
        Store.User u = user("dan@example.com");
        assertEquals("I like hiking", u.bio);
        assertEquals(2, u.photos.size());
        // photos.get(0) is the head photo, and the app keeps its URL as photo_url.
        assertEquals(u.photos.get(0), sp.getString("photo_url", ""));
        assertEquals(90, ImageIO.read(new URL(u.photos.get(0))).getHeight()); // the chosen head photo
    }

    // 3.1

    private ActivityLogin login(String email, String password) {
        ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(a, R.id.et_email, email);
        type(a, R.id.et_password, password);
        click(a, R.id.tv_login);
        return a;
    }

    @Test
    public void loginWithSaltedHashOpensMainAndClosesTheChooser() throws Exception {
        member("eve@example.com", "Eve", 2, "1994-06-06");
        ActivityLogin a = login("eve@example.com", "secret1");
        assertEquals(".activity.ActivityMain", component(started(a)));
        assertTrue(a.isFinishing());
        assertEquals(server.store.sessionOf(user("eve@example.com")).token, sp.getString("token", ""));
        // only the email is remembered, and the next log-in screen shows it
        assertEquals("", sp.getString("loginpwd", ""));
        ActivityLogin next = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertEquals("eve@example.com", text(next, R.id.et_email));
        assertEquals("", text(next, R.id.et_password));
        // The last broadcast sent is the one that closes ActivityLogOrReg.
        assertEquals("com.velberel.dating.closelogorreg",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void loginRefusalsAndRoutes() throws Exception {
        // Empty fields are refused in the app with a toast.
        login("", "secret1");
        assertEquals(app.getString(R.string.reg_email_empty_tip), toast());
        login("eve@example.com", "");
        assertEquals(app.getString(R.string.reg_password_empty_tip), toast());
        // Registered but without a photo, so a correct login routes to ActivityMoreInfo.
        register("eve@example.com", "Eve", 2, "1994-06-06");
        login("eve@example.com", "wrong12");
        idleUntil(() -> "Incorrect email or password".equals(toast()));
        // Reset so that the same text from the next attempt counts as a new toast.
        ShadowToast.reset();
        login("nobody@example.com", "secret1");
        idleUntil(() -> "Incorrect email or password".equals(toast()));
        assertEquals(".activity.ActivityMoreInfo", component(started(login("eve@example.com", "secret1"))));
        user("eve@example.com").isBlock = 1;
        // Logging in with an upper-case email still works, and the changed record now routes to
        // ActivityBlock.
        assertEquals(".activity.ActivityBlock", component(started(login("EVE@example.com", "secret1"))));
    }

    // 4.1

    @Test
    public void forgotPasswordResetsWithTheMailedCode() throws Exception {
        member("fay@example.com", "Fay", 2, "1991-07-07");
        ActivityForgotPwd a = Robolectric.buildActivity(ActivityForgotPwd.class).setup().get();
        click(a, R.id.tv_send_code);
        assertEquals(a.getString(R.string.reg_email_empty_tip), toast());
        type(a, R.id.et_email, "fay@example.com");
        click(a, R.id.tv_send_code);
        idleUntil(() -> a.getString(R.string.sendcode_tip).equals(toast()));
        // The server's outbox maps each address to the code mailed to it.
        String code = server.store.outbox.get("fay@example.com");
        // The "x" prefix makes the code wrong.
        type(a, R.id.et_verifycode, "x" + code);
        type(a, R.id.et_password, "newpass1");
        click(a, R.id.tv_submit);
        idleUntil(() -> "Invalid code".equals(toast()));
        type(a, R.id.et_verifycode, code);
        click(a, R.id.tv_submit);
        idleUntil(a::isFinishing);
        assertEquals(a.getString(R.string.resetpwd_success), toast());
        // The new password logs in with 200, and the old one is refused with 403.
        assertEquals(200, logIn("fay@example.com", "newpass1"));
        assertEquals(403, logIn("fay@example.com", "secret1"));
    }

    // G1

    @Test
    public void expiredSessionIsRefreshedAndTheCallReplayed() throws Exception {
        signIn(member("bob@example.com", "Bob", 1, "1990-01-01"));
        Store.Session s = server.store.sessionOf(user("bob@example.com"));
        // Moves the session's expiry to just before now.
        s.expires = Store.now() - 1;
        assertEquals(".activity.ActivityMain", splash());
        // The session's expiry now lies in the future again.
        assertTrue(s.expires > Store.now());
        assertEquals("Bob", sp.getString("nickname", ""));
    }

    @Test
    public void endedSessionClearsLoginAndOpensTheChooser() throws Exception {
        signIn(member("bob@example.com", "Bob", 1, "1990-01-01"));
        // Clearing every session makes the stored token unknown to the server.
        server.store.sessions.clear();
        ActivityFeedback a = Robolectric.buildActivity(ActivityFeedback.class).setup().get();
        type(a, R.id.et_content, "Hello");
        click(a, R.id.tv_send);
        // The chooser's start is looked for on the application rather than on the feedback screen.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(".activity.ActivityLogOrReg", component(shadowOf(app).getNextStartedActivity()));
        assertEquals("", sp.getString("token", ""));
    }

    // 21.7

    @Test
    public void blockedScreenOpensVerifyAndContactUs() {
        // Built without any login stored.
        ActivityBlock a = Robolectric.buildActivity(ActivityBlock.class).setup().get();
        click(a, R.id.tv_verify);
        assertEquals(".activity.ActivityVerify", component(started(a)));
        click(a, R.id.tv_contact_us);
        assertEquals(".activity.ActivityFeedback", component(started(a)));
    }
}
