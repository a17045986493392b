/*
 * Runs a one-to-one video call: it joins an RTC channel named by the launching intent, shows local
 * and remote video, and reports call events to the server through the shared websocket client.
 * Once camera and microphone are granted, the engine is created and configured, the local preview
 * is attached, the channel is joined, and a ten-second connect countdown starts. The own-join
 * callback and the first-remote-frame callback each set a flag, and when both are set the call
 * timer and a periodic ping start once. Worker threads and engine callbacks reach the UI through
 * `handler` messages 100, 200, 401 and 501. The hang-up button, the back key and two broadcasts
 * all detach the views, leave the channel and finish, and onDestroy then stops the threads and
 * destroys the engine.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velberel.dating.AchatApplication;
import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Model;
import com.velberel.dating.utils.DoubleUtils;
import com.velberel.dating.websocket.WsManagerNew;
import com.velberel.dating.websocket.WsSendInfo;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the mic, video and disconnect controls wired in initView.
 */
public class ActivityVideoChat extends ActivityBase implements View.OnClickListener {

    private Context mContext;

    /**
     * Matched in onRequestPermissionsResult so that only this request can start the call.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 22;

    private FrameLayout remote_video_view_container;
    private FrameLayout local_video_view_container;
    private TextView tv_name;
    private TextView tv_time;
    private ImageView img_mic;
    private TextView tv_disconnect;
    private ImageView img_video;
    private View view_cover;
    private SurfaceView mLocalView;
    private SurfaceView mRemoteView;
    /**
     * Starts true and is flipped only in onClick, together with the video icon and
     * muteLocalVideoStream.
     */
    private boolean mShowLocal = true;
    /**
     * Starts false, so the microphone is live when the call begins.
     */
    private boolean mMuted = false;
    /**
     * Stays null until initializeEngine runs, which happens only after both permissions are
     * granted, so leaveChannel and onClick check it first.
     */
    private RtcEngine mRtcEngine;

    /**
     * Sent as video_chat_id in the join, ping and hang-up messages.
     */
    private String id;
    private String nickname;
    private boolean flag_chat_time = true;//控制计时器
    private int chat_time = 0;//通话时长
    private Thread thread_chat_time;

    /**
     * Channel name and token passed to joinChannel, where an empty token becomes null.
     */
    private String chat_name;
    private String chat_token;

    /**
     * Built on the UI thread while the activity is constructed, so pingVideoTask runs there; it is
     * used only to schedule and cancel the ping.
     */
    private Handler mHandler = new Handler();

    //定时ping服务器的间隔（毫秒）
    private int ping_video_time = 60000;

    private int other_uid = 0;//保存对方用户id
    //保存自己是否进入了通话
    private int me_is_join = 0;
    //保存对方是否进入了通话
    private int other_is_join = 0;
    //是否启动过计时器
    private int is_start_jishi = 0;
    //创建连接计时器
    private boolean flag_connect = true;
    /**
     * Counted down once and never reset, so the timeout message is posted at most once per
     * activity.
     */
    private int backtime_connect = 10;//超时时间10秒
    private Thread thread_connect;

    /**
     * Assigned only when the timeout dialog is built, which lets Start_Video_JiShi close it if
     * both sides join later.
     */
    private Dialog_Model.Builder builder_video_tip;

    private MyBroadcastReciver myReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView installs the content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_videochat);
        RelativeLayout layout = findViewById(R.id.layout);
        SetContentLayout(layout);
        showTopLayout(false);
        super.onCreate(savedInstanceState);
        SetTopLayoutBGColor(R.color.bg_gray);
        mContext=this;

        // Registered before the engine starts, so a leave-room or background broadcast can end the
        // call at any stage, even while permissions are still being asked for.
        myReceiver = new MyBroadcastReciver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velberel.dating.videochat_leave_room");
        filter.addAction("com.velberel.dating.videochat_background");
        // Both actions are sent within the app, and the receiver is not exported on any release.
        ContextCompat.registerReceiver(this, myReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        initParam();

        initView();

        setView();

        // 获取 agora 需要的权限
        List<String> permissionContainer = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionContainer.add(Manifest.permission.CAMERA);
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionContainer.add(Manifest.permission.RECORD_AUDIO);
        }
        // Example: if the camera is granted but the microphone is not, only RECORD_AUDIO is
        // requested, and the call starts from onRequestPermissionsResult instead of here.
        if (permissionContainer.size() == 0) {
            initEngineAndJoinChannel();
        } else {
            String[] permissions = new String[permissionContainer.size()];
            permissionContainer.toArray(permissions);
            requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
        }

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(myReceiver);
        super.onDestroy();
        // leaveChannel does nothing when no engine was created; RtcEngine.destroy then releases
        // the engine instance that initializeEngine created.
        leaveChannel();
        RtcEngine.destroy();

        flag_chat_time=false;
        if(thread_chat_time!=null){
            thread_chat_time.interrupt();
            thread_chat_time=null;
        }

        // Removing the pending run ends the ping loop, because pingVideoTask posts itself again
        // each time it runs.
        if(pingVideoTask!=null){
            mHandler.removeCallbacks(pingVideoTask);
        }

        //释放计时器
        flag_connect=false;
        if(thread_connect!=null){
            thread_connect.interrupt();
            thread_connect=null;
        }
    }

    private void initParam(){
        // Any extra missing from the intent stays null; chat_token is the only one that
        // joinChannel normalizes.
        id= getIntent().getStringExtra("id");
        nickname=getIntent().getStringExtra("nickname");
        chat_name=getIntent().getStringExtra("chat_name");
        chat_token=getIntent().getStringExtra("chat_token");
    }

    private void initView(){
        remote_video_view_container=findViewById(R.id.remote_video_view_container);
        local_video_view_container=findViewById(R.id.local_video_view_container);
        tv_name=findViewById(R.id.tv_name);
        tv_time=findViewById(R.id.tv_time);
        img_mic=findViewById(R.id.img_mic);
        tv_disconnect=findViewById(R.id.tv_disconnect);
        img_video=findViewById(R.id.img_video);
        view_cover=findViewById(R.id.view_cover);

        img_mic.setOnClickListener(this);
        tv_disconnect.setOnClickListener(this);
        img_video.setOnClickListener(this);
    }

    private void setView(){
        tv_name.setText(nickname);
    }

    //开启计时器
    private void JiShiQi(){
        // The worker thread only counts and posts; formatting and the text update happen in
        // handler case 401 on the UI thread.
        thread_chat_time=new Thread(new Runnable() {
            @Override
            public void run() {
                while (flag_chat_time){
                    try {
                        // Ticks once a second. chat_time is incremented on this worker thread and
                        // shown through message 401. flag_chat_time = false together with interrupt()
                        // in onDestroy ends the loop.
                        Thread.sleep(1000);
                        chat_time++;
                        Message msg = new Message();
                        msg.what=401;
                        handler.sendMessage(msg);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread_chat_time.start();
    }

    private void Daojishi_Connect(){
        // Counts backtime_connect down once a second from 10, posting 501 only on the step that
        // reaches 0, so by default the timeout arrives about ten seconds after the join starts;
        // after that the greater-than-zero guard stops any repost, and the loop ends when
        // flag_connect is cleared.
        thread_connect=new Thread(new Runnable() {
            @Override
            public void run() {
                while (flag_connect){

                    if(backtime_connect>0){
                        try {
                            Thread.sleep(1000);
                            backtime_connect--;
                            if(backtime_connect==0){
                                Message msg = new Message();
                                msg.what=501;
                                handler.sendMessage(msg);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        });
        thread_connect.start();
    }

    private void initEngineAndJoinChannel() {
        // This is our usual steps for joining
        // a channel and starting a call.
        // 这里是我们的常规步骤 加入一个房间开始进行通话
        initializeEngine();
        // The engine has to exist before video config, the local view and the join; the countdown
        // starts after the join request, so it covers the wait for both join callbacks.
        setupVideoConfig();
        setupLocalVideo();
        joinChannel();

        //开启计时器，如果一段时间对方入场/发送入场指令接收/不成功，自动关闭弹窗和会话
        Daojishi_Connect();
    }

    private void initializeEngine() {
        try {
            //使用 RtcEngine 类的 create 方法初始化 RtcEngine 对象
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
        } catch (Exception e) {
            Log.e("videochat", Log.getStackTraceString(e));
            // Rethrowing stops the activity here rather than letting the later mRtcEngine calls
            // run on a null engine.
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    // 调用 RtcEngine 类的 enableVideo 和 setVideoEncoderConfiguration 方法来配置视频模式
    private void setupVideoConfig() {
        mRtcEngine.enableVideo();

        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_960x720,//分辨率
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, //帧速率
                0, // 如果设定为 0, sdk 将会根据分辨率配置一个合适的码率
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
        ));
    }

    // 调用 RtcEngine 类的 setupLocalVideo 方法来初始化本地视图
    private void setupLocalVideo() {
        //本地视频显示调用这个方法来设置本地摄像头的预览画面
        mLocalView = RtcEngine.CreateRendererView(getBaseContext());
        // TODO 这里希望自行调整一下，让他本地窗口不挡住远端视频窗口
        // TODO 目前在远端窗口开启之前，显示的是本地窗口
        mLocalView.setZOrderMediaOverlay(true);
        // The local preview is attached before joining, so the user sees their camera while
        // waiting for the peer.
        local_video_view_container.addView(mLocalView);
        // 调用 setupLocalVideo 初始化本地视图
        mRtcEngine.setupLocalVideo(new VideoCanvas(
                mLocalView,
                VideoCanvas.RENDER_MODE_HIDDEN,
                0));
    }

    private void joinChannel() {
        // This allows the uid to be 0, so that the server assigns one.

        if (TextUtils.isEmpty(chat_token)) {
            chat_token = null; // default, no token
        }

        // Both sides join as broadcasters in the live-broadcasting profile, so each one publishes
        // audio and video; the server-assigned uid comes back in onJoinChannelSuccess.
        ChannelMediaOptions channelMediaOptions=new ChannelMediaOptions();
        channelMediaOptions.channelProfile=Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
        channelMediaOptions.clientRoleType=Constants.CLIENT_ROLE_BROADCASTER;
        mRtcEngine.joinChannel(chat_token, chat_name, 0, channelMediaOptions);
    }

    private void setupRemoteVideo(int uid) {

        //检测是否已经包含 uid 所对应的窗口了，若是，说明已经为 uid 渲染过视频画面，直接返回
        int count = remote_video_view_container.getChildCount();
        View view = null;
        // Scans every child for a view tagged with this uid, so a repeated first-frame callback
        // for the same user doesn't stack a second view.
        for (int i = 0; i < count; i++) {
            View v = remote_video_view_container.getChildAt(i);
            if (v.getTag() instanceof Integer && ((int) v.getTag()) == uid) {
                view = v;
            }
        }

        // 如果没包含，就创建一个 SurfaceView 并调用 setupRemoteVideo 设置远端视图
        if (view != null) {
            return;
        }

        // mRemoteView holds only the newest remote view, and removeRemoteVideo removes only that
        // one; the uid tag set below is what the duplicate check above matches.
        mRemoteView = RtcEngine.CreateRendererView(getBaseContext());
        remote_video_view_container.addView(mRemoteView);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(
                mRemoteView,
                VideoCanvas.RENDER_MODE_HIDDEN,
                uid));
        mRemoteView.setTag(uid);

    }

    /**
     * Runs for whichever user went offline, and the join flags are left as they are, so the call
     * timer keeps counting.
     */
    private void onRemoteUserLeft() {
        removeRemoteVideo();
    }

    private void removeRemoteVideo() {
        if (mRemoteView != null) {
            remote_video_view_container.removeView(mRemoteView);
        }
        // Clearing the field means a second teardown call skips removeView, since several exit
        // paths run this before onDestroy runs again.
        mRemoteView = null;
    }

    private void removeLocalVideo() {
        if (mLocalView != null) {
            local_video_view_container.removeView(mLocalView);
        }
        mLocalView = null;
    }

    private void leaveChannel() {
        // 未授权时引擎没有创建
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
    }

    /**
     * Every callback that touches views or the join flags moves onto the UI thread with
     * runOnUiThread, so those flags are read and written on the same thread as handler.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        // 自己成功加入频道后，该回调被触发。
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // The order matters: me_is_join is set before Start_Video_JiShi checks it, and the
            // server learns of the join whether or not the peer is present yet.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    //更改自己的通话状态
                    me_is_join=1;
                    //通知服务器自己的通话状态
                    Join_channel_success();
                    //判断是否需要启动计时器：这里是自己进入通话的时刻，如果对方是先进入，自己就启动计时器；同时更改计时器控制标识
                    Start_Video_JiShi();

                }
            });
        }

        // 客户端从服务端收到的首帧远端视频解码成功后，该回调被触发。
        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            // other_is_join is set on the first decoded remote frame, not when the peer joins, so
            // the timer starts only once video arrives. Example: join at 2 s and first remote
            // frame at 5 s gives a second Start_Video_JiShi call here that starts the timer, and
            // any later calls are stopped by is_start_jishi.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    //更改对方的通话状态
                    other_is_join=1;

                    //保存对方id
                    other_uid=uid;
                    // The next is to add SurfaceView and link it with the remote user's uid.
                    // 下一步是
                    // 让我们新建SurfaceView，然后和远端用户uid关联起来。
                    setupRemoteVideo(uid);

                    //判断是否需要启动计时器：这里是对方接听通话的时刻，如果自己是先进入，自己就启动计时器；同时更改计时器控制标识
                    Start_Video_JiShi();
                }
            });
        }

        //这个回调在用户离开当前通话时触发
        @Override
        public void onUserOffline(int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This step is executed when a remote user is offline.
                    // When the other user is offline, we call onRemoteUserLeft
                    // 当其他用户离线时，我们调用onRemoteUserLeft
                    onRemoteUserLeft();
                }
            });
        }

        //远端用户在暂停/重启视频流时会触发该回调。
        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            // State 0 posts 100 to hide the remote container and state 2 posts 200 to show it;
            // other states change nothing. The short-lived threads only forward the code to
            // handler, which applies it on the UI thread.
            if(state==0){
                new Thread(){
                    public void run() {
                        Message msg = new Message();
                        msg.what=100;
                        handler.sendMessage(msg);
                    };
                }.start();
            }else if(state==2){
                new Thread(){
                    public void run() {
                        Message msg = new Message();
                        msg.what=200;
                        handler.sendMessage(msg);
                    };
                }.start();
            }
        }
    };

    private Runnable pingVideoTask=new Runnable() {
        @Override
        public void run() {

            try {
                WsSendInfo sendInfo=new WsSendInfo();
                sendInfo.type="ping_video";
                sendInfo.video_chat_id=id;
                // Any exception, including one from a missing socket client, is dropped so the
                // reschedule below is still reached.
                WsManagerNew.getInstance().mSocketClient.send(sendInfo.createSendInfo());
            }catch (Exception e){

            }
            // The task reschedules itself every ping_video_time ms (60000), also after a failed
            // send, so one failure does not end the pings. onDestroy removes any pending run.
            mHandler.postDelayed(this, ping_video_time);
        }
    };

    //处理远端画面显示、通话计时和连接超时
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every code is posted from a worker thread or an engine callback; this Handler is
            // tied to the UI thread, so the view changes below happen there.
            switch (msg.what) {
                case 100:
                    remote_video_view_container.setVisibility(View.GONE);
                    super.handleMessage(msg);
                    break;
                case 200:
                    remote_video_view_container.setVisibility(View.VISIBLE);
                    super.handleMessage(msg);
                    break;
                case 401:
                    // Taking DoubleUtils.div as a quotient, 3725 seconds gives hour 1, minute
                    // (3725 - 3600) / 60 = 2 after truncation, and ss 3725 - 3600 - 120 = 5, which
                    // is shown as 01:02:05.
                    int hour = (int) DoubleUtils.div(chat_time, 60 * 60.0);
                    int minute = (int) DoubleUtils.div((chat_time - hour * 3600), 60.0);
                    int ss = chat_time - hour * 3600- minute * 60;

                    String shour="";
                    String sminute="";
                    String sss="";

                    // Each part gets a leading zero only below 10; an hour count of 100 or more is
                    // shown in full.
                    if(hour<10){
                        shour="0"+hour;
                    }else{
                        shour=hour+"";
                    }

                    if(minute<10){
                        sminute="0"+minute;
                    }else{
                        sminute=minute+"";
                    }

                    if(ss<10){
                        sss="0"+ss;
                    }else{
                        sss=ss+"";
                    }

                    tv_time.setText(shour+":"+sminute+":"+sss);
                    super.handleMessage(msg);
                    break;
                case 501:
                    //自己进入了通话，同时对方也进入了通话，就取消当前弹窗和计时器，直接继续通话就行
                    if(me_is_join==1&&other_is_join==1){
                        // The countdown thread is stopped and no dialog is shown, so a call that
                        // connected in time goes on without interruption.
                        flag_connect=false;
                        if(thread_connect!=null){
                            thread_connect.interrupt();
                            thread_connect=null;
                        }
                    }else{//直接提示超时，用户点击后，关闭当前窗口，同时也等同于挂断通话请求
                        // Pressing OK runs the same teardown as the disconnect button;
                        // Start_Video_JiShi can still close this dialog if both sides join first.
                        builder_video_tip= new Dialog_Model.Builder(mContext);
                        builder_video_tip.setCannel(false);
                        builder_video_tip.setMessage("Video chat connection failed.");
                        builder_video_tip.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //挂断通话
                                        HangUp();
                                        // 移除本地和远端画面
                                        removeLocalVideo();
                                        removeRemoteVideo();

                                        // 离开channel
                                        leaveChannel();

                                        // 销毁 engine
                                        finish();

                                        dialog.dismiss();
                                    }
                                });
                        builder_video_tip.create().show();
                    }

                    super.handleMessage(msg);

                    break;
            }
        }
    };

    //挂断通话，通知服务器并刷新用户信息
    private void HangUp(){
        WsSendInfo sendInfo=new WsSendInfo();
        sendInfo.type="hang_up";
        sendInfo.video_chat_id=id;
        WsManagerNew.getInstance().mSocketClient.send(sendInfo.createSendInfo());

        //通知刷新用户信息
        Intent intent=new Intent();
        // The broadcast carries no extras, so receivers act on the action name alone.
        intent.setAction("com.velberel.dating.refreshuserinfo_1");
        sendBroadcast(intent);
    }

    //发送进入频道成功的通知给服务器
    private void Join_channel_success(){
        // Exceptions from building or sending are discarded, so a failed notice doesn't keep
        // Start_Video_JiShi from running right after it in onJoinChannelSuccess.
        try {
            WsSendInfo sendInfo=new WsSendInfo();
            sendInfo.type="join_channel_success";
            sendInfo.video_chat_id=id;
            WsManagerNew.getInstance().mSocketClient.send(sendInfo.createSendInfo());
        }catch (Exception e){

        }
    }

    //判断是否需要开始计时器
    private void Start_Video_JiShi(){
        //判断是否需要启动计时器：自己和对方都进入了频道通话界面；没有开启过计时器
        if(me_is_join==1&&other_is_join==1&&is_start_jishi==0){
            //更改计时器启动的flag
            is_start_jishi=1;
            //开启计时器
            JiShiQi();
            //启动定时器，用来定时向服务器ping视频聊天房间状态信息
            mHandler.postDelayed(pingVideoTask, 0);

            //关闭连接失败的弹窗
            if(builder_video_tip!=null){
                // Only reached once, on the first call where both flags are set, which is also
                // when the ping is first posted with no delay.
                builder_video_tip.DialogStop();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // mShowLocal, the icon and muteLocalVideoStream change together. view_cover hides the
        // local preview while video is off.
        // Without the camera and microphone no engine was created, so the toggles do nothing.
        if (v == img_video && mRtcEngine != null) {
            if (mShowLocal) {
                img_video.setImageResource(R.mipmap.ic_videochat_video_off);
                mShowLocal = false;
                mRtcEngine.muteLocalVideoStream(true);
                view_cover.setVisibility(View.VISIBLE);
            } else {
                img_video.setImageResource(R.mipmap.ic_videochat_video_on);
                mShowLocal = true;
                mRtcEngine.muteLocalVideoStream(false);
                view_cover.setVisibility(View.GONE);
            }
        } else if (v == img_mic && mRtcEngine != null) {
            // The mic toggle changes mMuted, muteLocalAudioStream and the icon together; the peer
            // stops hearing audio while video goes on.
            if (mMuted) {
                mMuted = false;
                mRtcEngine.muteLocalAudioStream(false);
                img_mic.setImageResource(R.mipmap.ic_videochat_mic_on);
            } else {
                mMuted = true;
                mRtcEngine.muteLocalAudioStream(true);
                img_mic.setImageResource(R.mipmap.ic_videochat_mic_off);
            }
        } else if (v == tv_disconnect) {
            //挂断视频，释放控件，关闭activity
            //挂断通话
            HangUp();
            // 移除本地和远端画面
            removeLocalVideo();
            // Views are detached before leaving the channel; finish then leads to onDestroy, which
            // calls leaveChannel again and destroys the engine.
            removeRemoteVideo();

            // 离开channel
            leaveChannel();

            // 销毁 engine
            finish();
        }
    }

    /**
     * Returning true consumes the back key, so the default back handling doesn't run; every other
     * key goes to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                //挂断通话
                HangUp();
                // 移除本地和远端画面
                removeLocalVideo();
                removeRemoteVideo();

                // 离开channel
                leaveChannel();

                // 销毁 engine
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If anything is denied or the result is empty, nothing starts: the screen stays up with
        // no engine and no countdown, and only hang-up, back or a broadcast closes it.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults != null && grantResults.length > 0) {
            boolean grantResult = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    grantResult = false;
                    break;
                }
            }
            if (grantResult) {
                initEngineAndJoinChannel();
            }
        }
    }

    // 收到离开房间或退到后台的广播时，挂断并关闭通话
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            // The leave-room branch tears down without sending hang_up and without changing the
            // application's video chat id.
            if(action.equals("com.velberel.dating.videochat_leave_room")){
                // 移除本地和远端画面
                removeLocalVideo();
                removeRemoteVideo();

                // 离开channel
                leaveChannel();

                // 销毁 engine
                finish();
            }else if (action.equals("com.velberel.dating.videochat_background")){
                // Acts only while the application holds a non-empty video chat id; that id is
                // cleared right after hanging up, so a repeated background broadcast is ignored.
                if(!TextUtils.isEmpty(AchatApplication.getInstance().getVideoChatId())){
                    //挂断通话
                    HangUp();
                    //释放通话id
                    AchatApplication.getInstance().setVideoChatId("");

                    // 移除本地和远端画面
                    removeLocalVideo();
                    removeRemoteVideo();

                    // 离开channel
                    leaveChannel();

                    // 销毁 engine
                    finish();
                }
            }
        }
    }

}
