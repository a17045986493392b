package com.velberel.dating.server;

import com.google.gson.JsonObject;
import com.velberel.dating.model.VideoChatInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Replacement backend, video chat: the call signalling over the websocket and the HTTP part (refusals, call
 * partners). begin_video(A to B) starts a call at once: A is the caller ("from") and pays B's price per minute,
 * B ("to") picks up. Agora flow: ag_join_room to both, ag_pick_up gives the caller ag_start_video. Old flow
 * (agoraFlow = false, video.flow=legacy): videochat_wait to both, pick_up gives both videochat_join_room. A minute is billed on
 * each ping of the caller (the app pings at once, then every 60 s). A hang-up, refusal or lack of points ends the
 * call for both (videochat_leave_room to each). An invitation (invite) is answered by the invitee's begin_video,
 * so the invitee pays the inviter's price, as the price dialog shows; refuse_video tells the inviter.
 */
public class VideoApi {

    public static class Call {
        public String id, channel;
        public Store.User caller, callee;
        public int price;
        public boolean started, ended;
    }

    private final Store store;
    public final List<Call> calls = new ArrayList<>();
    /** pending invitations, as "inviterId:inviteeId" */
    public final Set<String> invites = new HashSet<>();
    /**
     * true: the ag_ flow (ActivityNewVideoChat); false: the old one (ActivityVideoConnect, ActivityVideoChat),
     * chosen when the server starts with the Java system property video.flow=legacy
     */
    public boolean agoraFlow = !"legacy".equals(System.getProperty("video.flow"));

    VideoApi(StubServer server) {
        store = server.store;
        store.ws.video = this;
        store.ws.on("begin_video", this::begin);
        // another member's app invites a user ({"type":"video_invite","to_id":…}); this app never sends it
        store.ws.on("video_invite", (u, f) -> {
            Store.User invitee = store.users.get(WsHub.num(f, "to_id"));
            if (invitee != null) {
                invite(u, invitee);
            }
        });
        store.ws.on("ag_pick_up", (u, f) -> pickUp(u, f, true));
        store.ws.on("pick_up", (u, f) -> pickUp(u, f, false));
        store.ws.on("ag_hang_up", this::hangUp);
        store.ws.on("hang_up", this::hangUp);
        store.ws.on("ag_ping_video", this::ping);
        store.ws.on("ping_video", this::ping);
        store.ws.onGone(u -> {
            Call c = busy(u.id);
            if (c != null) {
                end(c);
            }
        });
        server.route("GET v1/user/refuse_video", r -> {
            Store.User me = r.me();
            Store.User inviter = store.users.get(r.num("user_id"));
            if (inviter == null) {
                throw new StubServer.ApiError(404, "This user does not exist");
            }
            if (invites.remove(inviter.id + ":" + me.id)) {
                error(inviter, me.nickname + " declined your video chat invitation");
            }
            return null;
        });
        server.route("GET v1/act/video_chat_list", r -> {
            Store.User me = r.me();
            List<Store.User> all = new ArrayList<>();
            for (Store.Mark m : store.mine(store.videoChats, me, true, true)) {
                all.add(store.users.get(m.from == me.id ? m.to : m.from));
            }
            return store.list(all, me, r, 20);
        });
        server.route("GET v1/act/delete_video_chat", r -> {
            Store.User me = r.me();
            for (Store.Mark m : store.videoChats) {
                if (m.from == me.id && m.to == r.num("to_id")) {
                    m.hiddenByFrom = true;
                } else if (m.to == me.id && m.from == r.num("to_id")) {
                    m.hiddenByTo = true;
                }
            }
            return null;
        });
    }

    /** An invitation: the invitee gets video_invite with the inviter (points = the inviter's price). */
    public void invite(Store.User inviter, Store.User invitee) {
        invites.add(inviter.id + ":" + invitee.id);
        JsonObject f = WsHub.frame("video_invite");
        f.add("model", StubServer.GSON.toJsonTree(store.info(inviter, invitee)));
        store.ws.push(invitee.id, f);
    }

    /** The call a user is in, or null. */
    public Call busy(int userId) {
        for (Call c : calls) {
            if (!c.ended && (c.caller.id == userId || c.callee.id == userId)) {
                return c;
            }
        }
        return null;
    }

    private Call call(Store.User u, JsonObject f) {
        String id = WsHub.str(f, "video_chat_id");
        for (Call c : calls) {
            if (c.id.equals(id) && !c.ended && (c.caller.id == u.id || c.callee.id == u.id)) {
                return c;
            }
        }
        return null;
    }

    private void error(Store.User u, String text) {
        JsonObject f = WsHub.frame("videochat_error");
        f.addProperty("error", text);
        store.ws.push(u.id, f);
    }

    private void begin(Store.User a, JsonObject f) {
        Store.User b = store.users.get(WsHub.num(f, "to_id"));
        if (b == null || b.id == a.id || b.status != 0) {
            error(a, "This user is not available");
        } else if (store.blockedEitherWay(a.id, b.id)) {
            error(a, "You cannot video chat with this user");
        } else if (!store.ws.isOnline(b.id)) {
            error(a, b.nickname + " is offline now");
        } else if (busy(a.id) != null || busy(b.id) != null) {
            error(a, b.nickname + " is busy now, please try again later");
        } else if (a.points < b.price) {
            store.ws.push(a.id, WsHub.frame("videochat_insufficient_balance"));
        } else {
            invites.remove(b.id + ":" + a.id);
            Call c = new Call();
            c.id = "vc" + (calls.size() + 1);
            c.channel = "room_" + c.id;
            c.caller = a;
            c.callee = b;
            c.price = b.price;
            calls.add(c);
            room(c, a, b, "from");
            room(c, b, a, "to");
        }
    }

    /** Tells one side of a new call about it and its partner. */
    private void room(Call c, Store.User to, Store.User other, String side) {
        JsonObject f;
        if (agoraFlow) {
            VideoChatInfo v = new VideoChatInfo();
            v.id = c.id;
            v.chat_name = c.channel;
            v.chat_token = "";
            v.user_id = other.id;
            v.nickname = other.nickname;
            v.photo_url = other.photos.isEmpty() ? "" : other.photos.get(0);
            v.side = side;
            f = WsHub.frame("ag_join_room");
            f.add("model", StubServer.GSON.toJsonTree(v));
        } else {
            f = WsHub.frame("videochat_wait");
            f.addProperty("id", c.id);
            f.addProperty("side", side);
            f.addProperty("user_id", other.id);
            f.addProperty("nickname", other.nickname);
            f.addProperty("photo_url", other.photos.isEmpty() ? "" : other.photos.get(0));
        }
        store.ws.push(to.id, f);
    }

    private void pickUp(Store.User u, JsonObject f, boolean agora) {
        Call c = call(u, f);
        if (c == null || c.started || c.callee.id != u.id) {
            return;
        }
        c.started = true;
        store.mark(store.videoChats, c.caller.id, c.callee.id);
        if (agora) {
            JsonObject s = WsHub.frame("ag_start_video");
            s.addProperty("video_chat_id", c.id);
            store.ws.push(c.caller.id, s);
        } else {
            JsonObject j = WsHub.frame("videochat_join_room");
            j.addProperty("id", c.id);
            j.addProperty("name", c.channel);
            j.addProperty("token", "");
            store.ws.push(c.caller.id, j);
            store.ws.push(c.callee.id, j);
        }
    }

    /** Bills the caller one minute; out of points, the call ends for both. */
    private void ping(Store.User u, JsonObject f) {
        Call c = call(u, f);
        if (c == null || !c.started || c.caller.id != u.id) {
            return;
        }
        if (c.caller.points < c.price) {
            end(c);
            store.ws.push(c.caller.id, WsHub.frame("videochat_insufficient_balance"));
        } else {
            c.caller.points -= c.price;
        }
    }

    private void hangUp(Store.User u, JsonObject f) {
        Call c = call(u, f);
        if (c != null) {
            end(c);
        }
    }

    /**
     * Ends a call and tells both sides (videochat_leave_room), the one who hung up too: that clears its app's
     * chat id, which the old flow's screens never clear themselves.
     */
    private void end(Call c) {
        c.ended = true;
        JsonObject f = WsHub.frame("videochat_leave_room");
        f.addProperty("video_chat_id", c.id);
        store.ws.push(c.caller.id, f);
        store.ws.push(c.callee.id, f);
    }
}
