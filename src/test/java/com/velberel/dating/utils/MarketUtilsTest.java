/*
 * Pins MarketUtils helpers under Robolectric, so real SharedPreferences, Parcel and app resources
 * are available. The tests cover birthday-to-age text, the chat time label, and saving and
 * clearing the signed-in user in the "setting" preferences. They also cover the password hash
 * chain, the country lists and the null-filling Gson converter from AchatConvertFactory. The
 * "setting" file is also where WsManagerNewTest puts its token.
 */
package com.velberel.dating.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Parcel;

import com.google.gson.reflect.TypeToken;
import com.velberel.dating.model.Country;
import com.velberel.dating.model.PhotoInfo;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.net.AchatConvertFactory;
import com.velberel.dating.net.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.annotation.Annotation;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class MarketUtilsTest {

    @Test
    public void ageFromBirthday() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -20);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // A birthday exactly 20 years ago, formatted yyyy-MM-dd, already counts as 20.
        assertEquals("20", MarketUtils.GetUserAgeByBirthday(f.format(c.getTime())));
        c.add(Calendar.DAY_OF_MONTH, 1); // the 20th birthday is tomorrow
        assertEquals("19", MarketUtils.GetUserAgeByBirthday(f.format(c.getTime())));
        // Empty, null and unparsable input each give "" rather than throwing.
        assertEquals("", MarketUtils.GetUserAgeByBirthday(""));
        assertEquals("", MarketUtils.GetUserAgeByBirthday(null));
        assertEquals("", MarketUtils.GetUserAgeByBirthday("not a date"));
    }

    @Test
    public void compareDateTodayShowsTimeOnly() {
        long now = System.currentTimeMillis();
        String hhmm = new SimpleDateFormat("HH:mm").format(now);
        // CompareDate takes either epoch seconds, hence now / 1000, or a "yyyy/MM/dd HH:mm:ss"
        // string; a time from today shows as HH:mm only.
        assertEquals(hhmm, MarketUtils.CompareDate(now / 1000));
        assertEquals(hhmm, MarketUtils.CompareDate(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(now)));
        String old = MarketUtils.CompareDate("2020/01/02 03:04:05");
        // An older date keeps its yyyy/MM/dd prefix; the result doubles as the assert message so a
        // failure shows it.
        assertTrue(old, old.startsWith("2020/01/02"));
    }

    @Test
    public void userInfoRoundTrip() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0);
        sp.edit().putString("loginname", "a@b.c").putString("loginpwd", "pw").commit();
        UserInfo u = new UserInfo();
        u.access = new UserInfo.AccessEntity();
        u.access.token = "tok";
        u.access.secret = "sec";
        u.user_id = 7;
        u.gender = 2;
        u.orientation = 1;
        u.verified_time = 1700000000L;
        u.push_switch = new UserInfo.PushInfo();
        u.push_switch.push_notification = 1;
        u.photos = new ArrayList<>();
        for (String url : new String[]{"a.jpg", "b.jpg"}) {
            PhotoInfo p = new PhotoInfo();
            p.url = url;
            u.photos.add(p);
        }
        u.photo_url = "b.jpg";
        MarketUtils.SaveUserInfo_Login(sp, u);

        assertEquals("tok", sp.getString("token", ""));
        assertEquals("sec", sp.getString("secret", ""));
        assertEquals(7, sp.getInt("user_id", 0));
        assertEquals(2, sp.getInt("gender", 0));
        assertEquals(1, sp.getInt("orientation", 0));
        assertEquals(1700000000L, sp.getLong("verified_time", 0));
        assertEquals(1, sp.getInt("push_notification", 0));
        // passed on as a Serializable extra, access and push_switch included
        Parcel parcel = Parcel.obtain();
        // writeSerializable throws a RuntimeException if UserInfo or any object it holds is not
        // Serializable.
        parcel.writeSerializable(u);
        // Rewinds to the start; reading from the write position would find nothing.
        parcel.setDataPosition(0);
        assertEquals("tok", ((UserInfo) parcel.readSerializable()).access.token);
        // A null country is saved as "", so the key exists with an empty value instead of being
        // absent.
        assertEquals("", sp.getString("country_id", null));
        // Photos are kept as one JSON string and parsed back with GetPhotoListByJson.
        List<PhotoInfo> photos = MarketUtils.GetPhotoListByJson(sp.getString("photos", ""));
        assertEquals(2, photos.size());
        // The type reads back as 2 although the test never set it.
        assertEquals(2, photos.get(0).type);
        // main_photo_index is the position of the photo whose url matches photo_url: "b.jpg" sits
        // at index 1.
        assertEquals("b.jpg", photos.get(sp.getInt("main_photo_index", -1)).url);

        // a getUserInfo answer has no access: the session stays
        u.access = null;
        u.nickname = "Ann";
        MarketUtils.SaveUserInfo(sp, u);
        assertEquals("tok", sp.getString("token", ""));
        // The nickname is still written, so only the session keys are skipped when access is null.
        assertEquals("Ann", sp.getString("nickname", ""));

        MarketUtils.ClearUserInfo(sp);
        assertEquals("", sp.getString("token", ""));
        assertEquals("", sp.getString("secret", ""));
        // user_id is removed outright, not zeroed.
        assertFalse(sp.contains("user_id"));
        assertEquals("a@b.c", sp.getString("loginname", ""));
        // The saved login name and password survive the clear.
        assertEquals("pw", sp.getString("loginpwd", ""));
        // An empty string parses to an empty list, not null.
        assertTrue(MarketUtils.GetPhotoListByJson("").isEmpty());
    }

    @Test
    public void encryptIsTheHashLoginSalts() {
        // The standard digests of "abc" fix the output as lowercase hex with no salt or key.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMD5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MD5.encryptToSHA("abc"));
        String stored = MarketUtils.encrypt("Secret#1");
        // encrypt is MD5 taken over the 40-character SHA-1 hex text, not over raw bytes.
        assertEquals(MD5.getMD5(MD5.encryptToSHA("Secret#1")), stored);
        // A pinned value, so any change anywhere in the chain shows up here.
        assertEquals("6c774bab0f2753240d942adc44d55b80", stored);
        // ActivityLogin sends getMD5(getMD5(encryptToSHA(pw)) + nonce)
        assertEquals("1dd563b68f4a0b336e352dcbe947b82c", MD5.getMD5(stored + "1700000000"));
    }

    @Test
    public void countriesForFiltersStartWithAnywhere() {
        List<Country> all = MarketUtils.GetCountryDatas(RuntimeEnvironment.getApplication(), 0);
        List<Country> filter = MarketUtils.GetCountryDatas(RuntimeEnvironment.getApplication(), 1);
        assertFalse(all.isEmpty());
        // Mode 1 is the mode 0 list plus exactly one extra entry.
        assertEquals(all.size() + 1, filter.size());
        assertEquals("0", filter.get(0).id);
        // That extra entry comes first, with id "0" and the name "Anywhere".
        assertEquals("Anywhere", filter.get(0).name);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nullFieldsOfModelsBecomeEmpty() throws Exception {
        String json = "{\"status\":200,\"result\":\"ok\",\"data\":{\"user_id\":7,\"nickname\":null,"
                + "\"photos\":[{\"id\":1}],\"country\":{\"id\":\"5\"}}}";
        // The converter is requested directly, with no Retrofit instance, and fed a body where
        // nickname is null and bio, like_list and most nested fields are absent.
        Result<UserInfo> r = (Result<UserInfo>) AchatConvertFactory.create()
                .responseBodyConverter(new TypeToken<Result<UserInfo>>() {
                }.getType(), new Annotation[0], null)
                .convert(ResponseBody.create(MediaType.parse("application/json"), json));
        UserInfo u = r.data;
        assertEquals(7, u.user_id);
        // Null or absent strings become "" and absent lists become empty lists, and this reaches
        // into the nested photo and country objects too.
        assertEquals("", u.nickname);
        assertEquals("", u.bio);
        assertTrue(u.like_list.isEmpty());
        assertEquals("", u.photos.get(0).url);
        assertEquals("", u.country.name);
        // Absent objects are not created: state and access stay null.
        assertNull(u.state);
        assertNull(u.access);
    }
}
