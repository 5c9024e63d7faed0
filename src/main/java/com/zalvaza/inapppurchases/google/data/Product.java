/*
 * Wraps a billing ProductDetails and keeps its product id as a field read once at construction.
 */
package com.zalvaza.inapppurchases.google.data;

import com.android.billingclient.api.ProductDetails;

public class Product {

    public final String productId;

    public final ProductDetails productDetails;

    public Product(ProductDetails productDetails) {
        this.productId = productDetails.getProductId();
        this.productDetails = productDetails;
    }
}
