/*
 * Base for the Robolectric tests. Before each test it starts a StubServer, publishes its address
 * in the api.base.url property and runs ApiClient.init(). It also resets the click guards and
 * PictureSelector state that statics carry from one test to the next. After each test it closes
 * every OtherApp socket, disconnects the app's WsManagerNew and stops the server. Tests work the
 * server directly through api(), register() and member(), and act as other users over OtherApp
 * websockets. Static helpers inspect screens, dialogs, toasts and broadcasts, and most of them
 * idle the main looper first so that posted work and arrived answers are handled before anything
 * is read.
 */
package com.velberel.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.server.Store;
import com.velberel.dating.server.StubServer;
import com.velberel.dating.utils.ClickUtils;
import com.velberel.dating.utils.MD5;
import com.velberel.dating.utils.MarketUtils;
import com.velberel.dating.websocket.WsManagerNew;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** Starts the replacement server, points the app at it, and talks to it as another user's app would. */
public abstract class AppTestBase {

    /**
     * Created fresh for each test in startServer. Tests, online() and user() read its store
     * directly.
     */
    protected StubServer server;
    /**
     * The app's "setting" preferences, where signIn writes the token, secret and user info; mode 0
     * is Context.MODE_PRIVATE.
     */
    protected SharedPreferences sp;
    /**
     * Client for the test's own calls and the OtherApp sockets, kept apart from the app's
     * ApiClient.
     */
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Every OtherApp opened during this test, so stopServer can close their sockets.
     */
    private final List<OtherApp> apps = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // api() reads this property back on every call, so it is set before any request the test
        // makes.
        System.setProperty("api.base.url", server.start());
        ApiClient.init();
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0);
        // double-tap guards keep their last tap in statics that outlive a test, while the clock starts again
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", -1000L);
        ReflectionHelpers.setStaticField(com.luck.picture.lib.utils.DoubleUtils.class, "lastClickTime", 0L);
        // so do PictureSelector's opened configs: a pick must reach the listener this test's tap set
        SelectorProviders.getInstance().reset();
    }

    @After
    public void stopServer() throws Exception {
        for (OtherApp app : apps) {
            // 1000 is the websocket normal-closure code.
            app.ws.close(1000, null);
        }
        // The manager is a singleton that lives across tests, so it is disconnected before the
        // server goes away.
        WsManagerNew.getInstance().disconnect();
        server.stop();
    }

    /** Idles the main looper (its clock runs on) until the condition holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        // Wall-clock deadline, kept apart from the looper's simulated clock that idleFor advances.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once
        // without running queued tasks.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs the main-looper tasks due within the next 10 ms of looper time. The
            // short real sleep gives the server and OkHttp threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The next call of this endpoint ("GET v1/…") fails, as a dropped request would; later calls are
     * served. Returns whether that failing call has been made.
     */
    public BooleanSupplier failOnce(String methodAndPath) {
        // Reads StubServer's private routes map to keep the current handler so that it can be put
        // back.
        java.util.Map<String, StubServer.Handler> routes = ReflectionHelpers.getField(server, "routes");
        StubServer.Handler served = routes.get(methodAndPath);
        assertTrue(methodAndPath, served != null);
        java.util.concurrent.atomic.AtomicBoolean failed = new java.util.concurrent.atomic.AtomicBoolean();
        // The failing handler reinstalls the saved one before it throws, so only the very next
        // call fails. The flag records that this call came, and the thrown ApiError answers it
        // with status 500.
        server.route(methodAndPath, r -> {
            server.route(methodAndPath, served);
            failed.set(true);
            throw new StubServer.ApiError(500, "Server error");
        });
        return failed::get;
    }

    /** Calls the server as an app would: "GET v1/user", "token", t …; returns the whole envelope. */
    public JsonObject api(String call, String... params) throws Exception {
        // call is "METHOD path", and the path is appended to the base URL as given. params
        // alternate name and value; an odd count throws ArrayIndexOutOfBoundsException at params[i
        // + 1].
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
        // Only POST attaches the form; without a post() the request goes out as a GET.
        if (mp[0].equals("POST")) {
            request.post(form.build());
        }
        try (okhttp3.Response response = http.newCall(request.build()).execute()) {
            // The envelope is parsed whatever the HTTP status, and callers read its own "status"
            // field.
            return StubServer.GSON.fromJson(response.body().string(), JsonObject.class);
        }
    }

    /** The "total" a user's list call answers. */
    public int total(String call, JsonObject user) throws Exception {
        // Expects data.total in the answer; an answer without a data object throws a
        // NullPointerException here.
        return api(call, "token", token(user)).getAsJsonObject("data").get("total").getAsInt();
    }

    /** Registers a user through the server's sign-up; returns its data (user_id, access.token …). */
    public JsonObject register(String email, String nickname, int gender, String birth) throws Exception {
        return register(email, nickname, gender, birth, "234/1/1");
    }

    /** Registers a user living at a place "country/state/city". */
    public JsonObject register(String email, String nickname, int gender, String birth, String place) throws Exception {
        // place must have three parts, e.g. "38/4/9" gives country_id 38, state_id 4 and city_id
        // 9.
        String[] p = place.split("/");
        // Orientation is always 1 and the password always secret1 passed through
        // MarketUtils.encrypt, which is what logIn(email, "secret1") later matches.
        JsonObject r = api("POST v1/user/create", "gender", "" + gender, "orientation", "1", "birth", birth,
                "country_id", p[0], "state_id", p[1], "city_id", p[2], "nickname", nickname, "email", email,
                "password", MarketUtils.encrypt("secret1"));
        // The message holds the whole answer, so a refused sign-up shows the server's reason.
        assertTrue(r.toString(), r.get("status").getAsInt() == 200);
        return r.getAsJsonObject("data");
    }

    /** A member with a bio and one photo (the test's photo.png), as after ActivityMoreInfo. */
    public JsonObject member(String email, String nickname, int gender, String birth) throws Exception {
        return member(email, nickname, gender, birth, "234/1/1");
    }

    /** A member with a bio and one photo, living at a place "country/state/city". */
    public JsonObject member(String email, String nickname, int gender, String birth, String place) throws Exception {
        JsonObject user = register(email, nickname, gender, birth, place);
        // The path is relative to the working directory, so tests must run from the module root.
        byte[] png = Files.readAllBytes(Paths.get("src/test/resources/photo.png"));
        // The init_info answer is not checked here.
        api("POST v1/user/init_info", "token", token(user), "bio", "Hello, I am " + nickname, "photo_cnt", "1",
                "photo_1", java.util.Base64.getEncoder().encodeToString(png));
        return user;
    }

    public static String token(JsonObject user) {
        // Reads access.token from the data that register() returns.
        return user.getAsJsonObject("access").get("token").getAsString();
    }

    public static int id(JsonObject user) {
        return user.get("user_id").getAsInt();
    }

    /** The server's record of a user. */
    public Store.User user(JsonObject user) {
        // Returns the store's own record object, so tests can change fields such as isBlock in
        // place.
        return server.store.users.get(id(user));
    }

    /** Posts a text moment with a place (234/1/1) as the user's app would. */
    public void post(JsonObject user, String text) throws Exception {
        // photo is sent empty for a text-only moment.
        assertEquals(200, api("POST v1/buzz/moment", "token", token(user), "moment", text, "photo", "",
                "country_id", "234", "state_id", "1", "city_id", "1").get("status").getAsInt());
    }

    /** Sends a user's position as the app does. */
    public void gps(JsonObject user, double lat, double lon) throws Exception {
        api("GET v1/user/gps", "token", token(user), "gps_lat", "" + lat, "gps_lon", "" + lon);
    }

    /** Logs in with the salted hash the app sends; returns the answer's status. */
    public int logIn(String email, String password) throws Exception {
        // The nonce is the current time in whole seconds. pass is the MD5 of the encrypted
        // password with that nonce appended.
        String nonce = String.valueOf(System.currentTimeMillis() / 1000);
        return api("POST v1/user/login", "email", email, "nonce", nonce,
                "pass", MD5.getMD5(MarketUtils.encrypt(password) + nonce)).get("status").getAsInt();
    }

    /** Stores a user's login in the app as a sign-in would. */
    public void signIn(JsonObject user) throws Exception {
        // commit() writes synchronously, so the app sees the login as soon as this returns.
        sp.edit().putString("token", token(user))
                .putString("secret", user.getAsJsonObject("access").get("secret").getAsString()).commit();
        // The profile is fetched with the new token and stored in the app's own format through
        // MarketUtils.SaveUserInfo.
        MarketUtils.SaveUserInfo(sp, StubServer.GSON.fromJson(api("GET v1/user", "token", token(user))
                .getAsJsonObject("data"), com.velberel.dating.model.UserInfo.class));
    }

    public boolean online(int userId) {
        // Holds the store's lock so the read does not interleave with other code that synchronizes
        // on the same store.
        synchronized (server.store) {
            return server.store.ws.isOnline(userId);
        }
    }

    /** Another user's app on the server's websocket, online once this returns; closed after the test. */
    public OtherApp otherApp(JsonObject user) {
        // The socket opens asynchronously, so this waits until the server marks the user online;
        // tests can then send and expect pushes right away.
        OtherApp app = new OtherApp(user);
        apps.add(app);
        idleUntil(() -> online(id(user)));
        return app;
    }

    public class OtherApp {
        public final WebSocket ws;
        /** The frames it got, in order. */
        public final List<JsonObject> got = new CopyOnWriteArrayList<>();
        /**
         * Counter for say() request ids, giving 1, 2, … for each app.
         */
        private int sent;

        OtherApp(JsonObject user) {
            ws = http.newWebSocket(new Request.Builder().url(server.baseUrl() + "ws?token=" + token(user)).build(),
                    new WebSocketListener() {
                        @Override
                        public void onMessage(WebSocket w, String text) {
                            // Runs on an OkHttp thread, which is why got is a CopyOnWriteArrayList
                            // that test threads can iterate while frames arrive.
                            got.add(StubServer.GSON.fromJson(text, JsonObject.class));
                        }
                    });
        }

        /** Sends a frame: type, then key, value … (values as strings). */
        public void send(String type, Object... kv) {
            JsonObject f = new JsonObject();
            f.addProperty("type", type);
            for (int i = 0; i < kv.length; i += 2) {
                // Keys and values alternate, and every value is sent as a JSON string, e.g. to_id
                // 5 becomes "5".
                f.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
            }
            ws.send(f.toString());
        }

        /** Sends a chat message and waits for the server's acknowledgement of it. */
        public void say(int toId, String text) {
            // The pre-increment makes the first id "1". The ack echoes it in "_id", which tells
            // this ack apart from earlier ones.
            String req = "" + ++sent;
            send("chat", "to_id", toId, "text", text, "_id", req);
            // The _id check runs only on ack frames because of the short-circuit, and it compares
            // strings because send() made the id one.
            idleUntil(() -> got.stream().anyMatch(f -> f.get("type").getAsString().equals("ack")
                    && f.get("_id").getAsString().equals(req)));
        }

        /** The last frame of this type it got, or null. */
        public JsonObject last(String type) {
            JsonObject found = null;
            // Keeps overwriting as it scans, so the latest match wins. A frame without "type"
            // throws a NullPointerException.
            for (JsonObject f : got) {
                if (f.get("type").getAsString().equals(type)) {
                    found = f;
                }
            }
            return found;
        }

        /** Waits for a frame of this type; returns the last one. */
        public JsonObject gets(String type) {
            // Returns as soon as any such frame exists, so an older one already received satisfies
            // it; tests that need a new frame must check its content.
            idleUntil(() -> last(type) != null);
            return last(type);
        }
    }

    /** The last broadcast with the action com.velberel.dating.action, or null. */
    public static Intent last(String action) {
        Intent found = null;
        // Robolectric keeps every broadcast the application sent, oldest first, so later matches
        // overwrite earlier ones.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // action omits the package prefix, e.g. "closelogorreg".
            if (("com.velberel.dating." + action).equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    /** How many receivers declared in this class (its MyBroadcastReciver) are registered now. */
    public static long receivers(Class<?> owner) {
        // Matches receivers whose class name starts with the owner's name plus "$", which covers
        // both named and anonymous classes nested in it.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().startsWith(owner.getName() + "$")).count();
    }

    public static String component(Intent intent) {
        // For classes inside the package the short name starts with a dot, e.g.
        // ".activity.ActivityMain".
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    /** Idles, then takes the screen the activity started, or null. */
    public static Intent next(Activity a) {
        // Runs pending tasks first so that a start posted by a click is recorded.
        // getNextStartedActivity also removes the intent, so the next call sees the following
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Waits until the activity starts a screen and takes it. */
    public static Intent started(Activity a) {
        // peek does not consume the intent, so the wait can check it repeatedly; only the final
        // get removes it.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The main screen's page of this class. */
    public static <T extends Fragment> T page(FragmentActivity main, Class<T> c) {
        // The first attached fragment of the class wins. If none is attached, it throws
        // AssertionError with the class's simple name.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return c.cast(f);
            }
        }
        throw new AssertionError(c.getSimpleName());
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void waitToast(String text) {
        // Compares against the latest toast only, so an identical earlier toast also satisfies the
        // wait; tests call ShadowToast.reset() to wait for a repeat.
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps a view of the latest dialog and idles. */
    public static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Taps a view of the latest pop-up window and idles. */
    public static void clickPopup(int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a shown dialog holding a view with this id; returns it. */
    public static Dialog dialogWith(int id) {
        // All three checks are needed, because the latest dialog may be missing, dismissed, or a
        // different dialog without the view.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The shown dialog with this title, or null. */
    public static Dialog dialogTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs without an R.id.tv_title view are skipped, and the first match in shown
            // order wins.
            TextView t = d.findViewById(R.id.tv_title);
            if (d.isShowing() && t != null && t.getText().toString().equals(title)) {
                return d;
            }
        }
        return null;
    }

    /** Opens the Dialog_DanXuan behind a view and taps its row (0-based; dividers sit between rows). */
    public static void choose(Activity a, int id, int row) {
        // Row r is child 2r of layout_info because a divider follows each row, e.g. row 2 is child
        // 4.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_info)).getChildAt(2 * row).performClick();
    }

    /** The layout_item of the list's row whose tv_name reads name, or null. */
    public static View row(ListView list, String name) {
        ListAdapter ad = list.getAdapter();
        // A null convertView makes the adapter build a fresh view for each position, so rows off
        // screen are found too. A null adapter yields null, which lets idleUntil callers keep
        // waiting until data arrives.
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            View v = ad.getView(i, null, list);
            if (text(v, R.id.tv_name).equals(name)) {
                return v.findViewById(R.id.layout_item);
            }
        }
        return null;
    }

    /** The rows a chat or conversation list shows (those with a tv_content), laid out on a tall screen. */
    public static List<View> rows(RecyclerView rv) {
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring exactly 1080 by 20000 pixels lets the RecyclerView lay out many rows at once,
        // because only laid-out children are returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        List<View> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Children without a tv_content view are skipped.
            if (rv.getChildAt(i).findViewById(R.id.tv_content) != null) {
                l.add(rv.getChildAt(i));
            }
        }
        return l;
    }

    /** The texts of the shown views with this id in a list's rows, top to bottom. */
    public static List<String> texts(RecyclerView list, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View t = list.getChildAt(i).findViewById(id);
            // Unlike rows(), this does no layout of its own, so only children already attached are
            // seen. isShown also checks ancestors, so rows hidden by a parent are skipped.
            if (t instanceof TextView && t.isShown()) {
                l.add(((TextView) t).getText().toString());
            }
        }
        return l;
    }

    /** Grants the permissions and lets PictureSelector take a call (it ignores calls in its first 600 ms). */
    public static void pictureSelectorReady(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Advancing one second of looper time gets past the 600 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The test's photo.png as PictureSelector hands over a pick. */
    public static ArrayList<LocalMedia> picked() throws Exception {
        // The copy in the app's cache directory is replaced on each call, so repeated picks reuse
        // one file.
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        Files.copy(Paths.get("src/test/resources/photo.png"), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        LocalMedia m = new LocalMedia();
        // Both the real path and the path point at the copy.
        m.setRealPath(copy.getPath());
        m.setPath(copy.getPath());
        ArrayList<LocalMedia> list = new ArrayList<>();
        list.add(m);
        return list;
    }

    /** Picks the test's photo in the PictureSelector the last tap opened. */
    public static void pickPhoto() throws Exception {
        // Delivers the pick straight to the result listener of the current selector config, the
        // way PictureSelector does after a choice.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(picked());
    }
}
