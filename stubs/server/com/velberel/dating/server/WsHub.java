package com.velberel.dating.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

/**
 * The websocket side of the replacement backend: one socket per signed-in app ("/ws?token="),
 * JSON frames with a "type" in both directions (the format is described atop the app's WsManagerNew).
 * The *Api classes register what they do with each frame type (on) and on each connect and disconnect.
 */
public class WsHub {

    private final Store store;
    private final Map<Integer, WebSocket> sockets = new HashMap<>();
    private final Map<String, BiConsumer<Store.User, JsonObject>> handlers = new HashMap<>();
    private final List<Consumer<Store.User>> connected = new ArrayList<>();
    private final List<Consumer<Store.User>> gone = new ArrayList<>();
    /** the message and video parts, for tests (e.g. video.calls) */
    public MessageApi messages;
    public VideoApi video;

    WsHub(Store store) {
        this.store = store;
    }

    MockResponse upgrade(Req r) {
        final Store.User u;
        synchronized (store) {
            u = r.me();
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (store) {
                    sockets.put(u.id, webSocket);
                    for (Consumer<Store.User> c : connected) {
                        c.accept(u);
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                synchronized (store) {
                    try {
                        JsonObject frame = StubServer.GSON.fromJson(text, JsonObject.class);
                        BiConsumer<Store.User, JsonObject> h = handlers.get(str(frame, "type"));
                        if (h != null) {
                            h.accept(u, frame);
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null); // answer the app's close, which ends the connection
                gone(u, webSocket);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                gone(u, webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                gone(u, webSocket);
            }
        });
    }

    private void gone(Store.User u, WebSocket webSocket) {
        synchronized (store) {
            if (sockets.remove(u.id, webSocket)) {
                for (Consumer<Store.User> c : gone) {
                    c.accept(u);
                }
            }
        }
    }

    /** What to do with a frame of this type from a user's app (runs under the store lock). */
    public void on(String type, BiConsumer<Store.User, JsonObject> handler) {
        handlers.put(type, handler);
    }

    public void onConnect(Consumer<Store.User> c) {
        connected.add(c);
    }

    public void onGone(Consumer<Store.User> c) {
        gone.add(c);
    }

    /** A string field of a frame, "" when absent. */
    public static String str(JsonObject frame, String key) {
        return frame.has(key) && !frame.get(key).isJsonNull() ? frame.get(key).getAsString() : "";
    }

    /** A number field of a frame (also as text), 0 when absent or not a number. */
    public static int num(JsonObject frame, String key) {
        try {
            return Integer.parseInt(str(frame, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Sends {"type":type,"cnt":cnt}, e.g. like_unread_cnt, view_unviewed_cnt, notification_unviewed_cnt. */
    public void pushCount(int userId, String type, int cnt) {
        JsonObject f = frame(type);
        f.addProperty("cnt", cnt);
        push(userId, f);
    }

    public static JsonObject frame(String type) {
        JsonObject f = new JsonObject();
        f.addProperty("type", type);
        return f;
    }

    public boolean isOnline(int userId) {
        return sockets.containsKey(userId);
    }

    /** Sends a frame to a user's app when it is connected. */
    public void push(int userId, JsonObject frame) {
        WebSocket socket = sockets.get(userId);
        if (socket != null) {
            socket.send(frame.toString());
        }
    }
}
