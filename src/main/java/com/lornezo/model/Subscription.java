/*
 * Holds one subscription plan's catalog and store data and works out its expiry state. Expiry
 * comes from durationInDays and the plan type. A non-lifetime plan is expired once its remaining
 * days reach zero or below, and a seven-day grace window follows while durationInDays runs
 * negative. isExpired, isInGracePeriod and getGraceDayUntilExpire build on one another in that
 * chain. The copy constructor duplicates the plan data into a separate object that can be edited
 * without touching the source.
 */
package com.lornezo.model;

import com.lornezo.utils.Constants.SubscriptionType;

public class Subscription {

    private int id;
    private int maxNrOfDevices;
    /**
     * Zero or below means expired; negative values measure how far the plan has gone into the
     * grace window.
     */
    private int durationInDays;
    private String name;
    private String enforcementTypeIds;
    /**
     * Kept as a String, so callers must parse it before doing arithmetic.
     */
    private String priceInCents;
    private boolean trafficCamerasIncluded;
    private boolean renewable;
    private String localizedPrice;
    private String descriptionFromPlay;
    private String playIdentifier;
    private int activeDeviceRemaining;
    private int status;
    private boolean isBestDeal;

    /**
     * Null until setSubscriptionType runs, because the other two constructors leave it unset.
     * isExpired and isLifetimePlan both treat a null type as non-lifetime.
     */
    private SubscriptionType mType;

    /**
     * Lifetime plans never expire; others expire when no days remain.
     */
    public boolean isExpired() {
        // A null type passes every != test and falls through to the day check. For example, a null
        // type with 0 days is expired, while with 1 day it is not.
        return this.getSubscriptionType() != SubscriptionType.LIFE_TIME
                && this.getSubscriptionType() != SubscriptionType.LIFE_TIME_1
                && this.getSubscriptionType() != SubscriptionType.LIFE_TIME_2
                && this.getSubscriptionType() != SubscriptionType.LIFE_TIME_3
                && this.getDurationInDays() <= 0;
    }

    public Subscription() {}

    /**
     * Leaves the type, flags and remaining strings at their defaults (null or false), so
     * isLifetimePlan is false until a type is set.
     */
    public Subscription(int id, String name, int durationInDays, int maxNrOfDevices, String priceInCents) {
        super();
        this.id = id;
        this.name = name;
        this.durationInDays = durationInDays;
        this.maxNrOfDevices = maxNrOfDevices;
        this.priceInCents = priceInCents;
    }

    /**
     * Each field is read through the source's getters, so the source must be non-null.
     */
    public Subscription(Subscription s) {
        this.id = s.getId();
        this.maxNrOfDevices = s.getMaxNrOfDevices();
        this.durationInDays = s.getDurationInDays();
        this.name = s.getName();
        this.enforcementTypeIds = s.getEnforcementTypeIds();
        this.priceInCents = s.getPriceInCents();
        this.trafficCamerasIncluded = s.isTrafficCamerasIncluded();
        this.renewable = s.isRenewable();
        this.localizedPrice = s.getLocalizedPrice();
        this.descriptionFromPlay = s.getDescriptionFromPlay();
        this.playIdentifier = s.getPlayIdentifier();
        this.mType = s.getSubscriptionType();
        this.activeDeviceRemaining = s.getActiveDeviceRemaining();
        this.isBestDeal = s.isBestDeal();
    }

    public void setIsBestDeal(boolean isBestDeal) {
        this.isBestDeal = isBestDeal;
    }

    public boolean isBestDeal() {
        return isBestDeal;
    }


    public void setActiveDeviceRemaining(int activeDeviceRemaining) {
        this.activeDeviceRemaining = activeDeviceRemaining;
    }

    public int getActiveDeviceRemaining() {
        return activeDeviceRemaining;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setSubscriptionType(SubscriptionType type) {
        this.mType = type;
    }

    public SubscriptionType getSubscriptionType() {
        return mType;
    }

    /**
     * The null check is required because a switch on a null enum throws NullPointerException.
     */
    public boolean isLifetimePlan() {
        if (this.getSubscriptionType() != null) {
            switch (this.getSubscriptionType()) {
                case LIFE_TIME:
                case LIFE_TIME_1:
                case LIFE_TIME_2:
                case LIFE_TIME_3:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDurationInDays(int durationInDays) {
        this.durationInDays = durationInDays;
    }

    public int getDurationInDays() {
        return durationInDays;
    }

    /**
     * Determines whether the subscription is expired but is still in grace period.
     *
     * @return true if in grace period.
     */
    public boolean isInGracePeriod() {
        // A plan that has not expired is never in grace, which also rules out every lifetime plan.
        if (!isExpired()) {
            return false;
        }
        // Grace holds while durationInDays is between -6 and 0. At -3 days there are 4 grace days,
        // so it counts; at -7 there are 0, so it does not.
        return getGraceDayUntilExpire() > 0;
    }

    /**
     * Get how many days until the account goes expired completely
     *
     * @return grace days until expired
     */
    public int getGraceDayUntilExpire() {
        // Adds a fixed seven-day window to the remaining days: 0 remaining gives 7, and -2 gives
        // 5. The result goes negative once the window has passed.
        return getDurationInDays() + 7;
    }

    public String getPriceInCents() {
        return priceInCents;
    }

    public void setPriceInCents(String priceInCents) {
        this.priceInCents = priceInCents;
    }

    public int getMaxNrOfDevices() {
        return maxNrOfDevices;
    }

    public void setMaxNrOfDevices(int maxNrOfDevices) {
        this.maxNrOfDevices = maxNrOfDevices;
    }

    public String getEnforcementTypeIds() {
        return enforcementTypeIds;
    }

    public void setEnforcementTypeIds(String enforcementTypeIds) {
        this.enforcementTypeIds = enforcementTypeIds;
    }

    public boolean isRenewable() {
        return renewable;
    }

    public void setRenewable(boolean renewable) {
        this.renewable = renewable;
    }

    public boolean isTrafficCamerasIncluded() {
        return trafficCamerasIncluded;
    }

    public void setTrafficCamerasIncluded(boolean trafficCamerasIncluded) {
        this.trafficCamerasIncluded = trafficCamerasIncluded;
    }

    public String getLocalizedPrice() {
        return localizedPrice;
    }

    public void setLocalizedPrice(String localizedPrice) {
        this.localizedPrice = localizedPrice;
    }

    public String getDescriptionFromPlay() {
        return descriptionFromPlay;
    }

    public void setDescriptionFromPlay(String descriptionFromPlay) {
        this.descriptionFromPlay = descriptionFromPlay;
    }

    public String getPlayIdentifier() {
        return playIdentifier;
    }

    public void setPlayIdentifier(String playIdentifier) {
        this.playIdentifier = playIdentifier;
    }
}
