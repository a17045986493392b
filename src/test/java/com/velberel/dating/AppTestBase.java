package com.velberel.dating;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.server.StubServer;
import com.velberel.dating.utils.ClickUtils;
import com.velberel.dating.utils.MarketUtils;
import com.velberel.dating.websocket.WsManagerNew;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Starts the replacement server, points the app at it, and talks to it as another user's app would. */
public abstract class AppTestBase {

    protected StubServer server;
    protected SharedPreferences sp;
    private final OkHttpClient http = new OkHttpClient();

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        System.setProperty("api.base.url", server.start());
        ApiClient.init();
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0);
        // double-tap guards keep their last tap in statics that outlive a test, while the clock starts again
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", -1000L);
        ReflectionHelpers.setStaticField(com.luck.picture.lib.utils.DoubleUtils.class, "lastClickTime", 0L);
    }

    @After
    public void stopServer() throws Exception {
        WsManagerNew.getInstance().disconnect();
        server.stop();
    }

    /** Idles the main looper (its clock runs on) until the condition holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Calls the server as an app would: "GET v1/user", "token", t …; returns the whole envelope. */
    public JsonObject api(String call, String... params) throws Exception {
        String[] mp = call.split(" ");
        HttpUrl.Builder url = HttpUrl.get(System.getProperty("api.base.url") + mp[1]).newBuilder();
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            if (mp[0].equals("GET")) {
                url.addQueryParameter(params[i], params[i + 1]);
            } else {
                form.add(params[i], params[i + 1]);
            }
        }
        Request.Builder request = new Request.Builder().url(url.build());
        if (mp[0].equals("POST")) {
            request.post(form.build());
        }
        try (okhttp3.Response response = http.newCall(request.build()).execute()) {
            return StubServer.GSON.fromJson(response.body().string(), JsonObject.class);
        }
    }

    /** Registers a user through the server's sign-up; returns its data (user_id, access.token …). */
    public JsonObject register(String email, String nickname, int gender, String birth) throws Exception {
        JsonObject r = api("POST v1/user/create", "gender", "" + gender, "orientation", "1", "birth", birth,
                "country_id", "234", "state_id", "1", "city_id", "1", "nickname", nickname, "email", email,
                "password", MarketUtils.encrypt("secret1"));
        assertTrue(r.toString(), r.get("status").getAsInt() == 200);
        return r.getAsJsonObject("data");
    }

    /** A member with a bio and one photo (the test's photo.png), as after ActivityMoreInfo. */
    public JsonObject member(String email, String nickname, int gender, String birth) throws Exception {
        JsonObject user = register(email, nickname, gender, birth);
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/photo.png"));
        api("POST v1/user/init_info", "token", token(user), "bio", "Hello, I am " + nickname, "photo_cnt", "1",
                "photo_1", java.util.Base64.getEncoder().encodeToString(png));
        return user;
    }

    public static String token(JsonObject user) {
        return user.getAsJsonObject("access").get("token").getAsString();
    }

    /** Stores a user's login in the app as a sign-in would. */
    public void signIn(JsonObject user) throws Exception {
        sp.edit().putString("token", token(user))
                .putString("secret", user.getAsJsonObject("access").get("secret").getAsString()).commit();
        MarketUtils.SaveUserInfo(sp, StubServer.GSON.fromJson(api("GET v1/user", "token", token(user))
                .getAsJsonObject("data"), com.velberel.dating.model.UserInfo.class));
    }

    public static String component(Intent intent) {
        return intent == null ? null : intent.getComponent().getShortClassName();
    }
}
