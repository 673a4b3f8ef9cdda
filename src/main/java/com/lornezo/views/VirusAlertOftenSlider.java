/*
 * Builds the slider label text for a how-often setting by turning a value into the string resource
 * of the matching EHowOften entry and appending it to the label from VirusAlertSliderView.
 */
package com.lornezo.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;

import com.lornezo.model.enums.EHowOften;

public class VirusAlertOftenSlider extends VirusAlertSliderView {

    public VirusAlertOftenSlider(Context context) {
        super(context);
    }

    public VirusAlertOftenSlider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VirusAlertOftenSlider(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VirusAlertOftenSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The result is labelString, a space and the resource text; a value of 2 uses the entry at
     * index 1, while 0 or 5 leave only the label followed by a space.
     */
    protected void updateProgressValueView(int value) {
        Context ctx = getContext();
        String howOftenResString = "";

        // values 1 to 4 map to the EHowOften entries, anything else shows no text
        if(1<= value && value <= 4){
            EHowOften howOften = EHowOften.values()[value-1]; //subtract 1 since enum indices start at zero
            howOftenResString = ctx.getString(howOften.getStringRes());
        }

        String text = labelString + " " + howOftenResString;

        if(text != null){
            txtLabel.setText(text);
        }
    }
}
