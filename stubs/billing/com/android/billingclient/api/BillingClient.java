// Stand-in for Google Play Billing's BillingClient: prices a small catalogue and answers unpaid unless a test sets a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp", SUBS = "subs";
    }

    // product id -> price in micros; the ids stubs/server lists ("vip_" ids are subscriptions)
    private static final Map<String, Long> CATALOGUE = new LinkedHashMap<>();
    static {
        CATALOGUE.put("vip_1_month", 19_990_000L);
        CATALOGUE.put("vip_3_months", 44_990_000L);
        CATALOGUE.put("vip_6_months", 79_990_000L);
        CATALOGUE.put("points_100", 9_990_000L);
        CATALOGUE.put("points_500", 39_990_000L);
        CATALOGUE.put("points_1000", 69_990_000L);
    }

    private static Purchase testPurchase;
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Set<String> consumed = new HashSet<>();

    /** Test hook: the next launchBillingFlow delivers p as bought (null: back to unpaid). */
    public static void setTestPurchase(Purchase p) {
        testPurchase = p;
    }

    /** Test hook: queryPurchasesAsync lists p as owned (null: nothing owned). */
    public static void setOwnedPurchase(Purchase p) {
        owned.clear();
        if (p != null) owned.add(p);
    }

    /** Test hook: whether consumeAsync consumed the purchase with this token. */
    public static boolean isConsumed(String purchaseToken) {
        return consumed.contains(purchaseToken);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the library's builder uses it to reach Google Play.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored here; the library uses this call to turn on pending-purchase support.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener l) {
        // Always succeeds on the next main-looper turn, and onBillingServiceDisconnected is never
        // called, unlike a real connection that can drop.
        main.post(() -> {
            ready = true;
            l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    private static String typeOf(String productId) {
        return productId.startsWith("vip_") ? ProductType.SUBS : ProductType.INAPP;
    }

    private BillingResult result(int code) {
        return new BillingResult(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            Long micros = CATALOGUE.get(p.productId);
            if (ready && micros != null && typeOf(p.productId).equals(p.productType)) {
                list.add(new ProductDetails(p.productId, p.productType, micros));
            }
        }
        BillingResult r = result(BillingResponseCode.OK);
        main.post(() -> l.onProductDetailsResponse(r, list));
    }

    /**
     * No purchase screen is shown: the next test purchase comes back as OK, or USER_CANCELED with
     * a null list when none is set.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.OK);
        Purchase p = testPurchase;
        testPurchase = null;
        if (p != null) owned.add(p);
        main.post(() -> listener.onPurchasesUpdated(
                new BillingResult(p != null ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED),
                p != null ? Collections.singletonList(p) : null));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : owned) {
            if (ready && typeOf(p.productId()).equals(params.productType)) list.add(p);
        }
        BillingResult r = result(BillingResponseCode.OK);
        main.post(() -> l.onQueryPurchasesResponse(r, list));
    }

    private Purchase find(String token) {
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(token)) return p;
        }
        return null;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        Purchase p = ready ? find(params.purchaseToken) : null;
        if (p != null) p.acknowledged = true;
        BillingResult r = result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> l.onAcknowledgePurchaseResponse(r));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        Purchase p = ready ? find(params.purchaseToken) : null;
        if (p != null) {
            owned.remove(p);
            consumed.add(params.purchaseToken);
        }
        BillingResult r = result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> l.onConsumeResponse(r, params.purchaseToken));
    }
}
