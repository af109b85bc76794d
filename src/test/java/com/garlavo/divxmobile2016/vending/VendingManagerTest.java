package com.garlavo.divxmobile2016.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.media.MediaScreens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


/**
 * VendingManager against the store stand-in (stubs/), bound the way IabHelper binds the store's
 * billing service. The account owns nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class VendingManagerTest {

    private static final String PREMIUM = VendingManager.Product.PREMIUM_UPGRADE;
    /** the developer payload VendingManager sends with the premium purchase */
    private static final String PAYLOAD = "61323CC4-5DDE-402F-B43B-09185E75845E";

    private Application mApp;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        MediaScreens.installStore();
        mActivity = Robolectric.setupActivity(Activity.class);
        // The purchase flow starts the buy screen's intent sender from this activity, which is why
        // the first purchase test finds the request on this activity's shadow.
        DivXMobileApp.getInstance().setCurrentActivity(mActivity);
    }

    @Test
    public void hasPurchaseBeforeSetupAnswersNotOwnedFromStore() throws Exception {
        assertFalse(hasPurchase());
        assertFalse(VendingManager.getInstance().canDisableAds());
    }

    @Test
    public void purchaseFlowEndsUnpaidWithFailureCallback() throws Exception {
        assertFalse(hasPurchase()); // sets the helper up, as the settings row does before offering the purchase
        Outcome outcome = purchase();
        ShadowActivity.IntentSenderRequest request = shadowOf(mActivity).getLastIntentSenderRequest();
        assertNotNull("the store's buy screen was started", request);
        // success stays null until a callback runs, so null here shows VendingManager waits for
        // the buy screen's result before answering.
        assertNull("no answer before the buy screen ends", outcome.success);

        // Sending the PendingIntent makes Robolectric queue a start of BuyActivity on the
        // application, where getNextStartedActivity picks it up.
        request.send();
        Intent buyIntent = shadowOf(mApp).getNextStartedActivity();
        // setup() runs BuyActivity.onCreate, which sets RESULT_CANCELED with RESPONSE_CODE 1 and
        // finishes at once.
        Activity buyScreen = Robolectric.buildActivity(InAppBillingService.BuyActivity.class, buyIntent).setup().get();
        // The buy screen's result goes back under the recorded request code, as the activity would
        // forward it; true means VendingManager took the result as its own.
        assertTrue(VendingManager.getInstance().onActivityResult(request.requestCode,
                shadowOf(buyScreen).getResultCode(), shadowOf(buyScreen).getResultIntent()));

        // FALSE rather than null: onFailure ran for the cancelled purchase and nothing was
        // unlocked.
        assertEquals(Boolean.FALSE, outcome.success);
        assertFalse(VendingManager.getInstance().canDisableAds());
    }

    /** A paid answer of the buy screen (given here by the test) must be signed by the app's key. */
    @Test
    public void paidResultReportsSuccessOnlyWhenItsSignatureHolds() throws Exception {
        assertFalse(hasPurchase());
        // Built once and used for both attempts, so the two results differ only in the signature
        // extra.
        String data = new JSONObject().put("productId", PREMIUM).put("developerPayload", PAYLOAD).toString();

        Outcome signed = purchase();
        // Handed to onActivityResult directly, with no buy screen started; RESPONSE_CODE 0 is the
        // store's OK code, so only the signature can turn this result down.
        VendingManager.getInstance().onActivityResult(10001, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        // Even with RESULT_OK, response 0 and matching purchase data, onFailure runs when the
        // signature does not verify.
        assertEquals("no key verifies a signature", Boolean.FALSE, signed.success);
        assertFalse(VendingManager.getInstance().canDisableAds());

        // A new Outcome per flow, so the next assertion sees only the callback of this second
        // flow.
        Outcome unsigned = purchase();
        VendingManager.getInstance().onActivityResult(10001, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data));
        assertEquals("an unsigned purchase is not accepted", Boolean.FALSE, unsigned.success);
        assertFalse(VendingManager.getInstance().canDisableAds());
    }

    private static class Outcome {
        /**
         * Boxed so that null means no callback yet, TRUE means onSuccess and FALSE means
         * onFailure.
         */
        Boolean success;
    }

    private Outcome purchase() {
        final Outcome outcome = new Outcome();
        VendingManager.getInstance().purchaseProduct(PREMIUM, new VendingManager.ProcuctPurchaseResultCallback() {
            @Override
            public void onSuccess() {
                outcome.success = true;
            }

            @Override
            public void onFailure(int code, String message) {
                outcome.success = false;
            }
        });
        return outcome;
    }

    /** Asks VendingManager and waits for its answer (the store is queried on a worker thread). */
    private boolean hasPurchase() throws InterruptedException {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals but must hand a value back.
        final Boolean[] answer = new Boolean[1];
        VendingManager.getInstance().hasPurchase(PREMIUM, new VendingManager.ProductQueryResultCallback() {
            @Override
            public void onResult(boolean hasPurchase) {
                answer[0] = hasPurchase;
            }

            @Override
            public void onError(int code, String message) {
                // An error never becomes an answer: if this throws off the test thread, the loop
                // below runs out and assertNotNull fails instead.
                throw new AssertionError(message);
            }
        });
        // At most 500 rounds of 10 ms, about 5 seconds: idle() runs whatever has been posted to
        // the main looper, and the sleep gives the worker thread time to query the store.
        for (int i = 0; answer[0] == null && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("hasPurchase answered", answer[0]);
        // Unboxing is safe here because the line above has checked the answer is not null.
        return answer[0];
    }
}
