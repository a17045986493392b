/*
 * Shows the signed-in user's own profile page: a photo carousel, name, age, gender, orientation,
 * location, VIP, points and verification status, and three rows of overlapping avatars. Every
 * value is read from the "setting" preferences and from lists held by the application object.
 * onCreateView registers the receiver, then initView binds views and click handlers, and then
 * setView fills them; setView depends on initView having run first. Broadcasts redraw from stored
 * data, fetch the profile after a delay and then redraw, or toggle the unread dot. Taps open other
 * activities, and the winked-me row is gated by VIP and verification flags.
 */
package com.velberel.dating.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.core.content.ContextCompat;

import com.velberel.dating.AchatApplication;
import com.velberel.dating.R;
import com.velberel.dating.activity.ActivityMyMoment;
import com.velberel.dating.activity.ActivityPayVIP;
import com.velberel.dating.activity.ActivityPayVideoTime;
import com.velberel.dating.activity.ActivitySetting;
import com.velberel.dating.activity.ActivityUpdateInfo;
import com.velberel.dating.activity.ActivityVerify;
import com.velberel.dating.activity.ActivityWinkedList;
import com.velberel.dating.model.PhotoInfo;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.GlideCircleWithBorder;
import com.velberel.dating.utils.GlideRoundTransform;
import com.velberel.dating.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/** 主界面 我的 */
public class Fragment_Main_4 extends Fragment implements View.OnClickListener{
    private Context mContext;
    private ImageView img_setting,img_data,img_sex;
    private TextView tv_count, tv_name, tv_age,tv_orientation,tv_location, tv_block_list;
    private LinearLayout layout_info,layout_video_chat, layout_wink_me, layout_me_wink;
    private RelativeLayout layout_mymoment_data,layout_top_photo, layout_wink_me_data, layout_me_wink_data, layout_video_chat_data;
    private ImageView img_winked_me_tip;
    private RelativeLayout layout_me_vip,layout_me_video,layout_me_verify;
    private TextView tv_me_vip,tv_me_video,tv_me_verify;
    private ViewPager viewpager;

    /**
     * Default display width in pixels, read once in onCreateView and used only to size the photo
     * area.
     */
    private int ScreenWidth;
    /**
     * Photos parsed from the stored "photos" JSON on each setView; the page listener reads its
     * size for the counter.
     */
    private List<PhotoInfo> photoList;
    /**
     * The "setting" preferences: the single source for everything setView shows and for the gating
     * flags in onClick.
     */
    private SharedPreferences sp;
    /**
     * Read once in onCreateView and sent with the profile request; it is empty if none was stored.
     */
    private String token;
    /**
     * Zero-based index of the selected pager page, used only to build the "n/total" counter.
     */
    private int currentIndex = 0;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it receives broadcasts only
     * while the view exists.
     */
    private MyBroadcastReciver myReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Held for preferences, receiver registration, Glide loads and intents for the rest of the
        // view's life.
        mContext = getContext();
        sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        token = sp.getString("token", "");

        myReceiver = new MyBroadcastReciver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.velberel.dating.refreshuserinfo");//刷新UserInfo
        filter.addAction("com.velberel.dating.refreshuserinfo_1");//刷新UserInfo
        filter.addAction("com.velberel.dating.like_unread_cnt");//like 未读消息
        // Not exported on any release. Senders must use exactly these three action strings.
        ContextCompat.registerReceiver(mContext, myReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        ScreenWidth = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_main_4, container, false);
        // initView must run first, because setView writes into the view fields that it assigns.
        initView(v);
        setView();
        return v;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView; each recreated view registers a new
        // receiver, and this call removes it again.
        mContext.unregisterReceiver(myReceiver);
        super.onDestroyView();
    }

    /**
     * Looks up every view this fragment uses and routes taps on the clickable ones to onClick,
     * which tells them apart by identity.
     */
    private void initView(View v){
        layout_top_photo = (RelativeLayout) v.findViewById(R.id.layout_top_photo);
        viewpager = (ViewPager) v.findViewById(R.id.viewpager);
        img_data = (ImageView) v.findViewById(R.id.img_data);
        img_setting = (ImageView) v.findViewById(R.id.img_setting);
        tv_count = (TextView) v.findViewById(R.id.tv_count);
        tv_name = (TextView) v.findViewById(R.id.tv_name);
        layout_info = (LinearLayout) v.findViewById(R.id.layout_info);
        img_sex = (ImageView) v.findViewById(R.id.img_sex);
        tv_age = (TextView) v.findViewById(R.id.tv_age);
        tv_orientation = (TextView) v.findViewById(R.id.tv_orientation);
        tv_location = (TextView) v.findViewById(R.id.tv_location);
        layout_wink_me = (LinearLayout) v.findViewById(R.id.layout_wink_me);
        layout_me_wink = (LinearLayout) v.findViewById(R.id.layout_me_wink);
        layout_video_chat = (LinearLayout) v.findViewById(R.id.layout_video_chat);

        tv_block_list = (TextView) v.findViewById(R.id.tv_block_list);

        layout_wink_me_data = (RelativeLayout) v.findViewById(R.id.layout_wink_me_data);
        layout_me_wink_data = (RelativeLayout) v.findViewById(R.id.layout_me_wink_data);
        layout_video_chat_data = (RelativeLayout) v.findViewById(R.id.layout_video_chat_data);
        layout_mymoment_data = (RelativeLayout) v.findViewById(R.id.layout_mymoment_data);

        img_data.setOnClickListener(this);
        img_setting.setOnClickListener(this);
        tv_block_list.setOnClickListener(this);

        layout_wink_me_data.setOnClickListener(this);
        layout_me_wink_data.setOnClickListener(this);
        layout_video_chat_data.setOnClickListener(this);
        layout_mymoment_data.setOnClickListener(this);

        //小红点
        img_winked_me_tip = (ImageView) v.findViewById(R.id.img_winked_me_tip);

        //vip/video/verify
        layout_me_vip = (RelativeLayout) v.findViewById(R.id.layout_me_vip);
        tv_me_vip = (TextView) v.findViewById(R.id.tv_me_vip);
        layout_me_video = (RelativeLayout) v.findViewById(R.id.layout_me_video);
        tv_me_video = (TextView) v.findViewById(R.id.tv_me_video);
        layout_me_verify = (RelativeLayout) v.findViewById(R.id.layout_me_verify);
        tv_me_verify = (TextView) v.findViewById(R.id.tv_me_verify);
        layout_me_vip.setOnClickListener(this);
        layout_me_video.setOnClickListener(this);
        layout_me_verify.setOnClickListener(this);
    }

    /**
     * Refills the whole screen from preferences and the application's lists; it runs on creation,
     * on the refresh broadcast and after a successful fetch, and builds a new pager adapter each
     * time.
     */
    private void setView(){
        //viewpager
        int width = ScreenWidth - MarketUtils.dip2px(mContext,24);
        int m_12dp = MarketUtils.dip2px(mContext, 12);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, (int)(width * 0.84));
        lp.setMargins(m_12dp, m_12dp, m_12dp, m_12dp);
        layout_top_photo.setLayoutParams(lp);
        // If the JSON yields null or no photos, the pager and counter are left unchanged.
        photoList = MarketUtils.GetPhotoListByJson(sp.getString("photos", ""));
        if(photoList != null && photoList.size() > 0){
            List<ImageView> viewList = new ArrayList<>();
            for (int i = 0; i < photoList.size(); i++) {
                PhotoInfo photoInfo = photoList.get(i);

                ImageView iamgeview = new ImageView(mContext);
                iamgeview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each photo gets 8-unit rounded corners, shows the default image while loading
                // and skips the disk cache, so it is fetched again on every setView.
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(new GlideRoundTransform(8))
                        .placeholder(R.mipmap.ic_buzz_default);
                Glide.with(mContext)
                        .load(photoInfo.url)
                        .apply(options)
                        .into(iamgeview);

                viewList.add(iamgeview);
            }
            MyViewPagerAdapter vpAdapter = new MyViewPagerAdapter(viewList);
            viewpager.setAdapter(vpAdapter);
            // The limit is the photo count, so every page stays attached and swiping never
            // destroys or rebuilds one.
            viewpager.setOffscreenPageLimit(photoList.size());
            setView_pic_count(photoList.size());
            viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Selecting the second of five photos sets index 1 and the counter to "2/5".
                public void onPageSelected(int position) {
                    currentIndex = position;
                    setView_pic_count(photoList.size());
                }
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        // Stored orientation 1 hides the label, 2 and 3 show a fixed text, and any other value
        // leaves the label as it was.
        if(sp.getInt("orientation", 1) == 1){
            tv_orientation.setVisibility(View.GONE);
        }else if(sp.getInt("orientation", 1) == 2){
            tv_orientation.setVisibility(View.VISIBLE);
            tv_orientation.setText("Lesbian");
        }else if(sp.getInt("orientation", 1) == 3){
            tv_orientation.setVisibility(View.VISIBLE);
            tv_orientation.setText("Gay");
        }
        // Gender 1 or 2 picks the background and icon; any other value keeps the previous ones.
        if(sp.getInt("gender", 1) == 1){
            layout_info.setBackgroundResource(R.drawable.bg_userpage_male);
            img_sex.setImageResource(R.mipmap.ic_nearby_male);
        }else if(sp.getInt("gender", 1) == 2){
            layout_info.setBackgroundResource(R.drawable.bg_userpage_female);
            img_sex.setImageResource(R.mipmap.ic_nearby_female);
        }
        tv_age.setText(MarketUtils.GetUserAgeByBirthday(sp.getString("birth", "")));

        //name
        tv_name.setText(sp.getString("nickname", ""));

        //location
        String loc = "";
        if(!TextUtils.isEmpty(sp.getString("city_name",""))){
            loc += sp.getString("city_name","") + ", ";
        }
        if(!TextUtils.isEmpty(sp.getString("state_name",""))){
            loc += sp.getString("state_name","") + ", ";
        }
        if(!TextUtils.isEmpty(sp.getString("country_name",""))){
            loc += sp.getString("country_name","");
        }
        tv_location.setText(loc);

        //vip/video/verify
        setView_vip();
        setView_video();
        setView_verify();

        //下划线
        tv_block_list.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        //winked me
        setView_winked_me();
        setView_me_wink();
        setView_contacted();
    }

    /**
     * is_vip 0 shows "Free Member"; any other value shows the stored vip_desc, or an empty text if
     * it is missing.
     */
    private void setView_vip(){
        int vip = sp.getInt("is_vip", 0);
        if(vip == 0){
            tv_me_vip.setText("Free Member");
        }else{
            tv_me_vip.setText(sp.getString("vip_desc", ""));
        }
    }

    /**
     * For example, 0 stored points shows "0 points".
     */
    private void setView_video(){
        int points = sp.getInt("points", 0);
        String s = points + " points";
        tv_me_video.setText(s);
    }

    private void setView_verify(){
        int verify = sp.getInt("verified", 0);
        if(verify == 1){
            long verify_time = sp.getLong("verified_time", 0);
            SimpleDateFormat dd = new SimpleDateFormat("yyyy-MM-dd");
            // The stored time is in seconds and is multiplied by 1000 for Date, which expects
            // milliseconds; the format uses the device's default time zone.
            tv_me_verify.setText("Verified on " + dd.format(new Date(verify_time*1000)));
        }else{
            tv_me_verify.setText("Become a true member");
        }
    }

    /**
     * Shows the one-based position over the total, for example index 0 of 3 gives "1/3".
     */
    private void setView_pic_count(int totle){
        String str = (currentIndex + 1)+"/"+ totle;
        tv_count.setText(str);
    }

    /**
     * Rebuilds the winked-me row from the application's list: it clears the row, then adds one
     * 36dp circular avatar per user, while a null or empty list leaves the row empty.
     */
    private void setView_winked_me(){
        List<UserInfo> list = AchatApplication.getInstance().getWinkedMeList();
        if(list != null && list.size() > 0) {
            layout_wink_me.removeAllViewsInLayout();
            int size = MarketUtils.dip2px(mContext, 36);
            // With size 36dp and margin -18dp, each avatar overlaps the one before it by half;
            // three avatars span from -18dp to 54dp.
            int margin = MarketUtils.dip2px(mContext, -18);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            for (int i = 0; i < list.size(); i++) {
                UserInfo userInfo = list.get(i);
                ImageView imageView = new ImageView(mContext);
                // A single params object is shared by all avatars, and each one, the first
                // included, gets the -18dp left margin.
                layoutParams.setMargins(margin, 0, 0, 0);
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (!TextUtils.isEmpty(userInfo.photo_url)) {
                    RequestOptions options1 = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transform(new GlideCircleWithBorder(mContext, 1, getResources().getColor(R.color.white)))
                            .placeholder(R.mipmap.head_default_1);
                    Glide.with(mContext)
                            .load(userInfo.photo_url)
                            .apply(options1)
                            .into(imageView);
                } else {
                    RequestOptions options1 = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transform(new GlideCircleWithBorder(mContext, 1, getResources().getColor(R.color.white)))
                            .placeholder(R.mipmap.head_default_1);
                    Glide.with(mContext)
                            .load(R.mipmap.head_default_1)
                            .apply(options1)
                            .into(imageView);
                }
                layout_wink_me.addView(imageView);
            }
        }else{
            layout_wink_me.removeAllViewsInLayout();
        }
    }

    /**
     * Same as setView_winked_me, but it fills the me-winked row from the application's me-winked
     * list.
     */
    private void setView_me_wink(){
        List<UserInfo> list = AchatApplication.getInstance().getMeWinkedList();
        if(list != null && list.size() > 0) {
            layout_me_wink.removeAllViewsInLayout();
            int size = MarketUtils.dip2px(mContext, 36);
            int margin = MarketUtils.dip2px(mContext, -18);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            for (int i = 0; i < list.size(); i++) {
                UserInfo userInfo = list.get(i);
                ImageView imageView = new ImageView(mContext);
                layoutParams.setMargins(margin, 0, 0, 0);
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (!TextUtils.isEmpty(userInfo.photo_url)) {
                    RequestOptions options1 = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transform(new GlideCircleWithBorder(mContext, 1, getResources().getColor(R.color.white)))
                            .placeholder(R.mipmap.head_default_1);
                    Glide.with(mContext)
                            .load(userInfo.photo_url)
                            .apply(options1)
                            .into(imageView);
                } else {
                    RequestOptions options1 = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transform(new GlideCircleWithBorder(mContext, 1, getResources().getColor(R.color.white)))
                            .placeholder(R.mipmap.head_default_1);
                    Glide.with(mContext)
                            .load(R.mipmap.head_default_1)
                            .apply(options1)
                            .into(imageView);
                }
                layout_me_wink.addView(imageView);
            }
        }else{
            layout_me_wink.removeAllViewsInLayout();
        }
    }

    /**
     * Same as setView_winked_me, but it fills the video-chat row from the application's video-chat
     * list.
     */
    private void setView_contacted(){
        List<UserInfo> list = AchatApplication.getInstance().getVideoChatList();
        if(list != null && list.size() > 0) {
            layout_video_chat.removeAllViewsInLayout();
            int size = MarketUtils.dip2px(mContext, 36);
            int margin = MarketUtils.dip2px(mContext, -18);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            for (int i = 0; i < list.size(); i++) {
                UserInfo userInfo = list.get(i);
                ImageView imageView = new ImageView(mContext);
                layoutParams.setMargins(margin, 0, 0, 0);
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (!TextUtils.isEmpty(userInfo.photo_url)) {
                    RequestOptions options1 = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transform(new GlideCircleWithBorder(mContext, 1, getResources().getColor(R.color.white)))
                            .placeholder(R.mipmap.head_default_1);
                    Glide.with(mContext)
                            .load(userInfo.photo_url)
                            .apply(options1)
                            .into(imageView);
                } else {
                    RequestOptions options1 = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transform(new GlideCircleWithBorder(mContext, 1, getResources().getColor(R.color.white)))
                            .placeholder(R.mipmap.head_default_1);
                    Glide.with(mContext)
                            .load(R.mipmap.head_default_1)
                            .apply(options1)
                            .into(imageView);
                }
                layout_video_chat.addView(imageView);
            }
        }else{
            layout_video_chat.removeAllViewsInLayout();
        }
    }

    /**
     * Pager adapter over views built in advance: it never creates views, it only attaches and
     * detaches the given ones.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private List<ImageView> mListViews;
        public MyViewPagerAdapter(List<ImageView> mListViews) {
            this.mListViews = mListViews;
        }
        /**
         * Detaches the page's view; the view is kept in the list and added again if the page
         * returns.
         */
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }
        public int getCount() {
            return mListViews.size();
        }
        /**
         * Adds the prebuilt view at child index 0 and returns that view as the page key, which
         * isViewFromObject compares by identity.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        /**
         * Empty override, so any saved pager state is ignored and pages come from the list each
         * time.
         */
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

    /**
     * Fetches the profile with the stored token. On success it stores the result and then, while
     * the fragment's view still exists, redraws from preferences. On failure nothing happens, and
     * the screen keeps the values already stored.
     */
    private void GetUserInfo(){
        ApiClient.getApiService().getUserInfoProfile(token).enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
                // Data is stored before the view check, so a reply that arrives after the view is
                // gone still updates preferences and the application's lists.
                MarketUtils.SaveUserInfo(sp, data);
                MarketUtils.SaveUserProfile(data.like_list, data.like_me_list, data.contacted_list, data.video_chat_list);
                // setView writes into views, so it is skipped once the fragment is detached or its
                // view has been destroyed.
                if (!isAdded() || getView() == null) {
                    return;
                }
                //刷新相关UI View
                setView();
            }

            @Override
            protected void onFail(Call<Result<UserInfo>> call, Throwable throwable, Response<Result<UserInfo>> response) {

            }
        });
    }

    /**
     * Handles the three actions: a delayed server fetch, an immediate redraw from stored data, or
     * toggling the unread dot.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.velberel.dating.refreshuserinfo_1")){
                //刷新UserInfo
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        GetUserInfo();
                    }
                }, 1000 * 1);
            }else if(action.equals("com.velberel.dating.refreshuserinfo")){//刷新UserInfo
                // Redraws only from data already stored, with no network request.
                setView();
            }else if(action.equals("com.velberel.dating.like_unread_cnt")) {
                //收到消息 更新未读数量
                int cnt = intent.getIntExtra("cnt", 0);
                if(cnt > 0) {
                    img_winked_me_tip.setVisibility(View.VISIBLE);
                }else{
                    img_winked_me_tip.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping winked-me opens list type 1 for VIP users. Non-VIP users go to verification when
        // is_vpn is 1 and verified is not 1, and to the VIP purchase screen otherwise.
        if(v == layout_wink_me_data) {//winked me
            //检测VIP没 限制
            int vip = sp.getInt("is_vip", 0);
            if (vip == 0) {
                //检测VPN 是否验证
                int is_vpn = sp.getInt("is_vpn", 0);
                int verified = sp.getInt("verified", 0);
                // For example, is_vpn 1 with verified 0 goes to verification, while is_vpn 0 goes
                // to purchase whatever verified holds.
                if (is_vpn == 1 && verified != 1) {
                    //需要验证
                    MarketUtils.TurnToVerify(mContext);
                } else {
                    Intent mIntent = new Intent(mContext, ActivityPayVIP.class);
                    startActivity(mIntent);
                }
            } else {
                Intent intent = new Intent(mContext, ActivityWinkedList.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        }else if(v == layout_me_wink_data) {
            // The list screen takes its mode from "type": 2 here, 3 for video chat and 4 for the
            // block-list link.
            Intent intent = new Intent(mContext, ActivityWinkedList.class);
            intent.putExtra("type", 2);
            startActivity(intent);
        }else if(v == layout_video_chat_data) {
            Intent intent = new Intent(mContext, ActivityWinkedList.class);
            intent.putExtra("type", 3);
            startActivity(intent);
        }else if(v == layout_mymoment_data) {
            Intent intent = new Intent(mContext, ActivityMyMoment.class);
            startActivity(intent);
        }else if(v == tv_block_list) {
            Intent intent = new Intent(mContext, ActivityWinkedList.class);
            intent.putExtra("type", 4);
            startActivity(intent);
        }else if(v == img_data) {
            Intent intent = new Intent(mContext, ActivityUpdateInfo.class);
            startActivity(intent);
        }else if(v == img_setting) {
            Intent intent = new Intent(mContext, ActivitySetting.class);
            startActivity(intent);
        }else if(v == layout_me_vip) {
            //检测VPN 是否验证
            int is_vpn = sp.getInt("is_vpn", 0);
            int verified = sp.getInt("verified", 0);
            if (is_vpn == 1 && verified != 1) {
                //需要验证
                MarketUtils.TurnToVerify(mContext);
            }else {
                Intent mIntent = new Intent(mContext, ActivityPayVIP.class);
                startActivity(mIntent);
            }
        }else if(v == layout_me_video) {
            Intent mIntent = new Intent(mContext, ActivityPayVideoTime.class);
            startActivity(mIntent);
        }else if(v == layout_me_verify) {
            Intent mIntent = new Intent(mContext, ActivityVerify.class);
            startActivity(mIntent);
        }
    }
}
