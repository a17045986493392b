/*
 * Drives the VIP and points purchase screens under Robolectric and checks both the screens and the
 * member record kept by the test server. signInMember signs in a fresh member before each test.
 * Each test stages a purchase through BillingClient's static test hooks, clicks the screen, then
 * runs the main looper until the activity finishes or a label changes. resetBilling clears both
 * staged purchases after every test. The last test calls the verification endpoint directly to
 * check the server's rules on products and tokens.
 */
package com.velberel.dating.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest extends AppTestBase {

    /**
     * The signed-in member's record as returned by member. It is passed to user, token and verify
     * to read or act on that member's server state.
     */
    private JsonObject me;

    @Before
    public void signInMember() throws Exception {
        me = member("pat@example.com", "Pat", 1, "1990-01-01");
        signIn(me);
    }

    @After
    public void resetBilling() {
        // Both hooks are static, so without this reset a staged or owned purchase would carry over
        // into later tests.
        BillingClient.setTestPurchase(null);
        BillingClient.setOwnedPurchase(null);
    }

    /**
     * Builds a Purchase from hand-written JSON whose orderId is the token prefixed with "GPA.".
     * For example, purchase("vip_6_months", "t6") has order id GPA.t6, which job20_1 later expects
     * as vipOrder.
     */
    private static Purchase purchase(String product, String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + product
                + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}", "sig");
    }

    /**
     * Advances the main looper's clock and runs what falls due. It is used where the expected
     * outcome is that nothing happens, so there is no condition to wait on.
     */
    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Calls the server's purchase check as the given member would, sending the purchase JSON and
     * the same "sig" signature the Purchase was built with. Tests read "status" from the returned
     * response.
     */
    private JsonObject verify(JsonObject who, Purchase p) throws Exception {
        return api("GET v1/app/google_in_app_phurcase", "token", token(who),
                "purchase_data", p.getOriginalJson(), "signature", "sig");
    }

    /**
     * Prices load, and an upgrade with nothing staged changes nothing. A staged six-month purchase
     * is then bought, acknowledged and recorded, and the Me tab picks up the new description.
     */
    @Test
    public void job20_1_buyVipUnpaidThenPaid() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("Free Member", text(main, R.id.tv_me_vip));
        ActivityPayVIP a = Robolectric.buildActivity(ActivityPayVIP.class).setup().get();
        // Prices arrive asynchronously, so the test waits for one label before reading the others.
        idleUntil(() -> text(a, R.id.tv_price_3m).equals("$44.99 for 3 Months"));
        assertEquals("$19.99 for 1 Month", text(a, R.id.tv_price_1m));
        assertEquals("$79.99 for 6 Months", text(a, R.id.tv_price_6m));
        assertEquals("50%", text(a, R.id.tv_save_6m));
        // No purchase is staged yet, so this click must neither finish the screen nor grant VIP.
        a.findViewById(R.id.tv_upgrade).performClick();
        idleFor(500);
        assertFalse(a.isFinishing());
        assertEquals(0, user(me).isVip);

        Purchase p = purchase("vip_6_months", "t6");
        BillingClient.setTestPurchase(p);
        // The six-month plan is chosen first, then upgrade buys the staged purchase.
        a.findViewById(R.id.layout_6m).performClick();
        a.findViewById(R.id.tv_upgrade).performClick();
        // The screen finishes itself on success. Waiting for that ensures the server check and the
        // acknowledgement have run before the asserts.
        idleUntil(a::isFinishing);
        assertEquals(a.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(p.isAcknowledged());
        assertEquals(1, user(me).isVip);
        // vipOrder holds the purchase's orderId, GPA.t6, from purchase(..., "t6").
        assertEquals("GPA.t6", user(me).vipOrder);
        // main was created before the purchase, so its Me tab must refresh by itself to show the
        // server's vipDesc.
        idleUntil(() -> text(main, R.id.tv_me_vip).equals(user(me).vipDesc));
    }

    @Test
    public void job20_2_vipSeesSubscription() throws Exception {
        // Grants VIP on the server directly, then signs in again so the client sees the VIP state.
        verify(me, purchase("vip_1_month", "t1"));
        signIn(me);
        // noon UTC: the same day in the test machine's time zone
        user(me).vipStart = java.time.Instant.parse("2026-12-15T12:00:00Z").getEpochSecond();
        // Both times are overwritten after verification, so the period the screen renders as
        // year/month/day - year/month/day is fixed.
        user(me).vipExpire = java.time.Instant.parse("2027-06-15T12:00:00Z").getEpochSecond();
        ActivityPayVIP a = Robolectric.buildActivity(ActivityPayVIP.class).setup().get();
        idleUntil(() -> text(a, R.id.tv_vip_id).equals("GPA.t1"));
        assertEquals(user(me).vipDesc, text(a, R.id.tv_vip_desc));
        assertEquals("2026/12/15 - 2027/06/15", text(a, R.id.tv_vip_time));
    }

    @Test
    public void job20_3_buyPointsAndMeTabShowsThem() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityPayVideoTime a = Robolectric.buildActivity(ActivityPayVideoTime.class).setup().get();
        idleUntil(() -> text(a, R.id.tv_video_2).equals("$39.99 for 500 points"));
        // Nothing is staged, so this click leaves points at 0.
        a.findViewById(R.id.tv_purchase).performClick();
        idleFor(500);
        assertEquals(0, user(me).points);

        BillingClient.setTestPurchase(purchase("points_500", "p5"));
        a.findViewById(R.id.tv_purchase).performClick();
        idleUntil(a::isFinishing);
        // Points purchases are consumed (isConsumed) rather than acknowledged like the VIP one,
        // and 500 points are credited once.
        assertEquals("Consume successful", ShadowToast.getTextOfLatestToast());
        assertTrue(BillingClient.isConsumed("p5"));
        assertEquals(500, user(me).points);
        idleUntil(() -> text(main, R.id.tv_me_video).equals("500 points"));
    }

    @Test
    public void ownedPointsPurchaseIsReplayedOnce() throws Exception {
        // A purchase already owned when the shop opens is verified and consumed without any click,
        // and the screen then finishes.
        BillingClient.setOwnedPurchase(purchase("points_100", "p1"));
        ActivityPayVideoTime a = Robolectric.buildActivity(ActivityPayVideoTime.class).setup().get();
        idleUntil(a::isFinishing);
        assertTrue(BillingClient.isConsumed("p1"));
        // The owned purchase is still staged for this second opening. b staying open with points
        // still at 100 shows it is not credited a second time.
        ActivityPayVideoTime b = Robolectric.buildActivity(ActivityPayVideoTime.class).setup().get();
        idleUntil(() -> text(b, R.id.tv_video_1).equals("$9.99 for 100 points"));
        assertFalse(b.isFinishing());
        assertEquals(100, user(me).points);
    }

    @Test
    public void serverGrantsOnlySoldProductsOncePerToken() throws Exception {
        Purchase p = purchase("points_1000", "once");
        assertEquals(200, verify(me, p).get("status").getAsInt());
        // Repeating the same token still answers 200 but credits only once: points end at 1000,
        // not 2000.
        assertEquals(200, verify(me, p).get("status").getAsInt());
        assertEquals(1000, user(me).points);
        JsonObject other = register("oli@example.com", "Oli", 2, "1992-02-02");
        // The same token sent by a different member is refused with 409.
        assertEquals(409, verify(other, p).get("status").getAsInt());
        // A product id the server does not sell gets 404 and grants nothing, so isVip stays 0.
        assertEquals(404, verify(me, purchase("vip_forever", "x")).get("status").getAsInt());
        assertEquals(0, user(me).isVip);
    }
}
