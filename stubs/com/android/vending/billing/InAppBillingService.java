/*
 * STAND-IN. This is not the app store's real interface: the store app is outside this project.
 * It is the small billing service interface the app's BillingHelper binds to (action
 * "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending"), written
 * from what BillingHelper needs. StandInBillingService answers it in the Robolectric host.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The store's in-app billing service. Every Bundle answer carries RESPONSE_CODE; item details and
 * purchases travel as JSON strings ({"productId", "price"} and {"productId", "developerPayload"}).
 */
public interface InAppBillingService extends IInterface {
    /** The descriptor a binder of this service is found under with queryLocalInterface. */
    String DESCRIPTOR = "com.android.vending.billing.InAppBillingService";

    /**
     * As in the store's own billing API, 0 means success, but there 1 means the user cancelled,
     * not a refusal by the store.
     */
    int RESULT_OK = 0;
    /** The store declined the request. */
    int RESULT_REFUSED = 1;

    String RESPONSE_CODE = "RESPONSE_CODE";
    /** Request key of getSkuDetails: the product ids asked for. */
    String SKUS = "SKUS";
    /** Answer key of getSkuDetails: one JSON string per known item. */
    String DETAILS = "DETAILS";
    /** Answer key of getPurchases: one JSON string per owned item. */
    String PURCHASES = "PURCHASES";
    /** Answer key of getBuyIntent: the PendingIntent of the store's buy screen. */
    String BUY_INTENT = "BUY_INTENT";
    /** Result extra of the buy screen: the JSON string of the new purchase. */
    String PURCHASE_DATA = "PURCHASE_DATA";

    /** RESULT_OK when items of itemType ("inapp") can be bought by packageName. */
    int isBillingSupported(String packageName, String itemType) throws RemoteException;

    /** Details of the items listed under SKUS in skus, as DETAILS. */
    Bundle getSkuDetails(String packageName, String itemType, Bundle skus) throws RemoteException;

    /** The items packageName owns, as PURCHASES. */
    Bundle getPurchases(String packageName, String itemType) throws RemoteException;

    /** The buy screen for one item as BUY_INTENT, or a response code other than RESULT_OK. */
    Bundle getBuyIntent(String packageName, String sku, String itemType, String developerPayload)
            throws RemoteException;
}
