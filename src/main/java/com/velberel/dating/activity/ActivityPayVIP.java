/*
 * Runs the VIP subscription screen, which has one of two modes depending on the stored is_vip
 * flag. A user who is not VIP sees plans: the app's server returns plan records, Google Play
 * Billing returns their subscription prices, and tapping upgrade launches the purchase flow for
 * the selected plan. A VIP user sees the current subscription, fetched from the server. One
 * BillingClient, connected in onCreate, is shared by the price query, the purchase flow and
 * acknowledgement. A finished purchase goes from the purchases listener to server verification,
 * then to acknowledgement, and a successful acknowledgement posts message 200, which closes the
 * screen. Billing callbacks reach the views through a Handler (message 100 carries loaded prices),
 * while a four-page pager and a tip text with two links sit above the plans.
 */
package com.velberel.dating.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velberel.dating.R;
import com.velberel.dating.model.PurchaseInfo;
import com.velberel.dating.model.PurchaseInfoList;
import com.velberel.dating.model.VIPInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.MarketUtils;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityPayVIP extends ActivityBase implements View.OnClickListener {

    /**
     * Always this activity; it serves as the Context for inflation, dp conversion and the
     * BillingClient, and is cast back to Activity to launch the billing flow.
     */
    private Context mContext;
    private ViewPager viewpager;
    /**
     * Thin indicator bar that setView_poing slides horizontally to mark the visible pager page.
     */
    private View view_dian;

    private LinearLayout layout_vip_no;

    private RelativeLayout layout_vip_yes;
    private TextView tv_vip_id,tv_vip_desc,tv_vip_time;

    private ImageView img_vip_1m,img_vip_3m,img_vip_6m;
    private RelativeLayout layout_1m,layout_3m,layout_6m;
    private TextView tv_price_1m,tv_price_3m,tv_price_6m;
    private LinearLayout layout_save_3m,layout_save_6m;
    private TextView tv_save_3m,tv_save_6m,tv_save_3m_title,tv_save_6m_title;

    private TextView tv_vip_tip,tv_vip_title,tv_upgrade;

    /**
     * Plan records from the server, read by position in setView_info as 0 = 1 month, 1 = 3 months,
     * 2 = 6 months; each record's item field is the Play product id.
     */
    private List<PurchaseInfo> purchaseVec_vip;
    private List<String> topList;
    /**
     * Position of the page currently shown in the pager; the indicator's left margin is computed
     * from it.
     */
    private int currentIndex = 0;
    /**
     * Selected plan. It starts at 2, so the 3-month row is highlighted first, and the upgrade tap
     * reads it to choose which row's tag to buy.
     */
    private int index = 2;
    /**
     * Read from preferences in onCreate; 0 selects the plan-picking mode and any other value
     * selects the current-subscription mode.
     */
    private int is_vip;

    private BillingClient billingClient;

    /**
     * Product ids in the same order as purchaseVec_vip, used to build the price query.
     */
    private List<String> subscriptionIds;
    /**
     * Details returned by Play, assigned only inside the handler so that setView_info reads them
     * on the main thread.
     */
    private List<ProductDetails> mProductDetailsList;
    /**
     * Holds the id most recently handed to toGooglePay; it is written just before the purchase
     * flow starts.
     */
    private String product_id;
    /**
     * requestWindowFeature must run before setContentView or Android throws. initgooglePlay runs
     * before either server request so that billingClient exists by the time their callbacks use
     * it. initView must run before setView_viewpager and setView_viptip because both read the
     * fields it fills.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payvip);
        SetContentLayout((LinearLayout) findViewById(R.id.layout));
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.acp_vip));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        super.SetTopLayoutBGColor(R.color.bg_gray);
        mContext = this;
        initgooglePlay();
        initView();
        is_vip = sp.getInt("is_vip",0);
        setView_viewpager();
        setView_viptip();
        if (is_vip == 0){
            tv_vip_title.setText(getResources().getString(R.string.acp_choose_plan));
            layout_vip_no.setVisibility(View.VISIBLE);
            layout_vip_yes.setVisibility(View.GONE);
            tv_upgrade.setVisibility(View.VISIBLE);
            // Starts the chain server plans → Play prices → setView_info; until that chain
            // completes, the plan rows carry no tag and upgrade does nothing.
            GetVIPLevel();
        }else {
            tv_vip_title.setText(getResources().getString(R.string.acp_your_subs));
            layout_vip_no.setVisibility(View.GONE);
            layout_vip_yes.setVisibility(View.VISIBLE);
            tv_upgrade.setVisibility(View.GONE);
            // In VIP mode billing is still connected, but only the server's subscription record is
            // shown.
            GetVIPInfo();
        }
    }
    /**
     * The connection is ended only when the client reports ready, so a client that never finished
     * setup is left as it is.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }
    /**
     * Stores in_Pay as true while this screen is in the foreground and false in onPause, so code
     * reading the same preferences can tell whether the pay screen is showing.
     */
    @Override
    public void onResume() {
        editor = sp.edit();
        editor.putBoolean("in_Pay", true);
        editor.apply();
        super.onResume();
    }
    @Override
    public void onPause() {
        editor = sp.edit();
        editor.putBoolean("in_Pay", false);
        editor.apply();
        super.onPause();
    }
    /**
     * Finds every view used later. The three plan rows and the upgrade text use this activity as
     * their click listener, and onClick tells them apart by identity.
     */
    private void initView(){
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        view_dian = findViewById(R.id.view_dian);

        layout_1m = (RelativeLayout) findViewById(R.id.layout_1m);
        layout_6m = (RelativeLayout) findViewById(R.id.layout_6m);
        img_vip_6m = (ImageView) findViewById(R.id.img_vip_6m);
        tv_price_6m = (TextView) findViewById(R.id.tv_price_6m);
        layout_save_6m = (LinearLayout) findViewById(R.id.layout_save_6m);
        tv_save_6m_title = (TextView) findViewById(R.id.tv_save_6m_title);
        tv_save_6m = (TextView) findViewById(R.id.tv_save_6m);

        layout_3m = (RelativeLayout) findViewById(R.id.layout_3m);
        img_vip_3m = (ImageView) findViewById(R.id.img_vip_3m);
        tv_price_3m = (TextView) findViewById(R.id.tv_price_3m);
        layout_save_3m = (LinearLayout) findViewById(R.id.layout_save_3m);
        tv_save_3m_title = (TextView) findViewById(R.id.tv_save_3m_title);
        tv_save_3m = (TextView) findViewById(R.id.tv_save_3m);

        layout_1m = (RelativeLayout) findViewById(R.id.layout_1m);
        img_vip_1m = (ImageView) findViewById(R.id.img_vip_1m);
        tv_price_1m = (TextView) findViewById(R.id.tv_price_1m);

        tv_vip_tip = (TextView) findViewById(R.id.tv_vip_tip);
        tv_vip_title = (TextView) findViewById(R.id.tv_vip_title);
        layout_vip_no = (LinearLayout) findViewById(R.id.layout_vip_no);
        tv_upgrade = (TextView) findViewById(R.id.tv_upgrade);
        layout_vip_yes = (RelativeLayout) findViewById(R.id.layout_vip_yes);
        tv_vip_id = (TextView) findViewById(R.id.tv_vip_id);
        tv_vip_desc = (TextView) findViewById(R.id.tv_vip_desc);
        tv_vip_time = (TextView) findViewById(R.id.tv_vip_time);

        layout_6m.setOnClickListener(this);
        layout_3m.setOnClickListener(this);
        layout_1m.setOnClickListener(this);
        tv_upgrade.setOnClickListener(this);

    }
    /**
     * Builds one page per description string and picks the image by position (0 to 3). The list
     * has exactly four strings, so each page gets an image.
     */
    private void setView_viewpager(){
        topList = new ArrayList<>();
        topList.add(getResources().getString(R.string.acp_vip_des_1));
        topList.add(getResources().getString(R.string.acp_vip_des_2));
        topList.add(getResources().getString(R.string.acp_vip_des_3));
        topList.add(getResources().getString(R.string.acp_vip_des_4));
        LayoutInflater inflater = LayoutInflater.from(mContext);
        List<View> viewList = new ArrayList<>() ;
        for(int i=0;i<topList.size();i++) {
            String title = topList.get(i);
            View view = inflater.inflate(R.layout.item_vip_desc, null);
            ImageView img_pic = (ImageView) view.findViewById(R.id.img_pic);
            TextView tv_des = (TextView) view.findViewById(R.id.tv_des);
            tv_des.setText(title);
            if (i == 0){
                img_pic.setImageResource(R.mipmap.bg_vip_1);
            }else if (i == 1){
                img_pic.setImageResource(R.mipmap.bg_vip_2);
            }else if (i == 2){
                img_pic.setImageResource(R.mipmap.bg_vip_3);
            }else if (i == 3){
                img_pic.setImageResource(R.mipmap.bg_vip_4);
            }
            viewList.add(view);
        }
        MyViewPagerAdapter mAdapter = new MyViewPagerAdapter(viewList);
        viewpager.setAdapter(mAdapter);
        // An offscreen limit equal to the page count keeps all four pages attached, so the adapter
        // seldom has to add or remove views while swiping.
        viewpager.setOffscreenPageLimit(topList.size());

        setView_poing();
        // On each page change the index is stored first and the indicator redrawn after, because
        // setView_poing reads currentIndex.
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                setView_poing();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    // Moves the page indicator bar under the current page
    private void setView_poing(){
        // The bar is 30dp wide and 4dp tall, and its left margin is currentIndex times its width.
        // For example, at density 3 the width is 90px, so page 2 gets a 180px margin and each
        // page's slot sits right after the previous one.
        int len = MarketUtils.dip2px(mContext, 30);
        int height = MarketUtils.dip2px(mContext, 4);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(len, height);
        layoutParams.setMargins(currentIndex * len, 0, 0, 0);
        view_dian.setLayoutParams(layoutParams);
    }

    /**
     * Joins the tip, the privacy title and the user policy title into one sentence, then makes the
     * two titles clickable, each opening its own web page.
     */
    private void setView_viptip(){
        String vip_tip = getResources().getString(R.string.vip_tip);
        String user_policy = getResources().getString(R.string.acp_user_policy);
        String privacy_terms = getResources().getString(R.string.acp_privacy_terms);
        String tip_text = vip_tip + " "+privacy_terms+" and "+user_policy+".";

        // indexOf finds the first occurrence. If the tip text already contains a title's wording,
        // the span lands on that earlier occurrence instead of on the appended title.
        int pos1_s = tip_text.indexOf(privacy_terms);
        int pos1_e = tip_text.indexOf(privacy_terms)+privacy_terms.length();

        int pos2_s = tip_text.indexOf(user_policy);
        int pos2_e = tip_text.indexOf(user_policy)+user_policy.length();

        SpannableString spannableString = new SpannableString(tip_text);
        spannableString.setSpan(new Clickable(clickListener_1), pos1_s, pos1_e,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new Clickable(clickListener_2), pos2_s, pos2_e,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_vip_tip.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, and the
        // links would not respond.
        tv_vip_tip.setMovementMethod(LinkMovementMethod.getInstance());
    }
    /**
     * Span that forwards a tap to the listener it wraps and draws its text underlined in black
     * instead of the default link color.
     */
    class Clickable extends ClickableSpan {
        private final View.OnClickListener mListener;
        public Clickable(View.OnClickListener l) {
            mListener = l;
        }
        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true); //设置下划线
            ds.setColor(getResources().getColor(R.color.textcolor_black));
        }
    }

    // index: 1 = 6 months, 2 = 3 months, 3 = 1 month
    private void setView_vip_no(){
        // The selected row gets the "on" background, the select icon and a white price, and the
        // other rows get gray. The two save badges swap between dark and light styles, so only the
        // selected plan's badge stands out, and with the 1-month plan selected both are light. Any
        // index outside 1 to 3 shows all rows unselected.
        if (index == 1){
            layout_6m.setBackgroundResource(R.drawable.bg_payvideo_on);
            layout_3m.setBackgroundResource(R.drawable.bg_payvideo_off);
            layout_1m.setBackgroundResource(R.drawable.bg_payvideo_off);
            img_vip_6m.setImageResource(R.mipmap.vip_select);
            img_vip_3m.setImageResource(R.mipmap.vip_normal);
            img_vip_1m.setImageResource(R.mipmap.vip_normal);

            tv_price_6m.setTextColor(getResources().getColor(R.color.white));
            tv_price_3m.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_price_1m.setTextColor(getResources().getColor(R.color.textcolor_gray));
            layout_save_6m.setBackgroundResource(R.mipmap.vip_box_save);
            layout_save_3m.setBackgroundResource(R.mipmap.vip_box_save_1);
            tv_save_6m_title.setTextColor(getResources().getColor(R.color.bg_vip_black));
            tv_save_3m_title.setTextColor(getResources().getColor(R.color.white));
            tv_save_6m.setTextColor(getResources().getColor(R.color.bg_vip_black));
            tv_save_3m.setTextColor(getResources().getColor(R.color.white));
        }else if (index == 2){
            layout_6m.setBackgroundResource(R.drawable.bg_payvideo_off);
            layout_3m.setBackgroundResource(R.drawable.bg_payvideo_on);
            layout_1m.setBackgroundResource(R.drawable.bg_payvideo_off);
            img_vip_6m.setImageResource(R.mipmap.vip_normal);
            img_vip_3m.setImageResource(R.mipmap.vip_select);
            img_vip_1m.setImageResource(R.mipmap.vip_normal);

            tv_price_6m.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_price_3m.setTextColor(getResources().getColor(R.color.white));
            tv_price_1m.setTextColor(getResources().getColor(R.color.textcolor_gray));
            layout_save_6m.setBackgroundResource(R.mipmap.vip_box_save_1);
            layout_save_3m.setBackgroundResource(R.mipmap.vip_box_save);
            tv_save_6m_title.setTextColor(getResources().getColor(R.color.white));
            tv_save_3m_title.setTextColor(getResources().getColor(R.color.bg_vip_black));
            tv_save_6m.setTextColor(getResources().getColor(R.color.white));
            tv_save_3m.setTextColor(getResources().getColor(R.color.bg_vip_black));
        }else if (index == 3) {
            layout_6m.setBackgroundResource(R.drawable.bg_payvideo_off);
            layout_3m.setBackgroundResource(R.drawable.bg_payvideo_off);
            layout_1m.setBackgroundResource(R.drawable.bg_payvideo_on);
            img_vip_6m.setImageResource(R.mipmap.vip_normal);
            img_vip_3m.setImageResource(R.mipmap.vip_normal);
            img_vip_1m.setImageResource(R.mipmap.vip_select);

            tv_price_6m.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_price_3m.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_price_1m.setTextColor(getResources().getColor(R.color.white));
            layout_save_6m.setBackgroundResource(R.mipmap.vip_box_save_1);
            layout_save_3m.setBackgroundResource(R.mipmap.vip_box_save_1);
            tv_save_6m_title.setTextColor(getResources().getColor(R.color.white));
            tv_save_3m_title.setTextColor(getResources().getColor(R.color.white));
            tv_save_6m.setTextColor(getResources().getColor(R.color.white));
            tv_save_3m.setTextColor(getResources().getColor(R.color.white));
        }else {
            layout_6m.setBackgroundResource(R.drawable.bg_payvideo_off);
            layout_3m.setBackgroundResource(R.drawable.bg_payvideo_off);
            layout_1m.setBackgroundResource(R.drawable.bg_payvideo_off);
            img_vip_6m.setImageResource(R.mipmap.vip_normal);
            img_vip_3m.setImageResource(R.mipmap.vip_normal);
            img_vip_1m.setImageResource(R.mipmap.vip_normal);

            tv_price_6m.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_price_3m.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_price_1m.setTextColor(getResources().getColor(R.color.textcolor_gray));
            layout_save_6m.setBackgroundResource(R.mipmap.vip_box_save_1);
            layout_save_3m.setBackgroundResource(R.mipmap.vip_box_save_1);
            tv_save_6m_title.setTextColor(getResources().getColor(R.color.white));
            tv_save_3m_title.setTextColor(getResources().getColor(R.color.white));
            tv_save_6m.setTextColor(getResources().getColor(R.color.white));
            tv_save_3m.setTextColor(getResources().getColor(R.color.white));
        }
    }
    /**
     * Fills the active subscription card with the transaction id, the description and a
     * start-to-end date range.
     */
    private void setView_vip_yes(VIPInfo info){
        tv_vip_id.setText(info.transaction_id);
        tv_vip_desc.setText(info.desc);
        // The pattern gives year/month/day with slashes, for example 2024/01/31, using the
        // device's default time zone.
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy/MM/dd");
        // The time fields are taken as seconds. 8 hours (28800 s) is removed, then the value is
        // scaled to milliseconds. For example, 100000 s becomes 71200 s, which is 71200000 ms.
        String start =sdf.format(new Date((info.start_time-8*60*60)*1000));
        String end =sdf.format(new Date((info.end_time-8*60*60)*1000));
        tv_vip_time.setText(start + " - "+end);
    }



    /**
     * Pager adapter over views built in advance. Pages are never recreated; the same View objects
     * are attached and detached.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public MyViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * Removes the view at this position, which is the same object instantiateItem added.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * Adds the page at child index 0 and returns the view itself as the page key, so
         * isViewFromObject can match by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Empty on purpose here, so the pager restores no adapter state.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }
    /**
     * Called by the billing client after launchBillingFlow. Only an OK result with a non-null list
     * goes on, and each purchase in it is verified separately. Cancellations and errors end here
     * with no message.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    VerifyGooglePay(purchase);
                }
            }
        }
    };

    /**
     * Shows the loading dialog, fetches the plan list, copies each plan's item into
     * subscriptionIds in the same order, then queries Play. A null body stops the chain with the
     * dialog closed.
     */
    private void GetVIPLevel(){
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().getVIPLevel(token).enqueue(new BaseCallback<PurchaseInfoList>() {
            @Override
            protected void onSuccess(Call<Result<PurchaseInfoList>> call, PurchaseInfoList purchaseInfoList) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                if (purchaseInfoList != null) {
                    purchaseVec_vip = purchaseInfoList.vips;
                    subscriptionIds = new ArrayList<>();
                    for (int i = 0;i<purchaseVec_vip.size();i++){
                        subscriptionIds.add(purchaseVec_vip.get(i).item);
                    }
                    initGoogleData();
                }
            }
            @Override
            protected void onFail(Call<Result<PurchaseInfoList>> call, Throwable t,
                                  Response<Result<PurchaseInfoList>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                // The dialog is stopped before the base class's failure handling, so it is not
                // left showing.
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Shows the loading dialog and fetches the current subscription. A non-null result fills the
     * VIP card, and a failure stops the dialog before the base handling.
     */
    private void GetVIPInfo(){
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().getVIPInfo(token).enqueue(new BaseCallback<VIPInfo>() {
            @Override
            protected void onSuccess(Call<Result<VIPInfo>> call, VIPInfo vipInfo) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                if (vipInfo != null) {
                    setView_vip_yes(vipInfo);
                }
            }
            @Override
            protected void onFail(Call<Result<VIPInfo>> call, Throwable t,
                                  Response<Result<VIPInfo>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }
    /**
     * Sends the purchase's original JSON and signature to the server. Acknowledgement
     * (handlePurchase) runs only after the server accepts it, so a purchase the server rejects is
     * never acknowledged here.
     */
    private void VerifyGooglePay(Purchase purchase){
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().VerifyGooglePay(token,purchase.getOriginalJson(),
                        purchase.getSignature())
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void aVoid) {
                        if (dialog_loading != null){
                            dialog_loading.DialogStop();
                        }
                        Toast.makeText(ActivityPayVIP.this,getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                        // Tells other screens to reload user info, now VIP.
                        sendBroadcast(new Intent("com.velberel.dating.refreshuserinfo_1"));
                        handlePurchase(purchase);
                    }
                    @Override
                    protected void onFail(Call<Result<Void>> call, Throwable t,
                                          Response<Result<Void>> response) {
                        if (dialog_loading != null){
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }
    /**
     * Builds one SUBS query entry per server plan id and asks Play for all of them in a single
     * request.
     */
    private void initGoogleData() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (int i = 0;i<subscriptionIds.size();i++){
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(subscriptionIds.get(i))
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(
                            BillingResult billingResult,
                            List<ProductDetails> productDetailsList) {
                        // Only a result with exactly three products is passed on. Any other count
                        // leaves the prices blank and the rows untagged. The Handler moves the
                        // list to the thread that created it, so the views are updated there.
                        if (productDetailsList != null && productDetailsList.size() == 3) {
                            Message msg = new Message();
                            msg.what = 100;
                            msg.obj = productDetailsList;
                            handler.sendMessage(msg);
                        }
                    }
                }
        );
    }

    // 100: product details loaded, 200: purchase acknowledged
    private Handler handler = new Handler(){
        // The Handler is created with the activity on the main thread and is bound to that
        // thread's looper, so both cases touch views safely. Other message codes are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // The list arrives through msg.obj from initGoogleData, so this cast matches
                    // only what that method posts.
                    mProductDetailsList = (List<ProductDetails>) msg.obj;
                    setView_info();
                    super.handleMessage(msg);
                    break;
                case 200:
                    // Message 200 comes only from a successful acknowledgement, so the screen
                    // closes once the purchase is verified and acknowledged.
                    finish();
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Tags each row with its plan record (position 0 → 1 month, 1 → 3 months, 2 → 6 months) for
     * onClick to read later, then fills in the prices.
     */
    private void setView_info(){
        PurchaseInfo mPurchaseInfo_1m = purchaseVec_vip.get(0);
        layout_1m.setTag(mPurchaseInfo_1m);

        PurchaseInfo mPurchaseInfo_3m = purchaseVec_vip.get(1);
        layout_3m.setTag(mPurchaseInfo_3m);

        PurchaseInfo mPurchaseInfo_6m = purchaseVec_vip.get(2);
        layout_6m.setTag(mPurchaseInfo_6m);

        // Details are matched by product id, not by position, because Play's result order need not
        // follow the query order. Each price comes from the first pricing phase of the first
        // offer.
        for (int i = 0;i<mProductDetailsList.size();i++){
            ProductDetails productDetails = mProductDetailsList.get(i);
            if (productDetails.getProductId().equals(mPurchaseInfo_1m.item)){
                ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
                ProductDetails.PricingPhase pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                long price = pricingPhases.getPriceAmountMicros();
                String price_1m = pricingPhases.getFormattedPrice();
                tv_price_1m.setText(price_1m+" for 1 Month");
            }else if (productDetails.getProductId().equals(mPurchaseInfo_3m.item)){
                ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
                ProductDetails.PricingPhase pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                long price = pricingPhases.getPriceAmountMicros();
                String price_3m = pricingPhases.getFormattedPrice();
                tv_price_3m.setText(price_3m+" for 3 Months");
            }else if (productDetails.getProductId().equals(mPurchaseInfo_6m.item)){
                ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
                ProductDetails.PricingPhase pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                long price = pricingPhases.getPriceAmountMicros();
                String price_6m = pricingPhases.getFormattedPrice();
                tv_price_6m.setText(price_6m+" for 6 Months");
            }
        }
        // The save labels come straight from the server records, not from the Play prices.
        tv_save_3m.setText(mPurchaseInfo_3m.save);
        tv_save_6m.setText(mPurchaseInfo_6m.save);

        // Restyles the rows for the current index, which is 2 unless the user has already tapped a
        // row, and makes them clickable once their tags exist.
        setView_vip_no();
        layout_1m.setClickable(true);
        layout_3m.setClickable(true);
        layout_6m.setClickable(true);
    }

    /**
     * Builds the client with the purchases listener and pending-purchase support, then starts an
     * asynchronous connection. The setup and disconnect callbacks are empty, so nothing here waits
     * on or reacts to the connection state.
     */
    private void initgooglePlay(){
        billingClient = BillingClient.newBuilder(mContext)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        if (billingClient!= null) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }


    /**
     * Acts only on a purchase in the PURCHASED state that has not been acknowledged yet, so
     * pending purchases and already-acknowledged ones leave the screen open.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                int responseCode = billingResult.getResponseCode();
                                // Only an OK acknowledgement posts 200. The callback may run off
                                // the main thread, so finish is reached through the Handler.
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    Message msg = new Message();
                                    msg.what = 200;
                                    handler.sendMessage(msg);
                                }
                            }
                        });
            }
        }
    }
    /**
     * Queries the details of the one chosen product, then launches the billing flow with that
     * product's first offer token. The purchase result comes back through
     * purchasesUpdatedListener, not through this method.
     */
    private void toGooglePay(String product_id) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(product_id)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        if (billingClient != null) {
            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails>  productDetailsList) {
                            if (productDetailsList != null && productDetailsList.size() > 0) {
                                ProductDetails mProductDetails = productDetailsList.get(0);

                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        new ArrayList<>();
                                productDetailsParamsList.add(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(mProductDetails)
                                                .setOfferToken(mProductDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                                .build()
                                );

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                                // The cast holds because mContext is this activity, set in
                                // onCreate.
                                billingClient.launchBillingFlow((Activity) mContext, billingFlowParams);
                            }else {
                                // Reached when Play returns no details for the id, so no billing
                                // flow starts and the user sees a short toast.
                                Toast.makeText(mContext,"商品ID无效", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }
    /**
     * Opens the shared web screen with the privacy terms title and page address as extras.
     */
    private View.OnClickListener clickListener_1 = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ActivityPayVIP.this,ActivityDefaultWeb.class);
            intent.putExtra("title",getResources().getString(R.string.acp_privacy_terms));
            intent.putExtra("url","https://app.example/privacy.html");
            startActivity(intent);
        }
    };
    /**
     * Same as the privacy link, but passes the user policy title and its page address.
     */
    private View.OnClickListener clickListener_2 = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ActivityPayVIP.this,ActivityDefaultWeb.class);
            intent.putExtra("title",getResources().getString(R.string.acp_user_policy));
            intent.putExtra("url","https://app.example/terms.html");
            startActivity(intent);
        }
    };
    /**
     * The top bar's left button only closes the screen.
     */
    @Override
    public void TopLeftButtonClick() {
        finish();
    }
    /**
     * Tapping a plan row restyles only when the selection changes. The upgrade tap reads the tag
     * of the row that matches index, so before setView_info has tagged the rows, or when Play
     * returned a count other than three, the tag is null and nothing is bought.
     */
    @Override
    public void onClick(View v) {
        if (v == layout_1m){
            if (index != 3){
                index = 3;
                setView_vip_no();
            }
        }else if (v == layout_3m){
            if (index != 2){
                index = 2;
                setView_vip_no();
            }
        }else if (v == layout_6m){
            if (index != 1){
                index = 1;
                setView_vip_no();
            }
        }else if (v == tv_upgrade){
            if (index == 1){
                PurchaseInfo item = (PurchaseInfo) layout_6m.getTag();
                if (item != null){
                    product_id = item.item;
                    toGooglePay(item.item);
                }
            }else if (index == 2){
                PurchaseInfo item = (PurchaseInfo) layout_3m.getTag();
                if (item != null){
                    product_id = item.item;
                    toGooglePay(item.item);
                }
            }else if (index == 3){
                PurchaseInfo item = (PurchaseInfo) layout_1m.getTag();
                if (item != null){
                    product_id = item.item;
                    toGooglePay(item.item);
                }
            }
        }
    }

    /**
     * The back key closes the screen directly and reports the event as handled, and all other keys
     * get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
