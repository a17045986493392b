/*
 * Disables the user's account after a password check and an explicit confirmation. onClick rejects
 * an empty password, then opens a Dialog_Model whose positive button calls DisableAccount; the
 * cancel button only dismisses. A successful request hands the inherited preferences to
 * MarketUtils.ClearUserInfo, opens ActivityLogOrReg and closes this screen. A failure leaves
 * everything in place and defers to the base callback.
 */
package com.velberel.dating.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Model;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityDelete extends ActivityBase implements View.OnClickListener{

    private EditText et_password;
    private TextView tv_submit;
    /**
     * Set in onClick before the dialog opens and read when the request is built, so it holds the
     * value present when the user pressed submit.
     */
    private String password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Has to come before setContentView, because requesting a feature after content exists
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_delete);
        SetContentLayout((LinearLayout) findViewById(R.id.layout));

        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.acp_delete));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);

        super.SetTopLayoutBGColor(R.color.bg_gray);
        initView();
    }

    private void initView(){
        et_password=(EditText)findViewById(R.id.et_password);
        tv_submit=(TextView)findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(this);
    }

    private void DisableAccount(){
        if (dialog_loading!=null){
            dialog_loading.create().show();
        }
        // The password is encrypted through MarketUtils.encrypt and sent with the inherited token.
        ApiClient.getApiService().disableAccount(token, MarketUtils.encrypt(password)).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                // ClearUserInfo runs before ActivityLogOrReg is started. finish then removes this
                // screen so Back from the next screen does not return here.
                MarketUtils.ClearUserInfo(sp);
                Intent intent=new Intent();
                intent.setClass(ActivityDelete.this,ActivityLogOrReg.class);
                startActivity(intent);
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                // On failure the stored data is left as it was and the user stays on this screen.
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
        // Back closes the screen immediately and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        if(view==tv_submit){
            password=et_password.getEditableText().toString().trim();
            // Checked before the dialog, so a blank or whitespace-only password never reaches the
            // confirmation step.
            if(password.equals("")){
                Toast.makeText(this,getResources().getString(R.string.reg_password_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            Dialog_Model.Builder builder=new Dialog_Model.Builder(this);
            builder.setCannel(true);
            builder.setTitle(getResources().getString(R.string.acp_delete_confirm));
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The request starts before the confirmation is dismissed. The loading dialog
                    // is shown inside DisableAccount.
                    DisableAccount();
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }
    }

}
