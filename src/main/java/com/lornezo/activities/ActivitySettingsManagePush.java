/*
 * Lists every alert type except the last enum value, each with a check box for custom push timing
 * and an arrow that opens the per-day screen for that type. Check box changes go straight to
 * POIManager and mark the screen dirty. Leaving with Back or Home while dirty and not yet saved
 * sends the current push settings from Settings through a ManagePushSettingsTask, with a progress
 * dialog shown. On success or failure alike, the task's listener marks the screen saved and goes
 * back. onDestroy cancels the task and detaches the listener, so no callback arrives afterwards.
 */
package com.lornezo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.interfaces.PushSettingsListener;
import com.lornezo.model.POI;
import com.lornezo.model.POIManager;
import com.lornezo.model.Settings;
import com.lornezo.threads.ManagePushSettingsTask;
import com.lornezo.utils.OnOneOffClickListener;
import com.lornezo.utils.Utils;

public class ActivitySettingsManagePush extends BaseActionbarActivity {

    /**
     * saved turns true once a send has finished or failed, and dirty turns true on any check box
     * change; leaving triggers a send only when dirty is set and saved is not.
     */
    private boolean saved = false;
    private boolean dirty = false;

    private ManagePushSettingsTask mPushSettingsTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_manage_push);
        initToolbar();
        initPushCategories();
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.string_PUSH_custom_Title));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The screen stays open here, and onFinishRequestPushSettings closes it when the
            // request ends.
            if (dirty && !saved) {
                sendPushSettings();
            } else {
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the task and detaching its listener keeps a late result from reaching this
        // destroyed screen.
        if (mPushSettingsTask != null) {
            mPushSettingsTask.cancel(true);
            mPushSettingsTask.setPushSettingsListener(null);
        }
        mPushSettingsTask = null;
        mPushSettingsListener = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (dirty && !saved) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The key is used up: the screen closes once the request has finished.
                sendPushSettings();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initPushCategories() {

        final LayoutInflater inflater = LayoutInflater.from(this);
        this.getResources();
        final Settings.SettingsAlertTypes[] alerts = Settings.SettingsAlertTypes.values();

        // The loop stops before this index, so the last value of SettingsAlertTypes gets no row.
        final int allPoint = alerts.length - 1;

        LinearLayout llContent = (LinearLayout) findViewById(R.id.llContent);


        for (int i = 0; i < allPoint; i++) {

            final int index = i;
            final String name = getString(alerts[index].getName());

            View rowView = inflater.inflate(R.layout.view_row_settings_alerts_types, null);
            TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
            // Icons are looked up by the same index, so ActivitySettings.alertTypeDrawables must
            // follow the enum order.
            txtName.setCompoundDrawablesRelativeWithIntrinsicBounds(ActivitySettings.alertTypeDrawables[index], 0, 0, 0);
            txtName.setText(name);

            final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);

            // The initial state is set before the listener is attached, so it does not mark the
            // screen dirty.
            boolean isChecked = POIManager.getInstance().getPushTimeCustomStatusForIndex(index);
            checkBox.setChecked(isChecked);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    POIManager.getInstance().setPushTimeCustomStatusForIndex(isChecked, index);
                    dirty = true;
                }
            });

            final ImageView imgArrow = (ImageView) rowView.findViewById(R.id.imgArrow);
            imgArrow.setOnClickListener(new OnOneOffClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(ActivitySettingsManagePush.this, ActivitySettingsManagePushDays.class);
                    // The localized type name is passed as the key that the days screen puts in
                    // front of each day's preference keys.
                    intent.putExtra("intent_manage_push_id", POI.POI_TYPE_IDS[index]);
                    intent.putExtra("intent_manage_push_key", name);
                    startActivity(intent);
                }
            }));

            rowView.setOnClickListener(new OnOneOffClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The whole row forwards its taps to the arrow, so both open the days screen.
                    imgArrow.performClick();
                }
            }));
            llContent.addView(rowView);
        }
    }


    private void sendPushSettings() {
        // The dialog stays up until onFinishRequestPushSettings dismisses it.
        createProgressDialog(false).show();

        String authToken = LorneZoApp.getConfiguration().getSessionId();
        // Null when no registration id is stored.
        String registrationToken = LorneZoApp.getPreferenceString("KEY_GCM_REGISTRATION_ID", null);
        boolean isEnabled = Settings.getInstance().isPushEnabled();
        boolean isPushNearEnabled = Settings.getInstance().isReceivePushNearbyStatus();
        int pushNearRange = Settings.getInstance().getPushRadius();
        String types = Settings.getInstance().getSerializedEnabledAlertPOITypes();

        // The request is built from the global Settings values, not from this screen's rows.
        mPushSettingsTask = new ManagePushSettingsTask(authToken, registrationToken, isEnabled, isPushNearEnabled, pushNearRange, types);
        mPushSettingsTask.setPushSettingsListener(mPushSettingsListener);

    }

    /**
     * Success and failure end the same way; a failure is only logged.
     */
    private PushSettingsListener mPushSettingsListener = new PushSettingsListener() {
        @Override
        public void finishedSendingPushSettings() {
            ActivitySettingsManagePush.this.onFinishRequestPushSettings();
        }

        @Override
        public void failedSendingPushSettings(String msg) {
            Utils.logE("[PUSH] Failed setting push settings, error: " + msg);
            ActivitySettingsManagePush.this.onFinishRequestPushSettings();
        }
    };

    private void onFinishRequestPushSettings() {

        // The callback may arrive after the screen is gone, and then nothing is touched.
        if (isActivityDestroyed()) {
            return;
        }

        // Set first, so a later Back or Home closes the screen instead of sending again.
        saved = true;
        dismissProgressDialog();
        onBackPressed();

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
