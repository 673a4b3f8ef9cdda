/*
 * Process-wide holder of session state: login credentials, session id, email-verified flag,
 * subscription plans and the user's active plan, in-app product details, a region flag and the
 * last known location. getInstance creates the shared instance on first use. newInstance always
 * replaces it with an empty one, so a reference obtained earlier through getInstance keeps
 * pointing at the old object. The fields are plain getters and setters with no validation.
 */
package com.lornezo.model;

import android.location.Location;

import com.android.billingclient.api.SkuDetails;
import com.lornezo.utils.Utils;

import java.util.List;

public class Configuration {

    /**
     * The shared instance; it is replaced whenever newInstance is called.
     */
    private static Configuration mConfiguration;
    private Subscription mUserSubscription;
    private FreeSubscription mFreeSubscription;
    private List<Subscription> mSubscriptions;
    private String username;
    private String password;
    private String sessionId;
    private boolean isEmailVerified;
    private boolean mIsUSA;
    private Location mLastKnownLocation;

    /**
     * Billing library product details, stored as given.
     */
    private List<SkuDetails> mInAppProducts;

    public List<SkuDetails> getmInAppProducts() {
        return mInAppProducts;
    }

    public void setmInAppProducts(List<SkuDetails> mInAppProducts) {
        this.mInAppProducts = mInAppProducts;
    }

    private Configuration() {
        // hide constructor
    }

    public static Configuration getInstance() {
        if (mConfiguration == null) {
            mConfiguration = newInstance();
        }
        return mConfiguration;
    }

    public static Configuration newInstance(){
        mConfiguration = new Configuration();
        return mConfiguration;
    }

    public boolean isUSA() {
        // Logs the flag on every read.
        Utils.logI("Is usa: "+mIsUSA);
        return mIsUSA;
    }

    public void setIsUSA(boolean isUSA) {
        mIsUSA = isUSA;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isEmailVerified() {
        return isEmailVerified;
    }

    public void setEmailVerified(boolean isEmailVerified) {
        this.isEmailVerified = isEmailVerified;
    }

    // //////////////////////////////////////////////////////////
    // Subscriptions
    // ///////////////
    public void setSubscriptionList(List<Subscription> subscriptions) {
        mSubscriptions = subscriptions;
    }

    public void setFreeSubscription(FreeSubscription freeSubs) {
        mFreeSubscription = freeSubs;
    }

    public List<Subscription> getSubscriptionList() {
        return mSubscriptions;
    }

    public Subscription getSubscriptionById(int id) {
        List<Subscription> subscriptions = getSubscriptionList();
        // Linear search that returns the first plan with a matching id, or null; the list must
        // have been set first, because a null list throws here.
        for (Subscription subs : subscriptions) {
            if (subs.getId() == id) {
                return subs;
            }
        }

        return null;
    }

    public FreeSubscription getFreeSubscription() {
        return mFreeSubscription;
    }

    public Subscription getUserSubscription() {
        return mUserSubscription;
    }

    public void setUserSubscription(Subscription activeSubs) {
        mUserSubscription = activeSubs;
    }

    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    public void setLastKnownLocation(Location location) {
        mLastKnownLocation = location;
    }



    /**
     * Clear the stored credentials and session id
     */
    public void clearData() {
        // Subscriptions, products, region, email-verified flag and location stay; only newInstance
        // discards everything.
        username = null;
        password = null;
        sessionId = null;
    }
}
