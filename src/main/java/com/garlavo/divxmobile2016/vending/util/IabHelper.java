/*
 * Talks to the store's in-app billing service over a bound AIDL interface. startSetup must succeed
 * first: it binds the service and sets mSetupDone only when in-app billing is supported.
 * queryInventoryAsync and launchPurchaseFlow then share one async slot guarded by flagStartAsync
 * and flagEndAsync. The inventory query runs on its own thread and posts to the main thread, while
 * the purchase flow holds the slot until handleActivityResult reads the activity result. Every
 * purchase goes through verifyPurchase, and disposeWhenFinished unbinds now or waits until the
 * slot is freed.
 */
package com.garlavo.divxmobile2016.vending.util;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API v3) helper: binds the store's billing service, checks that it supports
 * in-app items, queries the owned items, runs the purchase flow and reads its activity result.
 * Every purchase the store signs is checked against the app's public key; one whose signature
 * does not verify (or when the key can't be read) is not accepted.
 * One async operation at a time; results come back on the main thread.
 */
public class IabHelper
{
    /**
     * Response codes read from the store's bundles and intents; 0 is the only success value tested
     * anywhere.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own failure codes are negative and are reported through IabResult like the
     * store's codes.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final String TAG = IabHelper.class.getSimpleName();
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so inventory results posted from the worker thread reach the
     * listener on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mDebugLog;
    private boolean mSetupDone;
    private boolean mDisposed;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then disposes.
     */
    private boolean mDisposeAfterAsync;
    /**
     * mAsyncInProgress and mAsyncOperation change only under the helper's lock; mAsyncOperation
     * names the running operation for the exception message.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";

    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * Set together by a successful launchPurchaseFlow and consumed by handleActivityResult; a null
     * listener means no purchase is waiting for its result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Thrown when an async operation is started while another one is still running. */
    public static class IabAsyncInProgressException extends Exception
    {
        public IabAsyncInProgressException(String message)
        {
            super(message);
        }
    }

    private static class IabException extends Exception
    {
        /**
         * Carries the code and message out of queryInventory, so the worker thread can hand them
         * to the listener unchanged.
         */
        final IabResult mResult;

        IabException(int response, String message)
        {
            super(message);
            mResult = new IabResult(response, message);
        }
    }

    public IabHelper(Context context, String base64PublicKey)
    {
        // Only the application context is kept, so an activity passed in is not held by the
        // helper; binding and package queries use it.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    /** Binds the store's billing service and checks that it sells in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // Setup may run only once per helper: a disposed helper and a second call both throw
        // IllegalStateException.
        checkNotDisposed();
        if (mSetupDone)
        {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // A connection that completes after dispose is ignored, and the listener is not
                // called.
                if (mDisposed)
                {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try
                {
                    // A null interface counts as billing unavailable. Otherwise the service must
                    // answer 0 for in-app items at API version 3, or setup stays undone and later
                    // calls fail in checkSetupDone.
                    int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support.");
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                if (listener != null)
                {
                    listener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                logDebug("Billing service disconnected.");
                // Only the interface is cleared; the connection stays registered and mSetupDone is
                // unchanged.
                mService = null;
            }
        };

        // The intent is pinned to the store's package, and binding is tried only when some service
        // answers it; if either step fails, the listener gets BILLING_UNAVAILABLE at once, on the
        // calling thread.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                && mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            return;
        }
        // Cleared so that dispose does not unbind a connection that was never bound.
        mServiceConn = null;
        if (listener != null)
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Disposes now, or when the running async operation ends. */
    public void disposeWhenFinished()
    {
        // The check and the flag use the same lock as flagEndAsync. An operation ending at the
        // same time either sees the flag, or has already cleared mAsyncInProgress, in which case
        // this call disposes directly.
        synchronized (this)
        {
            if (mAsyncInProgress)
            {
                logDebug("Will dispose after async operation finishes.");
                mDisposeAfterAsync = true;
                return;
            }
        }
        dispose();
    }

    /**
     * Unbinds only when a connection was made, then marks the helper disposed, so startSetup,
     * queryInventoryAsync and launchPurchaseFlow throw IllegalStateException afterwards.
     */
    private void dispose()
    {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null)
        {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** Queries the owned items and the store's details of them (needs the network). */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        queryInventoryAsync(true, listener);
    }

    /**
     * The checks run on the calling thread and throw there. The query itself runs on a new thread,
     * and the slot is freed before the result is posted, so the listener may start the next
     * operation.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException
    {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable()
        {
            public void run()
            {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try
                {
                    inv = queryInventory(querySkuDetails);
                }
                catch (IabException e)
                {
                    result = e.mResult;
                }
                flagEndAsync();

                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                // If disposal was deferred to this operation, flagEndAsync has already disposed by
                // now and the listener is skipped.
                if (!mDisposed && listener != null)
                {
                    mHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            listener.onQueryInventoryFinished(finalResult, finalInv);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads owned items page by page, starting with a null continuation token and stopping when
     * the store returns an empty or missing one, then optionally fetches store details for the
     * owned ids. Runs on the worker thread and turns every failure into IabException.
     */
    private Inventory queryInventory(boolean querySkuDetails) throws IabException
    {
        try
        {
            Inventory inv = new Inventory();
            ArrayList<String> owned = new ArrayList<>();
            boolean verificationFailed = false;
            String continueToken = null;
            do
            {
                Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(ownedItems);
                if (response != BILLING_RESPONSE_RESULT_OK)
                {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are matched by index, so a missing list or a length mismatch
                // rejects the whole response.
                if (dataList == null || signatureList == null || dataList.size() != signatureList.size())
                {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < dataList.size(); i++)
                {
                    if (verifyPurchase(dataList.get(i), signatureList.get(i)))
                    {
                        Purchase purchase = new Purchase(dataList.get(i));
                        inv.addPurchase(purchase);
                        owned.add(purchase.getSku());
                    }
                    else
                    {
                        Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + dataList.get(i));
                        // An item that fails verification is left out, and the whole query still
                        // fails after every page is read, so no partial inventory reaches the
                        // listener.
                        verificationFailed = true;
                    }
                }
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            }
            while (!TextUtils.isEmpty(continueToken));

            if (verificationFailed)
            {
                throw new IabException(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying owned items).");
            }
            // Details are asked for only the verified owned ids; when there are none, or details
            // were not wanted, the inventory holds purchases only.
            if (querySkuDetails && !owned.isEmpty())
            {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", owned);
                Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                int response = getResponseCode(details);
                if (response != BILLING_RESPONSE_RESULT_OK || details.getStringArrayList("DETAILS_LIST") == null)
                {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
                for (String json : details.getStringArrayList("DETAILS_LIST"))
                {
                    // Each details entry is stored whole as JSON, keyed by its productId field; an
                    // entry without that field fails the query with IABHELPER_BAD_RESPONSE.
                    inv.addSkuDetails(new JSONObject(json).getString("productId"), json);
                }
            }
            return inv;
        }
        catch (RemoteException e)
        {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        }
        catch (JSONException e)
        {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * Asks the store for the buy screen of sku and starts it for requestCode; the result comes to
     * handleActivityResult, which tells listener. extraData is the developer payload the store
     * keeps with the purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException
    {
        // The async slot is taken before the store is asked. On success it stays taken until
        // handleActivityResult frees it, so a queryInventoryAsync call in between throws
        // IabAsyncInProgressException.
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try
        {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the buy screen starts, so handleActivityResult can match the
                // request code and find the listener.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        }
        catch (IntentSender.SendIntentException e)
        {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        catch (RemoteException e)
        {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        catch (RuntimeException e)
        {
            flagEndAsync(); // e.g. no activity to start the buy screen from: the caller gets the exception
            throw e;
        }
        // Every failure that is not a RuntimeException frees the slot and reaches the listener at
        // once, on the calling thread, with a null purchase; for example, a store code such as 7
        // from getBuyIntent gives "Unable to buy item (response: 7)".
        flagEndAsync();
        if (listener != null)
        {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Reads the result of the buy screen. Returns false when requestCode is not the purchase
     * flow's, so the caller handles it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != mRequestCode || mPurchaseListener == null)
        {
            return false;
        }
        // The listener is taken and cleared before flagEndAsync because a deferred dispose there
        // clears mPurchaseListener; the taken copy is still told the result. A repeated result for
        // the same code returns false.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A null intent reads as IABHELPER_BAD_RESPONSE, which with RESULT_OK falls to the
        // "Problem purchasing item" branch; extras without RESPONSE_CODE read as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
        {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try
            {
                // A missing purchase data string or a missing signature counts as a failed
                // verification, not as a parse error.
                if (purchaseData != null && verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")))
                {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
                else
                {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                }
            }
            catch (JSONException e)
            {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            result = new IabResult(response, "Problem purchasing item.");
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        else
        {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * A purchase counts only when its signature verifies (SHA1withRSA) against the app's public
     * key; an empty or missing signature, or a key that can't be read, verifies nothing.
     */
    private boolean verifyPurchase(String signedData, String signature)
    {
        // Checked first, so an empty signature fails without touching the key.
        if (TextUtils.isEmpty(signature))
        {
            return false;
        }
        try
        {
            // The key is decoded from Base64 as an X.509 public key on every call; a malformed key
            // or signature throws, and the catch turns that into false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes checked are the UTF-8 JSON string exactly as received, so it must not be
            // reformatted before verification.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * A missing bundle or a missing code reads as 0. A Number of any type, for example Long 5,
     * gives its int value, and any other type gives IABHELPER_BAD_RESPONSE.
     */
    private static int getResponseCode(Bundle bundle)
    {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null)
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private void checkNotDisposed()
    {
        if (mDisposed)
        {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation)
    {
        if (!mSetupDone)
        {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized so two threads cannot both pass the check; the second caller gets
     * IabAsyncInProgressException naming the running operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException
    {
        if (mAsyncInProgress)
        {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * dispose runs after the lock is released, and only when disposeWhenFinished asked for it
     * while the operation ran.
     */
    private void flagEndAsync()
    {
        synchronized (this)
        {
            logDebug("Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
            if (!mDisposeAfterAsync)
            {
                return;
            }
        }
        dispose();
    }

    private void logDebug(String msg)
    {
        if (mDebugLog)
        {
            Log.d(TAG, msg);
        }
    }
}
