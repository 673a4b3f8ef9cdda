/*
 * Callback that VirusAlertSliderView notifies on every seek bar progress change.
 */
package com.lornezo.views;

public interface VirusAlertSliderListener {

    public void sliderValueChanged();
}
