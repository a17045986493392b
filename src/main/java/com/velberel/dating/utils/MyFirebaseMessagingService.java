/*
 * For every incoming message, increments a counter kept in the "setting" preferences, saves the
 * data fields to the notification database under that number, and then posts a system notification
 * whose id and PendingIntent request code are that same number. The database row is written before
 * the notification is shown, so it already exists when the notification can be tapped. Both
 * callbacks write to the preferences file that MarketUtils and WsManagerNew also use.
 */
package com.velberel.dating.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velberel.dating.R;
import com.velberel.dating.activity.ActivitySplash;
import com.velberel.dating.dbutils.DbNotification;
import com.velberel.dating.model.NotificationInfo_1;

import java.util.Map;

/**
 * Push service: keeps the device token that AddHeaderInterceptor sends, and stores each message as a
 * NotificationInfo_1 whose notification opens ActivitySplash with its no_id.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "push";

    @Override
    public void onNewToken(String token) {
        SharedPreferences sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
        sp.edit().putString("device_token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SharedPreferences sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
        Map<String, String> data = remoteMessage.getData();

        // no_id counts up from 1: ActivityMain reads only ids above 0
        int no_id = sp.getInt("no_id", 0) + 1;
        // apply writes to disk later, but the in-memory value changes at once, so a message that
        // arrives right after still reads the increased count.
        sp.edit().putInt("no_id", no_id).apply();

        // the insert binds every String, and a null one would store nothing
        NotificationInfo_1 info = new NotificationInfo_1();
        info.no_id = no_id;
        info.push_type = get(data, "push_type");
        // A missing or empty user_id is stored as 0; any other value must be a valid int for
        // Integer.parseInt.
        info.user_id = TextUtils.isEmpty(get(data, "user_id")) ? 0 : Integer.parseInt(get(data, "user_id"));
        info.nickname = get(data, "nickname");
        info.photo_url = get(data, "photo_url");
        DbNotification dbNotification = new DbNotification(this);
        dbNotification.insertNotificationInfoBySql(info);
        // The database is closed right after the single insert, so no handle stays open between
        // messages.
        dbNotification.closeDb();

        String title = get(data, "title");
        String text = get(data, "body");
        // A notification payload replaces the data title and body, even when its own title or body
        // is null.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            text = remoteMessage.getNotification().getBody();
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering the channel on every message is allowed, and an existing channel with
            // this id is kept rather than duplicated.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this, ActivitySplash.class);
        intent.putExtra("no_id", no_id);
        // no_id as the request code keeps each PendingIntent separate, so FLAG_UPDATE_CURRENT
        // cannot overwrite the no_id extra of another notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, no_id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.head_default)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Using no_id as the notification id gives each push its own entry instead of replacing
        // the previous one.
        manager.notify(no_id, builder.build());
    }

    private static String get(Map<String, String> data, String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }
}
