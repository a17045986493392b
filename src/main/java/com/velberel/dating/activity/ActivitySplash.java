/*
 * Routes the launch screen to the next screen based on saved credentials and the user's server
 * profile. init reads the token and secret from the shared preferences; if either is empty, the
 * login or registration screen is queued after a fixed delay. Otherwise it fetches the user's
 * profile, and its callbacks decide between the blocked, more-info and main screens. Every screen
 * except the blocked one is reached through delayed Handler messages, which onDestroy cancels.
 * Each route finishes the splash.
 */
package com.velberel.dating.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.RelativeLayout;

import com.velberel.dating.R;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivitySplash extends ActivityBase {

    /**
     * These message codes select the screen in handleMessage; any other code opens nothing.
     */
    private static final int GO_HOME = 1000;
    private static final int GO_LogOrReg = 1001;
    private static final int GO_MoreInfo = 1002;
    /**
     * Every route waits 2000 ms, except the blocked-user screen, which opens at once.
     */
    private static final long SPLASH_DELAY_MILLIS = 2000;

    /**
     * Read from the launching intent with a default of 0; goHome forwards it to ActivityMain only
     * when it is positive.
     */
    private int no_id;
    /**
     * This constructor binds to the looper of the thread that creates the activity, so queued
     * navigation runs on that thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GO_HOME:
                    goHome();

                    break;
                case GO_LogOrReg:
                    goLogOrReg();

                    break;
                case GO_MoreInfo:
                    goMoreInfo();

                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        RelativeLayout layout = findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(false);
        super.onCreate(savedInstanceState);

        initParam();
        init();
    }

    @Override
    protected void onDestroy() {
        // A splash left before its delay ends opens nothing.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initParam() {
        no_id = getIntent().getIntExtra("no_id",0);
    }

    private void init() {
        token = sp.getString("token", "");
        secret = sp.getString("secret", "");
        // A missing token or secret counts as logged out, and no request is sent.
        if(token.equals("") || secret.equals("")) {
            mHandler.sendEmptyMessageDelayed(GO_LogOrReg,SPLASH_DELAY_MILLIS);
        }
        else{
            GetUserInfo();
        }
    }

    private void goHome() {
        Intent intent = new Intent(this,ActivityMain.class);
        if(no_id > 0){
            intent.putExtra("no_id", no_id);
        }
        startActivity(intent);
        // Finishing after starting the next screen removes the splash from the back stack.
        finish();
    }

    private void goLogOrReg() {
        Intent intent = new Intent(this,ActivityLogOrReg.class);
        startActivity(intent);
        finish();
    }

    private void goMoreInfo() {
        Intent intent = new Intent(this,ActivityMoreInfo.class);
        startActivity(intent);
        finish();
    }

    private void GetUserInfo() {
        // Only the token is sent; the secret is checked here just for presence.
        ApiClient.getApiService().getUserInfo(token).enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, final UserInfo info) {
                MarketUtils.SaveUserInfo(sp,info);

                editor = sp.edit();
                editor.putInt("userProfile", 1);
                editor.apply();

                // A blocked user skips the delay and goes straight to the block screen.
                if(info.is_block == 1){
                    //User blocked
                    Intent intent = new Intent(ActivitySplash.this,ActivityBlock.class);
                    startActivity(intent);
                    finish();
                }
                else if(info.photo_url == null || info.photo_url.equals("")){
                    //no profile photo yet
                    mHandler.sendEmptyMessageDelayed(GO_MoreInfo,SPLASH_DELAY_MILLIS);
                }
                else{
                    // normal login
                    mHandler.sendEmptyMessageDelayed(GO_HOME,SPLASH_DELAY_MILLIS);
                }
            }

            @Override
            protected void onFail(Call<Result<UserInfo>> call, Throwable t, Response<Result<UserInfo>> response) {
                // On failure the saved user data is cleared and the user is sent to login or
                // registration after the usual delay.
                MarketUtils.ClearUserInfo(sp);
                mHandler.sendEmptyMessageDelayed(GO_LogOrReg,SPLASH_DELAY_MILLIS);
            }

        });

    }

}
