/*
 * A set of static helpers used across the app: unit and date formatting, image decoding and Base64
 * encoding, storing the logged-in user's session and profile in the "setting" preferences, device
 * and network checks, store and screen navigation, and starting a video call over the websocket.
 * SaveUserInfo and SaveUserInfo_Login flatten a UserInfo into separate keys through putUserInfo,
 * saveTokenInfo replaces only token and secret, and ClearUserInfo removes exactly the keys in
 * USER_KEYS. Most methods catch their own exceptions and return an empty value instead, so callers
 * check for "" or null rather than catching anything.
 */
package com.velberel.dating.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velberel.dating.AchatApplication;
import com.velberel.dating.R;
import com.velberel.dating.activity.ActivityVerify;
import com.velberel.dating.model.Country;
import com.velberel.dating.model.PhotoInfo;
import com.velberel.dating.model.TokenInfo;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.websocket.WsManagerNew;
import com.velberel.dating.websocket.WsSendInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MarketUtils {

    /**
     * The websocket manager and the push service use this same preferences file: the first reads
     * token from it and the second writes device_token and no_id to it.
     */
    private static final String SP_NAME = "setting";
    private static final String TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
    /** Keys of the session and profile that ClearUserInfo removes (loginname/loginpwd stay). */
    private static final String[] USER_KEYS = {"token", "secret", "user_id", "nickname", "bio", "birth",
            "gender", "orientation", "photo_url", "photos", "main_photo_index", "is_vip", "vip_desc", "verified",
            "verified_photo", "verified_time", "points", "is_vpn", "email", "can_grade", "push_notification",
            "country_id", "country_name", "country_iso", "state_id", "state_name", "city_id", "city_name"};
    /**
     * Set by the first getTelImei call and kept for the rest of the process; that method's class
     * lock guards it.
     */
    private static String deviceId;

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel; for example, 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Whole years since birth ("yyyy-MM-dd"); "" for empty, bad or future input. */
    public static String GetUserAgeByBirthday(String birth) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Strict parsing rejects a day that does not exist, such as day 30 of month 02,
            // instead of rolling it into the next month, so such input yields "".
            format.setLenient(false);
            Calendar b = Calendar.getInstance();
            b.setTime(format.parse(birth));
            Calendar now = Calendar.getInstance();
            if (b.after(now)) {
                return "";
            }
            int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            // Subtracts one when this year's birthday has not come yet; for example, born in month
            // 8 on day 20 while today is month 8 day 10, the year difference is reduced by one.
            if (now.get(Calendar.MONTH) < b.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == b.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            return String.valueOf(age);
        } catch (Exception e) {
            return "";
        }
    }

    /** Label for a "yyyy/MM/dd HH:mm:ss" time; unparsable input is returned as is. */
    public static String CompareDate(String addtime) {
        try {
            // Parses the text to whole seconds and hands them to the long overload, so both forms
            // follow the same today rule.
            return CompareDate(new SimpleDateFormat(TIME_FORMAT).parse(addtime).getTime() / 1000);
        } catch (Exception e) {
            return addtime == null ? "" : addtime;
        }
    }

    /** "HH:mm" for today, else "yyyy/MM/dd HH:mm"; seconds since the epoch. */
    public static String CompareDate(long seconds) {
        Date date = new Date(seconds * 1000);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        Calendar now = Calendar.getInstance();
        // "Today" means the same calendar year and day of year in the device time zone, so a time
        // from late yesterday already shows the full date.
        boolean today = c.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "yyyy/MM/dd HH:mm").format(date);
    }

    /** to - from in hours ("hh"), minutes ("mi") or else seconds. */
    public static long dateDiff(String unit, Calendar from, Calendar to) {
        long ms = to.getTimeInMillis() - from.getTimeInMillis();
        if ("hh".equals(unit)) {
            // Integer division truncates; for example, 5,399,000 ms is 1 hour, and the result is
            // negative when to is earlier than from.
            return ms / 3600000L;
        } else if ("mi".equals(unit)) {
            return ms / 60000L;
        }
        return ms / 1000L;
    }

    /** 2 for an image message (also the expired-image placeholder), else 1. */
    public static int CheckMessageType(String message) {
        if (message == null) {
            return 1;
        }
        Context context = AchatApplication.getGlobalContext();
        if (message.startsWith(context.getString(R.string.pic_before))
                || message.startsWith(context.getString(R.string.pic_before1))) {
            return 2;
        }
        return 1;
    }

    /** Bubble size: the image fitted into 0.4 screen width by 1.22 times that, keeping its ratio. */
    public static Pair<Integer, Integer> CalculateImageWidthHeight(int screenWidth, int width, int height) {
        // For screenWidth 1080, maxW = 432 and maxH = (int) 527.04 = 527; a 1000x500 image scales
        // by min(0.432, 1.054) = 0.432 to 432x216.
        int maxW = (int) (screenWidth * 0.4);
        int maxH = (int) (maxW * 1.22);
        if (width <= 0 || height <= 0) {
            // Unknown dimensions get the whole box, which also avoids dividing by zero.
            return new Pair<>(maxW, maxH);
        }
        float scale = Math.min((float) maxW / width, (float) maxH / height);
        // Unlike PictureCompressUtil.ratio, this also enlarges small images, so 100x100 becomes
        // 432x432; max(1, ...) keeps a very thin image at least 1 px on each side.
        return new Pair<>(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
    }

    /** Decodes a file, sampled down to at most about 2048 px a side; null on failure. */
    public static Bitmap openImage(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample grows in powers of two. For a 5000 px side, 5000/2 = 2500 is still over 2048
        // and 5000/4 = 1250 is not, so the sample is 4. If the bounds cannot be read, outWidth
        // stays -1 and the loop never runs.
        while (Math.max(options.outWidth, options.outHeight) / sample > 2048) {
            sample *= 2;
        }
        // Fresh options drop inJustDecodeBounds, so the second pass decodes real pixels at the
        // chosen sample.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Base64 of the JPEG bytes, no "data:" prefix; "" for null. */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 80 JPEG loses any alpha channel, and NO_WRAP keeps the Base64 text on one line
        // with no newlines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Null on bad input. */
    public static Bitmap base64ToBitmap(String base64) {
        try {
            // DEFAULT also accepts line-wrapped input. Invalid Base64 throws and yields null, and
            // bytes that are not an image make decodeByteArray return null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads, shrinks, rotates by degree and encodes an image file; "" when it cannot be read. */
    public static String GetBase64ByImagePath(String path, int degree) {
        // openImage first cuts the size cheaply during decoding to about 2048 px, then ratio
        // scales it exactly into 1080x1080, before any rotation.
        Bitmap bitmap = new PictureCompressUtil().ratio(openImage(path), 1080, 1080);
        if (bitmap == null) {
            return "";
        }
        // Multiples of 360, including 0 and -360, skip the extra bitmap copy.
        if (degree % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // A rotation of 90 or 270 swaps width and height in the result, and filtering smooths
            // the rotated pixels.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmapToBase64(bitmap);
    }

    /** The "photos" preference as a list (never null), every entry a server photo (type 2). */
    public static List<PhotoInfo> GetPhotoListByJson(String json) {
        List<PhotoInfo> list = null;
        try {
            list = new Gson().fromJson(json, new TypeToken<List<PhotoInfo>>() {
            }.getType());
        } catch (Exception e) {
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        // JSON nulls in the array become null entries; removing them lets the loop below set type
        // without a NullPointerException.
        list.removeAll(Collections.singleton(null));
        for (PhotoInfo info : list) {
            info.type = 2;
        }
        return list;
    }

    public static void SaveUserInfo(SharedPreferences sp, UserInfo info) {
        if (info == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        putUserInfo(editor, info);
        // commit writes synchronously, so the profile is on disk when this returns, at the cost of
        // blocking the calling thread.
        editor.commit();
    }

    public static void SaveUserInfo_Login(SharedPreferences sp, UserInfo info) {
        if (info == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        putUserInfo(editor, info);
        // Only the login response carries access; a plain SaveUserInfo leaves the stored token and
        // secret untouched.
        if (info.access != null) {
            editor.putString("token", str(info.access.token));
            editor.putString("secret", str(info.access.secret));
        }
        editor.commit();
    }

    private static void putUserInfo(SharedPreferences.Editor editor, UserInfo info) {
        // Passing the photos through Gson and back builds new PhotoInfo objects, drops null
        // entries and forces type 2 before they are stored.
        List<PhotoInfo> photos = GetPhotoListByJson(new Gson().toJson(info.photos));
        int mainIndex = 0;
        // main_photo_index is the first photo whose url equals photo_url; for example, urls a, b,
        // c with photo_url b give 1, and no match keeps 0.
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).url != null && photos.get(i).url.equals(info.photo_url)) {
                mainIndex = i;
                break;
            }
        }
        editor.putInt("user_id", info.user_id);
        editor.putString("nickname", str(info.nickname));
        editor.putString("bio", str(info.bio));
        editor.putString("birth", str(info.birth));
        editor.putInt("gender", info.gender);
        editor.putInt("orientation", info.orientation);
        editor.putString("photo_url", str(info.photo_url));
        editor.putString("photos", new Gson().toJson(photos));
        editor.putInt("main_photo_index", mainIndex);
        editor.putInt("is_vip", info.is_vip);
        editor.putString("vip_desc", str(info.vip_desc));
        editor.putInt("verified", info.verified);
        editor.putString("verified_photo", str(info.verified_photo));
        editor.putLong("verified_time", info.verified_time);
        editor.putInt("points", info.points);
        editor.putInt("is_vpn", info.is_vpn);
        editor.putString("email", str(info.email));
        editor.putInt("can_grade", info.can_grade);
        // Without push_switch the stored push_notification value is left as it was, not reset.
        if (info.push_switch != null) {
            editor.putInt("push_notification", info.push_switch.push_notification);
        }
        // A missing country, state or city is stored as empty strings, so readers of these keys
        // never get null.
        editor.putString("country_id", info.country == null ? "" : str(info.country.id));
        editor.putString("country_name", info.country == null ? "" : str(info.country.name));
        editor.putString("country_iso", info.country == null ? "" : str(info.country.iso));
        editor.putString("state_id", info.state == null ? "" : str(info.state.id));
        editor.putString("state_name", info.state == null ? "" : str(info.state.name));
        editor.putString("city_id", info.city == null ? "" : str(info.city.id));
        editor.putString("city_name", info.city == null ? "" : str(info.city.name));
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    /** Stores a renewed token; called from OkHttp threads. */
    public static void saveTokenInfo(TokenInfo info) {
        if (info == null) {
            return;
        }
        // commit writes synchronously, so the renewed token is on disk before this method returns
        // to the request that renewed it.
        AchatApplication.getGlobalContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putString("token", str(info.token))
                .putString("secret", str(info.secret))
                .commit();
    }

    public static void ClearUserInfo(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        // Only the listed keys go, so device_token, device_uuid, no_id and showratepoptime also
        // survive, along with the login keys.
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.commit();
    }

    /** like_list: me winked; like_me_list: winked me. contacted_list is not kept. */
    public static void SaveUserProfile(List<UserInfo> like_list, List<UserInfo> like_me_list,
                                       List<UserInfo> contacted_list, List<UserInfo> video_chat_list) {
        AchatApplication app = AchatApplication.getInstance();
        if (app != null) {
            // Without an application instance the lists are ignored.
            app.setUserProfile(like_list, like_me_list, video_chat_list);
        }
    }

    /** True when the rate pop-up was never stamped or at least 5 days ago. */
    public static boolean CheckShowRatePopTime(SharedPreferences sp) {
        String time = sp.getString("showratepoptime", "");
        if (TextUtils.isEmpty(time)) {
            return true;
        }
        try {
            Date last = new SimpleDateFormat(TIME_FORMAT).parse(time);
            // Five days is 432,000,000 ms; a stamp in the future gives a negative difference and
            // so false.
            return System.currentTimeMillis() - last.getTime() >= 5L * 24 * 3600 * 1000;
        } catch (Exception e) {
            // A stamp that cannot be parsed counts as due.
            return true;
        }
    }

    /** True when the Play Store is installed. */
    public static boolean CheckSupportGooglePlay(Context context) {
        try {
            // Any failure, not only a missing Play Store app package, reads as "not supported".
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void TurnToVerify(Context context) {
        Intent intent = new Intent(context, ActivityVerify.class);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the store page, falling back to the web page. */
    public static void launchAppDetail(Context context, String appPkg) {
        try {
            // When no app handles market links, startActivity throws, which leads to the browser
            // page; if that also fails, nothing happens.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPkg));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    public static String GetClientVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** A device id, never null: ANDROID_ID, else a UUID stored under "device_uuid". */
    public static synchronized String getTelImei(Context context) {
        // The first id found is returned for the rest of the process, without reading ANDROID_ID
        // again.
        if (deviceId != null) {
            return deviceId;
        }
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                id = sp.getString("device_uuid", "");
                // The fallback UUID is saved, so the same id comes back after a restart.
                if (id.isEmpty()) {
                    id = UUID.randomUUID().toString();
                    sp.edit().putString("device_uuid", id).apply();
                }
            }
        } catch (Exception e) {
        }
        // If reading the id failed, a random id is used for this process only and is not saved.
        deviceId = TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
        return deviceId;
    }

    /** True when a tun/ppp interface is up. */
    public static boolean isVpnUsed() {
        try {
            // Tunnel interfaces are recognised only by the tun and ppp name prefixes, and any
            // error counts as no VPN.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = ni.getName();
                if (ni.isUp() && (name.startsWith("tun") || name.startsWith("ppp"))) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    public static boolean isNetConnect() {
        ConnectivityManager cm = (ConnectivityManager) AchatApplication.getGlobalContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSlideToBottom(RecyclerView recyclerView) {
        // canScrollVertically(1) asks whether the list can scroll down; false also covers a list
        // too short to scroll at all.
        return recyclerView != null && !recyclerView.canScrollVertically(1);
    }

    /** The stored password hash; ActivityLogin salts this same value with its nonce. */
    public static String encrypt(String password) {
        // SHA-1 runs first, then MD5 of its 40-character hex text, giving 32 hex characters.
        return MD5.getMD5(MD5.encryptToSHA(password));
    }

    /** Countries from the asset area.json; type 1 starts with "Anywhere". Never null. */
    public static List<Country> GetCountryDatas(Context context, int type) {
        List<Country> list = null;
        try (Reader reader = new InputStreamReader(context.getAssets().open("area.json"), StandardCharsets.UTF_8)) {
            list = new Gson().fromJson(reader, new TypeToken<List<Country>>() {
            }.getType());
        } catch (Exception e) {
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        // Type 1 puts a made-up entry with id "0" at index 0, so list positions are one higher
        // than in the asset.
        if (type == 1) {
            Country anywhere = new Country();
            anywhere.id = "0";
            anywhere.name = "Anywhere";
            anywhere.iso = "anywhere";
            list.add(0, anywhere);
        }
        return list;
    }

    public static void BeginVideoChat(int user_id) {
        try {
            WsSendInfo wsSendInfo = new WsSendInfo();
            wsSendInfo.type = "begin_video";
            wsSendInfo.to_id = String.valueOf(user_id);
            // The frame gets no acknowledgement tracking, and send drops it quietly when the
            // socket is closed, so the toast only covers exceptions thrown while building or
            // sending the frame.
            WsManagerNew.getInstance().mSocketClient.send(wsSendInfo.createSendInfo());
        } catch (Exception e) {
            // the user learns that the call did not start
            Toast.makeText(AchatApplication.getGlobalContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }
}
