/*
 * Full-screen photo pager for another user's pictures, with a block/report menu. initParam reads
 * the starting index, the photo list, the user id and the block state from the launching Intent.
 * setView inflates one page per photo, hands the pages to PictureViewPagerAdapter and redraws the
 * page dots on every page change. The more button opens PopWindow_OperateUser, and the activity
 * acts on the photos_report and photos_block broadcasts it registered for: report opens
 * ActivityReport, block asks for confirmation, and unblock runs at once. is_blocked is the shared
 * state that picks the path, and it is updated after each successful server call.
 */
package com.velberel.dating.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.core.content.ContextCompat;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Model;
import com.velberel.dating.common.PopWindow_OperateUser;
import com.velberel.dating.model.PhotoInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityShowMorePic extends ActivityBase implements View.OnClickListener{

    private Context mContext;
    /**
     * Page to open first, taken from the "index" extra; defaults to 0.
     */
    private int index;
    /**
     * Page currently shown. setView_poing lights the dot at this position.
     */
    private int currentIndex = 0;
    private List<PhotoInfo> pictureList;
    private ViewPager viewPager;
    private List<View> views;
    private LinearLayout layout_dian;

    private ImageView img_top_back;
    private ImageView img_top_more;
    private MyBroadcastReciver myReceiver;
    private int user_id;
    /**
     * Updated after a block or unblock succeeds, and passed to the popup menu so the menu reflects
     * the current state.
     */
    private int is_blocked;//0未屏蔽 1屏蔽了

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_showmorepic);

        SetContentLayout((LinearLayout) findViewById(R.id.layout));
        super.showTopLayout(false);

        super.onCreate(savedInstanceState);

        mContext = this;

        // Registered here and unregistered in onDestroy. Keep the two calls paired: unregistering
        // a receiver that was never registered throws.
        myReceiver = new MyBroadcastReciver();
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("com.velberel.dating.photos_block");
        myFilter.addAction("com.velberel.dating.photos_report");
        // Not exported on any release, so other apps cannot send these actions.
        ContextCompat.registerReceiver(this, myReceiver, myFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Order matters here, because setView needs both the Intent data from initParam and the
        // views from initViews.
        initParam();
        initViews();
        setView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(myReceiver);
    }

    private void initParam(){
        index = getIntent().getIntExtra("index",0);
        // Unchecked cast of the serializable "picList" extra. It may be null, which setView treats
        // the same as an empty list.
        pictureList = (List<PhotoInfo>) getIntent().getSerializableExtra("picList");
        // Defaults to 0 when absent. This id is the target of the block, unblock and report
        // actions.
        user_id = getIntent().getIntExtra("user_id", 0);
        is_blocked = getIntent().getIntExtra("is_blocked", 0);
    }
    private void initViews(){

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        layout_dian = (LinearLayout) findViewById(R.id.layout_dian);

        img_top_back = (ImageView) findViewById(R.id.img_top_back);
        img_top_more = (ImageView) findViewById(R.id.img_top_more);
        img_top_back.setOnClickListener(this);
        img_top_more.setOnClickListener(this);
    }
    private void setView(){
        // With no photos nothing is built: views stays null, no adapter is set and no dots are
        // drawn.
        if (pictureList != null && pictureList.size()>0){
            views = new ArrayList<View>();
            LayoutInflater inflater = LayoutInflater.from(this);
            for (int i=0 ; i<pictureList.size() ;i++){
                final String url = pictureList.get(i).url;
                // Each page is inflated from item_showpicture without a parent, and the adapter
                // attaches it later. An empty url leaves the image view as inflated, with no
                // placeholder loaded.
                View view = inflater.inflate(R.layout.item_showpicture,null);
                final ImageView imageView = (ImageView) view.findViewById(R.id.img_picture);
                if (!TextUtils.isEmpty(url)) {
                    Picasso.with(this).load(url).placeholder(R.mipmap.ic_buzz_default).into(imageView);
                }
                views.add(view);
            }
            PictureViewPagerAdapter adapter = new PictureViewPagerAdapter(views);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(index);
            // currentIndex is copied from index so that the first dot row drawn matches the
            // starting page.
            currentIndex = index;
            // For example, 3 photos opened at index 1 give the dots off, on, off.
            setView_poing(pictureList.size());
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Every selection rebuilds the whole dot row instead of updating only two
                    // dots.
                    currentIndex = position;
                    setView_poing(pictureList.size());
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    private void setView_poing(int cell){
        // Clears the old dots, then adds one ImageView per photo with a 10dp right margin; only
        // the dot at currentIndex uses the on image. All the dots share the same params object.
        layout_dian.removeAllViewsInLayout();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, MarketUtils.dip2px(mContext,10.0F), 0);
        for (int i=0;i<cell;i++){
            ImageView image_dian = new ImageView(mContext);
            if (i == currentIndex){
                image_dian.setImageResource(R.mipmap.ic_buzz_dian_on);
            }else {
                image_dian.setImageResource(R.mipmap.ic_buzz_dian_off);
            }
            image_dian.setLayoutParams(params);
            layout_dian.addView(image_dian);
        }
    }

    /**
     * Blocks user_id on the server. On success it shows a toast and broadcasts
     * com.velberel.dating.blockuser with is_blocked 1 and the user id, so other screens can
     * update. It also sets is_blocked, so the next menu action offers unblock. On failure
     * is_blocked is left unchanged.
     */
    private void BlockUser(){
        if (dialog_loading != null){
            dialog_loading.create().show();
        }

        ApiClient.getApiService().blockUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }

                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.setAction("com.velberel.dating.blockuser");
                intent.putExtra("is_blocked", 1);//0为没有被屏蔽
                intent.putExtra("user_id", user_id);
                mContext.sendBroadcast(intent);

                is_blocked = 1;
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

    /**
     * Mirrors BlockUser: the same broadcast carries is_blocked 0, and the local flag goes back to
     * 0.
     */
    private void UnBlockUser(){

        if (dialog_loading != null){
            dialog_loading.create().show();
        }

        ApiClient.getApiService().unblockUser(token,user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }

                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.setAction("com.velberel.dating.blockuser");
                intent.putExtra("is_blocked", 0);//0为没有被屏蔽
                intent.putExtra("user_id", user_id);
                mContext.sendBroadcast(intent);

                is_blocked = 0;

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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the viewer and consumes the event.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pager adapter over the prebuilt page views. Each position maps to one fixed View, which is
     * added to the pager when instantiated and removed when destroyed. Because the view itself is
     * returned as the key, isViewFromObject is an identity check. saveState returns null, so the
     * adapter restores nothing.
     */
    public class PictureViewPagerAdapter extends PagerAdapter{

        private List<View> views;

        public PictureViewPagerAdapter(List<View> views){
            this.views = views;
        }

        @Override
        public int getCount() {

            return views.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {

            ((ViewPager)container).removeView(views.get(position));
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(views.get(position),0);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {

            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        if (view == img_top_back){
            finish();
        }else if (view == img_top_more){
            // The popup gets the current block state and the "photos" tag, and it is anchored to
            // layout_bottom.
            PopWindow_OperateUser popWindow_operateUser = new PopWindow_OperateUser(mContext, is_blocked, "photos");
            popWindow_operateUser.showPopupWindow(layout_bottom);
        }
    }

    public class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter lets in only the two registered actions, so action is never null here.
            if (action.equals("com.velberel.dating.photos_report")){
                Intent intent2 = new Intent();
                intent2.setClass(mContext, ActivityReport.class);
                intent2.putExtra("user_id", user_id);
                startActivity(intent2);
            }else if (action.equals("com.velberel.dating.photos_block")){

                // Blocking goes through a confirm dialog, while unblocking calls the server
                // straight away. Any other is_blocked value does nothing.
                if (is_blocked == 0){

                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                    builder.setCannel(false);
                    builder.setTitle(getResources().getString(R.string.block_title));
                    builder.setMessage(getResources().getString(R.string.block_msg));
                    builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int which){

                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.submit),new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int which){
                            BlockUser();
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }else if (is_blocked == 1){
                    UnBlockUser();
                }

            }
        }

    }
}
