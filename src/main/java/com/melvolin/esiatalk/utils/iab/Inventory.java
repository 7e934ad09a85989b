package com.melvolin.esiatalk.utils.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, and the product details known, by SKU.
 */
public class Inventory {
    Map<String, String> skuDetails = new HashMap<String, String>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * The product details as the billing service's JSON text, or null when they were not queried.
     */
    public String getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
