/*
 * Lets the user report another user by sending free text to the server. The target id comes from
 * the launching intent's user_id extra and defaults to 0. On success it shows a message and closes
 * the screen half a second later. The top-left button and the back key both close the screen.
 */
package com.velberel.dating.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * The title bar is set up through ActivityBase before the base onCreate runs, and its background
 * colour is set after.
 */
public class ActivityReport extends ActivityBase implements View.OnClickListener {

    private TextView tv_submit;
    private EditText et_content;

    private int user_id;
    private Context mContext;
    private String content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        super.setTopTitle(this.getResources().getString(R.string.acp_report));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.SetIsShowRightButton(false);
        super.SetIsShowRightTextview(false);
        super.onCreate(savedInstanceState);
        super.SetTopLayoutBGColor(R.color.bg_gray);

        mContext = this;

        initParam();
        initView();
    }

    private void initParam() {
        // If the user_id extra is missing, 0 is sent as the reported user.
        user_id = getIntent().getIntExtra("user_id", 0);
    }

    private void initView() {
        et_content = (EditText) findViewById(R.id.et_content);
        tv_submit = (TextView) findViewById(R.id.tv_submit);

        tv_submit.setOnClickListener(this);
    }

    private void ReportUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        // The content is read in onClick just before this call. Nothing checks it first, so blank
        // input is sent as an empty string.
        Call<Result<Void>> call = ApiClient.getApiService().reportUser(token, user_id, content);
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                // The close is posted 500 ms after the success message appears.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 500);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == tv_submit) {
            // Leading and trailing whitespace is trimmed, so "  spam  " is sent as "spam".
            content = et_content.getEditableText().toString().trim();
            ReportUser();
        }
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    /**
     * The back key is consumed here and simply finishes the screen, which matches the top-left
     * button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
