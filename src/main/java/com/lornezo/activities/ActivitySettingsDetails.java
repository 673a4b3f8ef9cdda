/*
 * Shows and edits the alert settings of one alert type, chosen by the index passed in the intent,
 * and writes every change straight to the POIManager singleton. A seek bar edits the alert range,
 * which is stored in meters but shown in meters or feet according to the metric flag read from
 * Settings. A spinner edits how often the alert repeats, and three check boxes edit sound, visual
 * and vibrate alerts; each box is locked when its matching global switch is off. A speed spinner
 * appears only for indexes listed in a resource array. All views and listeners are wired once in
 * initViews, which onCreate calls after setting the layout.
 */
package com.lornezo.activities;

import android.os.Bundle;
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

import androidx.appcompat.app.ActionBar;

import com.lornezo.R;
import com.lornezo.model.POIManager;
import com.lornezo.model.Settings;
import com.lornezo.utils.GeoUtils;

public class ActivitySettingsDetails extends BaseActionbarActivity {

    /**
     * Alert type index taken from the intent; every POIManager read and write on this screen uses
     * it.
     */
    private int mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_details);
        initToolbar();
        initViews();
    }

    private void initViews() {
        // Without the extra the value is -1, and the screen is asked to close.
        mIndex = getIntent().getIntExtra("intent_alerting_types_index", -1);
        if (mIndex == -1) {
            finish();
        }

        final POIManager poiManager = POIManager.getInstance();

        final TextView txtAlertRange = (TextView) findViewById(R.id.tv_alertRange);

        final SeekBar bar = (SeekBar) findViewById(R.id.seekBarRange);

        // Both limits come back in the unit currently shown, so the stored range is compared with
        // them only after it is converted to that unit.
        int alertTypeMinimum = POIManager.getInstance().getAlertTypeRangeMin(mIndex, isUseMetrics());
        int alertTypeMaximum = POIManager.getInstance().getAlertTypeRangeMax(mIndex, isUseMetrics());
        // The seek bar always starts at 0, so it spans only the width of the range and offset
        // shifts it back: min 20 and max 50 give seekbarMax 30 and offset 50 - 30 = 20.
        final int seekbarMax = alertTypeMaximum - alertTypeMinimum;
        final int offset = alertTypeMaximum - seekbarMax; //this is the minimum
        float storedRange = poiManager.getAlertRange(mIndex);
        int alertRange;

        //Clamp the stored alert range into the min-max range of this alert type.
        if (isUseMetrics()) {
            alertRange = (int) storedRange;
            if (alertRange < alertTypeMinimum) {
                alertRange = alertTypeMinimum;
            } else if (alertRange > alertTypeMaximum) {
                alertRange = alertTypeMaximum;
            }
        } else {
            // The stored meters become whole feet before clamping, because in this branch the
            // limits are in feet.
            alertRange = (int) Math.round(GeoUtils.metersToFeet(storedRange));
            if (alertRange < alertTypeMinimum) {
                alertRange = alertTypeMinimum;
            } else if (alertRange > alertTypeMaximum) {
                alertRange = alertTypeMaximum;
            }
        }

        // The maximum is set before the progress, since SeekBar clamps the progress to its current
        // maximum.
        bar.setMax(seekbarMax);
        // This runs before the listener is attached, so showing the clamped value does not write
        // it back to POIManager.
        setAlertRangeUIRepresentation(bar, txtAlertRange, alertRange, offset);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With offset 20, progress 15 becomes a range of 35 in the shown unit.
                progress += offset;
                //AlertRange is stored in meters.
                if (isUseMetrics()) {
                    poiManager.setAlertRange(mIndex, progress);
                } else {
                    // In feet mode the value is turned back into meters, so the stored unit never
                    // changes.
                    poiManager.setAlertRange(mIndex, (float) GeoUtils.feetToMeters(progress));
                }
                txtAlertRange.setText(getAlertRangeString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        //Spinner
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerReapeat);
        String[] items = getResources().getStringArray(R.array.stg_array_Poi_repeatTime);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(ActivitySettingsDetails.this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Stored counts start at 1 while spinner positions start at 0, so a stored 2 selects
        // position 1.
        int repeat = poiManager.getAlertRepeat(mIndex);
        repeat = repeat - 1;
        if (repeat == Integer.MAX_VALUE - 1) {
            repeat = 3;// Integer.MAX_VALUE maps to the last item
        }

        spinner.setSelection(repeat);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // This is the inverse of the mapping above: position 0 stores 1 and position 2
                // stores 3.
                int repeat = pos;
                if (pos == 3) {
                    repeat = Integer.MAX_VALUE;// last item is stored as Integer.MAX_VALUE
                } else {
                    repeat = repeat + 1;
                }
                poiManager.setAlertRepeat(mIndex, repeat);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Background tint for rows whose global switch is off.
        int disabledColor = getResources().getColor(R.color.settings_poi_disabled);

        //SOUNDS
        boolean isAlertAllSound = poiManager.isAlertAllSound();

        //setup sound
        final LinearLayout llSound = (LinearLayout) findViewById(R.id.llSound);
        final CheckBox checkBoxSound = (CheckBox) findViewById(R.id.checkBoxSound);
        // The per-type value is shown even when the row is locked, but it can be edited only while
        // the global sound switch is on.
        checkBoxSound.setChecked(poiManager.isAlertSound(mIndex));
        if (isAlertAllSound) {
            llSound.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row toggles the box, which then fires the change
                    // listener below.
                    checkBoxSound.performClick();
                }
            });
            checkBoxSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    poiManager.setAlertSound(isChecked, mIndex);
                }
            });
        } else {
            // No listeners are attached in this branch, so the stored value cannot be changed from
            // this screen.
            llSound.setBackgroundColor(disabledColor);
            checkBoxSound.setEnabled(false);
        }

        //visual
        boolean isAlertAllVisual = poiManager.isAlertAllVisual();

        //setup visual
        final LinearLayout llVisual = (LinearLayout) findViewById(R.id.llVisual);
        final CheckBox checkBoxVisual = (CheckBox) findViewById(R.id.checkBoxVisual);
        // Same pattern as sound, gated by the global visual switch.
        checkBoxVisual.setChecked(poiManager.isAlertVisual(mIndex));
        if (isAlertAllVisual) {

            llVisual.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkBoxVisual.performClick();
                }
            });
            checkBoxVisual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    poiManager.setAlertVisual(isChecked, mIndex);
                }
            });
        } else {
            llVisual.setBackgroundColor(disabledColor);
            checkBoxVisual.setEnabled(false);
        }

        //VIBRATES
        boolean isAlertAllVibrate = poiManager.isAlertAllVibrate();

        //setup vibrate
        final LinearLayout llVibrate = (LinearLayout) findViewById(R.id.llVibrate);
        final CheckBox checkBoxVibrate = (CheckBox) findViewById(R.id.checkBoxVibrate);
        // Same pattern as sound, gated by the global vibrate switch.
        checkBoxVibrate.setChecked(poiManager.isAlertVibrate(mIndex));
        if (isAlertAllVibrate) {
            llVibrate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkBoxVibrate.performClick();
                }
            });
            checkBoxVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    poiManager.setAlertVibrate(isChecked, mIndex);
                }
            });
        } else {
            llVibrate.setBackgroundColor(disabledColor);
            checkBoxVibrate.setEnabled(false);
        }

        //"when below for"
        boolean showWhenBelowView = false;
        // Linear search of the resource array; the speed row stays hidden unless the current index
        // appears in it.
        for (int i : getResources().getIntArray(R.array.when_below_for_indexes)) {
            if (i == mIndex) {
                showWhenBelowView = true;
                break;
            }
        }
        if (showWhenBelowView) {
            final Spinner spinnerWhenBelow = (Spinner) findViewById(R.id.spinnerWhenBelow);
            findViewById(R.id.llWhenBelow).setVisibility(View.VISIBLE);
            findViewById(R.id.llWhenBelowSeparator).setVisibility(View.VISIBLE);

            String[] mph = getResources().getStringArray(R.array.stg_array_when_below_mph);

            // The stored value is a plain spinner position, reused for both the mph list and the
            // kph list.
            String[] whenBelowItems = mph;
            if (isUseMetrics()) {
                whenBelowItems = getResources().getStringArray(R.array.stg_array_when_below_kph);
            }

            ArrayAdapter<CharSequence> whenBelowAdapter = new ArrayAdapter<>(ActivitySettingsDetails.this, android.R.layout.simple_spinner_item, whenBelowItems);
            whenBelowAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerWhenBelow.setAdapter(whenBelowAdapter);
            int selection = poiManager.getWhenBelow(mIndex);
            spinnerWhenBelow.setSelection(selection);

            spinnerWhenBelow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    poiManager.setWhenBelow(mIndex, pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is the alert type name passed in by the caller.
            actionBar.setTitle(getIntent().getStringExtra("intent_alerting_types_name"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home closes the screen, and the item is still passed on to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * @param offset offset to progress, we will subtract this number from the progress. A setting of 20-50, would mean min == 20.
     */
    private void setAlertRangeUIRepresentation(SeekBar seekbar, TextView textView, int progress, int offset) {
        // The seek bar takes the shifted value, while the label shows the real range.
        seekbar.setProgress(progress - offset);
        textView.setText(getAlertRangeString(progress));
    }

    /**
     * The unit text follows the current metric flag, so it matches the unit of the values fed in
     * by the seek bar.
     */
    private String getAlertRangeString(int range) {
        boolean metric = isUseMetrics();
        String unit;
        if (metric) {
            unit = getString(R.string.meters);
        } else {
            unit = getString(R.string.feet);
        }
        return getString(R.string.string_alertalertrange, range, unit);
    }

    private boolean isUseMetrics() {
        // Read fresh on every call rather than cached.
        return Settings.getInstance().isUseMetric();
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
