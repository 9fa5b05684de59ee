/*
 * startSetup binds the service and, once connected, checks that in-app items are supported; only
 * after that do queryInventoryAsync and launchPurchaseFlow have a service to call. Each inventory
 * query runs on a new thread and posts its result through mainHandler. A purchase starts the
 * store's buy screen, and the flow ends when the activity passes its result to
 * handleActivityResult, which matches it by the saved request code and listener. Failures carry
 * either the service's own code or the helper's negative codes. dispose unbinds and drops any
 * pending purchase.
 */
package com.calletor.camera.jkpmagnifiercamera.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of the app store's in-app billing service. Results always reach the listeners
 * on the main thread.
 */
public class BillingHelper {

    /**
     * Called from the connection callback, or directly from startSetup when binding fails.
     */
    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    /**
     * inventory is null whenever result is a failure.
     */
    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /**
     * purchase is null on every failure and set only with a success result.
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    // The helper's own failure codes, kept apart from the service's response codes.
    static final int ERROR_SERVICE_UNAVAILABLE = -1001;
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_CANCELED = -1003;

    /**
     * The only item type used at setup and in queries; launchPurchaseFlow takes its item type from
     * the caller.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    String TAG = "BillingHelper";
    boolean debugLogging = false;

    Context context;
    /**
     * Tied to the main looper, so runnables posted from the query thread run on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    ServiceConnection serviceConnection;
    /**
     * True only after bindService has succeeded and until dispose runs; unbindService is called
     * only while this is true.
     */
    boolean bound = false;
    /**
     * Null before connection, after a disconnect or dispose, and when the binder lacks the billing
     * interface.
     */
    InAppBillingService service;

    // The purchase flow waiting for its activity result.
    int purchaseRequestCode;
    PurchaseFinishedListener purchaseListener;

    /**
     * base64PublicKey is the store's key for signed purchase data. This helper checks no
     * signatures (PurchaseActivity.verifyPurchase decides about a purchase), so it is not used.
     */
    public BillingHelper(Context context, String base64PublicKey) {
        // The application context outlives any activity, so holding it here does not keep the
        // caller alive.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Binds the store's billing service. The listener hears success once the service is connected
     * and supports in-app items, or failure when it cannot be bound or is unusable.
     */
    public void startSetup(final SetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Only a binder that carries the billing interface is usable.
                service = (binder == null) ? null
                        : (InAppBillingService) binder.queryLocalInterface(InAppBillingService.DESCRIPTOR);
                if (service == null) {
                    listener.onSetupFinished(new BillingResult(ERROR_SERVICE_UNAVAILABLE,
                            "Billing service unusable"));
                    return;
                }
                try {
                    // Any response other than RESULT_OK becomes the setup result's code unchanged.
                    int response = service.isBillingSupported(context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != InAppBillingService.RESULT_OK) {
                        listener.onSetupFinished(new BillingResult(response, "Billing not supported"));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResult(ERROR_SERVICE_UNAVAILABLE,
                            "Billing service failed during setup"));
                    return;
                }
                logDebug("Billing service connected");
                listener.onSetupFinished(new BillingResult(InAppBillingService.RESULT_OK, "Setup successful"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected");
                // Only the reference is dropped; the binding is kept, so if the system connects
                // again, onServiceConnected runs its checks once more.
                service = null;
            }
        };

        // The explicit package means only that app's service can match this action.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false, no connection callback will come, so the listener hears
        // of the failure at once, on the caller's thread.
        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onSetupFinished(new BillingResult(ERROR_SERVICE_UNAVAILABLE,
                    "Billing service unavailable"));
        }
    }

    /**
     * Asks the service, off the main thread, for what is owned and, when querySkuDetails, for the
     * details of skus. Call only after a successful setup.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final InventoryListener listener) {
        // The service is read once, on the calling thread, so a later disconnect does not change
        // which object the worker thread uses.
        final InAppBillingService queried = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced only when the query throws a
                // CodedBillingException.
                BillingResult result = new BillingResult(InAppBillingService.RESULT_OK, "Inventory query successful");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(queried, querySkuDetails, skus);
                } catch (CodedBillingException e) {
                    // inventory stays null here, so the listener gets the failure result and no
                    // inventory.
                    result = e.getInfo();
                }
                final BillingResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    Inventory queryInventory(InAppBillingService queried, boolean querySkuDetails, List<String> skus)
            throws CodedBillingException {
        Inventory inventory = new Inventory();
        String packageName = context.getPackageName();
        try {
            // Owned in-app items come back as JSON strings. Each one is parsed into a Purchase and
            // keyed by its sku, so a later entry with the same sku replaces an earlier one.
            Bundle owned = queried.getPurchases(packageName, ITEM_TYPE_INAPP);
            // A non-OK code ends the query with that code before the list is read.
            checkResponse(owned, "Owned items query failed");
            for (String json : owned.getStringArrayList(InAppBillingService.PURCHASES)) {
                Purchase purchase = new Purchase(json);
                inventory.purchaseMap.put(purchase.getSku(), purchase);
            }

            if (querySkuDetails) {
                Bundle request = new Bundle();
                // putStringArrayList needs an ArrayList, so skus is copied into one.
                request.putStringArrayList(InAppBillingService.SKUS, new ArrayList<String>(skus));
                Bundle details = queried.getSkuDetails(packageName, ITEM_TYPE_INAPP, request);
                checkResponse(details, "Item details query failed");
                for (String json : details.getStringArrayList(InAppBillingService.DETAILS)) {
                    SkuDetails skuDetails = new SkuDetails(json);
                    // Details are keyed by sku in the same way as purchases.
                    inventory.skuMap.put(skuDetails.sku, skuDetails);
                }
            }
        } catch (RemoteException e) {
            // Both kinds of failure become a CodedBillingException with one of the helper's own
            // codes; queryInventoryAsync turns it into the listener's result.
            throw new CodedBillingException(ERROR_SERVICE_UNAVAILABLE, "Billing service failed during query", e);
        } catch (JSONException e) {
            throw new CodedBillingException(ERROR_BAD_RESPONSE, "Unreadable answer from billing service", e);
        }
        logDebug("Inventory: " + inventory.purchaseMap.keySet() + " owned");
        return inventory;
    }

    void checkResponse(Bundle answer, String message) throws CodedBillingException {
        // Any code under RESPONSE_CODE other than RESULT_OK is thrown, together with the given
        // message.
        int response = answer.getInt(InAppBillingService.RESPONSE_CODE);
        if (response != InAppBillingService.RESULT_OK) {
            throw new CodedBillingException(response, message);
        }
    }

    /**
     * Asks the service for the buy screen of sku and starts it for requestCode. A refused request
     * reports failure to the listener at once; otherwise handleActivityResult finishes the flow.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   PurchaseFinishedListener listener, String payload) {
        try {
            // Runs on the caller's thread, and needs service to have been set by a successful
            // setup.
            Bundle answer = service.getBuyIntent(context.getPackageName(), sku, itemType, payload);
            int response = answer.getInt(InAppBillingService.RESPONSE_CODE);
            if (response != InAppBillingService.RESULT_OK) {
                logDebug("Buy request refused: " + response);
                listener.onPurchaseFinished(new BillingResult(response, "Purchase refused"), null);
                return;
            }
            // The buy screen arrives as a PendingIntent. Its IntentSender is started so that the
            // screen's result comes back to the activity under requestCode.
            PendingIntent buyIntent = answer.getParcelable(InAppBillingService.BUY_INTENT);
            // Saved before the screen starts, because handleActivityResult needs both values to
            // recognise the result.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // A failed start leaves no pending flow, so any later result for this request code is
            // ignored.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(ERROR_SERVICE_UNAVAILABLE,
                    "Buy screen could not be started"), null);
        }
    }

    /**
     * Finishes the purchase flow started for requestCode. Returns false when the result is not
     * that flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A null listener means no flow is waiting: either none was started, or the last one has
        // already finished.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener is called, so each flow finishes once and a repeated result
        // is ignored.
        purchaseListener = null;

        // Closing the screen without RESULT_OK, or with no data, counts as a cancel.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onPurchaseFinished(new BillingResult(ERROR_CANCELED, "Purchase canceled"), null);
            return true;
        }
        // A missing code defaults to ERROR_BAD_RESPONSE, so an answer without a code is a failure.
        int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, ERROR_BAD_RESPONSE);
        String purchaseData = data.getStringExtra(InAppBillingService.PURCHASE_DATA);
        if (response != InAppBillingService.RESULT_OK || purchaseData == null) {
            listener.onPurchaseFinished(new BillingResult(
                    response != InAppBillingService.RESULT_OK ? response : ERROR_BAD_RESPONSE, "Purchase failed"), null);
            return true;
        }
        try {
            // Unreadable JSON is reported as ERROR_BAD_RESPONSE instead of a purchase.
            Purchase purchase = new Purchase(purchaseData);
            listener.onPurchaseFinished(new BillingResult(InAppBillingService.RESULT_OK, "Purchase successful"), purchase);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "Unreadable purchase data"), null);
        }
        return true;
    }

    /** Unbinds the service; the helper is not used afterwards. */
    public void dispose() {
        if (bound) {
            // Unbinds only when bindService succeeded; because bound then becomes false, a second
            // dispose does nothing here.
            context.unbindService(serviceConnection);
            bound = false;
        }
        service = null;
        // A result that arrives after dispose finds no listener, and handleActivityResult returns
        // false.
        purchaseListener = null;
    }
}
