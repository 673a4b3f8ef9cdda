/*
 * A spinner adapter for duration strings. Both the closed view and the drop-down rows show each
 * item followed by a space and the localized hour label. Each view type has its own row layout,
 * but both use the txtLineName text view and a ViewHolder cached in the view's tag.
 */
package com.lornezo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lornezo.R;

import java.util.List;

public class AdapterReminderDuration extends ArrayAdapter<String> implements SpinnerAdapter {
    private LayoutInflater inflater;
    private String hour;
    /**
     * This tag is never read.
     */
    private final String TAG = "AdapterReminderDuration";

    public AdapterReminderDuration(Context context, List<String> data) {
        // Both getView and getDropDownView are overridden, so the superclass never inflates the
        // layout passed here.
        super(context, R.layout.row_reminder_duration, data);
        inflater = LayoutInflater.from(context);
        // The hour label is resolved once, from the context given at construction.
        hour = context.getString(R.string.txtHour);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getItem(position);
        ViewHolder holder = null;
        View view = convertView;

        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.row_reminder_duration, null);
            holder.txtName = (TextView) view.findViewById(R.id.txtLineName);

            view.setTag(holder);
        } else {
            // A recycled view already carries the holder it was created with, so no lookup is
            // needed.
            holder = (ViewHolder) convertView.getTag();
        }
        // For example, item "2" shows as "2", a space, then the hour label; a null item shows an
        // empty text instead.
        if (item != null) {
            holder.txtName.setText(item + " " + hour);
        } else {
            holder.txtName.setText("");
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        String item = getItem(position);
        ViewHolder holder = null;
        View view = convertView;

        if (convertView == null) {
            holder = new ViewHolder();
            // The drop-down uses its own layout, which must also contain a txtLineName view for
            // the holder lookup below.
            view = inflater.inflate(R.layout.row_reminder_duration_dropdown, null);
            holder.txtName = (TextView) view.findViewById(R.id.txtLineName);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (item != null) {
            holder.txtName.setText(item + " " + hour);
        } else {
            holder.txtName.setText("");
        }

        return view;
    }

    private static class ViewHolder {
        private TextView txtName;

    }
}
