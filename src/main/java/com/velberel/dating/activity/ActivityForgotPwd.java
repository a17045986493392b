/*
 * Resets a forgotten password with an emailed code, in two steps. The send-code view captures the
 * email and asks the server for a code. On success the view is greyed and made unclickable, and a
 * background thread counts down from 60, posting one message per second to the UI handler. The
 * handler shows the remaining seconds and restores the view at zero. The submit view captures the
 * code and new password and calls ResetPassword, which reuses the email captured at the send-code
 * step. The countdown state lives in backtime, shared by the thread and the handler, and onDestroy
 * ends both.
 */
package com.velberel.dating.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberel.dating.R;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityForgotPwd extends ActivityBase implements View.OnClickListener{

    private EditText et_email,et_verifycode,et_password;
    private TextView tv_send_code,tv_submit;
    /**
     * Seconds left before another code may be requested. The countdown thread writes it, the
     * handler reads it to build the label, and onDestroy sets it to 0 to stop the loop.
     */
    private int backtime=60;
    /**
     * Each value is captured at its own click: email when a code is requested, code and password
     * at submit.
     */
    private String email,code,password;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forgotpwd);
        SetContentLayout((LinearLayout) findViewById(R.id.layout));

        super.showTopLayout(true);
        super.setTopTitle("");
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.SetIsShowRightButton(false);
        super.SetIsShowRightTextview(false);
        super.onCreate(savedInstanceState);
        super.SetTopLayoutBGColor(R.color.white);
        mContext=this;
        initView();
    }


    private void initView(){
        et_email=(EditText)findViewById(R.id.et_email);
        tv_send_code=(TextView)findViewById(R.id.tv_send_code);
        et_verifycode=(EditText)findViewById(R.id.et_verifycode);
        et_password=(EditText)findViewById(R.id.et_password);
        tv_submit=(TextView)findViewById(R.id.tv_submit);
        tv_send_code.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
    }

    /**
     * Api-发送邮箱验证码**/
    private void SendCode(){
        if (dialog_loading!=null){
            dialog_loading.create().show();
        }
        // Only the email goes out here; no token is sent.
        ApiClient.getApiService().resetPwdSendCode(email).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                Toast.makeText(ActivityForgotPwd.this,getResources().getString(R.string.sendcode_tip),Toast.LENGTH_SHORT).show();
                // The view is locked only after the server confirms, so a failed request leaves it
                // free for another try.
                tv_send_code.setClickable(false);
                tv_send_code.setTextColor(getResources().getColor(R.color.textcolor_gray));
                Daojishi();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Api-重置密码**/
    private void ResetPassword(){
        if (dialog_loading!=null){
            dialog_loading.create().show();
        }
        // email here is the value from the last send-code click and is not re-read from the field.
        // If no code was requested, it is still null.
        ApiClient.getApiService().resetPwd(email,code, MarketUtils.encrypt(password)).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                // Only success closes the screen. On failure the inputs stay for another attempt.
                Toast.makeText(ActivityForgotPwd.this,getResources().getString(R.string.resetpwd_success),Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Both views share this listener, and each branch validates only its own inputs.
        if(view==tv_send_code){
            email=et_email.getEditableText().toString().trim();
            if(email.equals("")){
                Toast.makeText(this,getResources().getString(R.string.reg_email_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            SendCode();
        }else if(view==tv_submit){
            // The code and password are trimmed, so entries made only of spaces count as empty and
            // stop before any request.
            code=et_verifycode.getEditableText().toString().trim();
            if(code.equals("")){
                Toast.makeText(this,getResources().getString(R.string.sendcode_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            password=et_password.getEditableText().toString().trim();
            if(password.equals("")){
                Toast.makeText(this,getResources().getString(R.string.reg_password_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            ResetPassword();
        }
    }

    /**
     * 倒计时
     */
    private void Daojishi(){
        // Resetting to 60 restarts the count for each successful send.
        backtime=60;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass sleeps one second, then decrements. Starting at 60, the first tick
                // sends 302 with backtime at 59, and the sixtieth sends 301 at 0, which ends the
                // loop.
                while (backtime > 0) {
                    try {
                        Thread.sleep(1000);
                        backtime--;
                        if (backtime == 0) {
                            // The background thread only posts messages, because views may only be
                            // touched on the UI thread where the handler runs.
                            Message message = new Message();
                            message.what = 301;
                            handler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = 302;
                            handler.sendMessage(message);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Created during field initialisation on the UI thread, so its messages are handled on the
     * main looper.
     */
    private Handler handler=new Handler(){

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 301 marks the end of the countdown: the view becomes clickable again, turns
                // black and shows its original label.
                case 301: {
                    tv_send_code.setClickable(true);
                    tv_send_code.setTextColor(getResources().getColor(R.color.textcolor_black));
                    tv_send_code.setText(getResources().getString(R.string.acp_get_code));
                    tv_send_code.setEnabled(true);
                    super.handleMessage(msg);
                    break;
                }
                case 302: {
                    // 302 is a tick. backtime is read when the message is handled, so the label
                    // shows the current count, for example "42s".
                    tv_send_code.setText(backtime+"s");
                    super.handleMessage(msg);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the countdown thread and drops its pending ticks.
        backtime = 0;
        // Passing null clears every pending message and callback on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void TopLeftButtonClick(){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen, and onDestroy then stops the countdown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
