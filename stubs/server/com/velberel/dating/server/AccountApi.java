package com.velberel.dating.server;

import com.velberel.dating.model.City;
import com.velberel.dating.model.Country;
import com.velberel.dating.model.LocationInfo;
import com.velberel.dating.model.State;
import com.velberel.dating.model.TokenInfo;
import com.velberel.dating.model.UserInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Replacement backend, sign-up, log-in, sessions, password reset, places and the own profile. */
class AccountApi {

    /** a reset code lives this long (seconds) */
    static final long CODE_SECONDS = 30 * 60;

    private final Store store;
    private final SecureRandom random = new SecureRandom();

    AccountApi(StubServer server) {
        store = server.store;
        server.route("GET v1/user", r -> store.self(r.me()));
        server.route("POST v1/user/create", this::create);
        server.route("POST v1/user/login", this::login);
        server.route("GET v1/user/logout", r -> {
            r.me();
            store.sessions.remove(r.str("token"));
            return null;
        });
        server.route("GET v1/user/revoke_token", this::revoke);
        server.route("POST v1/user/reset_password", this::resetPassword);
        server.route("POST v1/user/init_info", r -> {
            Store.User u = r.me();
            String bio = r.str("bio").trim();
            if (bio.isEmpty()) {
                throw new StubServer.ApiError(400, "Please write something about yourself");
            }
            u.bio = bio;
            addPhotos(u, r);
            return null;
        });
        server.route("POST v1/user/up_profile", this::updateProfile);
        server.route("GET v1/country", r -> store.countries());
        server.route("GET v1/data/state", r -> {
            List<State> list = new ArrayList<>();
            for (Map<String, Object> s : store.states(r.str("country_id"))) {
                list.add(store.state((String) s.get("id")));
            }
            return list;
        });
        server.route("GET v1/data/city", r -> {
            List<City> list = new ArrayList<>();
            for (Map<String, Object> c : store.cities(r.str("state_id"))) {
                list.add(store.city((String) c.get("id")));
            }
            return list;
        });
        server.route("GET v1/data/location_lookup", this::lookup);
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    /** Refuses with a readable message when the check fails. */
    static void check(boolean ok, int status, String message) {
        if (!ok) {
            throw new StubServer.ApiError(status, message);
        }
    }

    static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private UserInfo withSession(Store.User u) {
        Store.Session s = store.sessionOf(u);
        if (s == null) {
            s = store.newSession(u);
        }
        s.expires = Store.now() + Store.SESSION_SECONDS;
        return store.self(u);
    }

    private Object create(Req r) {
        String email = r.str("email").trim().toLowerCase();
        String nickname = r.str("nickname").trim();
        check(validEmail(email), 400, "Please enter a valid email");
        check(nickname.length() >= 2 && nickname.length() <= 25, 400, "Nickname must be 2 to 25 characters");
        check(!r.str("password").isEmpty(), 400, "Please enter a password");
        check(r.num("gender") == 1 || r.num("gender") == 2, 400, "Please choose your gender");
        check(r.num("orientation") >= 1 && r.num("orientation") <= 3, 400, "Please choose your orientation");
        check(Store.age(r.str("birth")) >= 18, 400, "You must be 18 or older");
        check(store.userByEmail(email) == null, 409, "Email already registered");
        Store.User u = store.newUser();
        u.email = email;
        u.nickname = nickname;
        u.passHash = r.str("password");
        u.gender = r.num("gender");
        u.orientation = r.num("orientation");
        u.birth = r.str("birth");
        u.countryId = r.str("country_id");
        u.stateId = r.str("state_id");
        u.cityId = r.str("city_id");
        setGps(u, r);
        return withSession(u);
    }

    private Object login(Req r) throws Exception {
        Store.User u = store.userByEmail(r.str("email"));
        long nonce;
        try {
            nonce = Long.parseLong(r.str("nonce").trim());
        } catch (NumberFormatException e) {
            nonce = 0;
        }
        check(u != null && r.str("pass").equalsIgnoreCase(md5(u.passHash + r.str("nonce"))),
                403, "Incorrect email or password");
        check(Math.abs(Store.now() - nonce) <= 600, 400, "Please check your device's date and time");
        check(u.status == 0, 403, "This account has been deleted");
        return withSession(u);
    }

    private Object revoke(Req r) {
        Store.Session s = store.sessions.get(r.str("token"));
        Store.User u = s == null ? null : store.users.get(s.userId);
        if (u == null || u.status == 1 || !s.secret.equals(r.str("secret"))) {
            throw new StubServer.Unauthorized();
        }
        s.expires = Store.now() + Store.SESSION_SECONDS;
        TokenInfo t = new TokenInfo();
        t.token = s.token;
        t.secret = s.secret;
        t.expires = String.valueOf(s.expires);
        return t;
    }

    private Object resetPassword(Req r) {
        Store.User u = store.userByEmail(r.str("email"));
        check(u != null && u.status == 0, 404, "Email not found");
        if (r.str("code").isEmpty()) {
            u.resetCode = String.format("%06d", random.nextInt(1000000));
            u.resetExpires = Store.now() + CODE_SECONDS;
            store.outbox.put(u.email.toLowerCase(), u.resetCode);
            return null;
        }
        check(!u.resetCode.isEmpty() && u.resetCode.equals(r.str("code").trim()), 400, "Invalid code");
        check(u.resetExpires >= Store.now(), 400, "The code has expired, please request a new one");
        check(!r.str("password").isEmpty(), 400, "Please enter a password");
        u.passHash = r.str("password");
        u.resetCode = "";
        store.sessions.values().removeIf(s -> s.userId == u.id);
        return null;
    }

    private Object updateProfile(Req r) {
        Store.User u = r.me();
        String nickname = r.str("nickname").trim();
        check(nickname.length() >= 2 && nickname.length() <= 25, 400, "Nickname must be 2 to 25 characters");
        if (!r.str("birth").isEmpty()) {
            check(Store.age(r.str("birth")) >= 18, 400, "You must be 18 or older");
            u.birth = r.str("birth");
        }
        u.nickname = nickname;
        if (r.num("gender") == 1 || r.num("gender") == 2) {
            u.gender = r.num("gender");
        }
        if (r.num("orientation") >= 1 && r.num("orientation") <= 3) {
            u.orientation = r.num("orientation");
        }
        u.countryId = r.str("country_id");
        u.stateId = r.str("state_id");
        u.cityId = r.str("city_id");
        u.bio = r.str("bio").trim();
        deletePhotos(u, r.str("delete_photo_ids"));
        addPhotos(u, r);
        return null;
    }

    /** Ids are the 1-based positions that Store.info gives the photos. */
    private static void deletePhotos(Store.User u, String ids) {
        Set<String> gone = new HashSet<>();
        for (String id : ids.split(",")) {
            int n;
            try {
                n = Integer.parseInt(id.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (n >= 1 && n <= u.photos.size()) {
                gone.add(u.photos.get(n - 1));
            }
        }
        u.photos.removeAll(gone);
    }

    /** Appends photo_1..photo_6 (base64, "" for none), at most 6 photos in all. */
    private void addPhotos(Store.User u, Req r) {
        for (int n = 1; n <= 6; n++) {
            String p = r.str("photo_" + n);
            if (!p.isEmpty()) {
                check(u.photos.size() < 6, 400, "You can have at most 6 photos");
                u.photos.add(store.savePhoto(p));
            }
        }
    }

    static void setGps(Store.User u, Req r) {
        try {
            Double lon = Double.valueOf(r.str("gps_lon").trim());
            u.lat = Double.valueOf(r.str("gps_lat").trim());
            u.lon = lon;
        } catch (NumberFormatException e) {
            // no position sent
        }
    }

    /** Place names to ids, case-insensitively; country by name or ISO code. */
    private Object lookup(Req r) {
        LocationInfo l = new LocationInfo();
        for (Country c : store.countries()) {
            if (c.name.equalsIgnoreCase(r.str("country").trim()) || c.iso.equalsIgnoreCase(r.str("country").trim())) {
                l.country = c;
            }
        }
        for (Country c : store.countries()) {
            if (l.country != null && !l.country.id.equals(c.id)) {
                continue;
            }
            for (Map<String, Object> s : store.states(c.id)) {
                String sid = (String) s.get("id");
                boolean stateHit = ((String) s.get("name")).equalsIgnoreCase(r.str("state").trim());
                if (stateHit) {
                    l.state = store.state(sid);
                }
                for (Map<String, Object> ci : store.cities(sid)) {
                    if (((String) ci.get("name")).equalsIgnoreCase(r.str("city").trim())
                            && (l.city == null || stateHit)) {
                        l.city = store.city((String) ci.get("id"));
                    }
                }
            }
        }
        if (l.country == null && l.state != null) {
            l.country = store.country(l.state.country_id);
        }
        return l;
    }
}
