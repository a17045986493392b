package com.velberel.dating.server;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

/**
 * The websocket side of the replacement backend: one socket per signed-in app ("/ws?token="),
 * JSON frames with a "type" in both directions.
 */
public class WsHub {

    private final Store store;
    private final Map<Integer, WebSocket> sockets = new HashMap<>();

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
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                synchronized (store) {
                    received(u, StubServer.GSON.fromJson(text, JsonObject.class));
                }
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
            sockets.remove(u.id, webSocket);
        }
    }

    /** A frame from a user's app. */
    void received(Store.User from, JsonObject frame) {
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
