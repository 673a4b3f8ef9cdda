/*
 * Builds the slider label text for a day count, using the days plural resource, or the weeks
 * plural resource when the count is a whole number of weeks. It writes into labelString and
 * txtLabel from VirusAlertSliderView.
 */
package com.lornezo.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;

import com.lornezo.R;

public class VirusAlertDaySliderView extends VirusAlertSliderView {

    public VirusAlertDaySliderView(Context context) {
        super(context);
    }

    public VirusAlertDaySliderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VirusAlertDaySliderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VirusAlertDaySliderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * For 14 the days string is replaced by the weeks string for 2, while 10 stays as days; zero
     * also passes the check and becomes zero weeks.
     */
    protected void updateProgressValueView(int value) {
        String textDaysWeeks = getResources().getQuantityString(R.plurals.days, value, value);

        // whole weeks are shown as weeks instead of days
        if(value % 7 == 0){
            int numWeeks = value/7;
            textDaysWeeks = getResources().getQuantityString(R.plurals.weeks, numWeeks, numWeeks);
        }

        String text = labelString + " " + textDaysWeeks;

        if(text != null){
            txtLabel.setText(text);
        }
    }
}
