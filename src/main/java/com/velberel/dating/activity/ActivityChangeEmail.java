/*
 * Lets a signed-in user replace the account email. The screen shows the stored address and
 * collects a new address and the password, then sends them with the old address to the server.
 * Clicks on the submit view validate the input into fields, and ChangeEmail reads those fields.
 * Only on success does it rewrite the cached email values in the inherited preferences before
 * closing.
 */
package com.velberel.dating.activity;

import android.content.Context;
import android.os.Bundle;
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

public class ActivityChangeEmail extends ActivityBase implements View.OnClickListener{

    private EditText et_new_email,et_password;
    private TextView tv_submit,tv_email;
    private Context mContext;
    /**
     * Filled from preferences in setView and from the inputs in onClick. The network callback
     * reads new_email later, so it holds the value captured at the last valid submit.
     */
    private String old_email,new_email,password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or Android throws because the
        // window content already exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_changeemail);
        SetContentLayout((LinearLayout) findViewById(R.id.layout));

        super.showTopLayout(true);
        super.setTopTitle("");
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);

        super.SetTopLayoutBGColor(R.color.white);
        mContext=this;
        initView();
        setView();
    }


    private void initView(){
        tv_email=(TextView)findViewById(R.id.tv_email);
        et_new_email=(EditText)findViewById(R.id.et_new_email);
        et_password=(EditText)findViewById(R.id.et_password);
        tv_submit=(TextView)findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(this);
    }


    private void setView(){
        // Falls back to an empty string when no email has been stored, so the label shows blank
        // rather than failing.
        old_email= sp.getString("email","");
        tv_email.setText(old_email);
    }


    /**
     * Api-修改邮箱接口**/
    private void ChangeEmail(){
        if (dialog_loading!=null){
            // The loading dialog stays up until one of the callbacks stops it, so every path out
            // of the request must call DialogStop.
            dialog_loading.create().show();
        }
        // The password goes through MarketUtils.encrypt before sending, so the plain text is not
        // put in the request.
        ApiClient.getApiService().changeEmail(token,old_email,new_email, MarketUtils.encrypt(password)).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                editor= sp.edit();
                // Both "email" and "loginname" take the new address so the label here and anything
                // reading the login name match the server. apply writes in the background.
                editor.putString("email",new_email);
                editor.putString("loginname",new_email);
                editor.apply();
                Toast.makeText(ActivityChangeEmail.this,getResources().getString(R.string.successfully),Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                // Defers to BaseCallback's failure handling once the dialog is gone, and leaves
                // the stored email untouched.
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
        // Back closes the screen directly and returns true to consume the key. Other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onClick(View view) {
        if(view==tv_submit){
            // Both inputs are trimmed, so input made only of spaces counts as empty and stops here
            // with a tip and no request.
            new_email=et_new_email.getEditableText().toString().trim();
            if(new_email.equals("")){
                Toast.makeText(mContext,getResources().getString(R.string.reg_email_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            password=et_password.getEditableText().toString().trim();
            if(password.equals("")){
                Toast.makeText(mContext,getResources().getString(R.string.reg_password_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            ChangeEmail();
        }
    }
}
