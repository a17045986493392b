// Stand-in for Google Play Billing's ProductDetails: one product of the stand-in's catalogue, one offer, one price.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ProductDetails {
    private final String productId, productType;
    private final PricingPhase price;

    ProductDetails(String productId, String productType, long priceMicros) {
        this.productId = productId;
        this.productType = productType;
        price = new PricingPhase(priceMicros);
    }

    public String getProductId() {
        return productId;
    }

    /** Subscriptions only, as in the real one; null for in-app products. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails()) : null;
    }

    /** In-app products only; null for subscriptions. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public final class SubscriptionOfferDetails {
        public String getOfferToken() {
            // A readable fixed token built from the product id, whereas Play returns an opaque
            // offer token.
            return "offer-" + productId;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public final class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(price);
        }
    }

    public static final class PricingPhase {
        private final long micros;

        PricingPhase(long micros) {
            this.micros = micros;
        }

        public long getPriceAmountMicros() {
            return micros;
        }

        public String getFormattedPrice() {
            // Always US dollars with two decimals, so 19990000 micros gives $19.99; Play formats
            // prices in the buyer's currency.
            return String.format(Locale.US, "$%.2f", micros / 1e6);
        }
    }

    public final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return price.getFormattedPrice();
        }
    }
}
