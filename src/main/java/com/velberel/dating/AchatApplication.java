/*
 * Holds process-wide state: static access to the Application and its context, the public RtcEngine
 * field and connection flag, the current video chat id, and three user lists handed over through
 * setUserProfile. onCreate runs before any activity, and getInstance and getGlobalContext return
 * null until it has. Lifecycle callbacks count started activities and pass each resumed one to
 * MyActivityManager. When the last started activity stops while a video chat id is set, a
 * broadcast tells the video chat screen to hang up.
 */
package com.velberel.dating;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velberel.dating.common.MyActivityManager;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.net.ApiClient;

import java.util.List;

import io.agora.rtc2.RtcEngine;

public class AchatApplication extends Application {

    private static AchatApplication instance;
    private static Context context;

    public RtcEngine mRtcEngine;
    public boolean websocket_is_connect = false;

    /**
     * Volatile because the main thread reads it in the lifecycle callbacks while other threads may
     * set it. setVideoChatId keeps it non-null, so the empty string means no chat.
     */
    private volatile String videoChatId = "";
    private List<UserInfo> winkedMeList;
    private List<UserInfo> meWinkedList;
    private List<UserInfo> videoChatList;

    //前台的Activity数量
    private int startedCount = 0;

    public static AchatApplication getInstance() {
        return instance;
    }

    public static Context getGlobalContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        ApiClient.init();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counts activities between onStart and onStop, so zero means none is visible.
                startedCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                MyActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                //退到后台时挂断视频
                if (startedCount == 0 && !videoChatId.isEmpty()) {
                    // Fires only on the step down to zero with a chat id set, such as the one
                    // visible chat screen going to the background, and the broadcast carries no
                    // extras.
                    Intent intent = new Intent();
                    intent.setAction("com.velberel.dating.videochat_background");
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public String getVideoChatId() {
        return videoChatId;
    }

    public void setVideoChatId(String videoChatId) {
        this.videoChatId = videoChatId == null ? "" : videoChatId;
    }

    public List<UserInfo> getWinkedMeList() {
        return winkedMeList;
    }

    public List<UserInfo> getMeWinkedList() {
        return meWinkedList;
    }

    public List<UserInfo> getVideoChatList() {
        return videoChatList;
    }

    /**
     * Stores the three list references as given, all at once. The getters return null until the
     * first call.
     */
    public void setUserProfile(List<UserInfo> meWinkedList, List<UserInfo> winkedMeList, List<UserInfo> videoChatList) {
        this.meWinkedList = meWinkedList;
        this.winkedMeList = winkedMeList;
        this.videoChatList = videoChatList;
    }
}
