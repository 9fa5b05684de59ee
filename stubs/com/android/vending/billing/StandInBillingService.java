/*
 * STAND-IN for the app store's billing service, which is outside this project. It answers unpaid:
 * billing is supported, the requested items are listed with a price from its own catalogue,
 * nothing is owned and every buy request is refused. Only a test's own call to markOwned makes an
 * item owned. Tests and the start example register it in the Robolectric host with
 * shadowOf(application).setComponentNameAndServiceForBindService(componentName, service);
 * main code never does.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A local binder: the client finds it through queryLocalInterface(DESCRIPTOR).
 */
public class StandInBillingService extends Binder implements InAppBillingService {
    /** Product id to price. */
    private final Map<String, String> catalogue = new HashMap<>();
    private final Set<String> owned = new HashSet<>();

    public StandInBillingService() {
        catalogue.put("inapp_professional", "USD 2.99");
        attachInterface(this, DESCRIPTOR);
    }

    /** For tests only: from now on the item counts as bought. */
    public synchronized void markOwned(String sku) {
        owned.add(sku);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isBillingSupported(String packageName, String itemType) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(String packageName, String itemType, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList(SKUS)) {
            // Items outside the catalogue are left out of the answer.
            if (catalogue.containsKey(sku)) {
                // Only productId and price are given, while the store's own details also carry the
                // type, title, description and the price in micros.
                details.add(json("price", sku, catalogue.get(sku)));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(DETAILS, details);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(String packageName, String itemType) {
        ArrayList<String> purchases = new ArrayList<>();
        for (String sku : owned) {
            // Owned items get an empty developerPayload and, unlike the store's own purchase data,
            // no purchase token, order id or signature.
            purchases.add(json("developerPayload", sku, ""));
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(PURCHASES, purchases);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(String packageName, String sku, String itemType, String developerPayload) {
        // Nothing can be bought here, so no buy screen is offered.
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_REFUSED);
        return answer;
    }

    private static String json(String key, String sku, String value) {
        try {
            return new JSONObject().put("productId", sku).put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
