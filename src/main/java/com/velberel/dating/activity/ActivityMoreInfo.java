/*
 * Runs a two-step profile completion screen: the first step fills a six-slot photo grid and lets
 * the user mark one photo as the head photo, and the second collects a bio. Tapping an empty slot
 * checks the media and camera permissions for the running Android version, then opens the picture
 * selector, whose result is appended to the parallel lists pictureVec and pictureInfoVec.
 * Submitting encodes the photos on a background thread, uploads them with the bio, then fetches
 * the user info, saves it and opens the main activity. The fields step and index_head are shared
 * by the click handlers, the adapter and the upload, and decide which view shows and which photo
 * is sent first.
 */
package com.velberel.dating.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberel.dating.R;
import com.velberel.dating.common.MyGridView1;
import com.velberel.dating.model.PhotoInfo;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.GlideEngine;
import com.velberel.dating.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Serves as the click listener for both tv_continue1 and tv_submit; onClick tells them apart by
 * comparing the view reference.
 */
public class ActivityMoreInfo extends ActivityBase implements View.OnClickListener{
    private Context mContext;
    /**
     * Pixel width read once in onCreate; ImagePublishAdapter's constructor uses it to size every
     * grid cell.
     */
    private int ScreenWidth;
    private LinearLayout layout_step1;
    private MyGridView1 gridview_picture;
    private ImagePublishAdapter myadapter;
    private TextView tv_continue1;
    /**
     * Kept the same length and order as pictureVec: both are appended in choisePicture and both
     * shrink in the delete handler; this one also carries the path the upload encodes.
     */
    private Vector<PhotoInfo> pictureInfoVec;
    /**
     * Its size decides which grid positions count as filled and how many more images the picker
     * may return.
     */
    private ArrayList<String> pictureVec;
    /**
     * Matched in onRequestPermissionsResult so that only this screen's request opens the picker.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;


    private LinearLayout layout_step2;
    private EditText et_desc;
    private TextView tv_submit;

    /**
     * 1 while the photo grid shows, 2 while the bio form shows; PageChangeBack acts only at 2.
     */
    private int step = 1;
    /**
     * Filled with base64 strings by the upload thread, one per photo in send order; slots past the
     * photo count are left unchanged, so they stay empty on the first submit.
     */
    private String photo_1 = "", photo_2 = "", photo_3 = "", photo_4 = "", photo_5 = "", photo_6 = "";
    /**
     * Grid position of the head photo; it starts at 0, so the first photo is the head until
     * another filled slot is tapped.
     */
    private int index_head = 0;
    private String bio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_moreinfo);
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout);
        SetContentLayout(layout);

        super.showTopLayout(true);
        super.setTopTitle("");
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.SetIsShowRightButton(false);
        super.SetIsShowRightTextview(false);

        super.onCreate(savedInstanceState);
        mContext = this;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Must be set before the adapter is built below, or the cell size would be computed from
        // zero.
        ScreenWidth = wm.getDefaultDisplay().getWidth();


        // Created before initView and the adapter, because the grid listeners and getView read
        // both lists.
        pictureVec = new ArrayList<String>();
        pictureInfoVec = new Vector<PhotoInfo>();

        initView();

        // The adapter is attached only after initView, since gridview_picture is looked up there.
        myadapter = new ImagePublishAdapter(mContext);
        gridview_picture.setAdapter(myadapter);
    }

    private void initView() {
        layout_step1 = (LinearLayout) findViewById(R.id.layout_step1);
        gridview_picture = (MyGridView1) findViewById(R.id.gridview_picture);
        tv_continue1 = (TextView) findViewById(R.id.tv_continue1);
        tv_continue1.setOnClickListener(this);

        layout_step2 = (LinearLayout) findViewById(R.id.layout_step2);
        et_desc = (EditText) findViewById(R.id.et_desc);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(this);

        gridview_picture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Empty slots open the picker, filled slots select the head photo
                if (position >= pictureVec.size()) {
                    // The picker opens directly only when all needed permissions are held;
                    // otherwise it opens from onRequestPermissionsResult.
                    checkAndRequestPermission();
                } else {
                    index_head = position;
                    myadapter.notifyDataSetChanged();
                }
            }
        });
        gridview_picture.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Enables Continue on every grid layout pass; onClick still ignores the tap while
                // no photo is picked.
                tv_continue1.setEnabled(true);
            }
        });
    }

    private void checkAndRequestPermission(){
        // Android 13 and later use READ_MEDIA_IMAGES, versions 6 to 12 use the storage
        // permissions, and older versions grant permissions at install time, so the picker opens
        // at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            List<String> permissionList = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
            }
            // Only permissions not yet granted are requested; when none is missing the picker
            // opens immediately.
            if (permissionList.size() == 0) {
                choisePicture();
            } else {
                String[] permissions = new String[permissionList.size()];
                permissionList.toArray(permissions);
                requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionList.size() == 0) {
                choisePicture();
            } else {
                String[] permissions = new String[permissionList.size()];
                permissionList.toArray(permissions);
                requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }else {
            choisePicture();
        }
    }
    private void choisePicture() {
        // Caps the total at six: with four photos picked, at most two more can be chosen. An empty
        // slot exists only while fewer than six are picked, so the limit is at least one.
        PictureSelector.create(this).openGallery(SelectMimeType.ofImage()).setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(6 - pictureVec.size())
                .setImageSpanCount(4)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Each chosen image is added to both lists by its real path, after the
                        // existing ones, so new photos fill the next empty slots and index_head
                        // still points at the same photo.
                        if (result != null && result.size() > 0) {
                            for (int i = 0; i < result.size(); i++) {
                                PhotoInfo mphotoinfo = new PhotoInfo();
                                mphotoinfo.url = result.get(i).getRealPath();
                                pictureInfoVec.add(mphotoinfo);
                                pictureVec.add(result.get(i).getRealPath());
                            }
                            myadapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
    /**
     * Called only from the submit click, after the bio has been checked as non-empty. Shows the
     * loading dialog, then encodes and sends on a new thread so the image work stays off the UI
     * thread.
     */
    private void UpdateUserDetails() {
        // waitting
        if(dialog_loading != null){
            dialog_loading.create().show();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Encode the selected photos off the UI thread. The head photo goes first, as
                // photo_1, and the others follow in their order.
                for (int i = 0; i < pictureInfoVec.size(); i++) {
                    // Maps send order to grid order so the head photo comes first. Example with
                    // four photos and index_head 2: i=0 reads 2, i=1 reads 0, i=2 reads 1, i=3
                    // reads 3.
                    PhotoInfo photoinfo = pictureInfoVec.get(i == 0 ? index_head : (i <= index_head ? i - 1 : i));

                    if (i == 0) {
                        photo_1 = MarketUtils.GetBase64ByImagePath(photoinfo.url, photoinfo.degree);
                    } else if (i == 1) {
                        photo_2 = MarketUtils.GetBase64ByImagePath(photoinfo.url, photoinfo.degree);
                    } else if (i == 2) {
                        photo_3 = MarketUtils.GetBase64ByImagePath(photoinfo.url, photoinfo.degree);
                    } else if (i == 3) {
                        photo_4 = MarketUtils.GetBase64ByImagePath(photoinfo.url, photoinfo.degree);
                    } else if (i == 4) {
                        photo_5 = MarketUtils.GetBase64ByImagePath(photoinfo.url, photoinfo.degree);
                    } else if (i == 5) {
                        photo_6 = MarketUtils.GetBase64ByImagePath(photoinfo.url, photoinfo.degree);
                    }
                }
                // Sends the photo count together with all six strings and the bio; the reply
                // arrives through BaseCallback.
                ApiClient.getApiService().updateUserDetails(token, bio, pictureInfoVec.size(), photo_1, photo_2, photo_3,
                        photo_4, photo_5, photo_6).enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if(dialog_loading != null){
                            dialog_loading.DialogStop();
                        }
                        tv_submit.setClickable(true);
                        // Only a successful upload moves on: the fresh user info is fetched, and
                        // that fetch leads to the main screen.
                        GetUserInfo();
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                        if(dialog_loading != null){
                            dialog_loading.DialogStop();
                        }
                        tv_submit.setClickable(true);
                        // Hands the failure to BaseCallback's default handling once the dialog is
                        // stopped.
                        super.onFail(call, t, response);
                    }
                });
            }
        }).start();
    }
    /**
     * Fetches the current user, stores it with MarketUtils.SaveUserInfo, opens ActivityMain and
     * finishes this activity so that Back cannot return to it. No failure handler is given, so the
     * base callback's default applies.
     */
    private void GetUserInfo(){

        ApiClient.getApiService().getUserInfo(token).enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
                MarketUtils.SaveUserInfo(sp, data);

                Intent Intent_Main = new Intent(ActivityMoreInfo.this, ActivityMain.class);
                startActivity(Intent_Main);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v == tv_continue1){
            // Continue does nothing until at least one photo is picked.
            if(pictureVec == null || pictureVec.size() <= 0){
                return;
            }
            // step changes before the animations start, so a Back press during the slide already
            // returns to step 1.
            step = 2;
            super.ShowTopTitle(getResources().getString(R.string.acp_your_summary));
            super.SetTopLayoutBGColor(R.color.bg_gray);

            Animation anim_leftout = AnimationUtils.loadAnimation(ActivityMoreInfo.this,
                    R.anim.layout_leftout);
            anim_leftout.setInterpolator(new LinearInterpolator());
            layout_step1.startAnimation(anim_leftout);
            anim_leftout.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Step 1 is hidden only at the end of its slide-out, so it stays visible while
                    // it moves.
                    layout_step1.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            Animation anim_rightin = AnimationUtils.loadAnimation(ActivityMoreInfo.this,
                    R.anim.layout_rightin);
            anim_rightin.setInterpolator(new LinearInterpolator());
            layout_step2.startAnimation(anim_rightin);
            anim_rightin.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Step 2 is made visible as its slide-in starts, so it is seen entering.
                    layout_step2.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }else if(v == tv_submit){
            // Trimmed first, so a bio of only spaces counts as empty and shows the tip instead of
            // submitting.
            bio = et_desc.getEditableText().toString().trim();
            if(bio.equals("")){
                Toast.makeText(ActivityMoreInfo.this, getResources().getString(R.string.reg_bio_empty_tip), Toast.LENGTH_SHORT).show();
                return;
            }

            UpdateUserDetails();
        }
    }

    private void PageChangeBack(){
        // Does nothing on step 1; since onKeyDown consumes Back, Back on the first screen has no
        // effect.
        if (step == 2) {
            step = 1;
            super.ShowTopTitle("");
            super.SetTopLayoutBGColor(R.color.white);

            Animation anim_leftin = AnimationUtils.loadAnimation(ActivityMoreInfo.this,
                    R.anim.layout_leftin);
            anim_leftin.setInterpolator(new LinearInterpolator());
            layout_step1.startAnimation(anim_leftin);
            anim_leftin.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Step 1 becomes visible as it slides back in from the left.
                    layout_step1.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            Animation anim_rightout = AnimationUtils.loadAnimation(ActivityMoreInfo.this,
                    R.anim.layout_rightout);
            anim_rightout.setInterpolator(new LinearInterpolator());
            layout_step2.startAnimation(anim_rightout);
            anim_rightout.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Step 2 is removed from layout only after its slide-out finishes.
                    layout_step2.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }
    @Override
    public void TopLeftButtonClick() {
        PageChangeBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so this screen never closes by the Back key; other keys go
        // to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PageChangeBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android delivers empty result arrays when the permission dialog is interrupted, so the
        // length check skips that case.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults != null && grantResults.length > 0) {
            boolean allGranted = true;
            // One denial is enough to skip the picker, and no message is shown.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                choisePicture();
            }
        }
    }

    /**
     * Shows a fixed six cells: filled ones first, in pictureInfoVec order, then add icons. Each
     * filled cell can be deleted, and the cell at index_head carries the head label.
     */
    public class ImagePublishAdapter extends BaseAdapter {
        private LayoutInflater _mInflater;
        /**
         * Side of each square cell: screen width minus 60 dp, split three ways. With a 1080 px
         * screen and dip2px returning 180, each cell is 300 px.
         */
        private int tempH = 0;
        private myHolder holder = new myHolder();

        public ImagePublishAdapter(Context context) {
            this._mInflater = LayoutInflater.from(ActivityMoreInfo.this);
            this.tempH = (ScreenWidth - MarketUtils.dip2px(mContext, 60)) / 3;
        }

        @Override
        public int getCount() {
            // Six matches the upper limit that choisePicture enforces on pictureVec.
            return 6;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _mInflater.inflate(R.layout.item_add_picture, null);
                holder = new myHolder();
                holder.img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
                holder.img_del = (ImageView) convertView.findViewById(R.id.img_del);
                holder.tv_headphoto = (TextView) convertView.findViewById(R.id.tv_headphoto);
                convertView.setTag(holder);
            } else {
                holder = (myHolder) convertView.getTag();
            }

            // The size is applied before the early return below, so measuring passes also see
            // square cells of side tempH.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempH, tempH);
            holder.img_pic.setLayoutParams(params);

            // When the grid's isOnMeasure flag is set, the view returns after sizing, without
            // loading images or binding listeners.
            if (((MyGridView1) parent).isOnMeasure)
                return convertView;

            // Reset first because a recycled view may still carry the label from another position.
            holder.tv_headphoto.setVisibility(View.GONE);

            // A position below the list size is a filled slot; the rest are add slots.
            if (position <= pictureInfoVec.size() - 1) {
                holder.img_del.setVisibility(View.VISIBLE);
                if (index_head == position) {
                    holder.tv_headphoto.setVisibility(View.VISIBLE);
                } else {
                    holder.tv_headphoto.setVisibility(View.GONE);
                }

                final String path = pictureInfoVec.get(position).url;
                File file = new File(path);

                // Local files are loaded without a disk cache, with the add icon shown until the
                // image is ready.
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.mipmap.ic_pic_add);
                Glide.with(mContext).load(file).apply(options).into(holder.img_pic);

                // The listener captures this bind's position and path; notifyDataSetChanged
                // rebinds every cell, so the captured values are refreshed after each change.
                holder.img_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The int overload of remove drops the path by index. One PhotoInfo with
                        // that path is then removed, so both lists stay aligned in length and
                        // order even when the same image was picked twice.
                        pictureVec.remove(position);
                        for (int k = 0; k < pictureInfoVec.size(); k++) {
                            PhotoInfo pinfo = pictureInfoVec.get(k);
                            if (pinfo.url.equals(path)) {
                                pictureInfoVec.remove(pinfo);
                                break;
                            }
                        }
                        // Keeps the head on the same photo: with the head at 3, deleting position
                        // 1 moves it to 2. Deleting the head itself makes position 0 the head.
                        if (position == index_head)
                            index_head = 0;
                        else if (position < index_head)
                            index_head--;
                        myadapter.notifyDataSetChanged();
                    }
                });
            } else {
                // An add slot shows the add icon and hides the delete button, since a recycled
                // view may still have it visible.
                holder.img_del.setVisibility(View.GONE);
                holder.img_pic.setImageResource(R.mipmap.ic_pic_add);
            }
            return convertView;
        }

        /**
         * Caches a cell's views in the view tag so that recycled cells skip findViewById.
         */
        public class myHolder {
            public ImageView img_pic;
            public ImageView img_del;
            public TextView tv_headphoto;
        }
    }
}
