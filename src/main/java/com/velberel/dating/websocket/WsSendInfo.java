/*
 * Builds the JSON text of one outgoing websocket frame from public fields the caller sets. Null
 * strings are left out, "_id" and reqCount go in only when reqId is nonzero, and is_ag_connect
 * goes in only for the ag_hang_up type.
 */
package com.velberel.dating.websocket;

import com.google.gson.JsonObject;

/** One frame the app sends over the websocket (format: see WsManagerNew). */
public class WsSendInfo {

    public String type;
    public String to_id;
    public String text;
    public int reqCount;
    public long reqId;
    public String video_chat_id;
    public int is_ag_connect;

    /** The frame as JSON: type, the set strings, "_id" = reqId and reqCount when set, is_ag_connect for ag_hang_up. */
    public String createSendInfo() {
        JsonObject o = new JsonObject();
        put(o, "type", type);
        put(o, "to_id", to_id);
        put(o, "text", text);
        put(o, "video_chat_id", video_chat_id);
        // A zero reqId means the frame is not tracked, so a frame with reqId 0 and reqCount 3
        // carries neither field.
        if (reqId != 0) {
            o.addProperty("_id", reqId);
            o.addProperty("reqCount", reqCount);
        }
        if ("ag_hang_up".equals(type)) {
            o.addProperty("is_ag_connect", is_ag_connect);
        }
        return o.toString();
    }

    private static void put(JsonObject o, String key, String value) {
        if (value != null) {
            o.addProperty(key, value);
        }
    }
}
