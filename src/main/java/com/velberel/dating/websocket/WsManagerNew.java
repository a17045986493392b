/*
 * Owns the app's single websocket connection and the request and acknowledgement bookkeeping built
 * on it. connect builds the address from the API base url and the stored token, and replaces
 * mSocketClient with a new Client whenever the address changes. Frames arriving on the socket
 * thread are posted to the main thread, where they either complete a waiting sendReq through the
 * pending map or become app broadcasts. sendReq registers a Pending with a main-thread timeout
 * before sending; whichever of the acknowledgement, the timeout or disconnect removes it from the
 * map first is the only one that calls the callback.
 */
package com.velberel.dating.websocket;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.velberel.dating.AchatApplication;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.model.VideoChatInfo;
import com.velberel.dating.net.ApiClient;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * The app's websocket: <server address with ws/wss>/ws?token=<token>. Each frame is one JSON object with "type".
 * App -> server: WsSendInfo.createSendInfo(), e.g. {"type":"chat","to_id":"12","text":"hi","_id":reqId,"reqCount":1},
 *   {"type":"begin_video","to_id":"12"}, {"type":"ag_hang_up","video_chat_id":"v1","is_ag_connect":2}.
 * Server -> app: {"type":"ack","_id":reqId,"id":msgId} or {"type":"ack","_id":reqId,"error":"text"} answers sendReq;
 *   {"type":"chat","id","from_id","to_id","text","time"} becomes messagedetail (from_id, message_id, time, content)
 *   and refreshmessage; any other type T becomes the broadcast com.velberel.dating.T with the other fields as extras
 *   (numbers int, "time" long, strings String; "model" a UserInfo for video_invite, else a VideoChatInfo).
 */
public class WsManagerNew {

    private static final String ACTION = "com.velberel.dating.";
    private static WsManagerNew instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps reqId to the waiting request. It is used from the caller's thread, the main thread and
     * disconnect, so every access locks on the map itself.
     */
    private final Map<Long, Pending> pending = new HashMap<>();
    private final Gson gson = new Gson();

    /** The socket; never null (an unconnected one until init), so send can always be called. */
    public Client mSocketClient = new Client(URI.create("ws://127.0.0.1/"), false);

    /**
     * Everything a sendReq needs to finish: the frame to pass to onFail, the callback, and the
     * timeout runnable to cancel once an answer comes.
     */
    private static class Pending {
        WsSendInfo info;
        ICallback callback;
        Runnable timeout;
    }

    public class Client extends WebSocketClient {
        /**
         * live marks a socket built by connect; the placeholder has false, so the first connect
         * always replaces it.
         */
        final boolean live;
        /**
         * Set before close when this socket is given up. It is volatile because the socket's own
         * thread reads it in onOpen and onMessage.
         */
        volatile boolean stopped;

        Client(URI uri, boolean live) {
            super(uri);
            this.live = live;
        }

        /** Drops the frame when the socket is not open. */
        @Override
        public void send(String text) {
            if (isOpen()) {
                try {
                    // The socket can close between isOpen and send; the exception is swallowed and
                    // the frame is lost, so a sendReq then ends through its timeout.
                    super.send(text);
                } catch (RuntimeException ignored) {
                }
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (stopped) {
                // A handshake that finishes after disconnect or replacement closes the socket
                // instead of marking the app connected.
                close();
            } else {
                setConnected(true);
            }
        }

        @Override
        public void onMessage(final String text) {
            if (stopped) {
                return; // disconnected: late frames are dropped
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    received(text);
                }
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // A replaced socket that closes late must not clear the flag that the current socket
            // set.
            if (this == mSocketClient) {
                setConnected(false);
            }
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    public static synchronized WsManagerNew getInstance() {
        if (instance == null) {
            instance = new WsManagerNew();
        }
        return instance;
    }

    public void init() {
        connect();
    }

    /** Connects unless connected or connecting, or without a stored token. */
    public void reconnect() {
        connect();
    }

    private synchronized void connect() {
        Client c = mSocketClient;
        // Mode 0 is MODE_PRIVATE; the token is the one MarketUtils stores in the same "setting"
        // file.
        String token = context().getSharedPreferences("setting", 0).getString("token", "");
        if (TextUtils.isEmpty(token)) {
            return;
        }
        String base = ApiClient.getBaseUrl();
        // replaceFirst turns a leading http into ws, so https becomes wss. A slash is added only
        // when the base lacks one, and the token is URL-encoded.
        String url = base.replaceFirst("^http", "ws") + (base.endsWith("/") ? "" : "/") + "ws?token=" + Uri.encode(token);
        // An open or still-connecting live socket is kept if its address has not changed. A closed
        // or failed socket, or the placeholder, is always replaced.
        if (c.live && !c.stopped && (c.isOpen() || c.getReadyState() == ReadyState.NOT_YET_CONNECTED)) {
            if (c.getURI().toString().equals(url)) {
                return;
            }
            c.stopped = true; // another server or user: replace the socket
            c.close();
        }
        // A new Client is needed because each WebSocketClient connects only once; connect runs the
        // handshake on the library's own thread.
        mSocketClient = new Client(URI.create(url), true);
        mSocketClient.connect();
    }

    /** Closes the socket and fails the waiting requests with "error". */
    public synchronized void disconnect() {
        // Marking the socket stopped first makes a handshake that finishes later close itself, and
        // drops frames still on their way.
        mSocketClient.stopped = true;
        mSocketClient.close();
        setConnected(false);
        final List<Pending> failed;
        // Copying and clearing the map under its lock means a racing acknowledgement or timeout
        // finds nothing, so no request is answered twice.
        synchronized (pending) {
            failed = new ArrayList<>(pending.values());
            pending.clear();
        }
        for (Pending p : failed) {
            main.removeCallbacks(p.timeout);
            // Posting keeps the failures on the main thread, and outside this synchronized method.
            failLater(p.info, p.callback);
        }
    }

    /** Sends a frame with a reqId and calls back on the main thread with its acknowledgement, or "error" after timeoutMs. */
    public void sendReq(final WsSendInfo info, final ICallback callback, long timeoutMs) {
        // Without an open socket the request fails at once, but still asynchronously on the main
        // thread, so callers always get the same kind of answer.
        if (!mSocketClient.isOpen()) {
            failLater(info, callback);
            return;
        }
        final Pending p = new Pending();
        p.info = info;
        p.callback = callback;
        p.timeout = new Runnable() {
            @Override
            public void run() {
                boolean mine;
                synchronized (pending) {
                    // The two-argument remove takes out only this exact Pending, so a newer
                    // request with the same reqId is left alone.
                    mine = pending.remove(info.reqId, p);
                }
                if (mine) {
                    callback.onFail(info, "error");
                }
            }
        };
        synchronized (pending) {
            // The entry and its timer are in place before the frame goes out, so even a very fast
            // acknowledgement finds its request.
            pending.put(info.reqId, p);
        }
        // The acknowledgement or disconnect cancels this timer; if it fires first, the request
        // fails with "error".
        main.postDelayed(p.timeout, timeoutMs);
        mSocketClient.send(info.createSendInfo());
    }

    private void failLater(final WsSendInfo info, final ICallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onFail(info, "error");
            }
        });
    }

    private void setConnected(boolean connected) {
        // With no application instance the flag is simply not updated.
        if (AchatApplication.getInstance() != null) {
            AchatApplication.getInstance().websocket_is_connect = connected;
        }
    }

    private static Context context() {
        return AchatApplication.getGlobalContext();
    }

    /** A frame from the server, on the main thread. */
    private void received(String text) {
        JsonObject o;
        try {
            // Frames that are not a JSON object are ignored.
            o = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String type = o.has("type") ? o.get("type").getAsString() : "";
        if (type.equals("ack")) {
            Pending p;
            synchronized (pending) {
                // An unknown or already timed-out reqId gives null and the ack is ignored, so a
                // late answer never calls back a second time.
                p = pending.remove(o.get("_id").getAsLong());
            }
            if (p != null) {
                main.removeCallbacks(p.timeout);
                if (o.has("error")) {
                    p.callback.onFail(p.info, o.get("error").getAsString());
                } else {
                    // Success passes the whole frame text, not the parsed object, so the callback
                    // must parse it again to read "id".
                    p.callback.onSuccess(text);
                }
            }
            return;
        }
        Intent intent = new Intent();
        if (type.equals("chat")) {
            intent.setAction(ACTION + "messagedetail");
            // chat frames are reshaped into messagedetail with renamed extras instead of the
            // generic copy below, and are followed by a refreshmessage broadcast with no extras.
            intent.putExtra("from_id", o.get("from_id").getAsInt());
            intent.putExtra("message_id", o.get("id").getAsInt());
            intent.putExtra("time", o.get("time").getAsLong());
            intent.putExtra("content", o.get("text").getAsString());
            context().sendBroadcast(intent);
            context().sendBroadcast(new Intent(ACTION + "refreshmessage"));
            return;
        }
        intent.setAction(ACTION + type);
        // Every primitive field except type becomes an extra. Null values, arrays and objects
        // other than model are skipped.
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String key = e.getKey();
            JsonElement v = e.getValue();
            if (key.equals("model") && v.isJsonObject()) {
                Class<?> cls = type.equals("video_invite") ? UserInfo.class : VideoChatInfo.class;
                intent.putExtra(key, (Serializable) gson.fromJson(v, cls));
            } else if (!key.equals("type") && v.isJsonPrimitive()) {
                JsonPrimitive pv = v.getAsJsonPrimitive();
                // Only a numeric time becomes a long; all other numbers are put as int, so
                // receivers must read them with getIntExtra.
                if (pv.isNumber() && key.equals("time")) {
                    intent.putExtra(key, pv.getAsLong());
                } else if (pv.isNumber()) {
                    intent.putExtra(key, pv.getAsInt());
                } else {
                    intent.putExtra(key, pv.getAsString());
                }
            }
        }
        if (type.equals("videochat_wait")) {
            // The current video chat id is tracked here before the broadcast goes out:
            // videochat_wait sets it from the frame's id string, ag_join_room from its model's id,
            // and videochat_leave_room clears it.
            AchatApplication.getInstance().setVideoChatId(intent.getStringExtra("id"));
        } else if (type.equals("ag_join_room")) {
            AchatApplication.getInstance().setVideoChatId(((VideoChatInfo) intent.getSerializableExtra("model")).id);
        } else if (type.equals("videochat_leave_room")) {
            AchatApplication.getInstance().setVideoChatId("");
        }
        context().sendBroadcast(intent);
    }
}
