/*
 * Screen shown without the top bar that offers two links, one opening ActivityVerify and one
 * opening ActivityFeedback. The back key closes it.
 */
package com.velberel.dating.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberel.dating.R;

public class ActivityBlock extends ActivityBase {

    private TextView tv_verify;
    private TextView tv_contact_us;

    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);	// 去除标题
        // The own layout is set first so findViewById can find R.id.layout. It is then handed to
        // the base class before super.onCreate moves it into the frame.
        setContentView(R.layout.activity_block);
        SetContentLayout((RelativeLayout)findViewById(R.id.layout));
        super.showTopLayout(false);
        super.onCreate(savedInstanceState);
        // This private initView is separate from the base class's own; it runs after
        // super.onCreate and finds the links inside the moved layout.
        initView();
    }

    private void initView() {
        tv_verify = (TextView) findViewById(R.id.tv_verify);
        tv_contact_us = (TextView) findViewById(R.id.tv_contact_us);

        tv_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ActivityVerify.class);
                startActivity(intent);
            }
        });

        tv_contact_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ActivityFeedback.class);
                startActivity(intent);
            }
        });
    }

    public void TopLeftButtonClick(){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and returns true to consume the key; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
