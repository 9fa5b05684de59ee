/*
 * Checks the purchase entry of the main screen's option menu against a test store registered
 * through PurchaseActivityTest.registerStore. The activity's purchaseManager answers
 * asynchronously, so the test waits on its fields with waitFor before asserting. It taps the menu
 * through tapPurchase three times: with no network, then online, where the purchase screen is
 * started for a result, and last after the store marks the item owned, when the return from that
 * screen must query again and hide the item.
 */
package com.calletor.camera.jkpmagnifiercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.android.vending.billing.StandInBillingService;
import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;
import com.calletor.camera.jkpmagnifiercamera.activity.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBillingTest {

    /** Opens the option menu and taps its purchase item when it is shown; returns the item. */
    static MenuItem tapPurchase(MainActivity main) {
        // The popup is created by this click, so the latest popup menu is this one.
        main.findViewById(R.id.btn_option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(R.id.menu_purchase);
        // A hidden item comes back without a click, so the caller can assert on its visibility.
        if (item.isVisible()) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        return item;
    }

    /** From the main screen, the menu item opens the purchase screen until the item is owned. */
    @Test
    public void purchaseMenuUntilOwned() throws Exception {
        TestHost.setUp();
        StandInBillingService store = new StandInBillingService();
        PurchaseActivityTest.registerStore(store);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first answer comes after setup; without waiting, billingState would read 0 whatever
        // the store held.
        PurchaseActivityTest.waitFor(() -> main.purchaseManager.purchaseKnown);
        assertEquals(0, main.purchaseManager.billingState);

        // No network: a message instead of the screen.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the real network can be restored below.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(tapPurchase(main).isVisible());
        assertEquals(main.getString(R.string.purchase_networkNeedEnable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        tapPurchase(main);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(103, request.requestCode);
        assertEquals(PurchaseActivity.class.getName(), request.intent.getComponent().getClassName());

        // Bought meanwhile: the return asks the store again and the menu hides the item.
        store.markOwned("inapp_professional");
        // Even a cancelled result makes the activity query again, so the new ownership is picked
        // up.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        PurchaseActivityTest.waitFor(() -> main.purchaseManager.billingState == 4);
        assertFalse(tapPurchase(main).isVisible());
    }
}
