/*
 * Runs one side of a one-to-one video call, first as a ringing screen and then as the live chat,
 * using an Agora RtcEngine kept on the application object and websocket messages for hang-up,
 * pick-up, join and ping. The caller (side "from") starts a countdown thread and joins the channel
 * muted as soon as the screen opens, while the callee (side "to") is shown accept and decline
 * buttons. Both sides reach showVideoView once camera and microphone are granted: the caller
 * through the ag_start_video broadcast, the callee through the accept button. showVideoView
 * unmutes, attaches the views, and starts the call clock and the ping loop. The is_waiting field
 * picks the teardown path in onDestroy, and the two worker threads reach the UI only through
 * handler messages 301 and 401.
 */
package com.velberel.dating.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velberel.dating.AchatApplication;
import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Model;
import com.velberel.dating.common.PopWindow_OperateUser;
import com.velberel.dating.model.VideoChatInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.DoubleUtils;
import com.velberel.dating.websocket.WsManagerNew;
import com.velberel.dating.websocket.WsSendInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * One onClick serves every button by comparing the clicked view against the stored view fields, so
 * each new button needs both a setOnClickListener in initView and a branch there.
 */
public class ActivityNewVideoChat extends ActivityBase implements View.OnClickListener {
    /**
     * Links the requestPermissions calls in the receiver and in the accept branch to
     * onRequestPermissionsResult, so either path ends in showVideoView once every result is
     * granted.
     */
    private final static int REQUEST_CODE_ASK_PERMISSIONS = 22;

    private RelativeLayout layout_waiting, layout_videochat;
    private LinearLayout layout_video_out, layout_video_in;
    private TextView tv_disconnect_out, tv_decline_in, tv_ok_in, tv_disconnect;
    private ImageView img_head, img_mic, img_video, img_report;
    private TextView tv_name, tv_des, tv_name_1, tv_time;
    private FrameLayout remote_video_view_container, local_video_view_container;
    private SurfaceView mLocalView, mRemoteView;

    private VideoChatInfo videoChatInfo;
    /**
     * Set to 0 only by the ag_start_video receiver and by the accept button; onKeyDown, the
     * leave-room receiver and onDestroy all branch on it.
     */
    private int is_waiting = 1;// 1为等待连接，0为正在视频聊天
    /**
     * Seeded from the intent, set to 1 by onJoinChannelSuccess and to 2 by showVideoView, and sent
     * as it stands with every hang-up message.
     */
    private int is_ag_connect = 0;//1为已加入频道，2为视频已开始
    /**
     * Clearing this flag is what ends the countdown loop; interrupting the thread only cuts one
     * sleep short.
     */
    private boolean flag_daojishi = true;
    /**
     * Seconds left before the unanswered call is dropped, counted down by the Daojishi thread.
     */
    private int backtime = 20;
    private MyBroadcastReciver myReceiver;
    private Thread thread_daojishi;

    private View view_cover;
    private boolean mShowLocal = true;
    private boolean mMuted = false;

    /**
     * Remote user's RTC uid, seeded from the intent (0 if absent) and overwritten by onUserJoined;
     * setupRemoteVideo binds the remote view to whatever value it holds when it is called.
     */
    private int video_chat_uid;

    private boolean flag_chat_time = true;
    /**
     * Elapsed call seconds, incremented on the timer thread and read on the main thread when
     * message 401 redraws the clock.
     */
    private int chat_time = 0;
    private Thread thread_chat_time;
    /**
     * Used only to schedule pingVideoTask, so removeCallbacks in onDestroy stops the pings without
     * touching the 301 and 401 messages on the other handler.
     */
    private Handler mHandler = new Handler();
    /**
     * 15 * 4 * 1000 = 60000 ms, so after the first immediate ping another is sent about once a
     * minute.
     */
    private int ping_video_time = 15 * 4 * 1000;

    /**
     * Built with no looper argument while the activity is being constructed on the main thread, so
     * its messages run there; the worker threads post to it rather than touching views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 301:
                    // The countdown hit zero with no answer. The caller sends a hang-up and shows
                    // a toast, then finishes one second later; any other side finishes at once.
                    if (!TextUtils.isEmpty(videoChatInfo.side) && videoChatInfo.side.equals("from")) {// 主动
                        HangUp_waiting();// 取消连接
                        Toast.makeText(mContext, getResources().getString(R.string.video_tip_2), Toast.LENGTH_SHORT).show();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                    } else {
                        finish();
                    }
                    break;
                case 401:
                    int new_hour;
                    int new_min;
                    int new_sec;
                    // Splits chat_time into parts, each div result truncated by the int cast. For
                    // 3725 seconds: 3725 / 3600 gives 1 hour, (3725 - 3600) / 60 gives 2 minutes,
                    // and 3725 - 3600 - 120 leaves 5 seconds.
                    new_hour = (int) DoubleUtils.div(chat_time, 3600.0);
                    new_min = (int) DoubleUtils.div(chat_time - new_hour * 3600, 60.0);
                    new_sec = chat_time - new_hour * 3600 - new_min * 60;

                    String str_hour, str_min, str_sec;
                    // Each part is padded to two digits, so 3725 seconds shows as 01:02:05; hours
                    // of 100 or more print every digit.
                    if (new_hour < 10) {
                        str_hour = "0" + new_hour;
                    } else {
                        str_hour = "" + new_hour;
                    }
                    if (new_min < 10) {
                        str_min = "0" + new_min;
                    } else {
                        str_min = "" + new_min;
                    }
                    if (new_sec < 10) {
                        str_sec = "0" + new_sec;
                    } else {
                        str_sec = "" + new_sec;
                    }

                    tv_time.setText(str_hour + ":" + str_min + ":" + str_sec);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Handles the five in-app actions registered in onCreate. Registered without a handler, it
     * runs on the main thread, which is why it can change views directly.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.velberel.dating.ag_start_video")) {
                String video_chat_id = intent.getStringExtra("video_chat_id");
                // Only the caller reacts, and only to a start message carrying this call's id, so
                // a start for some other call is ignored.
                if (videoChatInfo.side.equals("from") && video_chat_id.equals(videoChatInfo.id)) {
                    is_waiting = 0;
                    layout_waiting.setVisibility(View.GONE);
                    layout_videochat.setVisibility(View.VISIBLE);

                    // Stops the ringing countdown so that message 301 cannot end a call that has
                    // just connected.
                    flag_daojishi = false;
                    if (thread_daojishi != null) {
                        thread_daojishi.interrupt();
                        thread_daojishi = null;
                    }

                    setView_videochat();

                    // Collects only the permissions still missing. With none missing, video starts
                    // at once; otherwise it waits for onRequestPermissionsResult.
                    List<String> permissionList = new ArrayList<>();
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(Manifest.permission.CAMERA);
                    }
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(Manifest.permission.RECORD_AUDIO);
                    }
                    if (permissionList.size() == 0) {
                        showVideoView();
                    } else {
                        String requestPermissions[] = new String[permissionList.size()];
                        permissionList.toArray(requestPermissions);
                        requestPermissions(requestPermissions, REQUEST_CODE_ASK_PERMISSIONS);
                    }
                }
            } else if (action.equals("com.velberel.dating.videochat_leave_room")) {
                // Only a live chat has views and a channel to drop here. A waiting screen simply
                // finishes, and onDestroy then leaves the channel for a caller.
                if (is_waiting == 0) {
                    removeLocalVideo();
                    removeRemoteVideo();
                    leaveChannel();
                }
                finish();
            } else if (action.equals("com.velberel.dating.videochat_background")) {// 在后台
                // Acts only while the application still holds a video chat id, and clears it after
                // hanging up, so a second background broadcast does nothing.
                if (!TextUtils.isEmpty(AchatApplication.getInstance().getVideoChatId())) {
                    HangUp_videochat();
                    AchatApplication.getInstance().setVideoChatId("");
                    removeLocalVideo();
                    removeRemoteVideo();
                    leaveChannel();
                    finish();
                }
            } else if (action.equals("com.velberel.dating.videochat_block")) {
                // Asks for confirmation first. Only submit calls BlockUser, which ends the call
                // only after the server accepts the block; cancel leaves the call running.
                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                builder.setCannel(false);
                builder.setTitle(getResources().getString(R.string.block_title));
                builder.setMessage(getResources().getString(R.string.block_msg));
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BlockUser();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else if (action.equals("com.velberel.dating.videochat_report")) {
                // Opens ActivityReport with the peer's user id while the call keeps running
                // underneath.
                Intent i = new Intent();
                i.setClass(mContext, ActivityReport.class);
                i.putExtra("user_id", videoChatInfo.user_id);
                startActivity(i);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before any content is set, which is why it runs
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题
        setContentView(R.layout.activity_newvideochat);

        LinearLayout layout_container = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout_container);

        super.showTopLayout(false);
        super.onCreate(savedInstanceState);
        super.SetTopLayoutBGColor(R.color.bg_gray);

        myReceiver = new MyBroadcastReciver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velberel.dating.ag_start_video");
        filter.addAction("com.velberel.dating.videochat_leave_room");
        filter.addAction("com.velberel.dating.videochat_background");
        filter.addAction("com.velberel.dating.videochat_block");
        filter.addAction("com.velberel.dating.videochat_report");
        // Not exported on any release, so broadcasts of these actions from other apps do not
        // reach it.
        ContextCompat.registerReceiver(this, myReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // initParam has to run before setView_waiting, which reads videoChatInfo, and initView
        // before it too, since setView_waiting fills those views; for the caller it also starts
        // the countdown and the channel join.
        initParam();
        initView();

        setView_waiting();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first means no broadcast acts on a screen that is being torn down. The
        // videochat_over broadcast below is sent on every destroy, whatever the call state.
        unregisterReceiver(myReceiver);
        super.onDestroy();

        Intent intent = new Intent();
        intent.setAction("com.velberel.dating.videochat_over");
        sendBroadcast(intent);

        // In a chat, the channel is left, the engine destroyed, and the clock and ping stopped.
        // While waiting, the countdown thread is stopped, and a caller, who joined the channel
        // while ringing, leaves it and destroys the engine too.
        if (is_waiting == 0) {
            leaveChannel();
            RtcEngine.destroy();

            flag_chat_time = false;
            if (thread_chat_time != null) {
                thread_chat_time.interrupt();
                thread_chat_time = null;
            }
            if (pingVideoTask != null) {
                mHandler.removeCallbacks(pingVideoTask);
            }
        } else {
            flag_daojishi = false;
            if (thread_daojishi != null) {
                thread_daojishi.interrupt();
                thread_daojishi = null;
            }
            if (videoChatInfo.side.equals("from")) {
                leaveChannel();
                RtcEngine.destroy();
            }
        }
    }

    private void initParam() {
        videoChatInfo = (VideoChatInfo) getIntent().getSerializableExtra("model");
        // Both ints default to 0 when the extra is absent.
        video_chat_uid = getIntent().getIntExtra("video_chat_uid", 0);
        is_ag_connect = getIntent().getIntExtra("is_ag_connect", 0);
    }

    private void initView() {
        layout_waiting = (RelativeLayout) findViewById(R.id.layout_waiting);
        layout_videochat = (RelativeLayout) findViewById(R.id.layout_videochat);

        img_head = (ImageView) findViewById(R.id.img_head);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_des = (TextView) findViewById(R.id.tv_des);
        layout_video_out = (LinearLayout) findViewById(R.id.layout_video_out);
        tv_disconnect_out = (TextView) findViewById(R.id.tv_disconnect_out);
        layout_video_in = (LinearLayout) findViewById(R.id.layout_video_in);
        tv_decline_in = (TextView) findViewById(R.id.tv_decline_in);
        tv_ok_in = (TextView) findViewById(R.id.tv_ok_in);
        // Accept, decline and the caller's cancel button are wired here; every click goes through
        // onClick.
        tv_disconnect_out.setOnClickListener(this);
        tv_decline_in.setOnClickListener(this);
        tv_ok_in.setOnClickListener(this);

        remote_video_view_container = (FrameLayout) findViewById(R.id.remote_video_view_container);
        local_video_view_container = (FrameLayout) findViewById(R.id.local_video_view_container);
        tv_name_1 = (TextView) findViewById(R.id.tv_name_1);
        tv_time = (TextView) findViewById(R.id.tv_time);
        img_mic = (ImageView) findViewById(R.id.img_mic);
        tv_disconnect = (TextView) findViewById(R.id.tv_disconnect);
        img_video = (ImageView) findViewById(R.id.img_video);
        view_cover = findViewById(R.id.view_cover);
        img_report = (ImageView) findViewById(R.id.img_report);
        img_mic.setOnClickListener(this);
        tv_disconnect.setOnClickListener(this);
        img_video.setOnClickListener(this);
        img_report.setOnClickListener(this);
    }

    private void setView_waiting() {
        tv_name.setText(videoChatInfo.nickname);
        // The photo is loaded without disk caching and shows the default head until it arrives;
        // with an empty url the image view is left as laid out.
        if (!TextUtils.isEmpty(videoChatInfo.photo_url)) {
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.mipmap.head_default);
            Glide.with(mContext).load(videoChatInfo.photo_url).apply(options).into(img_head);
        }

        // For the caller the countdown starts before the engine is created and the channel joined,
        // so the 20 seconds include the join time. A side other than "from" or "to" leaves both
        // button rows as laid out.
        if (videoChatInfo.side.equals("from")) {// 主动
            tv_des.setText("Connecting to this member...");
            layout_video_out.setVisibility(View.VISIBLE);
            layout_video_in.setVisibility(View.GONE);

            Daojishi();
            initializeEngine();// 初始化Agora引擎
            setupVideoConfig();// 设置视频编码属性
            joinChannel();
        } else if (videoChatInfo.side.equals("to")) {// 被动
            tv_des.setText("Chat Invitation...");
            layout_video_out.setVisibility(View.GONE);
            layout_video_in.setVisibility(View.VISIBLE);
        }
    }

    private void setView_videochat() {
        tv_name_1.setText(videoChatInfo.nickname);
    }

    private void Daojishi() {// 倒计时
        thread_daojishi = new Thread(new Runnable() {
            @Override
            public void run() {
                // Keeps looping until flag_daojishi is cleared. 301 is sent only once, on the tick that
                // takes backtime from 1 to 0, so with backtime at 20 the no-answer timeout fires
                // about 20 seconds after ringing starts.
                while (flag_daojishi) {
                    if (backtime > 0) {
                        try {
                            // An interrupt during sleep skips the decrement for that tick, and the
                            // loop goes round again; it ends only because the flag is cleared
                            // before the interrupt.
                            Thread.sleep(1000);
                            backtime--;
                            if (backtime == 0) {
                                Message msg = new Message();
                                msg.what = 301;
                                handler.sendMessage(msg);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        thread_daojishi.start();
    }

    private void JiShiQi() {// 计时
        thread_chat_time = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each tick adds one second to chat_time and posts 401 so the main thread redraws
                // the clock; onDestroy clears the flag before interrupting, so the loop exits.
                while (flag_chat_time) {
                    try {
                        Thread.sleep(1000);
                        chat_time++;
                        Message msg = new Message();
                        msg.what = 401;
                        handler.sendMessage(msg);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread_chat_time.start();
    }

    /**
     * Sends ag_hang_up with the call id and the current join state. Any exception while building
     * or sending, including a missing socket client, is swallowed, so the screen can still close.
     */
    private void HangUp_waiting() {// 此时对话还没建立
        try {
            WsSendInfo sendInfo = new WsSendInfo();
            sendInfo.type = "ag_hang_up";
            sendInfo.video_chat_id = videoChatInfo.id;
            sendInfo.is_ag_connect = is_ag_connect;

            WsManagerNew.getInstance().mSocketClient.send(sendInfo.createSendInfo());
        } catch (Exception e) {
        }
    }

    /**
     * Sends the same hang-up message as HangUp_waiting, then the refreshuserinfo_1 broadcast; if
     * the send throws, the broadcast is skipped.
     */
    private void HangUp_videochat() {// 此时对话已经建立
        try {
            WsSendInfo sendInfo = new WsSendInfo();
            sendInfo.type = "ag_hang_up";
            sendInfo.video_chat_id = videoChatInfo.id;
            sendInfo.is_ag_connect = is_ag_connect;

            WsManagerNew.getInstance().mSocketClient.send(sendInfo.createSendInfo());

            Intent intent = new Intent();
            intent.setAction("com.velberel.dating.refreshuserinfo_1");
            sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Tells the server the callee accepted. Unlike the hang-up messages, it carries no join state.
     */
    private void PickUp() {
        try {
            WsSendInfo sendInfo = new WsSendInfo();
            sendInfo.type = "ag_pick_up";
            sendInfo.video_chat_id = videoChatInfo.id;
            WsManagerNew.getInstance().mSocketClient.send(sendInfo.createSendInfo());
        } catch (Exception e) {
        }
    }

    /**
     * Sent from showVideoView on both sides when video starts.
     */
    private void Join_channel_success() {// 已经加入频道
        try {
            WsSendInfo sendInfo = new WsSendInfo();
            sendInfo.type = "ag_join_channel_success";
            sendInfo.video_chat_id = videoChatInfo.id;

            WsManagerNew.getInstance().mSocketClient.send(sendInfo.createSendInfo());
        } catch (Exception e) {
        }
    }

    // 初始化Agora引擎
    private void initializeEngine() {
        try {
            // The engine is stored on the application object, so every method here uses that one
            // instance. mRtcEventHandler is a field set at construction, so it is non-null by
            // onCreate. Any failure is logged and rethrown unchecked, which ends the app.
            AchatApplication.getInstance().mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
        } catch (Exception e) {
            Log.e("videochat", Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Each callback posts its field change with runOnUiThread, so fields read by click and view
     * code are written on the main thread.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {// 成功加入频道
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    is_ag_connect = 1;
                }
            });
        }

        @Override
        public void onUserJoined(final int uid, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Records the remote uid for setupRemoteVideo; if several users join, the last
                    // one wins.
                    video_chat_uid = uid;
                }
            });
        }

        @Override
        public void onUserOffline(final int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onRemoteVideoStateChanged(final int uid, int state, int reason, int elapsed) {
            // 此處可用於改變用戶連儀的 UI
        }
    };

    private void joinChannel() {
        // 空的 token 以 null 傳入
        if (TextUtils.isEmpty(videoChatInfo.chat_token)) {
            videoChatInfo.chat_token = null;
        }
        ChannelMediaOptions options = new ChannelMediaOptions();
        // Both sides join as broadcasters in a live-broadcasting channel, so each can publish. The
        // user id from preferences (0 if unset) is used as the local uid.
        options.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;// 直播
        options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;// 主播
        AchatApplication.getInstance().mRtcEngine.joinChannel(videoChatInfo.chat_token, videoChatInfo.chat_name, sp.getInt("user_id", 0), options);
        // Muted right after joining, so a ringing caller publishes nothing until showVideoView
        // unmutes both streams.
        AchatApplication.getInstance().mRtcEngine.muteLocalAudioStream(true);
        AchatApplication.getInstance().mRtcEngine.muteLocalVideoStream(true);
    }

    private void setupVideoConfig() {
        AchatApplication.getInstance().mRtcEngine.enableVideo();
        AchatApplication.getInstance().mRtcEngine.enableAudio();
        // Sets 960x720 at 15 fps with 0 as the third argument and fixed portrait orientation;
        // showVideoView applies this same configuration again.
        AchatApplication.getInstance().mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_960x720, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));// 要設定是否為水平或垂直還有畫面大小
    }

    // 設定本地視頻顯示
    private void setupLocalVideo() {
        // create a SurfaceView renderer for local view
        mLocalView = RtcEngine.CreateRendererView(getBaseContext()); // Return a SurfaceView to render local/remote video in a Activity
        mLocalView.setZOrderMediaOverlay(true);// true 代表這的層級會最上面
        local_video_view_container.addView(mLocalView);
        // Hidden render mode with the same preference user id that joinChannel used as the local
        // uid.
        AchatApplication.getInstance().mRtcEngine.setupLocalVideo(new VideoCanvas(mLocalView, VideoCanvas.RENDER_MODE_HIDDEN, sp.getInt("user_id", 0)));
    }

    // 設定遠程視頻顯示
    private void setupRemoteVideo() {
        // 已有此 uid 的遠程畫面時不再重複建立
        int count = remote_video_view_container.getChildCount();
        View view = null;
        for (int i = 0; i < count; i++) {
            View v = remote_video_view_container.getChildAt(i);
            // Views are tagged with the uid they render, and that tag is what this loop matches;
            // untagged views are passed over.
            if (v.getTag() instanceof Integer && ((int) v.getTag()) == video_chat_uid) {
                view = v;
            }
        }
        if (view != null) {
            return;
        }
        mRemoteView = RtcEngine.CreateRendererView(getBaseContext());
        remote_video_view_container.addView(mRemoteView);
        AchatApplication.getInstance().mRtcEngine.setupRemoteVideo(new VideoCanvas(mRemoteView, VideoCanvas.RENDER_MODE_HIDDEN, video_chat_uid));
        // The tag is set after binding, so a later call for the same uid returns early instead of
        // stacking a second view.
        mRemoteView.setTag(video_chat_uid);
    }

    private void removeRemoteVideo() {
        // Removes only the view this activity created. The field is cleared either way, so a
        // second call does nothing.
        if (mRemoteView != null) {
            remote_video_view_container.removeView(mRemoteView);
        }
        mRemoteView = null;
    }

    private void removeLocalVideo() {
        if (mLocalView != null) {
            local_video_view_container.removeView(mLocalView);
        }
        mLocalView = null;
    }

    private void leaveChannel() {
        // Only leaves the channel; RtcEngine.destroy is called separately in onDestroy.
        AchatApplication.getInstance().mRtcEngine.leaveChannel();
    }

    private void showVideoView() {
        // Runs on the main thread, since it adds views, and both of its callers are there. It
        // reports the join, reapplies the encoder, unmutes, attaches the local and then the remote
        // view, and finally starts the clock and the pings.
        Join_channel_success();
        // 設定視頻配置
        setupVideoConfig();

        AchatApplication.getInstance().mRtcEngine.muteLocalAudioStream(false);
        AchatApplication.getInstance().mRtcEngine.muteLocalVideoStream(false);

        // 設定本地視頻顯示
        setupLocalVideo();

        // 設定遠程視頻顯示
        setupRemoteVideo();

        // From here on, hang-up messages carry join state 2.
        is_ag_connect = 2;

        JiShiQi();
        // With a delay of 0 the first ping goes out on the next turn of the main loop. The task
        // then reschedules itself every ping_video_time until onDestroy removes it.
        mHandler.postDelayed(pingVideoTask, 0);
    }

    private Runnable pingVideoTask = new Runnable() {
        @Override
        public void run() {
            try {
                WsSendInfo sendInfo = new WsSendInfo();
                sendInfo.type = "ag_ping_video";
                sendInfo.video_chat_id = videoChatInfo.id;

                WsManagerNew.getInstance().mSocketClient.send(sendInfo.createSendInfo());
            } catch (Exception e) {
            }
            // The task is rescheduled after every send, also one that threw, so one failure does
            // not end the ping cycle.
            mHandler.postDelayed(this, ping_video_time);
        }
    };

    private void BlockUser() {
        // Shows the loading dialog while the request runs. On success it broadcasts the block with
        // is_blocked 1 and the peer id, then tears the call down the same way as the disconnect
        // button.
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().blockUser(token, videoChatInfo.user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction("com.velberel.dating.blockuser");
                intent.putExtra("is_blocked", 1);
                intent.putExtra("user_id", videoChatInfo.user_id);
                mContext.sendBroadcast(intent);

                HangUp_videochat();
                AchatApplication.getInstance().setVideoChatId("");
                removeLocalVideo();
                removeRemoteVideo();
                leaveChannel();
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                // On failure only the dialog is stopped, the call stays up, and the failure is
                // passed to the base callback.
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While ringing, back cancels the call. During a chat it hangs up, leaving the RTC
            // teardown to onDestroy.
            if (is_waiting == 1) {
                HangUp_waiting();// 取消连接

                flag_daojishi = false;
                if (thread_daojishi != null) {
                    thread_daojishi.interrupt();
                    thread_daojishi = null;
                }
            } else {
                HangUp_videochat();
            }
            finish();
            return true;
        }
        // Every key other than back keeps its default handling.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onClick(View v) {
        // The caller's cancel and the callee's decline send the same hang-up and stop the
        // countdown. The callee never starts a countdown thread here, so for it the null check
        // skips that step.
        if (v == tv_disconnect_out) {// 取消连接
            HangUp_waiting();

            flag_daojishi = false;
            if (thread_daojishi != null) {
                thread_daojishi.interrupt();
                thread_daojishi = null;
            }
            finish();
        } else if (v == tv_decline_in) {// 拒绝聊天
            HangUp_waiting();

            flag_daojishi = false;
            if (thread_daojishi != null) {
                thread_daojishi.interrupt();
                thread_daojishi = null;
            }
            finish();
        } else if (v == tv_ok_in) {
            // Accept acts only for the callee. PickUp is sent before permissions are checked, so
            // the server is told of the answer even if a permission is then denied.
            if (videoChatInfo.side.equals("to")) {
                PickUp();// 接听
                is_waiting = 0;
                layout_waiting.setVisibility(View.GONE);
                layout_videochat.setVisibility(View.VISIBLE);

                setView_videochat();

                List<String> permissionList = new ArrayList<>();
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.CAMERA);
                }
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.RECORD_AUDIO);
                }

                if (permissionList.size() == 0) {
                    showVideoView();
                } else {
                    String requestPermissions[] = new String[permissionList.size()];
                    permissionList.toArray(requestPermissions);
                    requestPermissions(requestPermissions, REQUEST_CODE_ASK_PERMISSIONS);
                }
            }
        } else if (v == img_video) {
            // Toggles sending of local video; view_cover is shown while video is off, and the
            // local preview view stays attached.
            if (mShowLocal) {
                img_video.setImageResource(R.mipmap.ic_videochat_video_off);
                mShowLocal = false;
                AchatApplication.getInstance().mRtcEngine.muteLocalVideoStream(true);
                view_cover.setVisibility(View.VISIBLE);
            } else {
                img_video.setImageResource(R.mipmap.ic_videochat_video_on);
                mShowLocal = true;
                AchatApplication.getInstance().mRtcEngine.muteLocalVideoStream(false);
                view_cover.setVisibility(View.GONE);
            }
        } else if (v == img_mic) {
            // mMuted starts false, matching the unmute in showVideoView; each tap flips it and
            // passes the new value to the engine.
            if (mMuted) {
                mMuted = false;
                AchatApplication.getInstance().mRtcEngine.muteLocalAudioStream(mMuted);
                img_mic.setImageResource(R.mipmap.ic_videochat_mic_on);
            } else {
                mMuted = true;
                AchatApplication.getInstance().mRtcEngine.muteLocalAudioStream(mMuted);
                img_mic.setImageResource(R.mipmap.ic_videochat_mic_off);
            }
        } else if (v == tv_disconnect) {
            // Hangs up, drops both views and leaves the channel before finishing; onDestroy then
            // leaves again and, with is_waiting at 0, destroys the engine.
            HangUp_videochat();

            removeLocalVideo();
            removeRemoteVideo();
            leaveChannel();

            finish();
        } else if (v == img_report) {
            PopWindow_OperateUser popWindow = new PopWindow_OperateUser(this, 0, "videochat");
            // The popup is anchored to layout_bottom, and 0 and "videochat" are passed as they
            // stand.
            popWindow.showPopupWindow(layout_bottom);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty result, as when the request is interrupted, returns without starting
                // video.
                if (grantResults == null || grantResults.length <= 0) {
                    return;
                }
                boolean isAllGranted = true;
                // 判断是否所有的权限都已经授予了
                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }
                // Local capture is switched on before showVideoView. If any permission is denied,
                // nothing happens, and the chat layout stays up without video.
                if (isAllGranted) {
                    // 如果所有的权限都授予了
                    AchatApplication.getInstance().mRtcEngine.enableLocalVideo(true);
                    showVideoView();
                }
                break;
        }
    }
}
