/*
 * Fills list rows for a color legend, showing an icon and a text for each ColorLegendItem. A
 * ViewHolder kept in each row's tag caches the looked-up views, so recycled rows skip
 * findViewById.
 */
package com.lornezo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornezo.R;
import com.lornezo.model.ColorLegendItem;

import java.util.List;

/**
 * Adapter for displaying color legend.
 */
public class AdapterColorLegend extends ArrayAdapter<ColorLegendItem> {

    private LayoutInflater mInfalter;

    public AdapterColorLegend(Context context, List<ColorLegendItem> list) {
        // The resource id is 0 because getView inflates its own layout, so the superclass never
        // uses it.
        super(context, 0, list);
        mInfalter = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ColorLegendItem item = getItem(position);
        ViewHolder holder;

        // Only newly inflated rows run the lookups; a recycled row gets its holder back from the
        // tag.
        if (convertView == null) {
            convertView = mInfalter.inflate(R.layout.view_row_color_legend, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.txtName);
            holder.imgPin = (ImageView) convertView.findViewById(R.id.imgClPin);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both fields are set on every call, because a recycled row still shows the previous
        // item's icon and text.
        holder.imgPin.setImageResource(item.getIconId());
        holder.tvName.setText(item.getText());

        return convertView;
    }

    private static class ViewHolder {

        TextView tvName;

        ImageView imgPin;

    }

}
