/*
 * Drives the account endpoints through AppTestBase's api, register and signIn helpers, then checks
 * the outcome in the server's Store. Login is tried with the MarketUtils.encrypt value, hashed
 * again with the nonce sent beside it. The session test ages a live session in place, and reset
 * codes are read from the store's outbox.
 */
package com.velberel.dating.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.velberel.dating.AppTestBase;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.MD5;
import com.velberel.dating.utils.MarketUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account rules the jobs rest on: the login hash, session refresh and replay, reset codes. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AppTestBase {

    private static final String EMAIL = "ann@example.com";

    /**
     * The nonce goes as its decimal string, the same digits a caller appends to the stored hash
     * before hashing.
     */
    private JsonObject login(String pass, long nonce) throws Exception {
        return api("POST v1/user/login", "email", EMAIL, "nonce", "" + nonce, "pass", pass);
    }

    private static String error(JsonObject r) {
        // Flattens a failure to "status message"; an answer with no data.error makes getAsString
        // throw, so use it only where a failure is expected.
        return r.get("status").getAsInt() + " " + r.getAsJsonObject("data").get("error").getAsString();
    }

    @Test
    public void loginNeedsTheStoredHashSaltedWithAFreshNonce() throws Exception {
        register(EMAIL, "Ann", 2, "1995-04-02");
        String stored = MarketUtils.encrypt("secret1");
        long now = Store.now();
        // Accepted: MD5 of the stored hash followed by the nonce's digits, with that same nonce
        // sent.
        assertEquals(200, login(MD5.getMD5(stored + now), now).get("status").getAsInt());
        assertEquals("403 Incorrect email or password", error(login(stored, now)));
        // Salting with now - 1 while sending now fails, because the server salts with the nonce it
        // receives.
        assertEquals("403 Incorrect email or password", error(login(MD5.getMD5(stored + (now - 1)), now)));
        // Hash and nonce agree here but lie 3600 behind Store.now(), so the clock check rejects
        // it, not the password check.
        assertEquals("400 Please check your device's date and time", error(login(MD5.getMD5(stored + (now - 3600)), now - 3600)));
    }

    @Test
    public void expiredSessionIsRefreshedOnlyWithItsSecretAndPostsAreReplayed() throws Exception {
        JsonObject ann = register(EMAIL, "Ann", 2, "1995-04-02");
        signIn(ann);
        Store.Session s = server.store.sessionOf(server.store.userByEmail(EMAIL));
        // s is the store's own session object, so setting expires one tick back makes the server
        // see it as expired at once.
        s.expires = Store.now() - 1;
        assertEquals("401 Session expired", error(api("GET v1/user", "token", s.token)));
        assertEquals("403 Please log in again", error(api("GET v1/user/revoke_token", "token", s.token, "secret", "x")));
        // the app's own client refreshes (same token, new expiry) and sends the form again
        Result<Void> r = ApiClient.getApiService().feedBack(s.token, "Hello there").execute().body();
        assertEquals(200, r.status);
        assertTrue(s.expires > Store.now());
        assertEquals("Hello there", server.store.feedback.get(0)[1]);
        assertEquals(s.token, sp.getString("token", ""));
    }

    @Test
    public void resetCodeWorksOnceAndExpires() throws Exception {
        register(EMAIL, "Ann", 2, "1995-04-02");
        assertEquals("404 Email not found", error(api("POST v1/user/reset_password", "email", "no@example.com")));
        api("POST v1/user/reset_password", "email", EMAIL);
        // Ages the first code in place by moving resetExpires into the past.
        server.store.userByEmail(EMAIL).resetExpires = Store.now() - 1;
        String pw = MarketUtils.encrypt("newpass1");
        assertEquals("400 The code has expired, please request a new one", error(api("POST v1/user/reset_password",
                "email", EMAIL, "code", server.store.outbox.get(EMAIL), "password", pw)));
        // A new request replaces the outbox entry, so the code read next is the fresh one.
        api("POST v1/user/reset_password", "email", EMAIL);
        String code = server.store.outbox.get(EMAIL);
        assertEquals(200, api("POST v1/user/reset_password", "email", EMAIL, "code", code, "password", pw)
                .get("status").getAsInt());
        // Reusing the code gives "Invalid code", not the expiry message: a code is spent when it
        // is used.
        assertEquals("400 Invalid code", error(api("POST v1/user/reset_password", "email", EMAIL, "code", code, "password", pw)));
        // passHash holds the client's encrypt() value exactly as sent, the value that login salts.
        assertEquals(pw, server.store.userByEmail(EMAIL).passHash);
    }
}
