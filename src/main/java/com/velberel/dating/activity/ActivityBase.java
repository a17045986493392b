/*
 * Base screen that wraps a subclass's layout in a shared frame with an optional top bar, a
 * chat-invitation banner and app-wide dialogs. A subclass hands over its root view and bar
 * settings through the Set* methods, then calls onCreate. onCreate inflates the frame, inserts
 * that view, reads token and secret from the "setting" preferences and registers a receiver for
 * six in-app broadcast actions. The receiver turns each action into a dialog, toast or banner, and
 * skips every action while the in_Main preference is true. The banner's 60-second countdown runs
 * on a background thread and hands its expiry back to the main thread through a Handler.
 */
package com.velberel.dating.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velberel.dating.AchatApplication;
import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Loading;
import com.velberel.dating.common.Dialog_Loading_1;
import com.velberel.dating.common.Dialog_Model;
import com.velberel.dating.common.Dialog_Push_User;
import com.velberel.dating.common.Dialog_Push_User_Online;
import com.velberel.dating.common.Dialog_Rating;
import com.velberel.dating.common.MyActivityManager;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.ClickUtils;
import com.velberel.dating.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Only the invitation banner is wired to this class's onClick; the top bar sides use their own
 * anonymous listeners.
 */
public class ActivityBase extends Activity implements View.OnClickListener{

    /**
     * Root view of the subclass screen. It must be set through SetContentLayout before onCreate,
     * because onCreate adds it into layout_content straight away.
     */
    private ViewGroup contentLayout;
    private LinearLayout layout_top;
    private LinearLayout layout_top_left,layout_top_right;
    private ImageView img_top_left,img_top_right;
    private TextView tv_top_left,tv_top_right;
    public TextView tv_title;
    protected View layout_bottom;
    private LinearLayout layout_push_user;
    private TextView tv_push_user;
    /**
     * Countdown state for the invitation banner: the running thread, the seconds left and the
     * invited user. The receiver writes these fields, and the countdown thread, the Handler and
     * onClick read them.
     */
    private Thread thread_push_user_back_time;
    private int push_user_back_time;
    private UserInfo push_user_info;

    /**
     * The bar flags and values below are read only once, in onCreate, so a subclass must set them
     * before calling super.onCreate.
     */
    private boolean isShowTopLayout=false;
    private boolean isShowLeftButton=false;
    private boolean isShowRightButton=false;
    private boolean isShowLeftTextview=false;
    private boolean isShowRightTextview=false;

    private String navTitle;
    private int topImgResource;
    private int leftButtonBG;
    private int rightButtonBG;
    private String leftTextviewStr;
    private String rightTextviewStr;
    protected Context mContext;

    private LinearLayout layout_content;

    /**
     * Both builders are created in onCreate and set to null in onDestroy, so callers check for
     * null before using them.
     */
    protected Dialog_Loading.Builder dialog_loading;
    protected Dialog_Loading_1.Builder dialog_loading_1;

    /**
     * Runtime class name of the concrete subclass, compared with the top activity in the
     * video_invite branch.
     */
    private String className;
    protected SharedPreferences sp;
    /**
     * Read once in onCreate, and an empty string when the key is absent; an empty token keeps the
     * banner countdown from starting.
     */
    protected String token;
    protected String secret;
    /**
     * Reassigned from sp.edit() at each write, so it never holds edits across calls.
     */
    protected SharedPreferences.Editor editor;

    private MyBroadcastReciver myReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This replaces any content view the subclass set earlier, which takes the subclass root
        // out of the window so that it can be added to layout_content below.
        setContentView(R.layout.activity_base);
        layout_content = (LinearLayout)findViewById(R.id.layout_content);
        layout_content.addView(contentLayout);
        super.onCreate(savedInstanceState);

        dialog_loading = new Dialog_Loading.Builder(this);
        dialog_loading.setCannel(false);

        dialog_loading_1 = new Dialog_Loading_1.Builder(this);
        dialog_loading_1.setCannel(false);

        // The token and secret are snapshots taken once per onCreate and are not refreshed while
        // the screen lives.
        sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
        token = sp.getString("token", "");
        secret = sp.getString("secret", "");

        MarketUtils.setStatusBarColor(this, R.color.bg_gray);
        mContext = this;
        // getClass() returns the subclass, for example ActivityBlock, not ActivityBase.
        className = this.getClass().getName();

        // Each live ActivityBase instance registers its own receiver, so every one of them
        // receives each of these broadcasts.
        myReceiver = new MyBroadcastReciver();
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.velberel.dating.videochat_insufficient_balance");
        myIntentFilter.addAction("com.velberel.dating.videochat_error");
        myIntentFilter.addAction("com.velberel.dating.start_showreviewinapp");
        myIntentFilter.addAction("com.velberel.dating.push_user");

        myIntentFilter.addAction("com.velberel.dating.check_pop_rating");
        myIntentFilter.addAction("com.velberel.dating.video_invite");

        // Not exported on any release: only broadcasts sent from inside this app are delivered.
        ContextCompat.registerReceiver(this, myReceiver, myIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // initView must run after setContentView and before the bar block below, which
        // dereferences the views it looks up.
        initView();

        // The bar state is applied only here; to change the bar after onCreate, use ShowTopTitle
        // and the Show* methods, not the setters.
        if(isShowTopLayout){
            layout_top.setVisibility(View.VISIBLE);
            tv_title.setText(navTitle);

            // A side is shown if its image or its text is flagged, and within it each part is
            // shown or removed on its own. For example, left button only gives a visible
            // leftButtonBG image and a GONE text.
            if(isShowLeftButton || isShowLeftTextview){
                layout_top_left.setVisibility(View.VISIBLE);
                if(isShowLeftButton){
                    img_top_left.setVisibility(View.VISIBLE);
                    img_top_left.setImageResource(leftButtonBG);
                }
                else img_top_left.setVisibility(View.GONE);
                if(isShowLeftTextview){
                    tv_top_left.setVisibility(View.VISIBLE);
                    tv_top_left.setText(leftTextviewStr);
                }
                else tv_top_left.setVisibility(View.GONE);
            }
            else {
                // 占位隐藏
                layout_top_left.setVisibility(View.INVISIBLE);
            }

            // The listener is installed even when the side is INVISIBLE; invisible views get no
            // touches, so the hook only fires when that side is shown.
            layout_top_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopLeftButtonClick();
                }
            });

            if(isShowRightButton || isShowRightTextview){
                layout_top_right.setVisibility(View.VISIBLE);
                if(isShowRightButton){
                    img_top_right.setVisibility(View.VISIBLE);
                    img_top_right.setImageResource(rightButtonBG);
                }
                else img_top_right.setVisibility(View.GONE);
                if(isShowRightTextview){
                    tv_top_right.setVisibility(View.VISIBLE);
                    tv_top_right.setText(rightTextviewStr);
                }
                else tv_top_right.setVisibility(View.GONE);
            }
            else {
                // 占位隐藏
                layout_top_right.setVisibility(View.INVISIBLE);
            }

            layout_top_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopRightButtonClick();
                }
            });
        }
        else{
            layout_top.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the two must stay matched.
        unregisterReceiver(myReceiver);
        if(dialog_loading!=null){
            dialog_loading.DialogStop();
            // Setting the builders to null lets RefuseAnchorVideo callbacks that arrive after
            // destruction skip DialogStop through their null checks.
            dialog_loading=null;
        }
        if(dialog_loading_1!=null){
            dialog_loading_1.DialogStop();
            dialog_loading_1=null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Looks up the frame views inside activity_base; it is private, so a subclass method with the
     * same name does not replace it.
     */
    private void initView() {
        layout_top = (LinearLayout)findViewById(R.id.layout_top);
        layout_top_left = (LinearLayout)findViewById(R.id.layout_top_left);
        layout_top_right = (LinearLayout)findViewById(R.id.layout_top_right);
        img_top_left = (ImageView)findViewById(R.id.img_top_left);
        img_top_right = (ImageView)findViewById(R.id.img_top_right);
        tv_top_left = (TextView)findViewById(R.id.tv_top_left);
        tv_top_right = (TextView)findViewById(R.id.tv_top_right);
        tv_title = (TextView)findViewById(R.id.tv_title);
        layout_bottom = findViewById(R.id.layout_bottom);

        layout_push_user = (LinearLayout)findViewById(R.id.layout_push_user);
        tv_push_user = (TextView)findViewById(R.id.tv_push_user);
        layout_push_user.setOnClickListener(this);
    }

    /**
     * Must be called before onCreate; the view is added once and never swapped afterwards.
     */
    public void SetContentLayout(ViewGroup viewGroup){
        contentLayout = viewGroup;
    }

    /**
     * Has the same effect as setTopTitle: both only store the title, which onCreate applies. Use
     * ShowTopTitle once the screen exists.
     */
    public void SetNavTitle(String title){
        navTitle = title;
    }

    /**
     * Empty hook that subclasses override; it is called from the left side's click listener only
     * when the top bar is enabled.
     */
    public void TopLeftButtonClick(){

    }

    public void TopRightButtonClick(){

    }

    public void showTopLayout(boolean show){
        isShowTopLayout =show;
    }

    // 设置标题
    public void setTopTitle(String title){
        navTitle = title;
    }

    /**
     * The Boolean argument is unboxed into a boolean field, so passing null throws a
     * NullPointerException.
     */
    public void SetIsShowLeftButton(Boolean isshow){
        isShowLeftButton = isshow;
    }

    public void SetIsShowRightButton(Boolean isshow){
        isShowRightButton = isshow;
    }

    public void SetIsShowLeftTextview(Boolean isshow){
        isShowLeftTextview = isshow;
    }

    public void SetIsShowRightTextview(Boolean isshow){
        isShowRightTextview = isshow;
    }

    /**
     * res is a drawable resource id, later passed to setImageResource.
     */
    public void SetLeftButtonBG(int res){
        leftButtonBG = res;
    }

    public void SetRightButtonBG(int res){
        rightButtonBG = res;
    }

    public void SetLeftTextviewStr(String str){
        leftTextviewStr = str;
    }

    public void SetRightTextviewStr(String str){
        rightTextviewStr = str;
    }

    /**
     * Writes the view directly, so it only works after onCreate has run initView.
     */
    public void ShowTopTitle(String str){
        tv_title.setText(str);
    }

    /**
     * color is a color resource id, resolved through getResources, not an ARGB value.
     */
    public void SetTopLayoutBGColor(int color){
        layout_top.setBackgroundColor(getResources().getColor(color));
    }

    //根据isShow决定是否显示左侧的图标，若显示则设置图标为res
    public void ShowLeftButtonSetBG(Boolean isShow, int res){
        // Hiding removes only the image, not the side container, so any text on that side stays
        // visible. Showing also makes the container visible, even if onCreate left it INVISIBLE.
        if(isShow){
            layout_top_left.setVisibility(View.VISIBLE);
            img_top_left.setVisibility(View.VISIBLE);
            img_top_left.setImageResource(res);
        }
        else img_top_left.setVisibility(View.GONE);
    }

    //根据isShow决定是否显示右侧的图标，若显示则设置图标为res
    public void ShowRightButtonSetBG(Boolean isShow, int res){
        // Same rules as the left variant: hiding removes only the image and leaves the side
        // container and its text alone.
        if(isShow){
            layout_top_right.setVisibility(View.VISIBLE);
            img_top_right.setVisibility(View.VISIBLE);
            img_top_right.setImageResource(res);
        }
        else img_top_right.setVisibility(View.GONE);
    }

    //根据isShow决定是否显示左侧的TextView，若显示则设置TextView文字为str
    public void ShowLeftTextviewSetStr(Boolean isShow, String str){
        // Hiding removes only the text and leaves the side container and its image as they are.
        if(isShow){
            layout_top_left.setVisibility(View.VISIBLE);
            tv_top_left.setVisibility(View.VISIBLE);
            tv_top_left.setText(str);
        }
        else tv_top_left.setVisibility(View.GONE);
    }

    //根据isShow决定是否显示右侧的TextView，若显示则设置TextView文字为str
    public void ShowRightTextviewSetStr(Boolean isShow, String str){
        if(isShow){
            layout_top_right.setVisibility(View.VISIBLE);
            tv_top_right.setVisibility(View.VISIBLE);
            tv_top_right.setText(str);
        }
        else tv_top_right.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view){
        // Tapping the banner hides it and stops the countdown before the countdown can post its
        // expiry message. It then opens the invitation dialog for push_user_info.
        if(view==layout_push_user){
            layout_push_user.setVisibility(View.GONE);
            if(thread_push_user_back_time!=null){
                thread_push_user_back_time.interrupt();
                thread_push_user_back_time=null;
            }

            Dialog_Push_User.Builder builder = new Dialog_Push_User.Builder(mContext, push_user_info);
            builder.setCannel(false);
            builder.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent newintent = new Intent();
                    newintent.setClass(mContext, ActivityMessage.class);
                    newintent.putExtra("user_id", push_user_info.user_id);
                    newintent.putExtra("nickname", push_user_info.nickname);
                    newintent.putExtra("photo_url", push_user_info.photo_url);
                    newintent.putExtra("is_vip", push_user_info.is_vip);
                    newintent.putExtra("is_other_side_sent", push_user_info.is_other_side_sent);
                    // Maps status 1 to is_block 1 and any other status to 0.
                    if(push_user_info.status==1) newintent.putExtra("is_block", 1);
                    else newintent.putExtra("is_block", 0);
                    newintent.putExtra("is_blocked", push_user_info.is_blocked);
                    startActivity(newintent);
                    dialog.dismiss();
                }
            });
            builder.setHeadImage(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This listener does not dismiss the dialog, unlike the positive button.
                    Intent newintent = new Intent();
                    newintent.setClass(mContext, ActivityUserHomePage.class);
                    newintent.putExtra("user_id", push_user_info.user_id);
                    newintent.putExtra("nickname", push_user_info.nickname);
                    startActivity(newintent);
                }
            });
            builder.create().show();
        }
    }

    // 是否可以展示系统评分
    private void ShowReviewInApp(){
        // The counter persists across launches. Counts 0, 1 and 2 each show the dialog and store
        // 1, 2 and 3, so the dialog appears at most three times. The increment is written before
        // showing, so a dialog closed with the negative button still counts.
        int show_system_rate_pop_count = sp.getInt("show_system_rate_pop_count", 0);
        if(show_system_rate_pop_count<3){
            editor = sp.edit();
            editor.putInt("show_system_rate_pop_count", (show_system_rate_pop_count+1));
            editor.apply();
            Dialog_Rating.Builder builder = new Dialog_Rating.Builder(mContext);
            builder.setCannel(false);
            builder.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MarketUtils.launchAppDetail(mContext, "com.velberel.dating");
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs where views
     * may be touched. It acts only on what == 502, which the countdown thread sends.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==502){
                if(thread_push_user_back_time!=null){
                    thread_push_user_back_time.interrupt();
                    thread_push_user_back_time=null;
                }
                layout_push_user.setVisibility(View.GONE);
                // Drops the expired invitation along with the hidden banner.
                push_user_info=null;
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Expects push_user_back_time to be set first; the receiver sets 60. Each pass sleeps one
     * second and then decrements, so 60 reaches 0 after about sixty seconds and the expiry message
     * is sent. An interrupt during the sleep ends the thread through the catch and break. With an
     * empty token no thread starts, and the banner stays until tapped.
     */
    public void PushUserBackTimeThread(){
        if(!TextUtils.isEmpty(token)){
            // A countdown still running for an earlier invitation is ended first.
            if(thread_push_user_back_time!=null){
                thread_push_user_back_time.interrupt();
            }
            thread_push_user_back_time = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 被中断时结束倒计时线程
                    while(!Thread.currentThread().isInterrupted()){
                        if(push_user_back_time>0){
                            try {
                                Thread.sleep(1000);
                                push_user_back_time--;
                                // Only the step that reaches 0 sends the message, so expiry is
                                // posted once per countdown.
                                if(push_user_back_time==0){
                                    Message msg = new Message();
                                    msg.what=502;
                                    handler.sendMessage(msg);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }

                        }
                    }
                }
            });
            thread_push_user_back_time.start();
        }

    }

    /**
     * Sends the award request with the token. On success it shows a toast and then the
     * store-rating dialog after 2000 ms. Failures fall through to BaseCallback's default handling,
     * since only onSuccess is overridden.
     */
    private void MallGradeAwardRequest(){
        ApiClient.getApiService()
                .MallGradeAwardRequest(token)
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        Toast.makeText(mContext, "10 free points have been added to your account.", Toast.LENGTH_SHORT).show();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 延迟打开评分
                                Dialog_Rating.Builder builder = new Dialog_Rating.Builder(mContext);
                                builder.setCannel(false);
                                builder.setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MarketUtils.launchAppDetail(mContext, "com.velberel.dating");
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            }
                        }, 2000);
                    }
                });
    }

    /**
     * Shows the loading dialog while declining the caller, and stops it on both success and
     * failure.
     */
    private void RefuseAnchorVideo(int user_id){
        if (dialog_loading!=null) dialog_loading.create().show();
        ApiClient.getApiService()
                .RefuseAnchorVideo(token, user_id)
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void result) {
                        if (dialog_loading!=null) dialog_loading.DialogStop();
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                        if (dialog_loading!=null) dialog_loading.DialogStop();
                        // Keeps BaseCallback's default failure handling after the loading dialog
                        // is stopped.
                        super.onFail(call, t, response);
                    }
                });
    }

    // 弹出评分窗口
    private void ShowRatingDialog(){
        // Shown only when can_grade is 1 and the counter is below 2. Counts 0 and 1 show the
        // dialog, so it appears at most twice. Unlike the other dialogs here, it is cancelable,
        // and Apply starts MallGradeAwardRequest.
        int show_custom_rate_pop_time = sp.getInt("show_custom_rate_pop_time", 0);
        int can_grade = sp.getInt("can_grade", 0);
        if(can_grade==1 && show_custom_rate_pop_time<2){
            editor = sp.edit();
            editor.putInt("show_custom_rate_pop_time", (show_custom_rate_pop_time+1));
            editor.apply();
            Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
            builder.setCannel(true);
            builder.setTitle("Looking forward to getting Free points?");
            builder.setMessage("With points, you may chat with online members all around the world and the distanse is not a problem. Now you may apply for 10 free points.");
            builder.setNegativeButton("Cancel",
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton("Apply",
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MallGradeAwardRequest();
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Non-static inner class, so it reads the activity's preferences, views and dialog state
     * directly.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action= intent.getAction();
            if(action.equals("com.velberel.dating.videochat_insufficient_balance")){
                // in_Main is read from preferences on every broadcast, not cached.
                boolean in_Main = sp.getBoolean("in_Main", false);
                if(!in_Main){
                    String str = getResources().getString(R.string.video_tip_1);
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                    builder.setCannel(false);
                    builder.setMessage(str);
                    builder.setNegativeButton(getResources().getString(R.string.cancel),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton(getResources().getString(R.string.yes),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent newintent = new Intent(mContext, ActivityPayVideoTime.class);
                                    startActivity(newintent);
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
            else if(action.equals("com.velberel.dating.videochat_error")){
                boolean in_Main = sp.getBoolean("in_Main", false);
                if(!in_Main){
                    // The toast shows the broadcast's error extra as sent.
                    String error = intent.getStringExtra("error");
                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                }
            }
            else if(action.equals("com.velberel.dating.start_showreviewinapp")){
                boolean in_Main = sp.getBoolean("in_Main", false);
                if(!in_Main){
                    ShowReviewInApp();
                }
            }
            else if(action.equals("com.velberel.dating.push_user")){
                boolean in_Main = sp.getBoolean("in_Main", false);
                // Invitations are also suppressed while in_Pay is true.
                boolean in_Pay = sp.getBoolean("in_Pay", false);
                if(!in_Main && !in_Pay){
                    // A new invitation replaces any banner already shown. The count is reset to
                    // 60, and PushUserBackTimeThread interrupts the old countdown before starting
                    // a new one.
                    push_user_info = (UserInfo)intent.getSerializableExtra("userinfo");
                    layout_push_user.setVisibility(View.VISIBLE);
                    tv_push_user.setText("Chat Invitation from "+push_user_info.nickname);
                    push_user_back_time = 60;
                    PushUserBackTimeThread();
                }
            }
            else if(action.equals("com.velberel.dating.check_pop_rating")){
                boolean in_Main = sp.getBoolean("in_Main", false);
                if(!in_Main){
                    ShowRatingDialog();
                }
            }
            else if(action.equals("com.velberel.dating.video_invite")){
                boolean in_Main = sp.getBoolean("in_Main", false);
                if(!in_Main){
                    MyActivityManager am = MyActivityManager.getInstance();
                    // Only the live instance whose class matches the current top activity shows
                    // the invite, even though every registered instance receives it.
                    String topActivityName = am.getCurrentActivity().getClass().getName();
                    if(topActivityName.equals(className)){
                        // 设置视频邀请标记
                        editor = sp.edit();
                        editor.putInt("is_video_invite", 1);
                        editor.apply();
                        // Declared final so the nested listeners can use it; it is read from the
                        // "model" extra.
                        final UserInfo userInfo = (UserInfo)intent.getSerializableExtra("model");
                        Dialog_Push_User_Online.Builder builder = new Dialog_Push_User_Online.Builder(mContext, userInfo);
                        builder.setCannel(false);
                        builder.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A second confirmation that states the per-minute price; the
                                // outer dialog is dismissed right after this one is shown.
                                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                String points = "Online chat costs "+userInfo.points+" points per minute.";
                                builder.setMessage(points);
                                builder.setNegativeButton(getResources().getString(R.string.cancel),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // 点击取消拒绝通话
                                                RefuseAnchorVideo(userInfo.user_id);
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setPositiveButton(getResources().getString(R.string.ok),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // 判断是否已经在聊天中
                                                String videoChatId = AchatApplication.getInstance().getVideoChatId();
                                                // The chat starts only when no video chat id is
                                                // recorded and ClickUtils.isFastClick() returns
                                                // true. Otherwise the dialog just closes.
                                                if(TextUtils.isEmpty(videoChatId)){
                                                    if (ClickUtils.isFastClick()) MarketUtils.BeginVideoChat(userInfo.user_id);
                                                }
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                                dialog.dismiss();
                            }
                        });
                        // Declining the invite calls RefuseAnchorVideo, just like Cancel in the
                        // price confirmation.
                        builder.setNegativeButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 点击取消拒绝通话
                                RefuseAnchorVideo(userInfo.user_id);
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        }
    }
}
