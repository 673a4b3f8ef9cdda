/*
 * Runs the in-app purchase screen. It shows a subscription list fragment, connects a Play Billing
 * client and queries eleven in-app SKUs. The returned SkuDetails are stored in the app
 * configuration, and then the server is asked for its subscription plans. Those plans are parsed,
 * matched against the Play products, saved as the configuration's subscription list, and the list
 * fragment is told to refresh. A purchase launched by requestProductWithIdentifier returns through
 * purchasesUpdatedListener and is activated on the server with its signed JSON and signature;
 * success stores the user's subscription and opens the main screen. The activity finishes whenever
 * its fragment back stack empties.
 */
package com.lornezo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.fragments.BaseFragment;
import com.lornezo.fragments.subscriptions.FragmentSubscriptionDetail;
import com.lornezo.fragments.subscriptions.FragmentSubscriptions;
import com.lornezo.interfaces.ActivatePaymentListener;
import com.lornezo.interfaces.SubscriptionsListener;
import com.lornezo.model.FreeSubscription;
import com.lornezo.model.Subscription;
import com.lornezo.network.Parser;
import com.lornezo.threads.ActivatePaymentTask;
import com.lornezo.threads.GetSubscriptionsTask;
import com.lornezo.utils.Constants;
import com.lornezo.utils.PhantomUtil;
import com.lornezo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivitySubscriptions extends BaseActionbarActivity {

    private static final String ENCODED_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAi4onENIJdgakA7IQBT8ji78LAVmIIF+pQVJgrTKN+Tq493AEJ0w+Wh6bec7+c0ZfTACLj0Df0X1jWTbHGn/R8R2glzp2iLthSDJv3pCStmpNyotdUq3mk4eLEP/kkRXJQgH0+3srkfEKe8N8fPeNV493zlE4SNDI0kSllp5YKEhjZseRGVCN5KG+ZoBR3o2Pu30javDhNEiGzp5ZNLChREvHkt3UGDhprKby6q4tmgaBvWizlhMUjDAG85HrdGZyNezHlZGE8zIFIxLANQ0TueIBLVyUeiex32wcPaY2XEnW3RpwJSmSj4W5r9nlIH4vWULtY0ijn3uuPm/72RnXEQIDAQAB";

    private GetSubscriptionsTask mGetSubscriptionTasks;
    private ActivatePaymentTask mActivatePaymentTask;
    private boolean mIsFromSettings;
    private BillingClient mBillingClient;

    /**
     * Receives the outcome of every purchase flow; only an OK result with a non-null list is
     * processed, so cancellations and errors are dropped without any message.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        }
    };

    void handlePurchase(Purchase purchase) {
        // Pending and unspecified purchases are ignored; only completed ones go to server
        // activation.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                activatePayment(purchase);
        }
    }

    private void activatePayment(Purchase purchase) {
        // The progress dialog stays up until mActivatePaymentListener reports either success or
        // failure, and both callbacks dismiss it.
        createProgressDialog(false).show();
        String session_id = LorneZoApp.getConfiguration().getSessionId();
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        mActivatePaymentTask = new ActivatePaymentTask(session_id, signedData, signature);
        mActivatePaymentTask.setActivatePaymentListener(mActivatePaymentListener);
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    protected boolean ignoreBrightness() {
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning early here skips the layout, the fragment and all billing setup.
        if (!isSessionAvailable()) {
            //Without a session, restart the app only if the activity was opened from a push notification
            if (shouldOpenSubsFromPush()) {
                PhantomUtil.restartApp(getInstance());
            }
            return;
        }
        setContentView(R.layout.activity_subscriptions);
        populateViews();
        initToolbar();
        initBackstackListener();
        // Must run after the push check above, because it clears KEY_OPEN_SUBSCRIPTION_PAGE, which
        // shouldOpenSubsFromPush reads.
        handleSavedBroadcastMessage();

        if (getIntent() != null && getIntent().getExtras() != null) {
            // A missing key reads as false.
            mIsFromSettings = getIntent().getExtras().getBoolean("KEY_FROM_SETTINGS");
        }

    }


    /*
     * If the activity was opened from a push and a message was saved, show it in an alert dialog
     * and clear it. Then cancel the notification and reset the open-subscription-page flag.*/
    private void handleSavedBroadcastMessage() {
        if (shouldOpenSubsFromPush()) {
            //Show the saved push description, then clear it
            String message = LorneZoApp.getPreferenceString("KEY_MESSAGE", null);
            if (!TextUtils.isEmpty(message)) {
                AlertDialog dialog = createSimpleAlertDialog(getString(R.string.app_name), message);
                dialog.show();
            }
            // Cleared even when the message was empty, so an old message cannot show again on a
            // later open.
            LorneZoApp.setPreferenceString("KEY_MESSAGE", null);
        }
        Utils.cancelNotification(getInstance());

        //Disable/cancel alert when subscription page is opened
        LorneZoApp.setPreferenceBoolean("KEY_OPEN_SUBSCRIPTION_PAGE", false);
    }

    private boolean shouldOpenSubsFromPush() {
        //True if the subscription page was requested from a push notification
        return LorneZoApp.getPreferenceBoolean("KEY_OPEN_SUBSCRIPTION_PAGE", false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up pops one fragment; the back-stack listener then updates the title or finishes the
            // activity.
            getSupportFragmentManager().popBackStack();
            handleBackStack();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initBackstackListener() {
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The first list fragment is also added to the back stack, so a count of zero
                // means the list itself was popped and the screen closes.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    getInstance().finish();
                } else {
                    BaseFragment fragment = getCurrentFragment();
                    if (fragment != null) {
                        setToolbarTitle(fragment.getTitle());
                    }
                }
            }
        });
    }

    private void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    private void populateViews() {
        addFragment(getFragmentSubscriptionsInstance(), Constants.FragmentTag.SUBSCRIPTIONS);
        makeInitialRequests();

    }

    private void makeInitialRequests() {

        // Dismissed on the error path of onInAppProductsReceived, or later by
        // onSubscriptionsReceived or subscriptionFailed.
        createProgressDialog(false).show();

        initBillingClient();

    }

    private void initBillingClient() {
        // The billing library requires enablePendingPurchases before build; pending purchases then
        // arrive with a PENDING state, which handlePurchase skips.
        mBillingClient = BillingClient.newBuilder(ActivitySubscriptions.this)
                .setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready, query the products
                    getProductsFromPlayStore();
                } else {
                    // A failed setup is treated as an empty product list, which leads to the error
                    // dialog, logout and restart.
                    onInAppProductsReceived(null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void makeGetSubscriptionsRequest() {
        // The result arrives in mSubscriptionListener; the task is kept in a field so onDestroy
        // can cancel it.
        mGetSubscriptionTasks = new GetSubscriptionsTask(mSubscriptionListener,
                LorneZoApp.getConfiguration().getSessionId());
    }

    private void getProductsFromPlayStore() {
        List<String> skuList = new ArrayList<>();
        skuList.add(Constants.SubscriptionType.MONTHLY.getGoogleId());
        skuList.add(Constants.SubscriptionType.ONE_YEAR.getGoogleId());
        skuList.add(Constants.SubscriptionType.THREE_YEAR.getGoogleId());
        skuList.add(Constants.SubscriptionType.LIFE_TIME.getGoogleId());
        skuList.add(Constants.SubscriptionType.ONE_YEAR_1.getGoogleId());
        skuList.add(Constants.SubscriptionType.ONE_YEAR_2.getGoogleId());
        skuList.add(Constants.SubscriptionType.THREE_YEAR_1.getGoogleId());
        skuList.add(Constants.SubscriptionType.THREE_YEAR_2.getGoogleId());
        skuList.add(Constants.SubscriptionType.LIFE_TIME_1.getGoogleId());
        skuList.add(Constants.SubscriptionType.LIFE_TIME_2.getGoogleId());
        skuList.add(Constants.SubscriptionType.LIFE_TIME_3.getGoogleId());

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // All IDs are queried as one-time INAPP products, not as SUBS, in a single request.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // A non-OK result and an OK result with a null or empty list both end in
                        // the error path of onInAppProductsReceived.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Utils.logE("[SUBS] Error retrieving phantom products");
                            onInAppProductsReceived(null);
                        } else {
                            onInAppProductsReceived(skuDetailsList);
                        }
                    }
                });
    }

    //Checks if the products list returned from Play is not empty
    // Else shows an error, then logs the user out and restarts the app
    public void onInAppProductsReceived(List<SkuDetails> inAppProducts) {
        // The billing callback can arrive after the activity has been destroyed; in that case
        // nothing is done.
        if (isActivityDestroyed()) return;
        if (Utils.isListEmpty(inAppProducts)) {
            dismissProgressDialog();
            // Logout and restart happen only when the user dismisses this dialog, not when it is
            // shown.
            AlertDialog dialog = createSimpleAlertDialog(getString(R.string.Error), getString(R.string.Unable_to_retrieve_subscriptions));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    LorneZoApp.logoutUser();
                    PhantomUtil.restartApp(getInstance());
                }
            });
            dialog.show();
            Utils.logE("[SUBS] Error retrieving phantom products #2");
            return;
        }

        // The stored products are read back in onSubscriptionsReceived and
        // requestProductWithIdentifier, so they must be saved before the server request is made.
        LorneZoApp.getConfiguration().setmInAppProducts(inAppProducts);
        makeGetSubscriptionsRequest();
    }


    private void onSubscriptionsReceived(String subscriptionsJson, String freeSubscription) {
        // Dismissed first, so a parse failure still removes the dialog; on failure nothing is
        // stored and the fragment is not refreshed.
        dismissProgressDialog();
        List<Subscription> subscriptionList;
        FreeSubscription freeSubscriptionOfficial;
        try {
            subscriptionList = Parser.parseSubscriptions(subscriptionsJson);
            freeSubscriptionOfficial = Parser.parseFreeSubscription(freeSubscription);
        } catch (JSONException e) {
            e.printStackTrace();
            showToast(R.string.An_error_occurred_Cannot_continue);
            return;
        }

        //save the subscriptions list from server
        LorneZoApp.getConfiguration().setSubscriptionList(subscriptionList);
        //save free subscription		
		LorneZoApp.getConfiguration().setFreeSubscription(freeSubscriptionOfficial);

        //Match the Play products with the subscriptions list.
        ArrayList<Subscription> verifiedSubscriptions = PhantomUtil.getSubscriptionsSet(
                LorneZoApp.getConfiguration().getmInAppProducts(), subscriptionList);

        //Set the verified subscription as list of subscriptions.
        LorneZoApp.getConfiguration().setSubscriptionList(verifiedSubscriptions);
        // Plan names are compared by substring in either direction, and the first hit wins.
        // Example: a user plan named "Monthly" matches a server plan named "Monthly Premium". The
        // loop walks the raw server list, not verifiedSubscriptions, and copies the Play
        // identifier and type onto the object that getUserSubscription returns.
        if (getUserSubscription() != null && !Utils.isListEmpty(subscriptionList)) {
            for (Subscription subscription : subscriptionList) {
                String serverPlanName = subscription.getName();
                String userSubscriptionName = getUserSubscription().getName();
                if (serverPlanName.contains(userSubscriptionName)
                        || userSubscriptionName.contains(serverPlanName)) {
                    getUserSubscription().setPlayIdentifier(subscription.getPlayIdentifier());
                    getUserSubscription().setSubscriptionType(subscription.getSubscriptionType());
                    break;
                }
            }
        }

        // Looked up by tag rather than as the current fragment; if no list fragment is found, no
        // refresh happens.
        FragmentSubscriptions fragmentSubscriptions = getFragmentSubscriptionsFromBackStack();
        if (fragmentSubscriptions != null) {
            Utils.logI("[SUBS] onSubscriptionReceived called, from Activity onSubscriptionsReceived");
            fragmentSubscriptions.onSubscriptionReceived();
        }
    }

    public void requestProductWithIdentifier(Subscription userSubscription) {
        String playIdentifier = userSubscription.getPlayIdentifier();
        SkuDetails products = null;

        //get the list of skuDetails from the configuration
        List<SkuDetails> skuDetails = LorneZoApp.getConfiguration().getmInAppProducts();

        // Linear search by SKU; if the plan's Play identifier is not among the loaded products,
        // the method returns without launching anything.
        for (SkuDetails productSkuDetail : skuDetails) {
            if (productSkuDetail.getSku().equals(playIdentifier)) {
                products = productSkuDetail;
                break;
            }
        }

        if (products == null)
            return;

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(products)
                .build();

        // The purchase result comes back to purchasesUpdatedListener, not to this method.
        mBillingClient.launchBillingFlow(this, flowParams);

    }

    @Override
    public void onBackPressed() {
        // Handle the back click from here
        super.onBackPressed();
        // Finishes the activity when the pop left no fragments on the stack.
        handleBackStack();
    }


    private boolean handleBackStack() {

        if (getFragmentBackstackSize() == 0) {
            getInstance().finish();
			return true; 
        } 
		return false;
    }

    private int getFragmentBackstackSize() {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the tasks and clearing their listeners stops late task callbacks from
        // reaching this finished activity.
        if (mGetSubscriptionTasks != null) {
            mGetSubscriptionTasks.cancel(true);
            mGetSubscriptionTasks.setSubscriptionListener(null);
        }
        if (mActivatePaymentTask != null) {
            mActivatePaymentTask.cancel(true);
            mActivatePaymentTask.setActivatePaymentListener(null);
        }
        mGetSubscriptionTasks = null;
        mSubscriptionListener = null;
        mActivatePaymentTask = null;
        mActivatePaymentListener = null;
        if (mBillingClient != null) {
            // endConnection releases the billing service connection opened in initBillingClient.
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

///--------------[Fragment Operations]
    public void showFragmentSubscriptionDetail(Subscription userSubscription) {
        addFragment(getFragmentSubscriptionDetailInstance(userSubscription), Constants.FragmentTag.SUBSCRIPTION_DETAIL);
    }

    /**
     * Using replace with addToBackStack keeps every screen, including the first list, on the back
     * stack under its tag. commitAllowingStateLoss lets the commit run even after the state has
     * been saved, but then the change may be lost when the state is restored.
     */
    private void addFragment(BaseFragment fragment, Constants.FragmentTag tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        fragmentTransaction.replace(getContainerId(), fragment, tag.getTag());
        fragmentTransaction.addToBackStack(tag.getTag());
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * A JSON parse error leaves subscription null and is reported the same way as an empty
     * response.
     */
    private ActivatePaymentListener mActivatePaymentListener = new ActivatePaymentListener() {
        @Override
        public void activationPaymentFinished(String response) {
            if (isActivityDestroyed()) {
                return;
            }
            dismissProgressDialog();

            Subscription subscription = null;

            try {
                subscription = Parser.parseSubscription(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (subscription == null) {
                showToast(R.string.An_error_occurred_Cannot_continue);
                return;
            }
            // Stored in the configuration before the success flow runs.
            LorneZoApp.getConfiguration().setUserSubscription(subscription);
            Utils.logI("[ACTIVATE PAYMENT] Request success!");
            onSuccessSubscriptionBuy();
        }

        @Override
        public void activationPaymentFailed(String error) {
            if (isActivityDestroyed()) {
                return;
            }
            dismissProgressDialog();

            Utils.logE("[ACTIVATE PAYMENT] Request failed.");
            showToast(error);
        }

    };

    private SubscriptionsListener mSubscriptionListener = new SubscriptionsListener() {
        @Override
        public void subscriptionFinished(String subscriptions, String freeSubscription) {
            if (isActivityDestroyed()) {
                return;
            }

            onSubscriptionsReceived(subscriptions, freeSubscription);
        }

        @Override
        public void subscriptionFailed(String error) {
            if (isActivityDestroyed()) {
                return;
            }
            Utils.logE("[SUBS] Error retrieving subscriptions #2");
            dismissProgressDialog();
            showToast(error);
        }
    };

    private void onSuccessSubscriptionBuy() {
        // A subscription has been bought
        if (getCurrentFragment() == null || !getCurrentFragment().getTag().equals(Constants.FragmentTag.SUBSCRIPTION_DETAIL.getTag())) {
            showToast(R.string.An_error_occurred_Cannot_continue);
            PhantomUtil.restartApp(getInstance());
            return;
        }
        // Removes the detail screen, returning to the list before the success dialog appears.
        getSupportFragmentManager().popBackStack();

        final Subscription userSubscription = getUserSubscription();
        if (userSubscription == null) {
            Utils.logE("[SUBS] User's subscription is null !");
            showToast(R.string.An_error_occurred_Cannot_continue);
            return;
        }

        //Show subscription activated.
        AlertDialog dialog = createSimpleAlertDialog(getString(R.string.Success), getString(R.string.Subscription_has_been_activated, userSubscription.getName()));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Reads the user subscription again at dismiss time instead of reusing the value
                // captured above.
                startMainActivityAndDestroyInstance(getUserSubscription());
            }
        });
        dialog.show();
    }

    public void startMainActivityAndDestroyInstance(Subscription userSubscription) {
        //Send info on flurry
        HashMap<Constants.FlurryParam, String> params = new HashMap<>();
        // The plan name is sent as a parameter of the app-start analytics event.
        params.put(Constants.FlurryParam.PLAN_TYPE, userSubscription.getName());
        PhantomUtil.trackFlurryDataParams(Constants.FlurryEvent.APP_START, params);

        Intent intent = new Intent(getInstance(), ActivityMain.class);
        // CLEAR_TOP reuses an existing main activity in the task and drops any activities above
        // it; this activity then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getInstance().finish();
    }


    //------------[Getters]--------------------------

    private ActivitySubscriptions getInstance() {
        return this;
    }

    private BaseFragment getCurrentFragment() {
        // The cast requires every fragment in the container to extend BaseFragment; the result is
        // null when the container is empty.
        return (BaseFragment) getSupportFragmentManager().findFragmentById(getContainerId());
    }

    private FragmentSubscriptionDetail getFragmentSubscriptionDetailInstance(Subscription userSubscription) {
        // Only the subscription id is passed to the detail fragment.
        return new FragmentSubscriptionDetail(userSubscription.getId());
    }

    private FragmentSubscriptions getFragmentSubscriptionsInstance() {
        return new FragmentSubscriptions();
    }

    private FragmentSubscriptions getFragmentSubscriptionsFromBackStack() {
        return (FragmentSubscriptions) getSupportFragmentManager().findFragmentByTag(Constants.FragmentTag.SUBSCRIPTIONS.getTag());
    }


    public boolean isFromSetting() {
        // True only when the launching intent carried KEY_FROM_SETTINGS set to true.
        return mIsFromSettings;
    }

    private int getContainerId() {
        return R.id.flContainer;
    }

}
