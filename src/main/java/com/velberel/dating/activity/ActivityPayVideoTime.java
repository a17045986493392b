/*
 * Runs a screen that sells video-time plans as one-off in-app products through the Play Billing
 * Library, backed by the app server. On creation it connects the billing client, then re-verifies
 * any purchases the store still reports as owned. Meanwhile it loads the plan list from the server
 * and fetches store prices for those plans. Once prices arrive, the three plan rows become
 * selectable. A purchase goes through server verification (original JSON plus signature) and is
 * then consumed, after which the screen closes. Billing callbacks reach the UI through a shared
 * Handler using message codes 100, 200 and 300.
 */
package com.velberel.dating.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberel.dating.R;
import com.velberel.dating.model.PurchaseInfo;
import com.velberel.dating.model.PurchaseInfoList;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Selection state lives in index, and the chosen plan's server record is stored as the tag on its
 * row layout.
 */
public class ActivityPayVideoTime extends ActivityBase implements View.OnClickListener {

    /**
     * Row containers for the three plans; each one's tag holds the PurchaseInfo assigned in
     * setView_info.
     */
    private RelativeLayout layout_video_1, layout_video_2, layout_video_3;
    private ImageView img_top_back, img_video_1, img_video_2, img_video_3;
    private TextView tv_purchase, tv_video_1, tv_video_2, tv_video_3;

    /**
     * Selected plan: 0 means none, and 1 to 3 pick the matching row. It drives both the highlight
     * in setView and which tag the purchase button reads.
     */
    private int index = 0;
    private Context mContext;
    private String product_id;
    private List<PurchaseInfo> purchaseVec_video;
    /**
     * Set to 1 only after the server accepts a purchase. onDestroy reads it to decide whether to
     * send the rating-check broadcast.
     */
    private int is_buy = 0;

    private BillingClient billingClient;
    /**
     * Fires after a billing flow ends. Only a successful result with a non-null list is handled,
     * so cancellations and errors do nothing here. Each purchase goes straight to server
     * verification rather than through the handler.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    // Handle the success of the purchase
                    VerifyGooglePay(purchase);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this call must come
        // before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payvideotime);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(false);
        super.onCreate(savedInstanceState);

        // mContext must be set before initgooglePlay, which passes it to the billing client
        // builder and later casts it to Activity for the purchase dialog.
        mContext = this;
        initgooglePlay();
        initView();
        setView();
        // The server request runs after initView because its callback chain ends in setView_info,
        // which writes to the views.
        GetVideoLevel();
    }

    @Override
    public void onResume() {
        // Stores in_Pay as true while this screen is in the foreground; onPause sets it back to
        // false.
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

    @Override
    protected void onDestroy() {
        // If no purchase was verified while the screen was open, the app is notified with the
        // rating-check action.
        if (is_buy == 0) {
            Intent intent = new Intent();
            intent.setAction("com.velberel.dating.check_pop_rating");
            mContext.sendBroadcast(intent);
        }

        // The connection is closed only when the client reports ready.
        if (billingClient != null && billingClient.isReady())
            billingClient.endConnection();
        super.onDestroy();
    }

    private void initView() {
        img_top_back = (ImageView) findViewById(R.id.img_top_back);
        layout_video_1 = (RelativeLayout) findViewById(R.id.layout_video_1);
        layout_video_2 = (RelativeLayout) findViewById(R.id.layout_video_2);
        layout_video_3 = (RelativeLayout) findViewById(R.id.layout_video_3);
        tv_video_1 = (TextView) findViewById(R.id.tv_video_1);
        tv_video_2 = (TextView) findViewById(R.id.tv_video_2);
        tv_video_3 = (TextView) findViewById(R.id.tv_video_3);
        img_video_1 = (ImageView) findViewById(R.id.img_video_1);
        img_video_2 = (ImageView) findViewById(R.id.img_video_2);
        img_video_3 = (ImageView) findViewById(R.id.img_video_3);
        tv_purchase = (TextView) findViewById(R.id.tv_purchase);

        img_top_back.setOnClickListener(this);
        layout_video_1.setOnClickListener(this);
        layout_video_2.setOnClickListener(this);
        layout_video_3.setOnClickListener(this);
        tv_purchase.setOnClickListener(this);

        // Rows stay unclickable until setView_info has attached their PurchaseInfo tags and
        // prices, so no plan can be picked before its data exists.
        layout_video_1.setClickable(false);
        layout_video_2.setClickable(false);
        layout_video_3.setClickable(false);
    }

    private void setView() {
        // Highlights the row matching index and greys the other two. Any value outside 1 to 3,
        // including the initial 0, shows all three unselected. For example, index 3 gives row 3
        // the "on" background, the selected dot and white text.
        if (index == 1) {
            layout_video_1.setBackgroundResource(R.drawable.bg_payvideo_on);
            layout_video_2.setBackgroundResource(R.drawable.bg_payvideo_off);
            layout_video_3.setBackgroundResource(R.drawable.bg_payvideo_off);
            img_video_1.setImageResource(R.mipmap.points_select);
            img_video_2.setImageResource(R.mipmap.points_normal);
            img_video_3.setImageResource(R.mipmap.points_normal);
            tv_video_1.setTextColor(getResources().getColor(R.color.white));
            tv_video_2.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_video_3.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else if (index == 2) {
            layout_video_1.setBackgroundResource(R.drawable.bg_payvideo_off);
            layout_video_2.setBackgroundResource(R.drawable.bg_payvideo_on);
            layout_video_3.setBackgroundResource(R.drawable.bg_payvideo_off);
            img_video_1.setImageResource(R.mipmap.points_normal);
            img_video_2.setImageResource(R.mipmap.points_select);
            img_video_3.setImageResource(R.mipmap.points_normal);
            tv_video_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_video_2.setTextColor(getResources().getColor(R.color.white));
            tv_video_3.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else if (index == 3) {
            layout_video_1.setBackgroundResource(R.drawable.bg_payvideo_off);
            layout_video_2.setBackgroundResource(R.drawable.bg_payvideo_off);
            layout_video_3.setBackgroundResource(R.drawable.bg_payvideo_on);
            img_video_1.setImageResource(R.mipmap.points_normal);
            img_video_2.setImageResource(R.mipmap.points_normal);
            img_video_3.setImageResource(R.mipmap.points_select);
            tv_video_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_video_2.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_video_3.setTextColor(getResources().getColor(R.color.white));
        } else {
            layout_video_1.setBackgroundResource(R.drawable.bg_payvideo_off);
            layout_video_2.setBackgroundResource(R.drawable.bg_payvideo_off);
            layout_video_3.setBackgroundResource(R.drawable.bg_payvideo_off);
            img_video_1.setImageResource(R.mipmap.points_normal);
            img_video_2.setImageResource(R.mipmap.points_normal);
            img_video_3.setImageResource(R.mipmap.points_normal);
            tv_video_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_video_2.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_video_3.setTextColor(getResources().getColor(R.color.textcolor_gray));
        }
    }

    private void setView_info() {

        // Requires at least three server plans; only the first three are shown, and any extra ids
        // are still queried for prices.
        PurchaseInfo purchase_1 = purchaseVec_video.get(0);
        layout_video_1.setTag(purchase_1);
        PurchaseInfo purchase_2 = purchaseVec_video.get(1);
        layout_video_2.setTag(purchase_2);
        PurchaseInfo purchase_3 = purchaseVec_video.get(2);
        layout_video_3.setTag(purchase_3);

        // Matches each store product to a row by product id. A product that matches no row's item
        // is skipped, which leaves that row's text unchanged.
        for (int i = 0; i < mProductDetailsList.size(); i++) {
            ProductDetails productDetails = mProductDetailsList.get(i);
            if (productDetails.getProductId().equals(purchase_1.item)) {
                ProductDetails.OneTimePurchaseOfferDetails details = productDetails.getOneTimePurchaseOfferDetails();
                // Label example: a formatted price of "$4.99" and a desc of "30 minutes" produce
                // "$4.99 for 30 minutes".
                tv_video_1.setText(details.getFormattedPrice() + " for " + purchase_1.desc);
            } else if (productDetails.getProductId().equals(purchase_2.item)) {
                ProductDetails.OneTimePurchaseOfferDetails details = productDetails.getOneTimePurchaseOfferDetails();
                tv_video_2.setText(details.getFormattedPrice() + " for " + purchase_2.desc);
            } else if (productDetails.getProductId().equals(purchase_3.item)) {
                ProductDetails.OneTimePurchaseOfferDetails details = productDetails.getOneTimePurchaseOfferDetails();
                tv_video_3.setText(details.getFormattedPrice() + " for " + purchase_3.desc);
            }
        }

        // From here on, taps on the rows change the selection.
        layout_video_1.setClickable(true);
        layout_video_2.setClickable(true);
        layout_video_3.setClickable(true);
        // Pre-selects the middle plan, so the purchase button works without the user tapping a row
        // first.
        index = 2;
        setView();
    }

    @Override
    public void onClick(View v) {
        // Tapping a row already selected is ignored. Otherwise index changes and the highlight is
        // redrawn.
        if (v == layout_video_1) {
            if (index != 1) {
                index = 1;
                setView();
            }
        } else if (v == layout_video_2) {
            if (index != 2) {
                index = 2;
                setView();
            }
        } else if (v == layout_video_3) {
            if (index != 3) {
                index = 3;
                setView();
            }
        } else if (v == tv_purchase) {
            // Buys the plan stored in the selected row's tag. A null tag, which means prices never
            // loaded, makes the tap do nothing.
            if (index == 1) {
                PurchaseInfo purchase_1 = (PurchaseInfo) layout_video_1.getTag();
                if (purchase_1 != null) {
                    product_id = purchase_1.item;
                    toGooglePay(product_id);
                }
            } else if (index == 2) {
                PurchaseInfo purchase_2 = (PurchaseInfo) layout_video_2.getTag();
                if (purchase_2 != null) {
                    product_id = purchase_2.item;
                    toGooglePay(product_id);
                }
            } else if (index == 3) {
                PurchaseInfo purchase_3 = (PurchaseInfo) layout_video_3.getTag();
                if (purchase_3 != null) {
                    product_id = purchase_3.item;
                    toGooglePay(product_id);
                }
            } else {
                // Reached only while index is still 0, that is, before setView_info has run.
                Toast.makeText(mContext, "Please choose a plan", Toast.LENGTH_SHORT).show();
            }
        } else if (v == img_top_back) {
            finish();
        }
    }

    /**
     * Product ids in server order, built in GetVideoLevel and sized against the store reply in
     * initGoogleData.
     */
    private List<String> productIds;
    private List<ProductDetails> mProductDetailsList;
    /**
     * Message codes: 100 means consumption finished, 200 carries an owned Purchase to verify, and
     * 300 carries the loaded ProductDetails list. This is a no-argument Handler built during
     * construction, so it runs this work on the thread that created the activity.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Sent by handlePurchase after a successful consume. The screen closes here.
                case 100:
                    Toast.makeText(mContext, "Consume successful", Toast.LENGTH_SHORT).show();
                    finish();
                    super.handleMessage(msg);
                    break;
                // Sent once for each already-owned purchase found by queryPurchasesAsync.
                case 200:
                    Purchase purchase = (Purchase) msg.obj;
                    VerifyGooglePay(purchase);
                    super.handleMessage(msg);
                    break;
                // Sent only when the store returned details for every requested id.
                case 300:
                    mProductDetailsList = (List<ProductDetails>) msg.obj;
                    setView_info();
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Asks the store for details of every server plan id, typed as one-off in-app products.
     */
    private void initGoogleData() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (int i = 0; i < productIds.size(); i++) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productIds.get(i)) // 商品ID
                    .setProductType(BillingClient.ProductType.INAPP) // 商品类型
                    .build();
            productList.add(product);
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(
                            BillingResult billingResult,
                            List<ProductDetails> productDetailsList) {
                        // Shows prices only if the reply covers all ids. For example, 3 ids with 2
                        // results leaves the rows disabled and without prices, since the size
                        // check fails.
                        if (productDetailsList != null && productDetailsList.size() == productIds.size()) {
                            Message message = new Message();
                            message.what = 300;
                            message.obj = productDetailsList;
                            handler.sendMessage(message);
                        }
                    }
                }
        );
    }

    /**
     * Fetches the plan list from the server. The second argument, 1, is passed through as given. A
     * null payload stops the chain, so the rows stay disabled.
     */
    private void GetVideoLevel() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        Call<Result<PurchaseInfoList>> call = com.velberel.dating.net.ApiClient.getApiService().GetVideoLevel(token, 1);
        call.enqueue(new com.velberel.dating.net.BaseCallback<PurchaseInfoList>() {
            @Override
            protected void onSuccess(Call<Result<PurchaseInfoList>> call, PurchaseInfoList data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                if (data != null) {
                    purchaseVec_video = data.products;
                    // Rebuilt on each successful response, keeping the same order as
                    // purchaseVec_video.
                    productIds = new ArrayList<>();
                    for (int i = 0; i < purchaseVec_video.size(); i++) {
                        productIds.add(purchaseVec_video.get(i).item);
                    }
                    initGoogleData();
                }
            }

            @Override
            protected void onFail(Call<Result<PurchaseInfoList>> call, Throwable t, Response<Result<PurchaseInfoList>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Sends the purchase's original JSON and signature to the server. Only on success does it mark
     * is_buy, broadcast a user-info refresh and consume the purchase. On failure the purchase is
     * left unconsumed, so the store will report it again at the next launch.
     */
    private void VerifyGooglePay(final Purchase purchase) {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        Call<Result<Void>> call = com.velberel.dating.net.ApiClient.getApiService().VerifyGooglePay_Video(token, purchase.getOriginalJson(), purchase.getSignature());
        call.enqueue(new com.velberel.dating.net.BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                is_buy = 1;
                Intent intent = new Intent();
                intent.setAction("com.velberel.dating.refreshuserinfo_1");
                mContext.sendBroadcast(intent);

                // Consumption comes after the server accepts the purchase, so a purchase the
                // server rejected is never consumed.
                handlePurchase(purchase);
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
     * Builds the client with the purchase listener and pending-purchase support, then connects.
     * Only a successful setup triggers the owned-purchase check, and a disconnect is ignored.
     */
    private void initgooglePlay() {
        billingClient = BillingClient.newBuilder(mContext)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        if (billingClient != null) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        queryPurchasesAsync();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Lists in-app purchases the store still reports as owned and sends each one through the
     * handler with code 200.
     */
    private void queryPurchasesAsync() {
        if (billingClient != null) {
            // When the client is not ready, a notice is shown, and the query is issued either way.
            if (!billingClient.isReady()) {
                Toast.makeText(mContext, "BillingClient is not ready", Toast.LENGTH_SHORT).show();
            }

            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                            // An empty or null list, or a non-OK result, sends nothing.
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
                                for (Purchase purchase : purchases) {
                                    Message message = new Message();
                                    message.what = 200;
                                    message.obj = purchase;
                                    handler.sendMessage(message);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Consumes the purchase by its token so the one-off product can be bought again. Code 100 is
     * sent only when consumption succeeds.
     */
    private void handlePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build(); // The token of the purchase you want to consume
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Message message = new Message();
                    message.what = 100;
                    handler.sendMessage(message);
                }
            }
        };

        if (billingClient != null)
            billingClient.consumeAsync(consumeParams, listener); // Response listener
    }

    /**
     * Looks up details for the chosen product id, then opens the store purchase dialog with the
     * first result. The outcome arrives in purchasesUpdatedListener.
     */
    private void toGooglePay(String product_id) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(product_id) // 商品ID
                .setProductType(BillingClient.ProductType.INAPP) // 商品类型
                .build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        if (billingClient != null) {
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(
                                BillingResult billingResult,
                                List<ProductDetails> productDetailsList) {
                            // An empty or null reply means the store does not know the id, and the
                            // user gets a short notice instead of a dialog.
                            if (productDetailsList != null && productDetailsList.size() > 0) {
                                ProductDetails productDetails = productDetailsList.get(0);
                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                productDetailsParamsList.add(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .build()
                                );

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                                // 调用此方法，弹框显示商品展示的数据信息
                                billingClient.launchBillingFlow((Activity) mContext, billingFlowParams);
                            } else {
                                // Chinese notice text meaning the product ID is invalid.
                                Toast.makeText(mContext, "商品ID无效", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
        }
    }
}
