// Stand-in for Google Play Billing's QueryProductDetailsParams.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> products;

        public Builder setProductList(List<Product> products) {
            this.products = products;
            return this;
        }

        /**
         * This stub accepts a null or empty product list, while the real builder throws
         * IllegalArgumentException for those and for mixed product types.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(products);
        }
    }

    public static final class Product {
        String productId, productType;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final Product p = new Product();

            public Builder setProductId(String productId) {
                p.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                p.productType = productType;
                return this;
            }

            public Product build() {
                return p;
            }
        }
    }
}
