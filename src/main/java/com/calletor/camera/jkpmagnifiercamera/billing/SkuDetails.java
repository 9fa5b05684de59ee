/*
 * Parses one store listing's JSON into its product id and price; both keys are read with
 * getString, so the constructor throws JSONException if either one is missing.
 */
package com.calletor.camera.jkpmagnifiercamera.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item as the store lists it, read from the service's JSON answer.
 */
public class SkuDetails {
    String sku;
    String price;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.getString("price");
    }

    public String getPrice() {
        return price;
    }
}
