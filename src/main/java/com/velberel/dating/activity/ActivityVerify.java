/*
 * Runs the profile photo verification screen. On open, it reads the stored verification state and
 * photo URL from sp to show a status label and a sample or current photo, and to enable or grey
 * out the capture button. Tapping the button checks the camera permission, then opens the camera
 * through PictureSelector. The captured picture is scaled, Base64-encoded into photo and uploaded
 * with the token. On success it broadcasts a user-info refresh, shows a centered toast and closes
 * itself half a second later.
 */
package com.velberel.dating.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberel.dating.R;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.GlideRoundTransform;
import com.velberel.dating.utils.MarketUtils;
import com.velberel.dating.utils.PictureCompressUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityVerify extends ActivityBase implements View.OnClickListener {
    private static final int REQUEST_CAMERA_CODE = 1;
    private RelativeLayout layout_photo;
    private ImageView img_photo;
    private TextView tv_verified_status;
    private TextView tv_take_a_photo;

    /**
     * Pixel width of the default display, read once in onCreate before setView uses it to size the
     * photo box.
     */
    private int ScreenWidth;
    /**
     * Base64 text of the scaled capture; onActivityResult sets it just before calling VerifyUser,
     * which sends it.
     */
    private String photo;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private int REQUEST_CODE_ASK_PERMISSIONS = 123;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView, so this call
        // must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_verify);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        super.setTopTitle("Verify the profile");
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        super.SetTopLayoutBGColor(R.color.bg_gray);

        WindowManager windowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = windowManager.getDefaultDisplay().getWidth();
        initView();
        setView();
    }

    private void initView() {
        layout_photo = (RelativeLayout) findViewById(R.id.layout_photo);
        img_photo = (ImageView) findViewById(R.id.img_photo);
        tv_verified_status = (TextView) findViewById(R.id.tv_verified_status);
        tv_take_a_photo = (TextView) findViewById(R.id.tv_take_a_photo);

        tv_take_a_photo.setOnClickListener(this);
    }

    private void setView() {
        // Box width is the screen width less dip2px of 32 (16 on each side), and height is 0.63 of
        // that; e.g. 1080 px with dip2px giving 96 yields 984 by (int) 619.92 = 619.
        int width = ScreenWidth - MarketUtils.dip2px(mContext, 16 * 2);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, (int) (width * 0.63));
        params.setMargins(0, MarketUtils.dip2px(mContext, 20), 0, 0);
        layout_photo.setLayoutParams(params);

        // An empty stored URL shows the bundled example image instead of loading from the network.
        String verified_photo = sp.getString("verified_photo", "");
        int verified = sp.getInt("verified", 0);
        if (TextUtils.isEmpty(verified_photo)) {
            img_photo.setImageResource(R.mipmap.verify_example);
        } else {
            // Skips Glide's disk cache so the URL is fetched again on each visit, rounds the
            // corners with GlideRoundTransform(8) and shows the example image until loading ends.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(new GlideRoundTransform(8))
                    .placeholder(R.mipmap.verify_example);
            Glide.with(mContext)
                    .load(verified_photo).apply(options)
                    .into(img_photo);
        }
        // Stored codes map as 0 hidden, 1 Verified, 2 Failed, 3 Pending; any other value leaves
        // the label visible with whatever text and background the layout gives it.
        if (verified == 0) {
            tv_verified_status.setVisibility(View.GONE);
        } else {
            tv_verified_status.setVisibility(View.VISIBLE);
            if (verified == 1) {
                tv_verified_status.setText("Verified");
                tv_verified_status.setBackgroundResource(R.drawable.bg_verified_status_1);
            } else if (verified == 2) {
                tv_verified_status.setText("Failed");
                tv_verified_status.setBackgroundResource(R.drawable.bg_verified_status_2);
            } else if (verified == 3) {
                tv_verified_status.setText("Pending");
                tv_verified_status.setBackgroundResource(R.drawable.bg_verified_status_3);
            }
        }
        // A new photo can only be taken when never verified or when verification failed
        if (verified == 0 || verified == 2) {
            tv_take_a_photo.setBackgroundResource(R.drawable.bg_banyuan_black_44);
            tv_take_a_photo.setClickable(true);
        } else {
            tv_take_a_photo.setBackgroundResource(R.drawable.bg_banyuan_gray_44);
            tv_take_a_photo.setClickable(false);
        }
    }

    private void VerifyUser() {
        // Sends the token and the Base64 photo asynchronously; both callbacks stop the loading
        // dialog that onActivityResult showed before this call.
        ApiClient.getApiService().verifyUser(token, photo).enqueue(new BaseCallback<Void>() {

            @Override
            protected void onSuccess(Call<Result<Void>> call, Void result) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();

                // Any receiver registered for this action is told to reload user info, so other
                // screens can pick up the new state.
                Intent intent = new Intent();
                intent.setAction("com.velberel.dating.refreshuserinfo_1");
                sendBroadcast(intent);

                Toast toast = Toast.makeText(mContext, getResources().getString(R.string.profile_verify_tips), Toast.LENGTH_SHORT);
                //对toast的位置进行设置
                toast.setGravity(Gravity.CENTER, 0, 0);
                //显示toast
                toast.show();


                // Closes the screen 500 ms after success instead of at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 500);


            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();
                // After the dialog is stopped, BaseCallback's own failure handling runs; the
                // screen stays open so the user can retry.
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public void TopLeftButtonClick() {
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key closes the screen, the same as the top-left button, and returning true consumes
        // the event.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v == tv_take_a_photo) {
            // Re-reads the stored state so the camera opens only for 0 (never verified) or 2
            // (failed), whatever the button's clickable flag says.
            if (sp.getInt("verified", 0) == 0 || sp.getInt("verified", 0) == 2) {
                showCameraAction();
            }
        }
    }

    private void showCameraAction() {
        // Runtime permission checks exist only from API 23 (M); on older systems the camera opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permission = new ArrayList<String>();
            int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                permission.add(Manifest.permission.CAMERA);
            }
            // The list can hold only CAMERA, so an empty list means the permission is already
            // granted.
            if (permission.size() == 0) {
                choisePicture();
            } else {
                String[] per = new String[permission.size()];
                permission.toArray(per);
                requestPermissions(per, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            choisePicture();
        }

    }

    private void choisePicture() {
        // Request code 909 is the one onActivityResult checks to pick up the captured image.
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .forResultActivity(909);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and other request codes are ignored, so photo keeps its old value and
        // nothing is sent.
        if (resultCode == RESULT_OK) {
            if (requestCode == 909) {
                ArrayList<LocalMedia> results = PictureSelector.obtainSelectorList(data);
                // Only the first returned item is used, and an empty list sends nothing and shows
                // no dialog.
                if (results != null && results.size() > 0) {
                    if (dialog_loading != null)
                        dialog_loading.create().show();
                    String path = results.get(0).getRealPath();
                    // Decodes the file at its real path, scales it with ratio to fit 1024 by 1024,
                    // then Base64-encodes it for the request body.
                    Bitmap bitmap = MarketUtils.openImage(path);
                    PictureCompressUtil util = new PictureCompressUtil();
                    bitmap = util.ratio(bitmap, 1024, 1024);
                    photo = MarketUtils.bitmapToBase64(bitmap);
                    VerifyUser();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array is ignored, and any denial also opens nothing, so the user
        // must tap the button again.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults != null && grantResults.length > 0) {
            boolean allGrant = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGrant = false;
                    break;
                }
            }
            // The camera opens only when every requested permission was granted.
            if (allGrant) {
                choisePicture();
            }
        }
    }
}
