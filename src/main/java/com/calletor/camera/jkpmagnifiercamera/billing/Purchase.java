/*
 * Parses one owned item's JSON into its product id and developer payload; getString makes the
 * constructor throw JSONException when productId is absent, while optString lets the payload be
 * missing.
 */
package com.calletor.camera.jkpmagnifiercamera.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item, read from the service's JSON answer.
 */
public class Purchase {
    String sku;
    String developerPayload;

    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        developerPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
