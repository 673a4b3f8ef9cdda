/*
 * Presents a screen of report buttons and hands the chosen kind back to the activity that launched
 * it as a result. Every id in mReportButtons gets the same selection listener. On a tap, the
 * listener checks that the current Configuration marks the email as verified, then puts the
 * selected POIType into the result Intent under KEY_POI_TYPE, sets RESULT_OK and finishes. An
 * unverified user gets an alert dialog and stays on this screen. The toolbar home button finishes
 * the activity without setting a result.
 */
package com.lornezo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.model.Configuration;
import com.lornezo.utils.Constants;
import com.lornezo.utils.OnOneOffClickListener;
import com.lornezo.views.ButtonReport;

public class ActivityReport extends BaseActionbarActivity {

    /**
     * Each id must resolve to a ButtonReport in activity_report, because onCreate casts every one
     * and attaches the listener. The order of the ids has no effect on behaviour.
     */
    private int[] mReportButtons = new int[] { R.id.btn_SpeedTrap, R.id.btn_speedCamera, R.id.btn_redLightCamera, R.id.btn_comboCamera, R.id.btn_stopSignCamera, R.id.btn_DUICheckpoint,
        R.id.btn_schoolZone, R.id.btn_potHole, R.id.btn_railroadCrossing, R.id.btn_dangerousIntersection, R.id.btn_dangerousCurve, R.id.btn_policeStation, R.id.btn_floodedRoad,
        R.id.btn_fireAlert, R.id.btn_severeWeather, R.id.btn_speedBump, R.id.btn_accidentTraffic, R.id.btn_tornadoAlert, R.id.btn_amber, R.id.btn_reminderPOI };

    private ButtonReport.OnReportButtonSelected mOnReportButtonSelected = new ButtonReport.OnReportButtonSelected() {
        @Override
        public void onSelect(View view, Constants.POIType type) {

            // The check comes before any result is set, so an unverified user's tap leaves the
            // activity open with no result recorded.
            if (!isAllowedToSubmit()) {
                createSimpleAlertDialog(getString(R.string.Email_unverified), getString(R.string.Youre_not_allowed_to_submit)).show();
                return;
            }

            Intent i = new Intent();
            Bundle bundle = new Bundle();
            // The enum is stored as a Serializable so it can travel in the Bundle. The receiver
            // must read it under the same KEY_POI_TYPE key.
            bundle.putSerializable("KEY_POI_TYPE", type);
            i.putExtras(bundle);

            // The result has to be set before finish() for it to reach the launching activity.
            setResult(RESULT_OK, i);
            getInstance().finish();
        }
    };

    private OnOneOffClickListener btnReminderPOIClickListener = new OnOneOffClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!isAllowedToSubmit()) {
                createSimpleAlertDialog(getString(R.string.Email_unverified), getString(R.string.Youre_not_allowed_to_submit)).show();
                return;
            }

            Intent i = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("KEY_POI_TYPE", null);
            i.putExtras(bundle);

            setResult(RESULT_OK, i);
            getInstance().finish();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        for (int reportButton : mReportButtons) {
            ButtonReport button = (ButtonReport) findViewById(reportButton);
            button.setOnReportButtonSelected(mOnReportButtonSelected);
        }

        initToolbar();
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.Report));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish() is called here, but the item is still passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            getInstance().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Permission to submit depends only on the email-verified flag of the configuration that is
     * current at the time of the tap.
     */
    private boolean isAllowedToSubmit() {
        Configuration configuration = LorneZoApp.getConfiguration();
        return configuration.isEmailVerified();
    }

    private ActivityReport getInstance() {
        return this;
    }

    @Override
    protected boolean ignoreBrightness() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }
}
