/*
 * Shows a title-less screen with a back-arrow top bar and a text view filled with the client
 * version string from MarketUtils.GetClientVersion. The top-left button and the hardware Back key
 * both just finish the activity.
 */
package com.velberel.dating.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberel.dating.R;
import com.velberel.dating.utils.MarketUtils;

public class ActivityAbout extends ActivityBase {

    private TextView tv_version;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);
        // The top bar is configured through the base class before super.onCreate runs; only the
        // bar background colour is set after it.
        SetContentLayout((LinearLayout)findViewById(R.id.layout));
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.acp_about));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        super.SetTopLayoutBGColor(R.color.bg_gray);
        tv_version = findViewById(R.id.tv_version);
        tv_version.setText(MarketUtils.GetClientVersion(this));

    }


    @Override
    public void TopLeftButtonClick() {
        ActivityAbout.this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here by returning true, so the base class never sees it; every other
        // key falls through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityAbout.this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


}
