/*
 * Runs WsManagerNew against a StubServer started for each test, with ann's token in the app's
 * preferences and bob as the peer. setUp points ApiClient at the server through the api.base.url
 * property before init, then waits until the socket client is open. tearDown disconnects, stops
 * the server and clears the property, in that order. Socket work happens on other threads, so
 * waitFor alternates advancing the Robolectric main looper with short real sleeps until its
 * condition holds.
 */
package com.velberel.dating.websocket;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velberel.dating.net.ApiClient;
import com.velberel.dating.server.Store;
import com.velberel.dating.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** The websocket client against stubs/server: acknowledgement, timeout, a relayed message. */
@RunWith(RobolectricTestRunner.class)
public class WsManagerNewTest {

    private StubServer s;
    private String url;
    private Store.User ann, bob;
    private String bobToken;
    /**
     * Callback slots: index 0 takes the onSuccess payload and index 1 the onFail message; tests
     * poll them through waitFor.
     */
    private final Object[] result = new Object[2];

    @Before
    public void setUp() throws Exception {
        s = new StubServer();
        url = s.start();
        System.setProperty("api.base.url", url);
        ApiClient.init();
        // The store is locked while users and sessions are made, since the server's threads use it
        // as well.
        synchronized (s.store) {
            ann = s.store.newUser();
            bob = s.store.newUser();
            bob.nickname = "Bob";
            bobToken = s.store.newSession(bob).token;
            // ann's session token goes into the "setting" preferences; in the relay test, messages
            // addressed to ann arrive at this app's socket.
            app().getSharedPreferences("setting", 0).edit().putString("token", s.store.newSession(ann).token).commit();
        }
        WsManagerNew.getInstance().init();
        waitFor(() -> WsManagerNew.getInstance().mSocketClient.isOpen());
    }

    @After
    public void tearDown() throws Exception {
        WsManagerNew.getInstance().disconnect();
        s.stop();
        System.clearProperty("api.base.url");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of 10 ms looper time plus a 5 ms sleep each, about 10 s of real time
        // before giving up.
        for (int n = 0; n < 2000 && !done.getAsBoolean(); n++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The last broadcast of com.velberel.dating.<action>, or null. */
    private static Intent last(String action) {
        Intent found = null;
        // Scans every broadcast sent so far and keeps the last match, so a repeated action yields
        // its newest intent.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (("com.velberel.dating." + action).equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    private WsSendInfo send(String type, long reqId, long timeoutMs) {
        WsSendInfo info = new WsSendInfo();
        info.type = type;
        info.to_id = String.valueOf(bob.id);
        info.text = "hi Bob";
        info.reqCount = 1;
        // The server echoes reqId back as _id, which ties the acknowledgement to this request.
        info.reqId = reqId;
        WsManagerNew.getInstance().sendReq(info, new ICallback() {
            @Override
            public void onSuccess(Object o) {
                result[0] = o;
            }

            @Override
            public void onFail(WsSendInfo sendInfo, String msg) {
                result[1] = msg;
            }
        }, timeoutMs);
        return info;
    }

    @Test
    public void chatIsAcknowledgedWithIdAndReqId() throws Exception {
        // With a 10 s timeout, only an acknowledgement can end the wait in time.
        send("chat", 4242L, 10_000);
        waitFor(() -> result[0] != null || result[1] != null);
        JSONObject ack = new JSONObject(String.valueOf(result[0]));
        // The acknowledgement echoes the reqId as _id and carries the id of the stored message.
        assertEquals(4242L, ack.getLong("_id"));
        synchronized (s.store) {
            assertEquals(1, s.store.ws.messages.msgs.size());
            assertEquals(s.store.ws.messages.msgs.get(0).id, ack.getInt("id"));
            assertEquals("hi Bob", s.store.ws.messages.msgs.get(0).text);
        }
    }

    @Test
    public void noAcknowledgementFailsWithError() throws Exception {
        // Nothing comes back, so the 500 ms timeout fires onFail with the message "error".
        send("no_such_type", 7L, 500); // the server answers no such frame
        waitFor(() -> result[1] != null);
        assertEquals("error", result[1]);

        // Cleared so the next wait does not see the first failure.
        result[1] = null;
        s.stop();
        // Waits until the client notices the server is gone before it sends again.
        waitFor(() -> !WsManagerNew.getInstance().mSocketClient.isOpen());
        send("chat", 8L, 10_000); // not connected: fails at once
        waitFor(() -> result[1] != null);
        assertEquals("error", result[1]);
    }

    @Test
    public void relayedMessageArrivesAsMessagedetail() throws Exception {
        WebSocket bobApp = new OkHttpClient().newWebSocket(
                new Request.Builder().url(url + "ws?token=" + bobToken).build(), new WebSocketListener() { });
        bobApp.send("{\"type\":\"chat\",\"to_id\":\"" + ann.id + "\",\"text\":\"hello Ann\",\"_id\":9}");
        // Waits for both broadcasts and for an unread count of exactly 1.
        waitFor(() -> last("messagedetail") != null && last("message_unread_cnt") != null
                && last("message_unread_cnt").getIntExtra("cnt", 0) == 1);
        bobApp.close(1000, null);
        Intent got = last("messagedetail");
        assertEquals(bob.id, got.getIntExtra("from_id", 0));
        assertTrue(got.getIntExtra("message_id", 0) > 0);
        assertTrue(got.getLongExtra("time", 0) > 0);
        assertEquals("hello Ann", got.getStringExtra("content"));
    }
}
