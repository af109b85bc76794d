/*
 * Wraps an IabHelper in a lazily created singleton that tells callers whether a product was bought
 * and launches purchase flows. Setup runs asynchronously: startSetup binds the helper, registers a
 * receiver for purchase-update broadcasts, marks the manager ready and queries inventory, which
 * fills a per-product cache of payload-verified purchases. hasPurchase answers from that cache
 * first and only falls back to an inventory query, running setup first when not ready.
 * purchaseProduct stores true in the cache on a matching success, and canDisableAds reads only the
 * cache. dispose unregisters the receiver and drops the helper, and the next startSetup recreates
 * it.
 */
package com.garlavo.divxmobile2016.vending;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.util.Connectivity;
import com.garlavo.divxmobile2016.vending.util.IabBroadcastReceiver;
import com.garlavo.divxmobile2016.vending.util.IabHelper;
import com.garlavo.divxmobile2016.vending.util.IabResult;
import com.garlavo.divxmobile2016.vending.util.Inventory;
import com.garlavo.divxmobile2016.vending.util.Purchase;

import java.util.HashMap;

/**
 * Receives purchase-update broadcasts through receivedBroadcast, which only logs, so the cache
 * changes only through setup, hasPurchase and purchaseProduct.
 */
public class VendingManager implements IabBroadcastReceiver.IabBroadcastListener
{

    private static final String TAG                  = VendingManager.class.getSimpleName();

    /**
     * Request code given to launchPurchaseFlow; onActivityResult forwards every result to the
     * helper without checking the code here.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    /**
     * Key handed to every IabHelper this class builds, both in the constructor and when startSetup
     * rebuilds a helper after dispose.
     */
    private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Payload sent with every purchase flow and stored in the premium Sku; verifyDeveloperPayload
     * counts a purchase only when its payload equals the one registered for its sku.
     */
    private static final String PREMIUM_UPGRADE_PAYLOAD = "61323CC4-5DDE-402F-B43B-09185E75845E";

    /**
     * Volatile so the unlocked first read in getInstance sees a fully built instance.
     */
    private static volatile VendingManager mInstance = null;

    private IabHelper mIabHelper;
    private IabBroadcastReceiver mBroadcastReceiver;

    /**
     * True only after a successful setup; dispose clears it so the next startSetup runs the whole
     * setup again.
     */
    private boolean mIsReady       = false;
    private boolean mPurchaseInProgress;
    /**
     * Set and cleared only by hasPurchase, so it blocks overlapping hasPurchase calls but not the
     * inventory query started by startSetup.
     */
    private boolean mInventoryQueryInProgress;

    /**
     * Keyed by product id; addSku with an existing id replaces the earlier Sku.
     */
    private HashMap<String, Sku> mSkuMap        = new HashMap<>();
    /**
     * Maps product id to a verified purchase flag; a missing key means unknown, while false may
     * also come from a failed query.
     */
    private volatile HashMap<String, Boolean> mPurchaseCache = new HashMap<>();

    /**
     * Double-checked locking: the volatile field is read once into a local on the fast path, and
     * read again under the class lock so only one thread constructs the instance.
     */
    public static VendingManager getInstance()
    {
        VendingManager instance = mInstance;
        if (instance == null)
        {
            synchronized (VendingManager.class)
            {
                instance = mInstance;
                if (instance == null)
                {
                    mInstance = instance = new VendingManager();
                }
            }
        }
        return instance;
    }

    /**
     * Throws if an instance already exists, so only getInstance may create it; the helper built
     * here is not usable until startSetup completes.
     */
    private VendingManager()
    {
        if (mInstance != null)
        {
            throw new IllegalStateException("Instance is already initialized.");
        }

        mIabHelper = new IabHelper(DivXMobileApp.getContext(), base64EncodedPublicKey);
        mIabHelper.enableDebugLogging(false);
        addSku(new Sku(Product.PREMIUM_UPGRADE, PREMIUM_UPGRADE_PAYLOAD));
    }

    public void dispose()
    {
        Log.d(TAG, "dispose() called.");

        // Unregistering can throw, so the exception is logged and swallowed to make sure the
        // helper is still released below.
        try
        {
            if (mBroadcastReceiver != null)
            {
                DivXMobileApp.getContext().unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "dispose: caught exception: ", e);
        }

        Log.d(TAG, "destroying helper");
        if (mIabHelper != null)
        {
            mIabHelper.disposeWhenFinished();
            mIabHelper = null;
        }
        // Cleared so that a later hasPurchase routes through startSetup instead of using the
        // released helper.
        mIsReady = false;
    }

    public void addSku( Sku sku )
    {
        Log.d(TAG, "addSku() called with: sku = [" + sku + "]");
        mSkuMap.put(sku.getProductId(), sku);
    }

    public void startSetup()
    {
        startSetup(null);
    }

    /** then, when given, also gets the result of the inventory query that follows the setup. */
    private void startSetup(final IabHelper.QueryInventoryFinishedListener then)
    {
        // Rebuilds the helper when dispose has dropped it, with the same key and logging setting
        // as the constructor.
        if (mIabHelper == null)
        {
            mIabHelper = new IabHelper(DivXMobileApp.getContext(), base64EncodedPublicKey);
            mIabHelper.enableDebugLogging(false);
        }

        Log.d(TAG, "startSetup() called");

        // Returns without calling then; hasPurchase passes a listener only when mIsReady is false,
        // so that path never reaches this return.
        if (mIsReady)
        {
            Log.d(TAG, "IAB has already been initialized, ignoring...");
            return;
        }

        Log.d(TAG, "starting IAB setup...");

        try
        {
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                    // On failure then gets the result with a null inventory, and mIsReady stays
                    // false so the next call retries setup.
                    if (!result.isSuccess())
                    {
                        Log.d(TAG, "setup failed: " + result.getMessage());
                        if (then != null) then.onQueryInventoryFinished(result, null);
                        return;
                    }

                    // Dispose may run while setup is pending; in that case nothing is registered
                    // and then is not called.
                    if (mIabHelper == null)
                    {
                        return;
                    }

                    mBroadcastReceiver = new IabBroadcastReceiver(VendingManager.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    DivXMobileApp.getContext().registerReceiver(mBroadcastReceiver, broadcastFilter);

                    // Set after the receiver is registered and before the query, so a hasPurchase
                    // call arriving now queries directly instead of repeating setup.
                    mIsReady = true;

                    Log.d(TAG, "setup complete, querying inventory...");
                    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
                    {
                        public void onQueryInventoryFinished(IabResult result, Inventory inv)
                        {
                            Log.d(TAG, "onQueryInventoryFinished() called with: result = [" + result + "], inv = [" + inv + "]");
                            // Runs before the dispose and failure checks, so the caller hears of
                            // every outcome, including a failed query, before the cache is
                            // touched.
                            if (then != null) then.onQueryInventoryFinished(result, inv);

                            // Have we been disposed of in the meantime? If so, quit.
                            if (mIabHelper == null)
                            {
                                Log.d(TAG, "mIabHelper is null, was instance disposed?");
                                return;
                            }

                            if (result.isFailure())
                            {
                                Log.d(TAG, "query inventory failed: " + result);
                                return;
                            }

                            Log.d(TAG, "query inventory completed successfully, validating products");

                            // Refreshes every registered product, not only the one a caller asked
                            // about; a product missing from the inventory or carrying another
                            // payload is cached as false.
                            for (String productId : mSkuMap.keySet())
                            {
                                Sku sku = mSkuMap.get(productId);
                                Purchase purchase = inv.getPurchase(sku.getProductId());
                                boolean purchased = purchase != null && verifyDeveloperPayload(purchase);
                                Log.d(TAG, "product [" + productId + "], purchased [" + purchased + "]");
                                mPurchaseCache.put(productId, purchased);
                            }

                        }
                    };

                    try
                    {
                        // Online uses the one-argument overload; offline passes false to the
                        // two-argument overload.
                        if( Connectivity.isConnected( DivXMobileApp.getContext() ) )
                        {
                            mIabHelper.queryInventoryAsync(gotInventoryListener);
                        }
                        else
                        {
                            mIabHelper.queryInventoryAsync(false, gotInventoryListener);
                        }
                    }
                    catch( IabHelper.IabAsyncInProgressException e )
                    {
                        complain("Error querying inventory, another async operation in progress");
                        if (then != null) then.onQueryInventoryFinished(new IabResult(3, e.getMessage()), null);
                    }
                }
            });
        }
        catch( Exception e )
        {
            Log.e(TAG, "startSetup: caught exception: ", e);
            if (then != null) then.onQueryInventoryFinished(new IabResult(-1, String.valueOf(e.getMessage())), null);
        }
    }

    /**
     * Looks the Sku up by the purchase's own sku, not by the requested id. Example: a premium
     * purchase whose payload equals PREMIUM_UPGRADE_PAYLOAD returns true, while a purchase of an
     * unregistered sku returns false whatever its payload.
     */
    private boolean verifyDeveloperPayload(Purchase me)
    {
        Log.d(TAG, "verifyDeveloperPayload() called with: purchase = [" + me + "]");
        String payload = me.getDeveloperPayload();
        Sku sku = mSkuMap.get( me.getSku() );
        return sku != null && sku.getPayload().equals(payload);
    }

    /**
     * Returns false once disposed; otherwise the helper decides whether the result belonged to it.
     */
    public boolean onActivityResult( int requestCode, int resultCode, Intent data )
    {
        return mIabHelper != null && mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void receivedBroadcast()
    {
        Log.d(TAG, "receivedBroadcast(), inventory has changed...");
    }

    public void hasPurchase( final String productId, final ProductQueryResultCallback callback )
    {
        Log.d(TAG, "hasPurchase() called with: productId = [" + productId + "], callback = [" + callback + "]");

        if( productId == null || callback == null )
        {
            throw new IllegalArgumentException("invalid argument");
        }

        // A second call while a query is pending gets onError code 3 at once and does not touch
        // the flag.
        if( mInventoryQueryInProgress )
        {
            Log.e(TAG, "query already in progress, aborting.");
            callback.onError(3, "inventory query already in progress!");
            return;
        }

        // Set before the cache check so the flag covers the whole call; the cache-hit branch
        // clears it again.
        setQueryInventoryFlag(true);

        //first we'll check locally, maybe we've cached this purchase
        Log.d(TAG, "checking for cached purchase of [" + productId + "]...");
        Boolean didPurchase = mPurchaseCache.get(productId);
        // On a cache hit the callback runs synchronously on the caller's thread, before
        // hasPurchase returns.
        if (didPurchase != null)
        {
            Log.d(TAG, "cached value is [" + didPurchase + "]");
            setQueryInventoryFlag(false);
            callback.onResult(didPurchase.booleanValue());
            return;
        }

        Log.d(TAG, "cached purchase not found, querying play store...");

        //we don't have a cached version of this purchase, so we'll have to query inventory.
        IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
        {
            public void onQueryInventoryFinished(IabResult result, Inventory inv)
            {
                Log.d(TAG, "onQueryInventoryFinished() called with: result = [" + result + "], inv = [" + inv + "]");

                // Cleared before any other step so the callback may call hasPurchase again.
                setQueryInventoryFlag(false);

                // When the instance was disposed meanwhile, the callback is not invoked.
                if (mIabHelper == null)
                {
                    Log.d(TAG, "mIabHelper is null, was instance disposed?");
                    return;
                }

                if (result.isSuccess())
                {
                    Purchase purchase = inv.getPurchase(productId);
                    boolean hasPurchase = purchase != null && verifyDeveloperPayload(purchase);
                    Log.d(TAG, "query succeeded, has purchase is " + hasPurchase);
                    mPurchaseCache.put(productId, hasPurchase);
                    callback.onResult(hasPurchase);
                }
                else
                {
                    Log.d(TAG, "query failed: [" + result.getResponse() + "] " + result.getMessage());
                    // A failed query caches false, so later calls return false from the cache
                    // until a successful setup query or a purchase overwrites it.
                    mPurchaseCache.put(productId, false);
                    callback.onResult(false);
                }
            }
        };

        try
        {
            // When not ready, startSetup runs setup and hands this listener the result of the
            // inventory query that follows it.
            if (mIsReady)
            {
                mIabHelper.queryInventoryAsync(gotInventoryListener);
            }
            else
            {
                startSetup(gotInventoryListener);
            }
        }
        catch( IabHelper.IabAsyncInProgressException e )
        {
            setQueryInventoryFlag(false);
            complain("Error querying inventory, another async operation in progress");
        }
        catch( Exception e )
        {
            setQueryInventoryFlag(false);
            Log.e(TAG, "purchaseProduct: caught exception: ", e);
        }
    }

    public void purchaseProduct( final String productId, final ProcuctPurchaseResultCallback callback )
    {
        Log.d(TAG, "purchaseProduct() called with: productId = [" + productId + "], callback = [" + callback + "]");

        if( productId == null || callback == null )
        {
            throw new IllegalArgumentException("invalid argument");
        }

        // Returns without calling the callback when disposed.
        if( mIabHelper == null )
        {
            return;
        }

        if( mPurchaseInProgress )
        {
            Log.e(TAG, "purchase already in progress, aborting.");
            callback.onFailure(3, "purchase already in progress!");
            return;
        }

        mPurchaseInProgress = true;
        Log.d(TAG, "launching purchase workflow...");

        try
        {
            // Every product is launched with the premium payload, so verifyDeveloperPayload
            // accepts it later only if that product's Sku was registered with the same payload.
            mIabHelper.launchPurchaseFlow(DivXMobileApp.getInstance().getCurrentActivity(),
                    productId,
                    REQUEST_CODE_PURCHASE,
                    new IabHelper.OnIabPurchaseFinishedListener()
                    {
                        public void onIabPurchaseFinished( IabResult result, Purchase info )
                        {
                            Log.d(TAG, "onIabPurchaseFinished() called with: result = [" + result + "], info = [" + info + "]");
                            mPurchaseInProgress = false;

                            if (result.isSuccess())
                            {
                                Log.d(TAG, "purchase succeeded for " + info.getSku());

                                // The cache is set and onSuccess called only when the purchased
                                // sku equals the requested id.
                                if (info.getSku().equals(productId))
                                {
                                    Log.d(TAG, "caching purchase locally");
                                    mPurchaseCache.put(productId, true);
                                    callback.onSuccess();
                                }
                            }
                            else
                            {
                                Log.d(TAG, "purchase failed: [" + result.getResponse() + "] " + result.getMessage());
                                callback.onFailure(-1, result.getMessage());
                            }
                        }
                    },
                    PREMIUM_UPGRADE_PAYLOAD );
        }
        catch( IabHelper.IabAsyncInProgressException e )
        {
            complain("error launching purchase flow, another async operation in progress.");
            callback.onFailure(3, e.getMessage());
        }
        catch( Exception e )
        {
            Log.e(TAG, "purchaseProduct: caught exception: ", e);
            callback.onFailure(-1, e.getMessage());
        }
        finally
        {
            // The flag is cleared as soon as launchPurchaseFlow returns or throws, as well as in
            // the finish listener.
            mPurchaseInProgress = false;
        }
    }

    /**
     * Reads only the cache, so it returns false until setup, hasPurchase or a purchase has stored
     * true for the premium product.
     */
    public boolean canDisableAds()
    {
        Log.d(TAG, "canDisableAds() called");
        Boolean didPurchase = mPurchaseCache.get(Product.PREMIUM_UPGRADE);
        Log.d(TAG, "local cache check for premium purchase: " + didPurchase);
        return didPurchase != null && didPurchase.booleanValue();
    }

    void setQueryInventoryFlag(boolean on)
    {
        Log.d(TAG, "setQueryInventoryFlag() called with: on = [" + on + "]");
        mInventoryQueryInProgress = on;
    }

    /**
     * Logs the message, inserts it into the error format string resource and shows it with alert.
     */
    void complain(String message)
    {
        Log.e(TAG, "complain: " + message);
        alert(String.format(DivXMobileApp.getContext().getString(R.string.snackbar_message_fmt_error), message));
    }

    /**
     * Builds the dialog on the application's current activity with a single OK button that only
     * dismisses it.
     */
    void alert(String message)
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(DivXMobileApp.getInstance().getCurrentActivity());
        bld.setMessage(message);
        bld.setNeutralButton(R.string.button_ok, null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Result of purchaseProduct: onFailure receives code 3 for an overlapping operation and -1 for
     * other failures.
     */
    public interface ProcuctPurchaseResultCallback
    {
        void onSuccess();
        void onFailure(int code, String message);
    }

    /**
     * Result of hasPurchase: onError is used only when another hasPurchase query is pending;
     * failed queries report onResult(false).
     */
    public interface ProductQueryResultCallback
    {
        void onResult(boolean hasPurchase);
        void onError(int code, String message);
    }

    /**
     * Product ids used as keys in both the Sku map and the purchase cache.
     */
    public interface Product
    {
        String PREMIUM_UPGRADE = "com.garlavo.divxmobile2016";
    }
}
