/*
 * Runs a one-product in-app purchase screen for the "inapp_professional" item. onCreate shows the
 * loading state and starts BillingHelper setup; on success it queries the inventory, whose
 * listener stops the dot animation, stores the price and ownership and picks a display state.
 * Releasing the purchase button launches the purchase flow, and its result returns through
 * onActivityResult to the helper and then to purchaseListener. Every outcome passes through
 * updateState, which maps event codes onto four display states, and uiState also tells
 * loadingRunnable when to stop. onDestroy disposes the helper and nulls it, which is why each
 * callback checks billingHelper first.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calletor.camera.jkpmagnifiercamera.R;
import com.calletor.camera.jkpmagnifiercamera.billing.BillingHelper;
import com.calletor.camera.jkpmagnifiercamera.billing.BillingResult;
import com.calletor.camera.jkpmagnifiercamera.billing.Inventory;
import com.calletor.camera.jkpmagnifiercamera.billing.Purchase;
import com.calletor.camera.jkpmagnifiercamera.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends Activity {

    BillingHelper billingHelper;
    Button purchaseButton;
    TextView messageView;

    String TAG = "PurchaseActivity";
    /**
     * Only display states 0 to 3 are ever stored here; codes 4 to 9 passed to updateState are
     * folded into 2 or 3.
     */
    int uiState = 0;
    boolean purchased = false;
    /**
     * Shown on the button in state 3; replaced with the store-formatted price once the inventory
     * query returns SKU details.
     */
    String price = "USD 1.99";
    /**
     * Cycles 1, 2, 3, 4, 0 on successive ticks, choosing how many dots trail the loading text.
     */
    int loadingDots = 0;

    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * views.
     */
    Handler handler = new Handler();
    private Runnable loadingRunnable = new Runnable() {
        @Override
        public void run() {
            // only animate while still loading
            if (uiState != 0) {
                return;
            }
            String dotsText = "";
            // Incrementing before the wrap means 4 becomes 5 and then 0, so the fifth tick shows
            // the bare loading text.
            loadingDots++;
            if(loadingDots > 4) {
                loadingDots = 0;
            }
            switch(loadingDots) {
                case 0:
                    dotsText = "";
                    break;
                case 1:
                    dotsText = " .";
                    break;
                case 2:
                    dotsText = " . .";
                    break;
                case 3:
                    dotsText = " . . .";
                    break;
                case 4:
                    dotsText = " . . . .";
                    break;
                default:
                    loadingDots = 0;
                    break;
            }
            messageView.setText(getString(R.string.PURCHASE_UI_STATE_LOADING_DATA) + dotsText);
            // Reschedules itself every 300 ms; the chain ends when uiState leaves 0 or when the
            // callbacks are removed.
            handler.postDelayed(loadingRunnable, 300);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        initViews();
        // initViews must run first because updateState writes to messageView and purchaseButton.
        updateState(0);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        billingHelper = new BillingHelper(this, base64EncodedPublicKey);
        billingHelper.enableDebugLogging(false);

        BillingHelper.SetupFinishedListener setupFinishedListener = new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // Setup failure becomes code 4, error display state 2; the pending dot tick then
                // sees uiState 2 and stops on its own.
                if (!result.isSuccess()) {
                    updateState(4);
                    return;
                }

                // Setup may finish after onDestroy has disposed and nulled the helper; returning
                // here avoids using it.
                if (billingHelper == null) return;

                List<String> inventorySkuList = new ArrayList<String>();
                inventorySkuList.add("inapp_professional");
                // The query result arrives in inventoryListener, not here.
                billingHelper.queryInventoryAsync(true, inventorySkuList, inventoryListener);
            }
        };

        billingHelper.startSetup(setupFinishedListener);

        // show loading dots
        handler.postDelayed(loadingRunnable, 300);
    }

    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

            // Removed before any branch so no further tick can overwrite the message that
            // updateState is about to set, even on failure.
            handler.removeCallbacks(loadingRunnable);

            if (billingHelper == null) return;

            if (result.isFailure()) {
                updateState(5);
            } else {
                // Without SKU details the screen goes to code 6, error state 2, and price is left
                // unchanged.
                SkuDetails skuDetails = inventory.getSkuDetails("inapp_professional");
                if(skuDetails != null) {
                    price = skuDetails.getPrice();

                    Purchase professionalPurchase = inventory.getPurchase("inapp_professional");
                    // Ownership needs both a purchase record and verifyPurchase; owned goes to
                    // state 1, which hides the button, and not owned to state 3, which shows it
                    // with the price.
                    purchased = (professionalPurchase != null && verifyPurchase(professionalPurchase));

                    if (purchased) {
                        updateState(1);
                    } else {
                        updateState(3);
                    }
                }
                else {
                    updateState(6);
                }
            }
        }
    };

    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (billingHelper == null) return;

            // Failures keep the user on the buy screen: codes 8 and 9 both map to state 3 with a
            // toast, and a successful purchase of any other SKU is also treated as code 8.
            if (result.isFailure()) {
                updateState(8);
            } else if (!verifyPurchase(purchase)) {
                updateState(9);
            } else if (purchase.getSku().equals("inapp_professional")) {
                purchased = true;
                updateState(1);
            } else {
                updateState(8);
            }
        }
    };

    public void onInappProfessionalButtonClicked(View view) {
        // callback for "purchase" button
        String payload = "";
        // The result comes back to onActivityResult with request code 10001 and is handed to the
        // helper, which delivers the outcome to purchaseListener; the empty payload is what
        // verifyPurchase later reads.
        billingHelper.launchPurchaseFlow(this, "inapp_professional", "inapp", 10001, purchaseListener, payload);
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy() {
        // Stops the dot animation before teardown so no tick touches the views after the activity
        // is destroyed.
        handler.removeCallbacks(loadingRunnable);
        if (billingHelper != null) {
            billingHelper.dispose();
            // Nulling the field is what makes the early returns in the listeners take effect for
            // late callbacks.
            billingHelper = null;
        }
        super.onDestroy();
    }

    // Pass on the activity result to the helper for handling
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();  // Always call the superclass method first
    }

    @Override
    protected void onRestart() {
        super.onRestart();  // Always call the superclass method first
    }

    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    protected void onPause() {
        super.onPause();  // Always call the superclass method first
    }

    @Override
    protected void onStop() {
        super.onStop();  // Always call the superclass method first
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen with finish, whatever state the purchase is in.
        finish();
    }

    boolean verifyPurchase(Purchase purchase) {
        // The developer payload is read but not checked; every purchase is accepted.
        purchase.getDeveloperPayload();
        return true;
    }

    /** Binds the views and the touch handling of the purchase button. */
    private void initViews() {
        purchaseButton = findViewById(R.id.btn_purchase);
        messageView = findViewById(R.id.tv_purchase_message);

        // A touch listener rather than a click listener, so the button can swap its pressed and
        // normal drawables itself.
        purchaseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return onButtonTouch(view, event);
            }
        });
    }

    /**
     * Down shows the pressed drawable; up restores the normal one and starts the purchase flow.
     * Other actions are ignored, and returning false leaves the event unconsumed so the view's own
     * touch handling still runs.
     */
    public boolean onButtonTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                purchaseButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btn_purchase_press));
                break;
            case MotionEvent.ACTION_UP:
                purchaseButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btn_purchase_normal));
                onInappProfessionalButtonClicked(view);
                break;
            default:
                break;
        }

        return false;
    }

    // States: 0 loading, 1 purchased, 2 error loading data, 3 ready to buy; 4-9 are errors mapped onto 2 or 3.
    public void updateState(int newUIState) {
        // The first switch turns the event code into a display state; for example updateState(5)
        // stores 2 and shows the inventory error toast, and the second switch then draws the red
        // error text. Unknown codes leave uiState as it was and just redraw it.
        switch (newUIState) {
            case 0:
                uiState = newUIState;
                break;
            case 1:
                uiState = newUIState;
                break;
            case 2:
                uiState = newUIState;
                break;
            case 3:
                uiState = newUIState;
                break;
            case 4:
                uiState = 2;
                Toast.makeText(this, this.getString(R.string.PURCHASE_UI_STATE_ERROR_SETUP_IN_APP_BILLING),  Toast.LENGTH_LONG).show();
                break;
            case 5:
                uiState = 2;
                Toast.makeText(this, this.getString(R.string.PURCHASE_UI_STATE_ERROR_QUERY_INVENTORY),  Toast.LENGTH_LONG).show();
                break;
            case 6:
                uiState = 2;
                Toast.makeText(this, this.getString(R.string.PURCHASE_UI_STATE_ERROR_GET_SKU_DETAIL),  Toast.LENGTH_LONG).show();
                break;
            case 7:
                uiState = 3;
                Toast.makeText(this, this.getString(R.string.PURCHASE_UI_STATE_ERROR_SUBS_NOT_SUPPORTED),  Toast.LENGTH_LONG).show();
                break;
            case 8:
                uiState = 3;
                Toast.makeText(this, this.getString(R.string.PURCHASE_UI_STATE_ERROR_PURCHASING),  Toast.LENGTH_LONG).show();
                break;
            case 9:
                uiState = 3;
                Toast.makeText(this, this.getString(R.string.PURCHASE_UI_STATE_ERROR_PURCHASING_AUTH),  Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

        // After each redraw exactly one of messageView and purchaseButton is visible: states 0 to
        // 2 show the message, state 3 shows the button.
        switch (uiState) {
            case 0:
                messageView.setTextColor(Color.parseColor("#ff4500")); //OrangeRed
                messageView.setText(this.getString(R.string.PURCHASE_UI_STATE_LOADING_DATA));
                messageView.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.INVISIBLE);
                break;
            case 1:
                messageView.setTextColor(Color.parseColor("#3cb371")); //MediumSeaGreen
                messageView.setText(this.getString(R.string.PURCHASE_UI_STATE_FINISHED_PURCHASE));
                messageView.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.INVISIBLE);
                break;
            case 2:
                messageView.setTextColor(Color.parseColor("#ff0000")); //Red
                messageView.setText(this.getString(R.string.PURCHASE_UI_STATE_ERROR_LOADING_DATA));
                messageView.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.INVISIBLE);
                break;
            case 3:
                purchaseButton.setText(price);
                messageView.setVisibility(View.INVISIBLE);
                purchaseButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;

        }
    }
}
