/*
 * Drives the settings screen and the screens it opens under Robolectric, checking both the toasts
 * shown and the resulting state in shared preferences and on the test server. Each test signs in a
 * fresh member and builds ActivitySetting. The open helper ties a row click to the intent it
 * starts, so a wrong target fails before the child screen is built. The tap helper clears the
 * previous toast before clicking, so waiting for a non-null toast only sees the one that click
 * produced. Server-side effects are confirmed through logIn status codes and the server store's
 * collections.
 */
package com.velberel.dating.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest extends AppTestBase {

    /**
     * The member signed in before each test; later steps treat secret1 as its current password.
     */
    private JsonObject me;
    /**
     * Every test starts from this screen, built after sign-in.
     */
    private ActivitySetting setting;

    @Before
    public void openSettings() throws Exception {
        me = member("sam@example.com", "Sam", 1, "1990-01-01");
        signIn(me);
        // setup() runs create, start and resume, so the views exist before any findViewById call
        // below.
        setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
    }

    /** Taps a settings row and opens the screen it starts, with the intent it passes. */
    private <T extends Activity> T open(int row, Class<T> screen) {
        setting.findViewById(row).performClick();
        // getNextStartedActivity removes the recorded intent from Robolectric's queue, so each
        // call sees only the start caused by this click; if the click started nothing, i is null
        // and the next line throws.
        Intent i = shadowOf(setting).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // The same intent is passed on so its extras reach the child screen as they would on a
        // device.
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    /** Taps the button and returns the toast it gives (waiting for the server when there is one). */
    private static String tap(Activity a, int id) {
        // Without this reset, a toast left from an earlier step would end the wait at once and the
        // stale text would be returned.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void job21_1_pushSwitch() {
        // The value starts at 1, and -1 as the default makes a missing key fail rather than pass;
        // one tap must flip it to 0 both locally and in the server's record.
        assertEquals(1, sp.getInt("push_notification", -1));
        setting.findViewById(R.id.img_notification).performClick();
        idleUntil(() -> sp.getInt("push_notification", -1) == 0);
        assertEquals(0, user(me).pushNotification);
    }

    @Test
    public void job21_2_logOut() {
        // A main screen is built first so the test can check that log-out finishes it as well as
        // the settings screen.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        setting.findViewById(R.id.tv_log_out).performClick();
        // Log-out only proceeds once the confirmation dialog's OK is pressed.
        clickDialog(R.id.btn_ok);
        idleUntil(main::isFinishing);
        assertEquals(".activity.ActivityLogOrReg", component(shadowOf(setting).getNextStartedActivity()));
        assertTrue(setting.isFinishing());
        assertEquals("", sp.getString("token", ""));
        assertTrue(server.store.sessions.isEmpty());
    }

    @Test
    public void job21_3_changeEmail() throws Exception {
        ActivityChangeEmail a = open(R.id.layout_email, ActivityChangeEmail.class);
        assertEquals("sam@example.com", ((TextView) a.findViewById(R.id.tv_email)).getText().toString());
        // Validation stops at the first empty field, so fields are filled one at a time to hit
        // each tip in turn: the email tip, then the password tip.
        assertEquals(a.getString(R.string.reg_email_empty_tip), tap(a, R.id.tv_submit));
        type(a, R.id.et_new_email, "samuel@example.com");
        assertEquals(a.getString(R.string.reg_password_empty_tip), tap(a, R.id.tv_submit));
        type(a, R.id.et_password, "secret1");
        assertEquals(a.getString(R.string.successfully), tap(a, R.id.tv_submit));
        assertTrue(a.isFinishing());
        assertEquals("samuel@example.com", sp.getString("email", ""));
        // A 200 for the new address proves the server changed the email, not only the value saved
        // on the device.
        assertEquals(200, logIn("samuel@example.com", "secret1"));
    }

    @Test
    public void job21_4_changePassword() throws Exception {
        ActivityChangePassword a = open(R.id.layout_password, ActivityChangePassword.class);
        assertEquals(a.getString(R.string.reg_password_empty_tip), tap(a, R.id.tv_submit));
        type(a, R.id.et_password, "secret1");
        assertEquals(a.getString(R.string.new_password_empty_tip), tap(a, R.id.tv_submit));
        type(a, R.id.et_new_password, "secret2");
        assertEquals(a.getString(R.string.new_password_confire_empty_tip), tap(a, R.id.tv_submit));
        type(a, R.id.et_confirm_password, "secret3");
        // A mismatched confirmation, secret3 against secret2, must be refused before the matching
        // one is accepted.
        assertEquals(a.getString(R.string.acp_password_equal_tip), tap(a, R.id.tv_submit));
        type(a, R.id.et_confirm_password, "secret2");
        assertEquals(a.getString(R.string.successfully), tap(a, R.id.tv_submit));
        assertTrue(a.isFinishing());
        assertEquals("", sp.getString("loginpwd", "")); // not kept on the device
        assertEquals(200, logIn("sam@example.com", "secret2"));
        // The old password must now get 403, so the change replaced it rather than adding a second
        // one.
        assertEquals(403, logIn("sam@example.com", "secret1"));
    }

    @Test
    public void job21_5_deleteAccount() throws Exception {
        JsonObject other = member("liz@example.com", "Liz", 2, "1992-02-02");
        // Another member's video list contains Sam before deletion; the last step checks that Sam
        // has left it.
        assertTrue(api("GET v4/user/video", "token", token(other)).toString().contains("Sam"));
        ActivityDelete a = open(R.id.layout_delete, ActivityDelete.class);
        assertEquals(a.getString(R.string.reg_password_empty_tip), tap(a, R.id.tv_submit));
        type(a, R.id.et_password, "secret1");
        // tap is not used because this submit opens a confirmation dialog instead of showing a
        // toast.
        a.findViewById(R.id.tv_submit).performClick();
        clickDialog(R.id.btn_ok);
        idleUntil(a::isFinishing);
        assertEquals(".activity.ActivityLogOrReg", component(shadowOf(a).getNextStartedActivity()));
        assertEquals("", sp.getString("token", ""));
        assertEquals(403, logIn("sam@example.com", "secret1"));
        assertFalse(api("GET v4/user/video", "token", token(other)).toString().contains("Sam"));
    }

    @Test
    public void wrongPasswordsAreRefused() throws Exception {
        // Each screen gets valid input except a wrong current password, so only the password check
        // can refuse it; the message is compared as a literal rather than a string resource.
        ActivityChangeEmail e = open(R.id.layout_email, ActivityChangeEmail.class);
        type(e, R.id.et_new_email, "samuel@example.com");
        type(e, R.id.et_password, "nope");
        assertEquals("Wrong password", tap(e, R.id.tv_submit));
        ActivityChangePassword p = open(R.id.layout_password, ActivityChangePassword.class);
        type(p, R.id.et_password, "nope");
        type(p, R.id.et_new_password, "secret2");
        type(p, R.id.et_confirm_password, "secret2");
        assertEquals("Wrong password", tap(p, R.id.tv_submit));
        ActivityDelete d = open(R.id.layout_delete, ActivityDelete.class);
        type(d, R.id.et_password, "nope");
        d.findViewById(R.id.tv_submit).performClick();
        clickDialog(R.id.btn_ok);
        // Deletion's refusal comes after the dialog, so waitToast is used instead of tap.
        waitToast("Wrong password");
        assertFalse(e.isFinishing() || p.isFinishing() || d.isFinishing());
        // Nothing may have changed: the status is still 0, the old password still logs in and the
        // email is unchanged.
        assertEquals(0, user(me).status);
        assertEquals(200, logIn("sam@example.com", "secret1"));
        assertEquals("sam@example.com", user(me).email);
    }

    @Test
    public void job21_6_feedback() {
        ActivityFeedback a = open(R.id.layout_feedback, ActivityFeedback.class);
        assertEquals(a.getString(R.string.feedback_content_empty_tip), tap(a, R.id.tv_send));
        type(a, R.id.et_content, "Great app");
        assertEquals(a.getString(R.string.successfully), tap(a, R.id.tv_send));
        assertTrue(a.isFinishing());
        // Feedback entries are arrays in which index 1 holds the text sent.
        assertEquals("Great app", server.store.feedback.get(0)[1]);
    }

    @Test
    public void job21_8_aboutShowsVersion() {
        ActivityAbout a = open(R.id.layout_about, ActivityAbout.class);
        assertEquals("1.0.0", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void job21_9_webPage() {
        ActivityDefaultWeb a = open(R.id.layout_privacy_terms, ActivityDefaultWeb.class);
        assertEquals(a.getString(R.string.acp_privacy_terms), ((TextView) a.findViewById(R.id.tv_title)).getText());
        // A dialog is showing as soon as the web screen opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The URL carries the signed-in member's token, so the page is loaded for that member.
        assertEquals("https://app.example/privacy.html?&X-APP-TYPE=2&in_app=1&token=" + token(me),
                shadowOf((android.webkit.WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void job21_10_report() throws Exception {
        JsonObject other = member("liz@example.com", "Liz", 2, "1992-02-02");
        // No settings row opens the report screen here, so it is built directly with the reported
        // member's id as the user_id extra.
        Intent i = new Intent().putExtra("user_id", id(other));
        ActivityReport a = Robolectric.buildActivity(ActivityReport.class, i).setup().get();
        type(a, R.id.et_content, "Spam");
        assertEquals(a.getString(R.string.successfully), tap(a, R.id.tv_submit));
        // The screen does not finish at once after success; advancing the main looper by 600 ms
        // runs what it posted with a delay before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(a.isFinishing());
        // Report entries are arrays in which index 3 holds the text typed.
        assertEquals("Spam", server.store.reports.get(0)[3]);
    }
}
