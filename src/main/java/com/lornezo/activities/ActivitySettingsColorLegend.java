/*
 * Displays a fixed color legend in the settings area. Five pin drawables, each paired with a
 * localized description, are built in a set order and shown in a ListView through
 * AdapterColorLegend. The toolbar is titled with the legend string, and the home button closes the
 * screen.
 */
package com.lornezo.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.lornezo.R;
import com.lornezo.adapters.AdapterColorLegend;
import com.lornezo.model.ColorLegendItem;

import java.util.ArrayList;

public class ActivitySettingsColorLegend extends BaseActionbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_list);

        initToolbar();

        ListView listView = (ListView) findViewById(R.id.list);
        ArrayList<ColorLegendItem> colorLegendList = getColorLegendItems();
        listView.setAdapter(new AdapterColorLegend(ActivitySettingsColorLegend.this, colorLegendList));
        // A cache color hint of 0 is transparent, which keeps the list from drawing a solid color
        // behind its rows while it scrolls.
        listView.setCacheColorHint(0);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null when the theme provides no action bar, so the title
        // is only set when one exists.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.string_colorLegend));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Items appear in the order added: green, white, yellow, gray, red. The list is rebuilt on
     * every onCreate, so text follows the current locale.
     */
    private ArrayList<ColorLegendItem> getColorLegendItems() {
        ArrayList<ColorLegendItem> colorLegendList = new ArrayList<>();
        colorLegendList.add(new ColorLegendItem(R.drawable.cl_green_pin, getResources().getString(R.string.str_cl_legend_green)));
        colorLegendList.add(new ColorLegendItem(R.drawable.cl_white_pin, getResources().getString(R.string.str_cl_legend_white)));
        colorLegendList.add(new ColorLegendItem(R.drawable.cl_yellow_pin, getResources().getString(R.string.str_cl_legend_yellow)));
        colorLegendList.add(new ColorLegendItem(R.drawable.cl_gray_pin, getResources().getString(R.string.str_cl_legend_gray)));
        colorLegendList.add(new ColorLegendItem(R.drawable.cl_red_pin, getResources().getString(R.string.str_cl_legend_red)));
        return colorLegendList;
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
