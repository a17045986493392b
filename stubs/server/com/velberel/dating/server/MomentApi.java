package com.velberel.dating.server;

import com.velberel.dating.model.CommentInfo;
import com.velberel.dating.model.CommentInfoList;
import com.velberel.dating.model.DefaultModel;
import com.velberel.dating.model.MomentInfo;
import com.velberel.dating.model.MomentInfoList;
import com.velberel.dating.model.NotificationInfo;
import com.velberel.dating.model.NotificationInfoList;

import java.util.ArrayList;
import java.util.List;

/** Replacement backend, moments: feed, posts, likes, comments, reports, blocks, notifications. */
class MomentApi {

    static class Moment {
        int id, userId;
        String text, photo, countryId, stateId, cityId;
        long createdAt = Store.now();
        boolean deleted;
    }

    static class Comment {
        int id, momentId, userId;
        String text;
        long createdAt = Store.now();
    }

    /** A like (type 1) or comment (type 2) on a user's moment. */
    static class Note {
        int to, from, type, momentId;
        String comment;
        long createdAt = Store.now();
        boolean seen;
    }

    private final Store store;
    private final List<Moment> moments = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    /** marks from a user to a moment id: likes, moments and comments the user hid */
    private final List<Store.Mark> likes = new ArrayList<>(), hidden = new ArrayList<>(), hiddenComments = new ArrayList<>();

    MomentApi(StubServer server) {
        store = server.store;
        store.ws.onConnect(u -> pushCount(u.id));
        server.route("POST v1/buzz/moment", r -> {
            Store.User me = r.me();
            if (r.str("moment").trim().isEmpty() && r.str("photo").isEmpty()) {
                throw new StubServer.ApiError(400, "Please write something or add a photo");
            }
            Moment m = new Moment();
            m.id = moments.size() + 1;
            m.userId = me.id;
            m.text = r.str("moment");
            m.photo = store.savePhoto(r.str("photo"));
            m.countryId = place(r, "country_id");
            m.stateId = place(r, "state_id");
            m.cityId = place(r, "city_id");
            moments.add(m);
            return null;
        });
        server.route("GET v1/buzz/moment_list", r -> feed(r, false));
        server.route("GET v1/buzz/my_moments", r -> feed(r, true));
        server.route("GET v1/buzz/moment_info", r -> {
            Store.User me = r.me();
            Moment m = moment(r, me);
            List<CommentInfo> all = new ArrayList<>();
            for (Comment c : comments) {
                if (c.momentId == m.id && visible(c, me)) {
                    CommentInfo i = new CommentInfo();
                    i.id = c.id;
                    i.from = from(c.userId, me, CommentInfo.FromUser.class);
                    i.comment = html(c.text);
                    i.created_at = c.createdAt;
                    all.add(i);
                }
            }
            MomentInfo i = info(m, me);
            i.comments.list = Store.page(all, r, 20);
            return i;
        });
        server.route("GET v1/buzz/moment_like", r -> {
            Store.User me = r.me();
            Moment m = moment(r, me);
            if (store.find(likes, me.id, m.id) == null) {
                store.mark(likes, me.id, m.id);
                note(m, me, 1, "");
            }
            DefaultModel d = new DefaultModel();
            d.like_num = info(m, me).like_num;
            return d;
        });
        server.route("POST v1/buzz/moment_comment", r -> {
            Store.User me = r.me();
            Moment m = moment(r, me);
            if (r.str("content").trim().isEmpty()) {
                throw new StubServer.ApiError(400, "Please write a comment");
            }
            Comment c = new Comment();
            c.id = comments.size() + 1;
            c.momentId = m.id;
            c.userId = me.id;
            c.text = r.str("content");
            comments.add(c);
            note(m, me, 2, c.text);
            return null;
        });
        server.route("GET v1/buzz/moment_notifications", r -> {
            Store.User me = r.me();
            List<Note> all = new ArrayList<>();
            for (int n = notes.size() - 1; n >= 0; n--) {
                if (shown(notes.get(n), me.id)) {
                    all.add(notes.get(n));
                }
            }
            NotificationInfoList l = new NotificationInfoList();
            l.total = all.size();
            l.list = new ArrayList<>();
            for (Note o : Store.page(all, r, 20)) {
                NotificationInfo i = new NotificationInfo();
                i.from = from(o.from, me, NotificationInfo.FromUser.class);
                i.type = o.type;
                i.comment = html(o.comment);
                i.moment = info(moments.get(o.momentId - 1), me);
                i.created_at = o.createdAt;
                l.list.add(i);
                o.seen = true;
            }
            pushCount(me.id);
            return l;
        });
        server.route("GET v1/buzz/delete_moment", r -> {
            Store.User me = r.me();
            Moment m = moment(r, me);
            if (m.userId != me.id) {
                throw new StubServer.ApiError(403, "You can only delete your own moments");
            }
            m.deleted = true;
            pushCount(me.id);
            return null;
        });
        server.route("GET v1/buzz/block_moment", r -> {
            store.mark(hidden, r.me().id, r.num("id"));
            return null;
        });
        server.route("GET v1/buzz/block_comment", r -> {
            store.mark(hiddenComments, r.me().id, r.num("id"));
            return null;
        });
        server.route("GET v1/buzz/report_moment", r -> report(r, "moment"));
        server.route("GET v1/buzz/report_comment", r -> report(r, "comment"));
    }

    private Object report(Req r, String kind) {
        store.reports.add(new String[] {kind, "" + r.me().id, "" + r.num("id"), ""});
        return null;
    }

    /** A place id sent as a number, "" for 0 (none). */
    private static String place(Req r, String name) {
        return r.num(name) > 0 ? String.valueOf(r.num(name)) : "";
    }

    /** The moment named by id that the caller may see, else 404. */
    private Moment moment(Req r, Store.User me) {
        int id = r.num("id");
        Moment m = id > 0 && id <= moments.size() ? moments.get(id - 1) : null;
        if (m == null || m.deleted || !author(m.userId, me)) {
            throw new StubServer.ApiError(404, "This moment has been deleted");
        }
        return m;
    }

    /** True when the viewer may see this user's moments and comments. */
    private boolean author(int userId, Store.User me) {
        Store.User u = store.users.get(userId);
        return u != null && (u.id == me.id || u.status == 0 && u.isBlock == 0 && !store.blockedEitherWay(u.id, me.id));
    }

    private boolean visible(Comment c, Store.User me) {
        return author(c.userId, me) && store.find(hiddenComments, me.id, c.id) == null;
    }

    /** The feed (newest first, without hidden moments) or the caller's own moments, one page. */
    private MomentInfoList feed(Req r, boolean own) {
        Store.User me = r.me();
        List<Moment> all = new ArrayList<>();
        for (int n = moments.size() - 1; n >= 0; n--) {
            Moment m = moments.get(n);
            if (!m.deleted && (own ? m.userId == me.id : author(m.userId, me) && store.find(hidden, me.id, m.id) == null)) {
                all.add(m);
            }
        }
        MomentInfoList l = new MomentInfoList();
        l.total = all.size();
        l.list = new ArrayList<>();
        for (Moment m : Store.page(all, r, 20)) {
            l.list.add(info(m, me));
        }
        return l;
    }

    /** A moment as the viewer sees it; comments holds the total and an empty list. */
    private MomentInfo info(Moment m, Store.User me) {
        MomentInfo i = new MomentInfo();
        i.id = m.id;
        i.from = from(m.userId, me, MomentInfo.FromUser.class);
        i.moment = html(m.text);
        i.photo = m.photo;
        i.created_at = m.createdAt;
        i.country = store.country(m.countryId);
        i.state = store.state(m.stateId);
        i.city = store.city(m.cityId);
        for (Store.Mark k : likes) {
            i.like_num += k.to == m.id ? 1 : 0;
        }
        for (Comment c : comments) {
            i.comment_num += c.momentId == m.id && visible(c, me) ? 1 : 0;
        }
        i.is_like = store.find(likes, me.id, m.id) != null ? 1 : 0;
        i.comments = new CommentInfoList();
        i.comments.list = new ArrayList<>();
        i.comments.total = i.comment_num;
        return i;
    }

    /** What a user typed, as the app reads it: HTML with line breaks as <br>. */
    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    /** An author as the viewer sees it, in one of the app's three FromUser shapes. */
    private <T> T from(int userId, Store.User me, Class<T> type) {
        return StubServer.GSON.fromJson(StubServer.GSON.toJsonTree(store.info(store.users.get(userId), me)), type);
    }

    /** Tells the author (not oneself) of a like or comment on their moment. */
    private void note(Moment m, Store.User from, int type, String comment) {
        if (m.userId != from.id) {
            Note o = new Note();
            o.to = m.userId;
            o.from = from.id;
            o.type = type;
            o.momentId = m.id;
            o.comment = comment;
            notes.add(o);
            pushCount(m.userId);
        }
    }

    /** A note the user sees: on a moment not deleted, from a user not blocked either way. */
    private boolean shown(Note o, int userId) {
        return o.to == userId && !moments.get(o.momentId - 1).deleted && !store.blockedEitherWay(o.from, userId);
    }

    private void pushCount(int userId) {
        int n = 0;
        for (Note o : notes) {
            n += shown(o, userId) && !o.seen ? 1 : 0;
        }
        store.ws.pushCount(userId, "notification_unviewed_cnt", n);
    }
}
