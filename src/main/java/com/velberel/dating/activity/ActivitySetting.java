/*
 * Settings screen: shows the stored email and a push-notification switch, and routes taps on its
 * rows to other screens. initView binds the views and registers this activity as their shared
 * click listener, and setView paints the current state from sp. onClick dispatches by comparing
 * the tapped view against the fields. Toggling notifications goes through setNotification, which
 * writes the new value to sp only after the server accepts it and then repaints through setView.
 * Logging out asks for confirmation first; LogOut then clears local user data and opens
 * ActivityLogOrReg whether or not the server call succeeds.
 */
package com.velberel.dating.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Model;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivitySetting extends ActivityBase implements View.OnClickListener
{
    private Context mContext;
    private RelativeLayout layout_email;
    private RelativeLayout layout_password;
    private RelativeLayout layout_notification;
    private RelativeLayout layout_user_policy;
    private RelativeLayout layout_privacy_terms;
    private RelativeLayout layout_delete;
    private RelativeLayout layout_about;
    private RelativeLayout layout_feedback;

    private TextView tv_email;
    private ImageView img_notification;

    private TextView tv_log_out;

    /**
     * Cached copy of the push_notification value from sp. Only setView sets it, and onClick reads
     * it to decide which value to request next.
     */
    private int push_notification;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView. The content layout and top-bar
        // options are handed to the base class before super.onCreate, and the top bar colour is
        // set after it, so keep any new calls on the matching side of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        SetContentLayout((LinearLayout) findViewById(R.id.layout));
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.acp_settings));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);

        super.onCreate(savedInstanceState);
        super.SetTopLayoutBGColor(R.color.bg_gray);

        mContext = this;

        // initView must run before setView, because setView writes into the views that initView
        // looks up.
        initView();
        setView();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-reads the stored email when the activity returns after being stopped, such as on
        // return from a screen it started. This way an address saved in the meantime is shown.
        tv_email.setText(sp.getString("email", ""));
    }

    private void initView(){
        layout_email = (RelativeLayout) findViewById(R.id.layout_email);
        tv_email = (TextView) findViewById(R.id.tv_email);
        layout_password = (RelativeLayout) findViewById(R.id.layout_password);
        layout_notification = (RelativeLayout) findViewById(R.id.layout_notification);
        img_notification = (ImageView) findViewById(R.id.img_notification);
        layout_user_policy = (RelativeLayout) findViewById(R.id.layout_user_policy);
        layout_privacy_terms = (RelativeLayout) findViewById(R.id.layout_privacy_terms);
        layout_delete = (RelativeLayout) findViewById(R.id.layout_delete);
        layout_about = (RelativeLayout) findViewById(R.id.layout_about);
        layout_feedback = (RelativeLayout) findViewById(R.id.layout_feedback);
        tv_log_out = (TextView) findViewById(R.id.tv_log_out);

        layout_email.setOnClickListener(this);
        layout_password.setOnClickListener(this);
        img_notification.setOnClickListener(this);
        layout_user_policy.setOnClickListener(this);
        layout_privacy_terms.setOnClickListener(this);
        layout_delete.setOnClickListener(this);
        layout_about.setOnClickListener(this);
        layout_feedback.setOnClickListener(this);
        tv_log_out.setOnClickListener(this);

    }

    private void setView(){
        tv_email.setText(sp.getString("email", ""));


        // A missing key defaults to 0, which shows the switch off. Any nonzero value shows it on;
        // for example, 1 gives ic_switch_on.
        push_notification = sp.getInt("push_notification", 0);
        if (push_notification == 0){
            img_notification.setImageResource(R.mipmap.ic_switch_off);
        }else{
            img_notification.setImageResource(R.mipmap.ic_switch_on);
        }
    }

    /**
     * Sends the new value for the given switch type to the server, showing the loading dialog
     * first and stopping it in both callbacks. On success only type "push_notification" is saved
     * to sp, and then setView re-reads it. On failure neither the stored value nor the switch
     * changes.
     */
    private void setNotification(final String type, final int value){
        if (dialog_loading != null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().pushSwitch(token,type,value).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }

                if (type.equals("push_notification")){
                    editor = sp.edit();
                    editor.putInt("push_notification",value);
                    editor.apply();
                }
                // setView is what refreshes both the cached field and the switch image, so the
                // switch flips only after the server has accepted the change.
                setView();
            }
            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Ends the session. Both callbacks stop the loading dialog, clear user info from sp, reset the
     * saved profile to nulls, open ActivityLogOrReg and finish this screen. The user is therefore
     * logged out locally even when the server call fails. Only the success path also sends the
     * com.velberel.dating.logout broadcast.
     */
    private void LogOut(){
        if (dialog_loading != null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().logout(token).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }

                MarketUtils.ClearUserInfo(sp);
                MarketUtils.SaveUserProfile(null, null, null, null);// reset data to empty.

                // The broadcast is sent by action name, so any receiver registered for
                // com.velberel.dating.logout is told about the logout.
                Intent intent_receiver = new Intent();
                intent_receiver.setAction("com.velberel.dating.logout");
                sendBroadcast(intent_receiver);

                Intent intent = new Intent();
                intent.setClass(mContext, ActivityLogOrReg.class);
                startActivity(intent);

                // finish drops this settings screen from the back stack, so pressing back on the
                // login screen does not come back here.
                finish();
            }
            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }

                MarketUtils.ClearUserInfo(sp);
                MarketUtils.SaveUserProfile(null, null, null, null);// reset data to empty.

                Intent intent = new Intent();
                intent.setClass(mContext, ActivityLogOrReg.class);
                startActivity(intent);

                finish();
            }
        });
    }


    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen and returns true, which skips the default handling. All
        // other keys go to the base class.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // Toggles from the cached value: 1 requests 0, and 0 requests 1. Any other cached value
        // sends nothing.
        if (view == img_notification){
            if (push_notification == 1){
                setNotification("push_notification",0);
            }else if (push_notification == 0){
                setNotification("push_notification",1);
            }
        }else if (view == tv_log_out){
            // Logout needs confirmation. Only the positive button calls LogOut, and the dialog is
            // dismissed right after the request is queued.
            Dialog_Model.Builder builder = new Dialog_Model.Builder(this);
            builder.setCannel(true);
            builder.setTitle(getResources().getString(R.string.acp_log_out_confirm));
            builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which){

                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.done),new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which){
                    LogOut();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }else if (view == layout_about){
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityAbout.class);
            startActivity(intent);
        }else if (view == layout_delete){
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDelete.class);
            startActivity(intent);
        }else if (view == layout_user_policy){
            // Both policy rows open the same web screen. Each passes its page title and address as
            // the "title" and "url" extras.
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.acp_user_policy));
            intent.putExtra("url", "https://app.example/terms.html");
            startActivity(intent);
        }else if (view == layout_privacy_terms){
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.acp_privacy_terms));
            intent.putExtra("url", "https://app.example/privacy.html");
            startActivity(intent);
        }else if (view == layout_feedback){
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityFeedback.class);
            startActivity(intent);
        }else if (view == layout_email){
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityChangeEmail.class);
            startActivity(intent);
        }else if (view == layout_password){
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityChangePassword.class);
            startActivity(intent);
        }
    }
}
