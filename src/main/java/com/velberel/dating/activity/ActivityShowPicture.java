/*
 * Shows one image passed in as a Base64 string. onCreate reads the "base64Pic" extra and strips a
 * fixed prefix whose length comes from the pic_before string resource. It then decodes the rest
 * with MarketUtils.base64ToBitmap and displays the result; back closes the screen.
 */
package com.velberel.dating.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.velberel.dating.R;
import com.velberel.dating.utils.MarketUtils;

public class ActivityShowPicture extends Activity {

    private ImageView img_picture;
    private String base64Pic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, which is why it runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showpicture);

        initParam();
        initView();
        setView();
    }

    private void initParam(){
        base64Pic = getIntent().getStringExtra("base64Pic");
    }

    private void initView(){
        img_picture = (ImageView) findViewById(R.id.img_picture);
    }

    /**
     * The extra must be present and at least as long as the prefix, because substring runs on it
     * unchecked. Only the prefix's length is used, not its content.
     */
    private void setView(){
        // strip the data prefix before decoding
        String base64Pic_Finish = base64Pic.substring(getResources().getString(R.string.pic_before).length());
        Bitmap bitmap = MarketUtils.base64ToBitmap(base64Pic_Finish);
        img_picture.setImageBitmap(bitmap);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


}
