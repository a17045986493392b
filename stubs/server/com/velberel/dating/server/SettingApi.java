package com.velberel.dating.server;

import static com.velberel.dating.server.AccountApi.check;

/** Replacement backend, settings: push switch, email and password changes, disabling, feedback, verification. */
class SettingApi {

    SettingApi(StubServer server) {
        Store store = server.store;
        server.route("GET v1/setting/push_switch", r -> {
            Store.User u = r.me();
            int value = r.num("value") == 1 ? 1 : 0;
            if (r.str("type").equals("push_notification")) {
                u.pushNotification = value;
            } else if (r.str("type").equals("email_notification")) {
                u.emailNotification = value;
            } else {
                throw new StubServer.ApiError(400, "Unknown setting");
            }
            return null;
        });
        server.route("POST v1/setting/reset_email", r -> {
            Store.User u = r.me();
            String email = r.str("new_email").trim().toLowerCase();
            checkPassword(u, r.str("password"));
            check(u.email.equalsIgnoreCase(r.str("old_email").trim()), 400, "Your current email is not correct");
            check(AccountApi.validEmail(email), 400, "Please enter a valid email");
            Store.User other = store.userByEmail(email);
            check(other == null || other == u, 409, "Email already registered");
            u.email = email;
            return null;
        });
        server.route("POST v1/user/up_password", r -> {
            Store.User u = r.me();
            checkPassword(u, r.str("old_password"));
            check(!r.str("new_password").isEmpty(), 400, "Please enter a new password");
            u.passHash = r.str("new_password");
            return null;
        });
        server.route("POST v1/setting/set_disabled", r -> {
            Store.User u = r.me();
            checkPassword(u, r.str("password"));
            u.status = 1;
            store.sessions.values().removeIf(s -> s.userId == u.id);
            return null;
        });
        server.route("POST v1/setting/feedback", r -> {
            Store.User u = r.me();
            String text = r.str("content").trim();
            check(!text.isEmpty(), 400, "Please enter your feedback");
            store.feedback.add(new String[] {String.valueOf(u.id), text});
            return null;
        });
        server.route("POST v1/setting/verify", r -> {
            Store.User u = r.me();
            check(u.verified != 3, 403, "Your verification is being reviewed");
            check(u.verified != 1, 403, "You are already verified");
            check(!r.str("photo").isEmpty(), 400, "Please take a photo");
            u.verifiedPhoto = store.savePhoto(r.str("photo"));
            u.verified = 3;
            u.verifiedTime = Store.now();
            return null;
        });
        server.route("GET v1/user/gps", r -> {
            AccountApi.setGps(r.me(), r);
            return null;
        });
    }

    private static void checkPassword(Store.User u, String hash) {
        check(!hash.isEmpty() && hash.equalsIgnoreCase(u.passHash), 403, "Wrong password");
    }
}
