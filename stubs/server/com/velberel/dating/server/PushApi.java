package com.velberel.dating.server;

import static com.velberel.dating.server.AccountApi.check;

import com.velberel.dating.model.DefaultModel;
import com.velberel.dating.model.UserInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Replacement backend, suggested members (push) and the rating award. */
class PushApi {

    private final Store store;
    /** users already suggested to each user, so suggestions take turns */
    private final Map<Integer, Set<Integer>> shown = new HashMap<>();

    PushApi(StubServer server) {
        store = server.store;
        server.route("GET v1/push/push_user_conf", r -> {
            r.me();
            DefaultModel m = model();
            m.chat = new ArrayList<>(store.pushChat);
            return m;
        });
        server.route("GET v1/push/push_user", r -> {
            DefaultModel m = model();
            m.user = suggest(r.me(), r.num("type"));
            return m;
        });
        server.route("GET v1/act/mall_grade_award", r -> {
            Store.User u = r.me();
            check(u.canGrade == 1, 403, "You have already claimed this reward");
            u.points += 10;
            u.canGrade = 0;
            return null;
        });
    }

    private static DefaultModel model() {
        DefaultModel m = new DefaultModel();
        m.type = "";
        m.chat = new ArrayList<>();
        m.live = new ArrayList<>();
        m.vicinity = new ArrayList<>();
        m.times = new ArrayList<>();
        return m;
    }

    /**
     * One user for the caller, or null: type 1 online (video), 2 nearest with a known position,
     * 3 or none a chat partner (online first). Only users the caller's orientation looks for and
     * has not liked yet.
     */
    private UserInfo suggest(Store.User me, int type) {
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : store.visibleTo(me)) {
            boolean online = store.ws.isOnline(u.id);
            if (wanted(me, u) && store.find(store.likes, me.id, u.id) == null && (type != 1 || online)
                    && (type != 2 || me.lat != null && u.lat != null)) {
                list.add(u);
            }
        }
        if (type == 2) {
            list.sort(Comparator.comparingDouble(u -> Store.km(me, u)));
        } else {
            list.sort(Comparator.comparing((Store.User u) -> !store.ws.isOnline(u.id))
                    .thenComparing(u -> -u.lastActive));
        }
        Set<Integer> seen = shown.computeIfAbsent(me.id, k -> new HashSet<>());
        if (!list.isEmpty() && seen.containsAll(list.stream().map(u -> u.id).toList())) {
            seen.clear();
        }
        for (Store.User u : list) {
            if (seen.add(u.id)) {
                UserInfo i = store.info(u, me);
                i.type = type == 2 || !store.ws.isOnline(u.id) ? 3 : 4;
                if (me.lat != null && u.lat != null) {
                    i.distance = String.format(Locale.US, "%.1f km", Store.km(me, u));
                }
                return i;
            }
        }
        return null;
    }

    /** Straight users look for the other gender, gay and lesbian users for their own. */
    private static boolean wanted(Store.User me, Store.User u) {
        if (me.gender == 0 || me.orientation == 0) {
            return true;
        }
        return me.orientation == 1 ? u.gender != me.gender : u.gender == me.gender;
    }
}
