package com.velberel.dating.server;

import com.google.gson.JsonObject;
import com.velberel.dating.model.AnonymousUserInfo;
import com.velberel.dating.model.MessageInfo;
import com.velberel.dating.model.MessageInfoList;
import com.velberel.dating.model.MessageInfoSub;
import com.velberel.dating.model.MessageInfoSubList;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.model.UserInfoList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Replacement backend, conversations and messages (chat frames over the websocket), anonymous chat. */
public class MessageApi {

    public static class Conv {
        public int id, a, b;
        public boolean anonymous;
        /** per user: last message id read, and the id up to which the user deleted the conversation */
        public final Map<Integer, Integer> read = new HashMap<>(), deleted = new HashMap<>();
    }

    public static class Msg {
        public int id, convId, from, to;
        public String text;
        public long time, reqId;
    }

    private final Store store;
    public final List<Conv> convs = new ArrayList<>();
    public final List<Msg> msgs = new ArrayList<>();
    /** anonymous matches not yet turned into a conversation, as "lowId:highId" */
    private final Set<String> matches = new HashSet<>();
    private final Random random = new Random();

    MessageApi(StubServer server) {
        store = server.store;
        store.ws.messages = this;
        server.route("GET v2/msg/list", r -> list(r.me(), false));
        server.route("GET v1/msg/anonymous_list", r -> list(r.me(), true));
        server.route("GET v2/msg/detail", this::detail);
        server.route("GET v1/msg/get_conv_id", r -> {
            Store.User me = r.me();
            Store.User other = store.users.get(r.num("user_id"));
            if (other == null || other.id == me.id) {
                throw new StubServer.ApiError(404, "This user does not exist");
            }
            return info(conv(me.id, other.id, true), me);
        });
        server.route("GET v1/msg/read", r -> {
            Store.User me = r.me();
            Conv c = mine(me, r.num("conv_id"));
            c.read.put(me.id, lastId(c));
            pushCounts(me.id);
            return null;
        });
        server.route("GET v1/msg/read_all", r -> {
            Store.User me = r.me();
            for (Conv c : convs) {
                if (c.a == me.id || c.b == me.id) {
                    c.read.put(me.id, lastId(c));
                }
            }
            pushCounts(me.id);
            return null;
        });
        server.route("GET v1/msg/delete", r -> {
            Store.User me = r.me();
            Conv c = mine(me, r.num("conv_id"));
            c.deleted.put(me.id, lastId(c));
            c.read.put(me.id, lastId(c));
            pushCounts(me.id);
            return null;
        });
        server.route("GET v1/act/anonymous", r -> {
            Store.User me = r.me();
            List<Store.User> list = store.visibleTo(me);
            if (list.isEmpty()) {
                throw new StubServer.ApiError(404, "No one is available right now, please try again later");
            }
            Store.User u = list.get(random.nextInt(list.size()));
            matches.add(key(me.id, u.id));
            AnonymousUserInfo a = new AnonymousUserInfo();
            a.user = store.info(u, me);
            return a;
        });
        store.ws.on("chat", this::chat);
        store.ws.onConnect(u -> pushCounts(u.id));
    }

    private static String key(int x, int y) {
        return Math.min(x, y) + ":" + Math.max(x, y);
    }

    /** The conversation of two users; created (anonymous after a match) when asked. */
    public Conv conv(int x, int y, boolean create) {
        for (Conv c : convs) {
            if (c.a == x && c.b == y || c.a == y && c.b == x) {
                return c;
            }
        }
        if (!create) {
            return null;
        }
        Conv c = new Conv();
        c.id = convs.size() + 1;
        c.a = x;
        c.b = y;
        c.anonymous = matches.remove(key(x, y));
        convs.add(c);
        return c;
    }

    private Conv mine(Store.User me, int convId) {
        for (Conv c : convs) {
            if (c.id == convId && (c.a == me.id || c.b == me.id)) {
                return c;
            }
        }
        throw new StubServer.ApiError(404, "This conversation does not exist");
    }

    /** Messages of a conversation the user has not deleted, oldest first. */
    private List<Msg> visible(Conv c, int userId) {
        int from = c.deleted.getOrDefault(userId, 0);
        List<Msg> list = new ArrayList<>();
        for (Msg m : msgs) {
            if (m.convId == c.id && m.id > from) {
                list.add(m);
            }
        }
        return list;
    }

    private int lastId(Conv c) {
        int id = 0;
        for (Msg m : msgs) {
            if (m.convId == c.id) {
                id = m.id;
            }
        }
        return id;
    }

    private int unread(Conv c, int userId) {
        int n = 0;
        for (Msg m : visible(c, userId)) {
            if (m.to == userId && m.id > c.read.getOrDefault(userId, 0)) {
                n++;
            }
        }
        return n;
    }

    /** Unread messages of a user in its normal (or anonymous) conversations. */
    public int unread(int userId, boolean anonymous) {
        int n = 0;
        for (Conv c : convs) {
            if ((c.a == userId || c.b == userId) && c.anonymous == anonymous) {
                n += unread(c, userId);
            }
        }
        return n;
    }

    private void pushCounts(int userId) {
        store.ws.pushCount(userId, "message_unread_cnt", unread(userId, false));
        store.ws.pushCount(userId, "chat_unread_ano_msg", unread(userId, true));
    }

    private MessageInfoSub sub(Msg m, int viewer) {
        MessageInfoSub s = new MessageInfoSub();
        s.id = m.id;
        s.conv_id = m.convId;
        s.user_id = m.from == viewer ? m.to : m.from;
        s.from_id = m.from;
        s.to_id = m.to;
        s.message = m.text;
        s.type = m.from == viewer ? 1 : 2;
        s.addtime = "";
        s.state = 1;
        s.time = m.time;
        return s;
    }

    private MessageInfo info(Conv c, Store.User me) {
        Store.User other = store.users.get(c.a == me.id ? c.b : c.a);
        UserInfo u = store.info(other, me);
        MessageInfo i = new MessageInfo();
        i.conv_id = c.id;
        i.with = new MessageInfo.FromUser();
        i.with.user_id = u.user_id;
        i.with.age = u.age;
        i.with.gender = u.gender;
        i.with.photo_url = u.photo_url;
        i.with.nickname = u.nickname;
        i.with.verified = u.verified;
        i.with.is_vip = u.is_vip;
        i.with.is_blocked = u.is_blocked;
        i.with.status = u.status;
        List<Msg> list = visible(c, me.id);
        for (Msg m : list) {
            if (m.from == other.id) {
                i.with.is_other_side_sent = 1;
                i.is_msg_replied = 1;
            }
        }
        i.last_message = list.isEmpty() ? null : sub(list.get(list.size() - 1), me.id);
        i.unread_cnt = unread(c, me.id);
        return i;
    }

    private MessageInfoList list(Store.User me, boolean anonymous) {
        MessageInfoList l = new MessageInfoList();
        l.list = new ArrayList<>();
        for (Conv c : convs) {
            if ((c.a == me.id || c.b == me.id) && c.anonymous == anonymous && !visible(c, me.id).isEmpty()) {
                l.list.add(info(c, me));
            }
        }
        l.list.sort((x, y) -> Long.compare(y.last_message.id, x.last_message.id));
        l.total = l.list.size();
        l.viewme = recent(store.views, me);
        l.likeme = recent(store.likes, me);
        return l;
    }

    /** The latest three users who viewed (or liked) a user; total = all of them. */
    private UserInfoList recent(List<Store.Mark> marks, Store.User me) {
        List<Store.Mark> all = store.mine(marks, me, false, true);
        UserInfoList l = new UserInfoList();
        l.users = new ArrayList<>();
        for (Store.Mark m : all.subList(0, Math.min(3, all.size()))) {
            UserInfo i = store.info(store.users.get(m.from), me);
            i.is_viewed = m.seen ? 1 : 0;
            l.users.add(i);
        }
        l.total = all.size();
        l.page = 1;
        l.per_page = 3;
        return l;
    }

    private MessageInfoSubList detail(Req r) {
        Store.User me = r.me();
        Conv c = conv(me.id, r.num("with_id"), false);
        MessageInfoSubList l = new MessageInfoSubList();
        l.list = new ArrayList<>();
        if (c != null) {
            l.conv_id = c.id;
            for (Msg m : visible(c, me.id)) {
                if (m.id > r.num("min_id")) {
                    l.list.add(sub(m, me.id));
                }
            }
        }
        l.total = l.list.size();
        return l;
    }

    /** A chat frame: store, acknowledge the sender, deliver to the recipient, push the recipient's counts. */
    private void chat(Store.User from, JsonObject f) {
        long reqId = f.has("_id") ? f.get("_id").getAsLong() : 0;
        JsonObject ack = WsHub.frame("ack");
        ack.addProperty("_id", reqId);
        Store.User to = store.users.get(WsHub.num(f, "to_id"));
        String text = WsHub.str(f, "text");
        Msg m = null;
        for (Msg old : msgs) {
            if (reqId != 0 && old.from == from.id && old.reqId == reqId) {
                m = old; // a resend of a message already stored
            }
        }
        if (m != null) {
            ack.addProperty("id", m.id);
        } else if (to == null || to.id == from.id || to.status != 0) {
            ack.addProperty("error", "This user is not available");
        } else if (store.blockedEitherWay(from.id, to.id)) {
            ack.addProperty("error", "You cannot send messages to this user");
        } else if (text.isEmpty()) {
            ack.addProperty("error", "The message is empty");
        } else {
            m = new Msg();
            m.id = msgs.size() + 1;
            m.convId = conv(from.id, to.id, true).id;
            m.from = from.id;
            m.to = to.id;
            m.text = text;
            m.time = Store.now();
            m.reqId = reqId;
            msgs.add(m);
            store.mark(store.contacts, from.id, to.id);
            ack.addProperty("id", m.id);
            JsonObject out = WsHub.frame("chat");
            out.addProperty("id", m.id);
            out.addProperty("conv_id", m.convId);
            out.addProperty("from_id", m.from);
            out.addProperty("to_id", m.to);
            out.addProperty("text", m.text);
            out.addProperty("time", m.time);
            out.addProperty("is_anonymous", conv(from.id, to.id, false).anonymous ? 1 : 0);
            store.ws.push(to.id, out);
            pushCounts(to.id);
        }
        store.ws.push(from.id, ack);
    }
}
