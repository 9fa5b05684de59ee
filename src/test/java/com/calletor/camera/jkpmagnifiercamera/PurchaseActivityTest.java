/*
 * Tests PurchaseActivity against a billing service that the host hands out for every bind. The
 * activity queries the store off the main thread, so open polls the main looper until the loading
 * message is gone, then checks the button, the toasts and the message. Variants override
 * getPurchases or getSkuDetails to refuse, leave the item out or delay. They show how each kind of
 * failure ends in a toast, the error-loading message and a hidden button, while an owned item
 * shows the purchased state.
 */
package com.calletor.camera.jkpmagnifiercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.StandInBillingService;
import com.calletor.camera.jkpmagnifiercamera.activity.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    /**
     * The bind action declared unbindable in the last step of errorsAndPurchasedState.
     */
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /** Registers binder as the store's billing service for every bind. */
    static void registerStore(IBinder binder) {
        // Every later bindService to this component gets binder, until the host is reset.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "StandInBillingService"), binder);
    }

    /** Runs main-looper work until done holds: the store answers from a thread of its own. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms. Unlike the viewer's version it asserts nothing, so callers
        // check the state afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean loading(PurchaseActivity activity) {
        TextView message = (TextView) activity.findViewById(R.id.tv_purchase_message);
        // Counts as loading only while the message is visible and begins with the loading-data
        // text.
        return message.getVisibility() == View.VISIBLE
                && message.getText().toString().startsWith(activity.getString(R.string.PURCHASE_UI_STATE_LOADING_DATA));
    }

    /** Starts the screen with store registered (null: none) and waits for its answers. */
    static PurchaseActivity open(IBinder store) throws InterruptedException {
        // With null nothing is registered, and the bind gets no service.
        if (store != null) {
            registerStore(store);
        }
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        waitFor(() -> !loading(activity));
        return activity;
    }

    /** Loading, then the store's price on the button; a refused buy keeps it ready. */
    @Test
    public void showsPriceAndStaysReadyWhenBuyIsRefused() throws Exception {
        // The store holds its answer until the loading screen has been seen.
        final CountDownLatch seen = new CountDownLatch(1);
        registerStore(new StandInBillingService() {
            @Override
            public synchronized Bundle getPurchases(String packageName, String itemType) {
                try {
                    // getPurchases blocks on the latch for up to five seconds, so the loading
                    // state stays visible until it has been checked.
                    seen.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getPurchases(packageName, itemType);
            }
        });
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        Button button = (Button) activity.findViewById(R.id.btn_purchase);
        assertTrue(loading(activity));
        assertEquals(View.INVISIBLE, button.getVisibility());

        // Releasing the latch lets the query finish and the price arrive.
        seen.countDown();
        waitFor(() -> !loading(activity));
        assertEquals(View.VISIBLE, button.getVisibility());
        // The button shows the price the store reports for the item.
        assertEquals("USD 2.99", button.getText().toString());

        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A down and an up 50 ms apart at the same point make a click. The default store refuses
        // the buy, giving the error toast with the button and price unchanged.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(activity.getString(R.string.PURCHASE_UI_STATE_ERROR_PURCHASING), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("USD 2.99", button.getText().toString());
    }

    /** An owned item shows "purchased"; each failure shows its toast and the error message. */
    @Test
    public void errorsAndPurchasedState() throws Exception {
        // The store refuses the owned-items query.
        StandInBillingService queryRefused = new StandInBillingService() {
            @Override
            public synchronized Bundle getPurchases(String packageName, String itemType) {
                Bundle answer = new Bundle();
                answer.putInt(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_REFUSED);
                return answer;
            }
        };
        // The store does not list the item.
        StandInBillingService notListed = new StandInBillingService() {
            @Override
            public Bundle getSkuDetails(String packageName, String itemType, Bundle skus) {
                Bundle answer = new Bundle();
                answer.putStringArrayList(InAppBillingService.DETAILS, new ArrayList<String>());
                return answer;
            }
        };
        // No billing service registered (the host hands a null binder) comes first.
        assertError(null, R.string.PURCHASE_UI_STATE_ERROR_SETUP_IN_APP_BILLING);
        // Each failure is tried in its own new screen. The query refusal and the missing item each
        // give a different toast.
        assertError(queryRefused, R.string.PURCHASE_UI_STATE_ERROR_QUERY_INVENTORY);
        assertError(notListed, R.string.PURCHASE_UI_STATE_ERROR_GET_SKU_DETAIL);

        StandInBillingService owned = new StandInBillingService();
        owned.markOwned("inapp_professional");
        PurchaseActivity purchased = open(owned);
        // An owned item shows the finished-purchase message with the button hidden.
        assertEquals(purchased.getString(R.string.PURCHASE_UI_STATE_FINISHED_PURCHASE), message(purchased));
        assertEquals(View.INVISIBLE, purchased.findViewById(R.id.btn_purchase).getVisibility());

        // bindService refused by the host
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND_ACTION);
        assertError(null, R.string.PURCHASE_UI_STATE_ERROR_SETUP_IN_APP_BILLING);
    }

    /** The screen shows toast toastId and the error message, without the button. */
    static void assertError(IBinder store, int toastId) throws InterruptedException {
        PurchaseActivity activity = open(store);
        // The toast checked is the latest one, so each call relies on its own screen having shown
        // it.
        assertEquals(activity.getString(toastId), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.PURCHASE_UI_STATE_ERROR_LOADING_DATA), message(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_purchase).getVisibility());
    }

    static String message(PurchaseActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_purchase_message)).getText().toString();
    }
}
