package com.velberel.dating.server;

import com.velberel.dating.model.AppVersion;
import com.velberel.dating.model.LikeInfo;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.model.UserInfoList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Replacement backend, discovery and people: search, nearby, online and verified lists, profiles, likes, views, blocks, reports, version check. */
class PeopleApi {

    private final Store store;

    PeopleApi(StubServer server) {
        store = server.store;
        store.ws.onConnect(u -> counts(u.id));
        server.route("GET v1/check_version", r -> {
            r.me();
            int version;
            try {
                version = Integer.parseInt(r.headers.get("X-APP-VERSION").trim());
            } catch (RuntimeException e) {
                version = 0;
            }
            AppVersion v = new AppVersion();
            v.can_use = version >= store.minAppVersion ? 1 : 0;
            v.new_version = String.valueOf(store.minAppVersion);
            v.version_message = v.can_use == 1 ? "" : "Please update to the latest version";
            return v;
        });
        server.route("GET v4/user/search", this::search);
        server.route("GET v1/user/vicinity", this::vicinity);
        server.route("GET v4/user/video", r -> {
            Store.User me = r.me();
            List<Store.User> all = store.visibleTo(me);
            all.sort(Comparator.comparing((Store.User u) -> !store.ws.isOnline(u.id)).thenComparing(u -> -u.id));
            return store.list(all, me, r, 30);
        });
        server.route("GET v3/user/verifieds", r -> {
            Store.User me = r.me();
            List<Store.User> all = new ArrayList<>();
            for (Store.User u : store.visibleTo(me)) {
                if (u.verified == 1) {
                    all.add(u);
                }
            }
            all.sort(Comparator.comparing((Store.User u) -> -u.verifiedTime).thenComparing(u -> -u.id));
            return store.list(all, me, r, 30);
        });
        server.route("GET v1/user/info", r -> {
            Store.User me = r.me();
            Store.User u = store.users.get(r.num("user_id"));
            if (u == null || store.find(store.blocks, u.id, me.id) != null) {
                throw new StubServer.ApiError(404, "This user does not exist");
            }
            if (u.id != me.id) {
                Store.Mark old = store.find(store.views, me.id, u.id);
                store.views.remove(old);
                store.mark(store.views, me.id, u.id);
                counts(u.id);
            }
            return store.info(u, me);
        });
        server.route("GET v2/user/profile", r -> {
            Store.User me = r.me();
            UserInfo i = store.self(me);
            i.like_list = strip(store.likes, me, true, false);
            i.like_me_list = strip(store.likes, me, false, true);
            i.contacted_list = strip(store.contacts, me, true, true);
            i.video_chat_list = strip(store.videoChats, me, true, true);
            return i;
        });
        server.route("GET v1/act/like", r -> {
            Store.User me = r.me();
            Store.User u = other(r, me);
            if (store.find(store.likes, me.id, u.id) != null) {
                throw new StubServer.ApiError(409, "You already winked at this member");
            }
            store.mark(store.likes, me.id, u.id);
            counts(u.id);
            LikeInfo l = new LikeInfo();
            for (Store.Mark m : store.likes) {
                l.num += m.from == me.id ? 1 : 0;
            }
            return l;
        });
        server.route("GET v1/act/like_me_list", r -> marks(store.likes, r, false, true));
        server.route("GET v1/act/like_list", r -> marks(store.likes, r, true, false));
        server.route("GET v1/user/viewme_list", r -> marks(store.views, r, false, true));
        server.route("GET v1/act/block_list", r -> marks(store.blocks, r, true, false));
        server.route("GET v1/act/hide_like", r -> {
            Store.Mark m = store.find(store.likes, r.me().id, r.num("to_id"));
            if (m != null) {
                m.hiddenByFrom = true;
            }
            return null;
        });
        server.route("GET v1/act/hide_like_me", r -> {
            Store.User me = r.me();
            Store.Mark m = store.find(store.likes, r.num("to_id"), me.id);
            if (m != null) {
                m.hiddenByTo = true;
                counts(me.id);
            }
            return null;
        });
        server.route("GET v1/act/block", r -> {
            Store.User me = r.me();
            Store.User u = other(r, me);
            store.mark(store.blocks, me.id, u.id);
            counts(me.id);
            counts(u.id);
            return null;
        });
        server.route("GET v1/act/unblock", r -> {
            Store.User me = r.me();
            if (store.blocks.remove(store.find(store.blocks, me.id, r.num("to_id")))) {
                counts(me.id);
                counts(r.num("to_id"));
            }
            return null;
        });
        server.route("POST v1/act/report", r -> {
            Store.User me = r.me();
            store.reports.add(new String[] {"user", "" + me.id, "" + other(r, me).id, r.str("content")});
            return null;
        });
    }

    /** The user named by to_id, not the caller. */
    private Store.User other(Req r, Store.User me) {
        Store.User u = store.users.get(r.num("to_id"));
        if (u == null || u.id == me.id) {
            throw new StubServer.ApiError(404, "This user does not exist");
        }
        return u;
    }

    /** Pushes a user's like and view badge counts. */
    private void counts(int userId) {
        store.ws.pushCount(userId, "like_unread_cnt", unseen(store.likes, userId));
        store.ws.pushCount(userId, "view_unviewed_cnt", unseen(store.views, userId));
    }

    /** Marks to a user not yet seen, not hidden by them, from users not blocked either way. */
    private int unseen(List<Store.Mark> marks, int userId) {
        int n = 0;
        for (Store.Mark m : marks) {
            if (m.to == userId && !m.seen && !m.hiddenByTo && !store.blockedEitherWay(m.from, m.to)) {
                n++;
            }
        }
        return n;
    }

    private UserInfoList search(Req r) {
        Store.User me = r.me();
        int min = r.num("age_min"), max = r.num("age_max") > 0 ? r.num("age_max") : 999;
        List<Store.User> all = new ArrayList<>();
        for (Store.User u : store.visibleTo(me)) {
            int age = Store.age(u.birth);
            if ((r.num("gender") == 0 || u.gender == r.num("gender"))
                    && (r.num("orientation") == 0 || u.orientation == r.num("orientation"))
                    && age >= min && age <= max && place(r.str("country_id"), u.countryId)
                    && place(r.str("state_id"), u.stateId) && place(r.str("city_id"), u.cityId)) {
                all.add(u);
            }
        }
        all.sort(Comparator.comparing((Store.User u) -> !store.ws.isOnline(u.id)).thenComparing(u -> -u.id));
        return store.list(all, me, r, 30);
    }

    /** A place filter: "" or "0" is anywhere. */
    private static boolean place(String wanted, String id) {
        return wanted.isEmpty() || wanted.equals("0") || wanted.equals(id);
    }

    /** Members with a position, nearest to mine first, with the distance text. */
    private UserInfoList vicinity(Req r) {
        Store.User me = r.me();
        List<Store.User> all = new ArrayList<>();
        if (me.lat != null && me.lon != null) {
            for (Store.User u : store.visibleTo(me)) {
                if (u.lat != null && u.lon != null) {
                    all.add(u);
                }
            }
        }
        all.sort(Comparator.comparingDouble(u -> Store.km(me, u)));
        UserInfoList l = store.list(all, me, r, 30);
        for (UserInfo i : l.users) {
            double d = Store.km(me, store.users.get(i.user_id));
            i.distance = d < 1 ? "< 1 km" : String.format(Locale.US, "%.1f km", d);
        }
        return l;
    }

    /** The caller's marks (Store.mine), one page; the marks to the caller on it are then seen. */
    private UserInfoList marks(List<Store.Mark> marks, Req r, boolean mine, boolean toMe) {
        Store.User me = r.me();
        List<Store.Mark> all = store.mine(marks, me, mine, toMe);
        UserInfoList l = new UserInfoList();
        l.total = all.size();
        l.users = new ArrayList<>();
        boolean changed = false;
        for (Store.Mark m : Store.page(all, r, 50)) {
            UserInfo i = store.info(store.users.get(m.from == me.id ? m.to : m.from), me);
            i.is_viewed = m.seen ? 1 : 0;
            i.like_time = m.time;
            l.users.add(i);
            if (m.to == me.id && !m.seen) {
                m.seen = changed = true;
            }
        }
        if (changed) {
            counts(me.id);
        }
        l.page = Math.max(1, r.num("page"));
        l.per_page = r.num("per_page") > 0 ? r.num("per_page") : 50;
        return l;
    }

    /** The latest ten users of a profile strip. */
    private List<UserInfo> strip(List<Store.Mark> marks, Store.User me, boolean mine, boolean toMe) {
        List<UserInfo> list = new ArrayList<>();
        for (Store.Mark m : store.mine(marks, me, mine, toMe)) {
            if (list.size() < 10) {
                list.add(store.info(store.users.get(m.from == me.id ? m.to : m.from), me));
            }
        }
        return list;
    }
}
