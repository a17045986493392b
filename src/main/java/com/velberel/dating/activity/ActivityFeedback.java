/*
 * Sends free-text feedback to the server. Tapping the send view trims the text into content and
 * rejects an empty result with a tip. Otherwise FeedBack posts it with the inherited token behind
 * a loading dialog. Success shows a confirmation and closes the screen; failure stops the dialog
 * and leaves the text in place so the user can try again.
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

import retrofit2.Call;
import retrofit2.Response;

public class ActivityFeedback extends ActivityBase implements View.OnClickListener{

    private EditText et_content;
    private TextView tv_send;
    private Context mContext;
    /**
     * Written by onClick and read by FeedBack when the request is built.
     */
    private String content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedback);
        SetContentLayout((LinearLayout) findViewById(R.id.layout));

        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.acp_feedback));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);

        super.SetTopLayoutBGColor(R.color.bg_gray);
        mContext=this;
        initView();
    }


    private void FeedBack(){
        if (dialog_loading!=null){
            dialog_loading.create().show();
        }
        // Sends the trimmed text, so leading and trailing spaces never reach the server.
        ApiClient.getApiService().feedBack(token,content).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                // The screen closes only after the server accepts the feedback.
                Toast.makeText(mContext,getResources().getString(R.string.successfully),Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                // After the dialog is stopped, the rest of the failure handling is left to
                // BaseCallback.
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
        // Back finishes the activity and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView(){
        et_content=(EditText)findViewById(R.id.et_content);
        tv_send=(TextView)findViewById(R.id.tv_send);
        tv_send.setOnClickListener(this);
    }



    @Override
    public void onClick(View view) {
        if (view==tv_send){
            content=et_content.getEditableText().toString().trim();
            // Whitespace-only input trims to an empty string and stops here with no request.
            if (content.equals("")){
                Toast.makeText(mContext,getResources().getString(R.string.feedback_content_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            FeedBack();
        }
    }
}
