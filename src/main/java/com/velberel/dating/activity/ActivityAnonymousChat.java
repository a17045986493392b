package com.velberel.dating.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velberel.dating.R;
import com.velberel.dating.model.AnonymousUserInfo;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.GlideCircleWithBorder;
import com.velberel.dating.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityAnonymousChat extends ActivityBase implements View.OnClickListener {

    private Context mContext;
    private MyBroadcastReciver myReceiver;

    private LinearLayout layout_1;
    private ImageView img_head;
    private TextView tv_start;
    private LinearLayout layout_2;
    private TextView tv_name;
    private LinearLayout layout_info;
    private ImageView img_sex;
    private TextView tv_age;
    private TextView tv_location;
    private TextView tv_message_now;
    private TextView tv_cancel;
    private ImageView img_top_back;
    private ImageView img_top_msg;
    private ImageView img_ano_tip;

    private UserInfo userInfo;
    // 1 = own profile page, 2 = matched anonymous user page
    private int step=1;
    private int ano_cnt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this has to precede
        // setContentView.
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_anonymouschat);

        LinearLayout layout=(LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(false);

        // The layout is set and handed to the base class before super.onCreate runs; keep this
        // order when moving either call.
        super.onCreate(savedInstanceState);
        super.SetTopLayoutBGColor(R.color.bg_gray);

        mContext=this;
        myReceiver=new MyBroadcastReciver();
        IntentFilter fliter=new IntentFilter();
        fliter.addAction("com.velberel.dating.chat_unread_ano_msg");
        // Not exported on any release, so only this app's own broadcasts reach it.
        ContextCompat.registerReceiver(this, myReceiver, fliter, ContextCompat.RECEIVER_NOT_EXPORTED);

        initParam();
        initView();
        // This reads img_ano_tip, so it must run after initView has found it.
        setView_tip();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver stops firing once the activity
        // is gone.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    private void initParam(){
        // A missing extra counts as 0, which hides the unread tip.
        ano_cnt=getIntent().getIntExtra("ano_cnt",0);
    }

    private void initView(){
        layout_1 = (LinearLayout) findViewById(R.id.layout_1);
        img_head = (ImageView) findViewById(R.id.img_head);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_start.setOnClickListener(this);
        setView_1();

        layout_2 = (LinearLayout) findViewById(R.id.layout_2);
        tv_name = (TextView) findViewById(R.id.tv_name);
        layout_info = (LinearLayout) findViewById(R.id.layout_info);
        img_sex = (ImageView) findViewById(R.id.img_sex);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_message_now = (TextView) findViewById(R.id.tv_message_now);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        img_top_back = (ImageView) findViewById(R.id.img_top_back);
        img_top_msg = (ImageView) findViewById(R.id.img_top_msg);
        img_ano_tip = (ImageView) findViewById(R.id.img_ano_tip);
        tv_message_now.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        img_top_back.setOnClickListener(this);
        img_top_msg.setOnClickListener(this);
    }

    private void setView_tip(){
        if(ano_cnt>0){
            img_ano_tip.setVisibility(View.VISIBLE);
        }else{
            img_ano_tip.setVisibility(View.GONE);
        }
    }

    private void setView_1(){
        // An empty URL skips loading and leaves the layout's own image in img_head.
        String url=sp.getString("photo_url","");
        if(!TextUtils.isEmpty(url)) {
            // With disk caching off, the photo is fetched again each time, so a new image at the
            // same URL is shown.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE);
            RequestOptions requestOptions = options.transform(new GlideCircleWithBorder(mContext, 3, getResources().getColor(R.color.white))).placeholder(R.mipmap.head_default_1);
            Glide.with(mContext).load(url).apply(requestOptions).into(img_head);
        }
    }

    private void setView_2(){
        tv_name.setText(userInfo.nickname);

        // A gender other than 1 or 2 leaves the background and icon as they were.
        if(userInfo.gender==1){
            layout_info.setBackgroundResource(R.drawable.bg_nearby_male);
            img_sex.setImageResource(R.mipmap.ic_nearby_male);
        }else if(userInfo.gender==2){
            layout_info.setBackgroundResource(R.drawable.bg_nearby_female);
            img_sex.setImageResource(R.mipmap.ic_nearby_female);
        }

        tv_age.setText(MarketUtils.GetUserAgeByBirthday(userInfo.birth));

        // Parts are joined with commas and empty names are skipped. For example, city "A", empty
        // state and country "C" give "A,C".
        String address="";
        if(!TextUtils.isEmpty(userInfo.city.name)){
            address+=userInfo.city.name+",";
        }
        if(!TextUtils.isEmpty(userInfo.state.name)){
            address+=userInfo.state.name+",";
        }
        if(!TextUtils.isEmpty(userInfo.country.name)) {
            address += userInfo.country.name;
        }
        tv_location.setText(address);
    }

    private void QueryAnonymousUser(){
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }

        ApiClient.getApiService().AnonymousUser(token).enqueue(new BaseCallback<AnonymousUserInfo>() {

            @Override
            protected void onSuccess(Call<Result<AnonymousUserInfo>> call,AnonymousUserInfo entity) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                if (entity!=null) {
                    userInfo=entity.user;
                    setView_2();
                    // step becomes 2 only when an entity arrives; a null entity leaves the first
                    // page showing, with the dialog already closed.
                    step=2;

                    Animation translateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.layout_leftout);
                    translateAnimation.setInterpolator(new LinearInterpolator());
                    layout_1.startAnimation(translateAnimation);
                    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            // layout_1 is hidden only after sliding out, so it stays visible
                            // during the transition.
                            layout_1.setVisibility(View.GONE);
                        }
                    });

                    Animation translateAnimation1 = AnimationUtils.loadAnimation(mContext, R.anim.layout_rightin);
                    translateAnimation1.setInterpolator(new LinearInterpolator());
                    layout_2.startAnimation(translateAnimation1);
                    translateAnimation1.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            // layout_2 is made visible when its slide-in starts, so it is on
                            // screen for the whole animation rather than appearing at the end.
                            layout_2.setVisibility(View.VISIBLE);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                        }
                    });

                }
            }

            @Override
            protected void onFail(Call<Result<AnonymousUserInfo>> call, Throwable t,Response<Result<AnonymousUserInfo>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // The dialog is closed before the base class handles the failure.
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Reverses the transition made in QueryAnonymousUser. Step 1 closes the activity, and step 2
     * slides layout_1 back in and layout_2 out.
     */
    private void PageChangeBack(){
        if(step==1){
            finish();
        }else if(step==2){
            step=1;
            Animation translateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.layout_leftin);
            translateAnimation.setInterpolator(new LinearInterpolator());
            layout_1.startAnimation(translateAnimation);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    layout_1.setVisibility(View.VISIBLE);
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                }
            });

            Animation translateAnimation1 = AnimationUtils.loadAnimation(mContext, R.anim.layout_rightout);
            translateAnimation1.setInterpolator(new LinearInterpolator());
            layout_2.startAnimation(translateAnimation1);
            translateAnimation1.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    layout_2.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PageChangeBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        if(view==img_top_back){
            PageChangeBack();

        }else if(view==img_top_msg){
            startActivity(new Intent(mContext,ActivityAnonymousChatList.class));

        }else if (view==tv_start) {
            QueryAnonymousUser();

        }else if (view==tv_message_now) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityMessage.class);
            intent.putExtra("user_id", userInfo.user_id);
            intent.putExtra("nickname", userInfo.nickname);
            intent.putExtra("photo_url", userInfo.photo_url);
            // Only status 1 is passed on as blocked; every other status sends 0.
            if(userInfo.status==1){
                intent.putExtra("is_block", 1);
            }else {
                intent.putExtra("is_block", 0);
            }
            // Marks the message screen as opened from anonymous chat, with no reply yet.
            intent.putExtra("is_anonymouschat",1);
            intent.putExtra("is_msg_replied",0);
            startActivity(intent);

        }else if (view==tv_cancel) {
            PageChangeBack();
        }
    }

    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.velberel.dating.chat_unread_ano_msg")){
                // A missing count becomes 0 and hides the tip.
                ano_cnt=intent.getIntExtra("cnt",0);
                setView_tip();
            }
        }
    }
}
