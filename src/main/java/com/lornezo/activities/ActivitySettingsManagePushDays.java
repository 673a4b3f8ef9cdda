/*
 * Edits one push type through a row for each day name in a resource array: an on/off check box and
 * a from/to hour range. These are kept in app preferences under keys built from the type key
 * passed in the intent plus the day name. Every edit is saved at once and marks the screen dirty.
 * Leaving with Back or Home while dirty and not yet saved sends the type id, the key and the day
 * names through a ManagePushSettingsTimeTask, behind a progress dialog. When its listener reports
 * success or failure, the screen is marked saved and goes back; onDestroy cancels the task and
 * detaches the listener.
 */
package com.lornezo.activities;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;

import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.interfaces.PushSettingsListener;
import com.lornezo.threads.ManagePushSettingsTimeTask;
import com.lornezo.utils.OnOneOffClickListener;
import com.lornezo.utils.Utils;

public class ActivitySettingsManagePushDays extends BaseActionbarActivity {

    /**
     * These are the same leave-and-send flags as on the push list screen: dirty is set on any
     * edit, and saved once the request ends.
     */
    private boolean saved = false;
    private boolean dirty = false;

    private ManagePushSettingsTimeTask mPushSettingsTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_manage_push);
        initToolbar();
        initViews();
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.action_settings));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            if (dirty && !saved) {
                sendPushTimeSettings();
            } else {
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
                sendPushTimeSettings();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    private void initViews() {

        final LayoutInflater inflater = LayoutInflater.from(this);
        Resources r = this.getResources();

        LinearLayout llContent = (LinearLayout) findViewById(R.id.llContent);

        // Key of the type chosen on the previous screen; every preference key below starts with
        // it.
        String push_key = getIntent().getStringExtra("intent_manage_push_key");


        final String[] days = r.getStringArray(R.array.settings_days);
        for (int i = 0; i < days.length; i++) {
            String day = days[i];
            // Each day uses three keys: dayKey holds the on/off flag, dayKey + "Min" the start
            // hour (default 0) and dayKey + "Max" the end hour (default 24).
            final String dayKey = push_key + day;
            System.out.println("Key for prefs: " + dayKey);

            View rowView = inflater.inflate(R.layout.view_row_manage_push_days, null);
            TextView txtDay = (TextView) rowView.findViewById(R.id.txtDay);
            txtDay.setText(day);

            final TextView txtFromValue = (TextView) rowView.findViewById(R.id.txtFromValue);
            final TextView txtToValue = (TextView) rowView.findViewById(R.id.txtToValue);

            // The same defaults, 0 and 24, are used wherever these keys are read in this method,
            // so the shown hours match the edited ones.
            txtFromValue.setText(Utils.getHourString(LorneZoApp.getPreferenceInteger(dayKey + "Min", 0)));
            txtFromValue.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Holds the stored start hour; the dialog opens at that hour with minute 0, in
                    // 24-hour mode.
                    int previousMins = LorneZoApp.getPreferenceInteger(dayKey + "Min", 0);
                    TimePickerDialog timePickerDialog = new TimePickerDialog(ActivitySettingsManagePushDays.this, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Only the hour is kept, and the chosen minute is dropped.
                            LorneZoApp.setPreferenceInteger(dayKey + "Min", hourOfDay);
                            String hour = Utils.getHourString(hourOfDay);
                            txtFromValue.setText(hour);
                            // This keeps start at or below end: picking a start of 9 when the end
                            // is 7 moves the end to 9 as well.
                            if (hourOfDay > LorneZoApp.getPreferenceInteger(dayKey + "Max", 24)) {
                                txtToValue.setText(hour);
                                LorneZoApp.setPreferenceInteger(dayKey + "Max", hourOfDay);
                            }
                            dirty = true;
                        }
                    }, previousMins, 0, true);
                    timePickerDialog.show();
                }
            });

            txtToValue.setText(Utils.getHourString(LorneZoApp.getPreferenceInteger(dayKey + "Max", 24)));
            txtToValue.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int previousMins = LorneZoApp.getPreferenceInteger(dayKey + "Max", 24);//24h
                    TimePickerDialog timePickerDialog = new TimePickerDialog(ActivitySettingsManagePushDays.this, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Only the hour is kept here too.
                            LorneZoApp.setPreferenceInteger(dayKey + "Max", hourOfDay);
                            String hour = Utils.getHourString(hourOfDay);
                            txtToValue.setText(hour);
                            // This is the mirror rule: picking an end of 6 when the start is 8
                            // pulls the start down to 6.
                            if (hourOfDay < LorneZoApp.getPreferenceInteger(dayKey + "Min", 0)) {
                                txtFromValue.setText(hour);
                                LorneZoApp.setPreferenceInteger(dayKey + "Min", hourOfDay);
                            }
                            dirty = true;
                        }
                    }, previousMins, 0, true);
                    timePickerDialog.show();
                }
            });

            final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
            // Set before the listener is attached, so the initial state does not mark the screen
            // dirty.
            checkBox.setChecked(LorneZoApp.getPreferenceBoolean(dayKey, false));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LorneZoApp.setPreferenceBoolean(dayKey, isChecked);
                    dirty = true;
                }
            });

            rowView.setOnClickListener(new OnOneOffClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the row toggles the box and runs its listener.
                    checkBox.performClick();
                }
            }));
            llContent.addView(rowView);
        }
    }

    private void sendPushTimeSettings() {
        createProgressDialog(false).show();

        Intent intent = getIntent();
        // This is -1 if the caller passed no id.
        int push_id = intent.getIntExtra("intent_manage_push_id", -1);
        String push_key = intent.getStringExtra("intent_manage_push_key");

        // The day names come from the same resource that built the preference keys.
        String[] days = getResources().getStringArray(R.array.settings_days);

        String accessToken = LorneZoApp.getConfiguration().getSessionId();

        // The hours and flags are not passed directly; only the type id, the key, the day names
        // and the session token go to the task.
        mPushSettingsTask = new ManagePushSettingsTimeTask(accessToken, push_id, push_key, days);
        mPushSettingsTask.setPushSettingsListener(mPushSettingsListener);
    }

    private PushSettingsListener mPushSettingsListener = new PushSettingsListener() {
        @Override
        public void finishedSendingPushSettings() {
            ActivitySettingsManagePushDays.this.onFinishRequestPushSettings();
        }

        @Override
        public void failedSendingPushSettings(String errorReason) {
            Utils.logE("[PUSH] Failed setting push settings, error: " + errorReason);
            ActivitySettingsManagePushDays.this.onFinishRequestPushSettings();
        }
    };

    private void onFinishRequestPushSettings() {

        // All view work is skipped if the callback arrives after destruction.
        if (isActivityDestroyed()) {
            return;
        }

        // Marked saved first, so a following Back or Home closes the screen without sending again.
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
