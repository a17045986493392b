package com.velberel.dating.server;

import com.google.gson.reflect.TypeToken;
import com.velberel.dating.model.City;
import com.velberel.dating.model.Country;
import com.velberel.dating.model.PhotoInfo;
import com.velberel.dating.model.State;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.model.UserInfoList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The replacement backend's data, in memory: users, sessions, uploaded photos, places, and the
 * relations between users (likes, views, blocks) that several parts of the API read.
 */
public class Store {

    /** A session lives this long (seconds) before the app must refresh it. */
    public static final long SESSION_SECONDS = 30L * 24 * 3600;

    public static class User {
        public int id;
        public String email = "";
        public String passHash = "";
        public String nickname = "";
        public int gender;
        public int orientation;
        public String birth = "";
        public String bio = "";
        public String countryId = "", stateId = "", cityId = "";
        public Double lat, lon;
        public final List<String> photos = new ArrayList<>();
        public int isVip;
        public String vipDesc = "";
        public long vipStart, vipExpire;
        public int points;
        /** per-minute price others pay to video chat with this user */
        public int price = 10;
        public int verified;
        public String verifiedPhoto = "";
        public long verifiedTime;
        public int isBlock;
        /** 1 once the account is disabled */
        public int status;
        public int canGrade = 1;
        public int pushNotification = 1, emailNotification = 1;
        public int isVpn;
        /** the last password-reset code and its end (seconds) */
        public String resetCode = "";
        public long resetExpires;
        /** order id of the purchase that made this user VIP */
        public String vipOrder = "";
        public long lastActive;
    }

    public static class Session {
        public String token, secret;
        public int userId;
        public long expires;
    }

    /** A relation from one user to another at a time: a like, a view or a block. */
    public static class Mark {
        public final int from, to;
        public final long time;
        public boolean hiddenByFrom, hiddenByTo, seen;

        Mark(int from, int to, long time) {
            this.from = from;
            this.to = to;
            this.time = time;
        }
    }

    final StubServer server;
    public final WsHub ws;
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final List<Mark> likes = new ArrayList<>();
    public final List<Mark> views = new ArrayList<>();
    public final List<Mark> blocks = new ArrayList<>();
    /** from a user to each user they sent a message (contacted_list) */
    public final List<Mark> contacts = new ArrayList<>();
    /** from a caller to each user they had a video chat with (video_chat_list) */
    public final List<Mark> videoChats = new ArrayList<>();
    /** mail the server would send: email (lower case) -> last reset code */
    public final Map<String, String> outbox = new HashMap<>();
    /** feedback as {user id, text} */
    public final List<String[]> feedback = new ArrayList<>();
    /** granted Play purchases: purchase token -> user id */
    public final Map<String, Integer> purchases = new HashMap<>();
    /** push_user_conf "chat" schedule (seconds) */
    public final List<Integer> pushChat = new ArrayList<>(List.of(60, 300, 900));
    /** reports as {kind ("user", "moment", "comment"), reporter id, target id, text} */
    public final List<String[]> reports = new ArrayList<>();
    /** v1/check_version answers can_use 0 to an app whose X-APP-VERSION ("231" for 2.3.1) is below this */
    public int minAppVersion;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<Map<String, Object>> areas;
    private int nextUserId = 1000;

    Store(StubServer server) {
        this.server = server;
        this.ws = new WsHub(this);
        try {
            // the app's own place data: its countries, with their states and cities
            areas = StubServer.GSON.fromJson(new String(Files.readAllBytes(Paths.get("src/main/assets/area.json")),
                    StandardCharsets.UTF_8), new TypeToken<List<Map<String, Object>>>() { }.getType());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public User newUser() {
        User u = new User();
        u.id = nextUserId++;
        u.lastActive = now();
        users.put(u.id, u);
        return u;
    }

    public User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    public Session newSession(User u) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.secret = UUID.randomUUID().toString().replace("-", "");
        s.userId = u.id;
        s.expires = now() + SESSION_SECONDS;
        sessions.put(s.token, s);
        return s;
    }

    public Session sessionOf(User u) {
        for (Session s : sessions.values()) {
            if (s.userId == u.id) {
                return s;
            }
        }
        return null;
    }

    /** The caller of a token: HTTP 401 when unknown or disabled, body status 401 when expired. */
    public User userByToken(String token) {
        Session s = sessions.get(token);
        User u = s == null ? null : users.get(s.userId);
        if (u == null || u.status == 1) {
            throw new StubServer.Unauthorized();
        }
        if (s.expires < now()) {
            throw new StubServer.ApiError(401, "Session expired");
        }
        u.lastActive = now();
        return u;
    }

    /**
     * Keeps a base64 photo (an optional data: prefix is dropped) and gives its URL; "" for none.
     * Refuses (400) what is not base64.
     */
    public String savePhoto(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return "";
        }
        String data = base64.substring(base64.indexOf(',') + 1).replaceAll("\\s", "");
        String name = UUID.randomUUID() + ".jpg";
        try {
            uploads.put(name, Base64.getDecoder().decode(data));
        } catch (IllegalArgumentException e) {
            throw new StubServer.ApiError(400, "The photo could not be read");
        }
        return server.baseUrl() + "uploads/" + name;
    }

    byte[] upload(String name) {
        return uploads.get(name);
    }

    // ---- places -------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> states(String countryId) {
        for (Map<String, Object> c : areas) {
            if (c.get("id").equals(countryId)) {
                return (List<Map<String, Object>>) c.get("states");
            }
        }
        return new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> cities(String stateId) {
        for (Map<String, Object> c : areas) {
            for (Map<String, Object> s : (List<Map<String, Object>>) c.get("states")) {
                if (s.get("id").equals(stateId)) {
                    return (List<Map<String, Object>>) s.get("cities");
                }
            }
        }
        return new ArrayList<>();
    }

    public Country country(String id) {
        for (Map<String, Object> c : areas) {
            if (c.get("id").equals(id)) {
                Country country = new Country();
                country.id = id;
                country.name = (String) c.get("name");
                country.iso = (String) c.get("iso");
                return country;
            }
        }
        return null;
    }

    public List<Country> countries() {
        List<Country> list = new ArrayList<>();
        for (Map<String, Object> c : areas) {
            list.add(country((String) c.get("id")));
        }
        return list;
    }

    public State state(String id) {
        for (Map<String, Object> c : areas) {
            for (Map<String, Object> s : states((String) c.get("id"))) {
                if (s.get("id").equals(id)) {
                    State state = new State();
                    state.id = id;
                    state.country_id = (String) c.get("id");
                    state.name = (String) s.get("name");
                    return state;
                }
            }
        }
        return null;
    }

    public City city(String id) {
        for (Map<String, Object> c : areas) {
            for (Map<String, Object> s : states((String) c.get("id"))) {
                for (Map<String, Object> ci : cities((String) s.get("id"))) {
                    if (ci.get("id").equals(id)) {
                        City city = new City();
                        city.id = id;
                        city.state_id = (String) s.get("id");
                        city.name = (String) ci.get("name");
                        return city;
                    }
                }
            }
        }
        return null;
    }

    // ---- relations ----------------------------------------------------------------------------

    public Mark find(List<Mark> marks, int from, int to) {
        for (Mark m : marks) {
            if (m.from == from && m.to == to) {
                return m;
            }
        }
        return null;
    }

    /** Adds a mark from one user to another unless there is one; returns the mark. */
    public Mark mark(List<Mark> marks, int from, int to) {
        Mark m = find(marks, from, to);
        if (m == null) {
            m = new Mark(from, to, now());
            marks.add(m);
        }
        return m;
    }

    /** True when either user blocked the other: then neither sees the other. */
    public boolean blockedEitherWay(int a, int b) {
        return find(blocks, a, b) != null || find(blocks, b, a) != null;
    }

    /**
     * A user's marks, newest first: those it made (mine) or got (toMe), not hidden by it, one per other
     * user, with the other side not blocked either way (but for the block list).
     */
    public List<Mark> mine(List<Mark> marks, User me, boolean mine, boolean toMe) {
        List<Mark> all = new ArrayList<>();
        List<Integer> others = new ArrayList<>();
        for (int n = marks.size() - 1; n >= 0; n--) {
            Mark m = marks.get(n);
            int other = mine && m.from == me.id && !m.hiddenByFrom ? m.to : toMe && m.to == me.id && !m.hiddenByTo ? m.from : 0;
            if (users.containsKey(other) && !others.contains(other)
                    && (marks == blocks || !blockedEitherWay(me.id, other))) {
                others.add(other);
                all.add(m);
            }
        }
        return all;
    }

    /** Users another user may see: active, not blocked either way, not the viewer. */
    public List<User> visibleTo(User viewer) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id != viewer.id && u.status == 0 && u.isBlock == 0 && !blockedEitherWay(u.id, viewer.id)) {
                list.add(u);
            }
        }
        return list;
    }

    /** Haversine distance in km; both users have a position. */
    public static double km(User a, User b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** VIP now; an ended subscription (vipExpire 0: none ends) is turned off here. */
    public static boolean isVip(User u) {
        if (u.isVip == 1 && u.vipExpire > 0 && u.vipExpire < now()) {
            u.isVip = 0;
            u.vipDesc = "";
        }
        return u.isVip == 1;
    }

    // ---- answers ------------------------------------------------------------------------------

    public static int age(String birth) {
        try {
            return Period.between(LocalDate.parse(birth), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A member's place as the app reads it: the one found, or one with id 0 and an empty name. */
    private static <T> T orNone(T found, Class<T> type) {
        return found != null ? found : StubServer.GSON.fromJson("{\"id\":\"0\",\"name\":\"\"}", type);
    }

    /** A user as another user (or the user itself) sees it. */
    public UserInfo info(User u, User viewer) {
        UserInfo i = new UserInfo();
        i.user_id = u.id;
        i.nickname = u.nickname;
        i.gender = u.gender;
        i.orientation = u.orientation;
        i.birth = u.birth;
        i.age = age(u.birth);
        i.bio = u.bio;
        i.country = orNone(country(u.countryId), Country.class);
        i.state = orNone(state(u.stateId), State.class);
        i.city = orNone(city(u.cityId), City.class);
        i.photo_url = u.photos.isEmpty() ? "" : u.photos.get(0);
        i.photos = new ArrayList<>();
        for (int n = 0; n < u.photos.size(); n++) {
            PhotoInfo p = new PhotoInfo();
            p.id = n + 1;
            p.url = u.photos.get(n);
            p.type = 2;
            i.photos.add(p);
        }
        i.photo_num = u.photos.size();
        i.is_vip = isVip(u) ? 1 : 0;
        i.vip_desc = u.vipDesc;
        i.verified = u.verified;
        i.verified_photo = u.verifiedPhoto;
        i.verified_time = u.verifiedTime;
        i.points = viewer != null && viewer.id != u.id ? u.price : u.points;
        i.is_online = ws.isOnline(u.id) ? 1 : 0;
        i.api_version = 3;
        i.status = u.status;
        i.is_block = u.isBlock;
        i.distance = "";
        i.email = "";
        if (viewer != null && viewer.id != u.id) {
            i.is_liked = find(likes, viewer.id, u.id) != null ? 1 : 0;
            i.is_blocked = find(blocks, viewer.id, u.id) != null ? 1 : 0;
            i.is_other_side_sent = find(contacts, u.id, viewer.id) != null ? 1 : 0;
        }
        return i;
    }

    /** One page (page, per_page, 1-based) of a list; per items when per_page is absent. */
    public static <T> List<T> page(List<T> all, Req r, int per) {
        int n = r.num("per_page") > 0 ? r.num("per_page") : per;
        int from = Math.min(all.size(), (Math.max(1, r.num("page")) - 1) * n);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + n)));
    }

    /** One page of users as the caller sees them. */
    public UserInfoList list(List<User> all, User me, Req r, int per) {
        UserInfoList l = new UserInfoList();
        l.total = all.size();
        l.users = new ArrayList<>();
        for (User u : page(all, r, per)) {
            l.users.add(info(u, me));
        }
        l.page = Math.max(1, r.num("page"));
        l.per_page = r.num("per_page") > 0 ? r.num("per_page") : per;
        return l;
    }

    /** The caller's own profile, with its session (the app stores the token again from it). */
    public UserInfo self(User u) {
        UserInfo i = info(u, u);
        i.email = u.email;
        i.is_vpn = u.isVpn;
        i.can_grade = u.canGrade;
        i.vip_start_time = u.vipStart;
        i.vip_expire_time = u.vipExpire;
        i.push_switch = new UserInfo.PushInfo();
        i.push_switch.push_notification = u.pushNotification;
        i.push_switch.email_notification = u.emailNotification;
        Session s = sessionOf(u);
        if (s != null) {
            i.access = new UserInfo.AccessEntity();
            i.access.token = s.token;
            i.access.secret = s.secret;
            i.access.expires = (int) s.expires;
        }
        return i;
    }
}
