/*
 * Changes the account password. The user enters the current password and the new one twice, and
 * onClick checks them before ChangePassword sends both, encrypted, with the inherited session
 * token. On success the cached "loginpwd" entry is removed from the inherited preferences and the
 * screen closes. On failure only the loading dialog is stopped and the base callback handles the
 * error. Input flows through the three String fields, which onClick fills and ChangePassword
 * reads.
 */
package com.velberel.dating.activity;

import android.content.Context;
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
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityChangePassword extends ActivityBase implements View.OnClickListener{

    private EditText et_password,et_new_password,et_confirm_password;
    private TextView tv_submit;
    private Context mContext;
    /**
     * new_password1 holds the confirmation entry; it is only compared and never sent.
     */
    private String old_password,new_password,new_password1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_changepassword);
        SetContentLayout((LinearLayout) findViewById(R.id.layout));

        super.showTopLayout(true);
        super.setTopTitle("");
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);

        super.SetTopLayoutBGColor(R.color.white);
        mContext=this;
        initView();
    }

    private void initView(){
        et_password=(EditText)findViewById(R.id.et_password);
        et_new_password=(EditText)findViewById(R.id.et_new_password);
        et_confirm_password=(EditText)findViewById(R.id.et_confirm_password);
        tv_submit=(TextView)findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(this);
    }


    /**
     * Api-修改密码接口**/
    private void ChangePassword(){
        if (dialog_loading!=null){
            dialog_loading.create().show();
        }
        // Only the old and new passwords go to the server, each through MarketUtils.encrypt. The
        // confirmation was already checked locally.
        ApiClient.getApiService().changePassword(token, MarketUtils.encrypt(old_password), MarketUtils.encrypt(new_password)).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                editor= sp.edit();
                // Removing the "loginpwd" entry means the preferences no longer hold a password
                // stored before the change.
                editor.remove("loginpwd");
                editor.apply();
                Toast.makeText(mContext,getResources().getString(R.string.successfully),Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                // The preferences are not touched on failure, so the existing "loginpwd" entry
                // stays.
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public void TopLeftButtonClick(){
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes Back by finishing, so a press never reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onClick(View view) {
        if(view==tv_submit){
            // Checks run in screen order and stop at the first problem: old, new, confirmation,
            // then the match, each with its own tip.
            old_password=et_password.getEditableText().toString().trim();
            if(TextUtils.isEmpty(old_password)){
                Toast.makeText(this,getResources().getString(R.string.reg_password_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            new_password=et_new_password.getEditableText().toString().trim();
            if(TextUtils.isEmpty(new_password)){
                Toast.makeText(this,getResources().getString(R.string.new_password_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            new_password1=et_confirm_password.getEditableText().toString().trim();
            if(TextUtils.isEmpty(new_password1)){
                Toast.makeText(this,getResources().getString(R.string.new_password_confire_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            // Compared after trimming, so "abc " and "abc" match. "abc" and "abd" show the
            // mismatch tip and send nothing.
            if(!new_password.equals(new_password1)){
                Toast.makeText(this,getResources().getString(R.string.acp_password_equal_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            ChangePassword();
        }
    }
}
