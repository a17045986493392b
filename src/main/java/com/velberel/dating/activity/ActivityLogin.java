/*
 * Logs a user in from an email and password form, prefilling the email (and any stored "loginpwd"
 * value) from shared preferences. On submit, it trims and checks both fields, derives a
 * time-salted hash of the password and sends email, hash and nonce through the API client. On
 * success, it stores the returned user and the email, routes to a block screen, the main screen or
 * a profile-completion screen, broadcasts the close action to ActivityLogOrReg and finishes
 * itself. On failure, it only stops the loading dialog, leaving the form filled for another
 * attempt.
 */
package com.velberel.dating.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberel.dating.R;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.MD5;
import com.velberel.dating.utils.MarketUtils;

import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityLogin extends ActivityBase implements
        View.OnClickListener {

    private EditText et_email, et_password;
    private TextView tv_forgetpwd;
    private TextView tv_login;

    private Context mContext;

    /**
     * password is replaced by the salted hash before the request, while password_1 keeps the
     * trimmed text as typed.
     */
    private String email, password, password_1;
    /**
     * Whole seconds since the epoch, sent as a string alongside the hash so both sides can mix in
     * the same value.
     */
    private long nonce;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //注入布局
        setContentView(R.layout.activity_login);
        //将布局的根节点显示在父布局中
        SetContentLayout((LinearLayout) findViewById(R.id.layout));
        //显示标题栏
        super.showTopLayout(true);
        super.setTopTitle("");

        //是否显示标题栏的返回按钮和按钮
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.SetIsShowRightButton(false);
        super.SetIsShowRightTextview(false);
        //调用父类的onCreate
        super.onCreate(savedInstanceState);
        //设置标题栏的背景颜色
        super.SetTopLayoutBGColor(R.color.white);

        //设置当前页面的上下文
        mContext = this;
        initView();

        String loginNamestr = sp.getString("loginname", "");//获取本地保存的用户名
        String loginpwdstr = sp.getString("loginpwd", "");//获取本地保存的密码
        // An empty saved name skips prefilling, so a stored password alone is never filled in.
        if (!loginNamestr.equals("")) {
            //此时代表该用户有保留的登陆的用户名
            et_email.setText(loginNamestr);
            et_password.setText(loginpwdstr);
        }

    }

    private void initView() {
        et_email = (EditText) findViewById(R.id.et_email);
        et_password = (EditText) findViewById(R.id.et_password);
        tv_forgetpwd = (TextView) findViewById(R.id.tv_forgetpwd);
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_forgetpwd.setOnClickListener(this);
        tv_login.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v == tv_forgetpwd) {
            //页面跳转
            startActivity(new Intent(mContext, ActivityForgotPwd.class));
        } else if (v == tv_login) {
            // Trimming makes an all-space entry count as empty and hit the toast below.
            email = et_email.getEditableText().toString().trim();
            //判断输入内容是否为空
            if (email.equals("")) {
                Toast.makeText(this,
                        getResources().getString(R.string.reg_email_empty_tip),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            password = et_password.getEditableText().toString().trim();
            password_1 = password;
            if (password.equals("")) {
                Toast.makeText(this,
                        getResources()
                                .getString(R.string.reg_password_empty_tip),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            Calendar cal = Calendar.getInstance();
            Date curDate = new Date();
            cal.setTime(curDate);
            // Dividing by 1000 drops milliseconds, e.g. 12,345,678 ms becomes nonce 12,345.
            nonce = cal.getTimeInMillis() / 1000;//获取当前时间

            try {
                String hashed = MD5.getMD5(MD5.encryptToSHA(password));//将密码进行加密
                // The nonce is appended as decimal text to the double hash, so the same password
                // gives a different value each second.
                password = MD5.getMD5(hashed + nonce);//将密码进行加密   + 时间
            } catch (Exception e) {
            }

            if (dialog_loading != null) {
                dialog_loading.create().show();
            }
            // enqueue runs the call off the main thread and delivers onSuccess or onFail later, so
            // the fields read below are the ones captured at submit time.
            ApiClient.getApiService().loginUser(email, password, String.valueOf(nonce)).enqueue(new BaseCallback<UserInfo>() {

                @Override
                protected void onSuccess(Call<Result<UserInfo>> call,UserInfo userInfo) {
                    if (dialog_loading != null) {
                        dialog_loading.DialogStop();
                    }

                    MarketUtils.SaveUserInfo_Login(sp, userInfo);//保存用户的信息

                    editor = sp.edit();
                    // Stored as a separate edit after SaveUserInfo_Login has written its own
                    // values.
                    editor.putInt("userProfile", 1);
                    //编辑本地数据
                    editor.apply();

                    if (!email.equals("") && !password.equals("")) {
                        // Only the email is remembered; a password kept by an earlier version is removed.
                        editor = sp.edit();
                        // commit writes synchronously, so the remembered email is on disk before
                        // this activity finishes.
                        editor.putString("loginname", email);
                        editor.remove("loginpwd");
                        //立刻将数据写入
                        editor.commit();
                    }
                    //成功登录后，判断是否在block名单
                    if (userInfo.is_block == 1) {

                        //如果block为1，直接跳转到被拉黑页面

                        Intent intent = new Intent(mContext, ActivityBlock.class);
                        // Only is_block equal to 1 leads here; every other value falls through to
                        // the bio check.
                        startActivity(intent);
                    } else {
                        //根据用户是否填写了bio判断，没有则跳转到填写资料的页面

                        if (!TextUtils.isEmpty(userInfo.bio))
                        {
                            //有bio

                            //页面跳转到ActivityMain
                            Intent intent = new Intent(ActivityLogin.this,
                                    ActivityMain.class);
                            startActivity(intent);

                        }else
                        {
                            //如果没有bio，页面跳转到填写资料的页面
                            Intent intent = new Intent(ActivityLogin.this, ActivityMoreInfo.class);
                            // TextUtils.isEmpty treats a null bio the same as an empty one, so
                            // both open ActivityMoreInfo.
                            startActivity(intent);
                        }
                    }

                    // 发送广播，关闭登录或注册选择页面
                    Intent intent = new Intent();
                    intent.setAction("com.velberel.dating.closelogorreg");
                    // Closes ActivityLogOrReg through its receiver, and finish below removes this
                    // screen, so back from the next screen cannot return to either.
                    sendBroadcast(intent);
                    finish();
                }

                @Override
                protected void onFail(Call<Result<UserInfo>> call, Throwable t, Response<Result<UserInfo>> response) {
                    super.onFail(call, t, response);
                    if (dialog_loading != null) {
                        // The dialog is stopped on both paths; without this a failed request would
                        // leave it showing.
                        dialog_loading.DialogStop();
                    }
                }
            });

        }
    }

    @Override
    //点击标题栏返回键
    public void TopLeftButtonClick() {
        // Unlike ActivityLogOrReg, back here just closes the screen and returns to whatever opened
        // it.
        finish();
    }

    @Override
    //点击系统返回键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
