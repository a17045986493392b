/*
 * Shows the ringing screen for a video call: the other member's name and photo, plus either an
 * outgoing layout with a disconnect button or an incoming layout with decline and accept buttons.
 * The layout is chosen from the "is_video_invite" preference and the "side" extra. Hang-up and
 * pick-up go out as WsSendInfo messages over the shared websocket client and carry the call id. A
 * receiver for four broadcast actions opens ActivityVideoChat on join, closes on leave, hangs up
 * on background, and swaps the id and side on wait. On the caller side a thread counts down 20
 * seconds and posts message 301, and the handler then hangs up and closes; the flag field and the
 * thread reference are shared with every exit path.
 */
package com.velberel.dating.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velberel.dating.AchatApplication;
import com.velberel.dating.R;
import com.velberel.dating.websocket.WsManagerNew;
import com.velberel.dating.websocket.WsSendInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class ActivityVideoConnect extends ActivityBase implements View.OnClickListener {

    private Context mContext;
    /**
     * id is the video chat id sent with hang_up and pick_up, and the videochat_wait broadcast can
     * replace it; side is compared with "from" and "to" in setView and in the handler.
     */
    private String id, nickname, photo_url, side;
    /**
     * is_video_invite is read from preferences once, in initParam; a value of 1 picks the outgoing
     * layout and starts no countdown.
     */
    private int user_id, is_video_invite;

    private ImageView img_head;
    private TextView tv_name, tv_des, tv_disconnect_out, tv_decline_in, tv_ok_in;
    private LinearLayout layout_video_out, layout_video_in;

    private MyBroadcastReciver myReceiver;
    /**
     * Loop condition of the countdown thread; onDestroy and each exit path set it to false so the
     * loop ends.
     */
    private boolean flag = true;
    private Thread thread_daojishi;
    /**
     * Seconds left before the call times out. The thread takes one away after each 1000 ms sleep,
     * so after 20 sleeps it reaches 0 and message 301 is sent once.
     */
    private int backtime = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_videoconnect);
        SetContentLayout((RelativeLayout) findViewById(R.id.layout));

        super.showTopLayout(false);
        super.onCreate(savedInstanceState);
        super.SetTopLayoutBGColor(R.color.bg_gray);
        mContext = this;

        // Registered here and unregistered at the start of onDestroy; the actions are handled in
        // MyBroadcastReciver.
        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velberel.dating.videochat_join_room");
        intentFilter.addAction("com.velberel.dating.videochat_leave_room");
        intentFilter.addAction("com.velberel.dating.videochat_background");
        intentFilter.addAction("com.velberel.dating.videochat_wait");

        // Not exported on any release, so other apps cannot send these actions.
        ContextCompat.registerReceiver(this, myReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Order matters: initParam fills the fields and initView finds the views, and setView
        // needs both.
        initParam();
        initView();
        setView();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(myReceiver);
        super.onDestroy();
        // Stops the countdown loop even when the activity ends without a button press; interrupt
        // wakes the thread from its sleep.
        flag = false;
        if (null != thread_daojishi) {
            thread_daojishi.interrupt();
            thread_daojishi = null;
        }

        // Resets the invite marker, so the next screen falls through to the side-based branch
        // unless the marker is set to 1 again.
        editor = sp.edit();
        editor.putInt("is_video_invite", 0);
        editor.apply();
    }

    private void initParam() {
        id = getIntent().getStringExtra("id");
        side = getIntent().getStringExtra("side");
        user_id = getIntent().getIntExtra("user_id", 0);
        nickname = getIntent().getStringExtra("nickname");
        photo_url = getIntent().getStringExtra("photo_url");

        // Read only here; later the videochat_wait handler reads the stored value again on its
        // own.
        is_video_invite = sp.getInt("is_video_invite", 0);
    }

    private void initView() {
        img_head = findViewById(R.id.img_head);
        tv_name = findViewById(R.id.tv_name);
        tv_des = findViewById(R.id.tv_des);

        layout_video_out = findViewById(R.id.layout_video_out);
        tv_disconnect_out = findViewById(R.id.tv_disconnect_out);
        layout_video_in = findViewById(R.id.layout_video_in);
        tv_decline_in = findViewById(R.id.tv_decline_in);
        tv_ok_in = findViewById(R.id.tv_ok_in);

        tv_disconnect_out.setOnClickListener(this);
        tv_decline_in.setOnClickListener(this);
        tv_ok_in.setOnClickListener(this);
    }

    private void setView() {
        tv_name.setText(nickname);
        // With a null or empty URL the layout's own image stays; otherwise the placeholder shows
        // while Glide loads, and no disk copy is kept.
        if (!TextUtils.isEmpty(photo_url)) {
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.mipmap.head_default);
            Glide.with(mContext)
                    .load(photo_url)
                    .apply(options)
                    .into(img_head);
        }

        // Invite mode shows the outgoing layout, but no timeout runs.
        if (is_video_invite == 1) {
            tv_des.setText("Invite you to video chat…");
            layout_video_out.setVisibility(View.VISIBLE);
            layout_video_in.setVisibility(View.GONE);
        } else {
            // A side other than "from" or "to" changes neither layout and starts no countdown.
            if (side.equals("from")) {
                tv_des.setText("Connecting to this member...");
                layout_video_out.setVisibility(View.VISIBLE);
                layout_video_in.setVisibility(View.GONE);
                // Only the calling side times out.
                Daojishi();
            }
            if (side.equals("to")) {
                tv_des.setText("Chat Invitation...");
                layout_video_out.setVisibility(View.GONE);
                layout_video_in.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts the countdown thread. Each pass sleeps 1 s while backtime is above 0 and sends 301
     * when it reaches 0. An interrupt during the sleep is caught and printed, then the loop checks
     * flag again, and the exit paths have already cleared it by then.
     */
    private void Daojishi() {
        thread_daojishi = new Thread(new Runnable() {
            @Override
            public void run() {
                while (flag) {
                    if (backtime > 0) {
                        try {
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

    /**
     * 挂断
     */
    private void HangUp() {
        // Sends hang_up with the current id. It is called by the back key, both decline buttons,
        // the background broadcast and the caller-side timeout.
        WsSendInfo wsSendInfo = new WsSendInfo();
        wsSendInfo.type = "hang_up";
        wsSendInfo.video_chat_id = id;

        WsManagerNew.getInstance().mSocketClient.send(wsSendInfo.createSendInfo());
    }

    /**
     * 接听
     */
    private void PickUp() {

        // Sends pick_up only and keeps the screen open; a later join or leave broadcast is what
        // closes it.
        WsSendInfo wsSendInfo = new WsSendInfo();
        wsSendInfo.type = "pick_up";
        wsSendInfo.video_chat_id = id;

        WsManagerNew.getInstance().mSocketClient.send(wsSendInfo.createSendInfo());
    }

    @Override
    public void TopLeftButtonClick() {
        // Closes without sending hang_up, unlike the back key.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hangs up, stops the countdown and finishes; returning true consumes the key, so the
        // default back handling does not run too.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HangUp();
            flag = false;
            if (null != thread_daojishi) {
                thread_daojishi.interrupt();
                thread_daojishi = null;
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // The outgoing disconnect and the incoming decline take the same steps.
        if (v == tv_disconnect_out) {
            HangUp();
            flag = false;
            if (null != thread_daojishi) {
                thread_daojishi.interrupt();
                thread_daojishi = null;
            }
            finish();
        } else if (v == tv_decline_in) {
            HangUp();
            flag = false;
            if (null != thread_daojishi) {
                thread_daojishi.interrupt();
                thread_daojishi = null;
            }
            finish();
        } else if (v == tv_ok_in) {
            PickUp();
        }
    }

    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The room name and token come from the broadcast, and so does the id passed on, not
            // the field; the nickname comes from this screen.
            if (action.equals("com.velberel.dating.videochat_join_room")) {
                String id = intent.getStringExtra("id");
                String chat_name = intent.getStringExtra("name");
                String chat_token = intent.getStringExtra("token");

                Intent intent_1 = new Intent(mContext, ActivityVideoChat.class);
                intent_1.putExtra("id", id);
                intent_1.putExtra("nickname", nickname);
                intent_1.putExtra("chat_name", chat_name);
                intent_1.putExtra("chat_token", chat_token);
                startActivity(intent_1);
                finish();

            } else if (action.equals("com.velberel.dating.videochat_leave_room")) {
                finish();
            } else if (action.equals("com.velberel.dating.videochat_background")) {
                // Hangs up only when the application holds a non-empty call id, then clears that
                // id so a repeated broadcast sends nothing.
                if (!TextUtils.isEmpty(AchatApplication.getInstance().getVideoChatId())) {
                    HangUp();
                    AchatApplication.getInstance().setVideoChatId("");
                    finish();
                }
            } else if (action.equals("com.velberel.dating.videochat_wait")) {
                // Preferences are read again here; only in invite mode do id and side take the
                // broadcast's values, which later hang_up or pick_up calls then use. The layouts
                // are not redrawn.
                int is_invite_video = sp.getInt("is_video_invite", 0);
                if (is_invite_video == 1) {
                    id = intent.getStringExtra("id");
                    side = intent.getStringExtra("side");
                }
            }
        }
    }

    /**
     * Runs on the thread that created the activity and receives the countdown's 301.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 301) {
                // The isEmpty check also covers a null side. The caller hangs up, shows a toast
                // and closes 1000 ms later; any other side closes at once.
                if (!TextUtils.isEmpty(side) && side.equals("from")) {
                    HangUp();
                    Toast.makeText(mContext, getResources().getString(R.string.video_tip_2), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                } else {
                    finish();
                }
                super.handleMessage(msg);
            }
        }
    };
}
