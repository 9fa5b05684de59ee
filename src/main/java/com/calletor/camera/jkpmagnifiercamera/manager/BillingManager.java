/*
 * Tracks whether the single PRO item is owned, in two asynchronous steps: checkBillingService
 * builds a BillingHelper from the activity and starts setup, and a successful setup sets setupDone
 * and runs queryPurchases, whose listener writes purchaseKnown and billingState. setActivity has
 * to come first, since the helper is built from the activity field. queryPurchases can be called
 * again later, and each answer overwrites the state. A failed setup or a failed query changes
 * nothing, so the fields keep whatever they last held.
 */
package com.calletor.camera.jkpmagnifiercamera.manager;

import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;
import com.calletor.camera.jkpmagnifiercamera.billing.BillingHelper;
import com.calletor.camera.jkpmagnifiercamera.billing.BillingResult;
import com.calletor.camera.jkpmagnifiercamera.billing.Inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's view of the PRO purchase: whether "inapp_professional" is owned.
 */
public class BillingManager {
    MainActivity activity;

    public BillingHelper iabHelper;
    /** 0 while not known to be owned, 4 when "inapp_professional" is owned. */
    public int billingState = 0;
    /** True once a query has answered. */
    public boolean purchaseKnown = false;
    /** Set by MainActivity when it queries again after the purchase screen with an answer known. */
    public boolean restored = false;

    // Queries wait for a successful setup.
    boolean setupDone = false;

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /** Binds the billing service, then asks whether the PRO item is owned. */
    public void checkBillingService() {
        iabHelper = new BillingHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        iabHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // Without billing the state stays 0, so the purchase item stays in the menu.
                if (!result.isSuccess() || iabHelper == null) return;

                // Set before the query, because queryPurchases returns at once while setupDone is
                // false.
                setupDone = true;
                queryPurchases();
            }
        });
    }

    /** Asks again whether the PRO item is owned; does nothing until setup has succeeded. */
    public void queryPurchases() {
        if (!setupDone || iabHelper == null) return;

        List<String> skus = new ArrayList<String>();
        skus.add("inapp_professional");
        iabHelper.queryInventoryAsync(false, skus, new BillingHelper.InventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                // A failed query keeps the last known state.
                if (result.isFailure()) return;

                purchaseKnown = true;
                // Worked out afresh on every answer, so a later query that no longer lists the
                // item brings the state back from 4 to 0.
                billingState = (inventory.getPurchase("inapp_professional") != null) ? 4 : 0;
            }
        });
    }
}
