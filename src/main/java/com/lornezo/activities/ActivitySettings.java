/*
 * Builds the settings screen in code by appending views to the single llContent layout. The order
 * of the calls is the order on screen: alert type rows, then the three links, then the global
 * options. Each control writes its new value straight into the POIManager, TrafficCameraManager or
 * Settings singleton as soon as it changes, so there is no save step. The shared mChanged flag
 * only records that some write happened, and onBackPressed (also reached from the up button) hands
 * that flag back as the result.
 */
package com.lornezo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornezo.R;
import com.lornezo.model.POIManager;
import com.lornezo.model.Settings;
import com.lornezo.model.TrafficCameraManager;
import com.lornezo.utils.Constants;

/**
 * The settings hub: one row per alert type (switch and details), the push, colour legend and
 * subscriptions screens, and the global options. Leaving it returns RESULT_OK with
 * KEY_SETTINGS_CHANGED when anything changed.
 */
public class ActivitySettings extends BaseActionbarActivity {

    /** Icon of each alert type, indexed in the same order as Settings.SettingsAlertTypes. */
    static int[] alertTypeDrawables = new int[] {
            R.drawable.ic_speed_trap, R.drawable.ic_red_light_camera, R.drawable.ic_speed_camera,
            R.drawable.ic_combo_camera, R.drawable.ic_dui_checkpoint, R.drawable.ic_school_zone,
            R.drawable.ic_dangeuros_curve, R.drawable.ic_dangeuros_intersection, R.drawable.ic_speed_bump,
            R.drawable.ic_accident_traffic, R.drawable.ic_railroad_crossing, R.drawable.ic_police_station,
            R.drawable.ic_floaded_roadf, R.drawable.ic_tornado, R.drawable.ic_severe_weather,
            R.drawable.ic_stop_sign_camera, R.drawable.ic_fire_alert, R.drawable.ic_pot_hole,
            R.drawable.ic_amber_alert, R.drawable.ic_reminder_alert
    };

    /**
     * Set by any alert switch or option write and never cleared, so a change that was later undone
     * still reports true.
     */
    private boolean mChanged;
    /**
     * Every row, link and option view is appended to this container, and they appear in the order
     * they are added.
     */
    private LinearLayout mLLContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initToolbar();
        // Must be assigned before the init and add calls below, since they all append to it.
        mLLContent = (LinearLayout) findViewById(R.id.llContent);

        initAlertTypes();
        addLink(R.string.string_PUSH_custom_Title, new Intent(this, ActivitySettingsManagePush.class));
        addLink(R.string.string_colorLegend, new Intent(this, ActivitySettingsColorLegend.class));
        addLink(R.string.Subscriptions, new Intent(this, ActivitySubscriptions.class).putExtra(Constants.KEY_FROM_SETTINGS, true));
        initOptions();
    }

    /**
     * Adds one row per SettingsAlertTypes value. The loop index serves as the type index for the
     * icon lookup, for POIManager's enable flag and for the details screen, so alertTypeDrawables
     * needs an entry for every enum value or the lookup throws.
     */
    private void initAlertTypes() {
        LayoutInflater inflater = LayoutInflater.from(this);
        Settings.SettingsAlertTypes[] alerts = Settings.SettingsAlertTypes.values();
        for (int i = 0; i < alerts.length; i++) {
            // Copied into finals so the anonymous listeners capture this row's own index and name.
            final int index = i;
            final String name = getString(alerts[i].getName());
            // Inflated against mLLContent for its layout params but not attached, because the row
            // is added explicitly at the end of the loop.
            View rowView = inflater.inflate(R.layout.view_row_settings_alerts_types, mLLContent, false);
            TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
            txtName.setCompoundDrawablesRelativeWithIntrinsicBounds(alertTypeDrawables[index], 0, 0, 0);
            txtName.setText(name);
            CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
            // The checked state is applied before the listener is attached, so building the screen
            // neither writes to POIManager nor sets mChanged.
            checkBox.setChecked(POIManager.getInstance().isPoiEnable(index));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    POIManager.getInstance().setPoiEnable(isChecked, index);
                    mChanged = true;
                }
            });
            // A tap on the row opens the details screen for this type, passing both the index and
            // the name already resolved from resources.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivitySettings.this, ActivitySettingsDetails.class);
                    intent.putExtra(Constants.INTENT_ALERTING_TYPES_INDEX, index);
                    intent.putExtra(Constants.INTENT_ALERTING_TYPES_NAME, name);
                    startActivity(intent);
                }
            });
            mLLContent.addView(rowView);
        }
    }

    /**
     * Adds the global options in display order. Each Option closes over one manager and turns the
     * widget's int back into its setting. Checkboxes send 1 or 0, so value == 1 means checked.
     * Seek bars send the real value, already offset by their minimum. The spinner sends the item
     * position.
     */
    private void initOptions() {
        final POIManager poiManager = POIManager.getInstance();
        final TrafficCameraManager cameraManager = TrafficCameraManager.getInstance();
        final Settings settings = Settings.getInstance();

        addCheckBox(R.string.stg_alert_visual_all, poiManager.isAlertAllVisual(), new Option() {
            @Override public void set(int value) { poiManager.setAlertAllVisual(value == 1); }
        });
        addCheckBox(R.string.stg_alert_vibrate_all, poiManager.isAlertAllVibrate(), new Option() {
            @Override public void set(int value) { poiManager.setAlertAllVibrate(value == 1); }
        });
        addCheckBox(R.string.stg_wifi_only, poiManager.isUseWifiOnly(), new Option() {
            @Override public void set(int value) { poiManager.setUseWifiOnly(value == 1); }
        });
        // The stored range is truncated to int for the seek bar, so a stored 2.5 miles starts the
        // bar at 2, and moving the bar stores whole miles only.
        addSeekBar(R.string.stg_download_range, 1, 50, (int) poiManager.getDownloadRangeInMiles(), new Option() {
            @Override public void set(int value) { poiManager.setDownloadRangeInMiles(value); }
        });
        addSeekBar(R.string.stg_download_max, 10, 500, poiManager.getDownloadMaxNr(), new Option() {
            @Override public void set(int value) { poiManager.setDownloadMaxNr(value); }
        });
        addCheckBox(R.string.stg_pois_clickable, poiManager.arePoisClickable(), new Option() {
            @Override public void set(int value) { poiManager.setPoisClickable(value == 1); }
        });
        addCheckBox(R.string.stg_camera_enable, cameraManager.isLiveTrafficCameraEnable(), new Option() {
            @Override public void set(int value) { cameraManager.setLiveTrafficCameraEnable(value == 1); }
        });
        addSeekBar(R.string.stg_camera_interval, 1, 60, cameraManager.getCameraInterval(), new Option() {
            @Override public void set(int value) { cameraManager.setCameraInterval(value); }
        });
        addSeekBar(R.string.stg_camera_max, 1, 20, cameraManager.getCameraMaxNr(), new Option() {
            @Override public void set(int value) { cameraManager.setCameraMaxNr(value); }
        });
        addSeekBar(R.string.stg_camera_range, 1, 50, (int) cameraManager.getCameraRangeInMiles(), new Option() {
            @Override public void set(int value) { cameraManager.setCameraRangeInMiles(value); }
        });
        addCheckBox(R.string.stg_metric, settings.isUseMetric(), new Option() {
            @Override public void set(int value) { settings.setUseMetric(value == 1); }
        });
        addCheckBox(R.string.stg_screen_on, settings.isKeepScreenAlwaysOn(), new Option() {
            @Override public void set(int value) { settings.setKeepScreenAlwaysOn(value == 1); }
        });
        addSpinner(R.string.stg_map_type, R.array.stg_array_map_type, settings.getMapType(), new Option() {
            @Override public void set(int value) { settings.setMapType(value); }
        });
        addSeekBar(R.string.stg_brightness, 1, 100, settings.getRealBrightness(), new Option() {
            @Override public void set(int value) { settings.setBrightness(value); }
        });
        addCheckBox(R.string.stg_push_enabled, settings.isPushEnabled(), new Option() {
            @Override public void set(int value) { settings.setPushEnabled(value == 1); }
        });
        addCheckBox(R.string.stg_push_nearby, settings.isReceivePushNearbyStatus(), new Option() {
            @Override public void set(int value) { settings.setReceivePushNearbyStatus(value == 1); }
        });
        // The step is 1, so this bar has 9900 positions between 100 and 10000.
        addSeekBar(R.string.stg_push_radius, 100, 10000, settings.getPushRadius(), new Option() {
            @Override public void set(int value) { settings.setPushRadius(value); }
        });
    }

    /** Stores a new value of one option. */
    private abstract class Option {
        /**
         * Writes the value into its manager. Within this class it is reached only through changed.
         */
        abstract void set(int value);

        /**
         * The widget listeners call this rather than set, so every stored option value also raises
         * mChanged.
         */
        void changed(int value) {
            set(value);
            mChanged = true;
        }
    }

    private void addLink(int titleRes, final Intent intent) {
        // The same Intent object is started again on each tap.
        TextView textView = newLabel(titleRes);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        mLLContent.addView(textView);
    }

    private void addCheckBox(int titleRes, boolean checked, final Option option) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(titleRes);
        checkBox.setChecked(checked);
        // The listener is attached after setChecked, so the initial state is not counted as a
        // change. Each later toggle stores 1 or 0.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                option.changed(isChecked ? 1 : 0);
            }
        });
        mLLContent.addView(checkBox);
    }

    /** A labelled seek bar from min to max; the label shows the current value. */
    private void addSeekBar(final int titleRes, final int min, int max, int value, final Option option) {
        final TextView label = newLabel(titleRes);
        // titleRes must be a format string with one integer argument, because both this line and
        // the progress listener fill it with the value.
        label.setText(getString(titleRes, value));
        SeekBar seekBar = new SeekBar(this);
        // SeekBar progress starts at 0, so the range is shifted: progress runs from 0 to max - min
        // and the value is progress + min. For the download range 1..50 the bar max is 49, and a
        // stored 10 becomes progress 9.
        seekBar.setMax(max - min);
        // Clamps the starting position into range. A push radius of 20000 gives progress 9900, the
        // 10000 end, and a radius of 50 gives progress 0, the 100 end.
        seekBar.setProgress(Math.max(0, Math.min(max, value) - min));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // While the thumb is dragged only the label follows it; nothing is stored yet.
                label.setText(getString(titleRes, progress + min));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The value is stored once, when the touch ends, rather than on every progress
                // step.
                option.changed(bar.getProgress() + min);
            }
        });
        mLLContent.addView(label);
        mLLContent.addView(seekBar);
    }

    private void addSpinner(int titleRes, int arrayRes, final int selection, final Option option) {
        mLLContent.addView(newLabel(titleRes));
        Spinner spinner = new Spinner(this);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayRes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The selection is set before the listener is attached, but Spinner still reports the
        // preselected item to the listener once after layout.
        spinner.setSelection(selection);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Comparing with the initial selection keeps that first callback from storing a
                // value or marking the screen changed.
                if (position != selection) {
                    option.changed(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mLLContent.addView(spinner);
    }

    private TextView newLabel(int titleRes) {
        TextView textView = new TextView(this);
        textView.setText(titleRes);
        // Raw pixels, not scaled by density: 24 above and 8 below.
        textView.setPadding(0, 24, 0, 8);
        return textView;
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The result must be set before super.onBackPressed finishes the activity, or it would not
        // reach the caller. RESULT_OK is always sent, and the extra carries whether anything
        // changed.
        data.putExtra(Constants.KEY_SETTINGS_CHANGED, mChanged);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routing the up button through onBackPressed returns the same result as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
