/*
 * Holds what one inventory query returned, as store listings and owned purchases in two maps keyed
 * by product id; both getters are plain map lookups.
 */
package com.calletor.camera.jkpmagnifiercamera.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What one inventory query found: item details and owned purchases, by product id.
 */
public class Inventory {
    /**
     * Package-private, so only code in the billing package can add entries; a second put for the
     * same id replaces the first.
     */
    Map<String, SkuDetails> skuMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    /** null when the store did not list the item. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** null when the item is not owned. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
