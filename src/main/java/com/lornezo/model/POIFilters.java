/*
 * Holds one set of alert settings as plain mutable fields, each with a getter and a setter. The
 * setters store values without any checks, and until a value is set every flag reads false and
 * every number zero.
 */
package com.lornezo.model;

public class POIFilters {

    private boolean enable;
    private float alertRange;
    private boolean alertSound;
    private boolean alertVisual;
    private boolean alertVibrate;
    private int alertWhenBelow;
    private int alertRepeat;

        
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }


    public float getAlertRange() {
        return alertRange;
    }

    public void setAlertRange(float alertRange) {
        this.alertRange = alertRange;
    }

    public int getAlertRepeat() {
        return alertRepeat;
    }

    public void setAlertRepeat(int alertRepeat) {
        this.alertRepeat = alertRepeat;
    }

    /**
     * The getter and setter drop the alert prefix that the field name carries.
     */
    public int getWhenBelow() {
        return alertWhenBelow;
    }

    public void setWhenBelow(int alert_when_below) {
        this.alertWhenBelow = alert_when_below;
    }

    public boolean isAlertSound() {
        return alertSound;
    }

    public void setAlertSound(boolean alertSound) {
        this.alertSound = alertSound;
    }

    public boolean isAlertVisual() {
        return alertVisual;
    }

    public void setAlertVisual(boolean alertVisual) {
        this.alertVisual = alertVisual;
    }

    public boolean isAlertVibrate() {
        return alertVibrate;
    }

    public void setAlertVibrate(boolean alertVibrate) {
        this.alertVibrate = alertVibrate;
    }
            
}
