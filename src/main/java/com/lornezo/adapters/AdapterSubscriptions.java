/*
 * Fills list rows for subscriptions, each showing name, Play description and localized price.
 * Tapping a row hands its Subscription to the owning FragmentSubscriptions. One shared click
 * listener finds the tapped item through the position stored in the row's ViewHolder, which is
 * also the row's tag.
 */
package com.lornezo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lornezo.R;
import com.lornezo.fragments.subscriptions.FragmentSubscriptions;
import com.lornezo.model.Subscription;

import java.util.List;

/**
 * Adapter for showing subscriptions.
 */
public class AdapterSubscriptions extends ArrayAdapter<Subscription> {

    private LayoutInflater mInfalter;

    private FragmentSubscriptions mFragmentSubscriptions;

    /**
     * The listener relies on each row's tag being its ViewHolder, with position updated on the
     * latest bind.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            int position = holder.position;
            Subscription subscription = getItem(position);
            getFragmentSubscriptions().subscriptionSelected(subscription);
        }
    };

    public AdapterSubscriptions(FragmentSubscriptions fragmentSubscriptions, List<Subscription> list) {
        // Both the adapter context and the inflater come from the fragment's activity, so the
        // fragment must be attached when the adapter is built.
        super(fragmentSubscriptions.getActivity(), 0, list);
        mFragmentSubscriptions = fragmentSubscriptions;
        mInfalter = LayoutInflater.from(fragmentSubscriptions.getActivity());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Subscription item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            // Best-deal items use a separate layout, which must provide the same tv_title,
            // tv_description and tv_price ids used below.
            convertView = mInfalter.inflate(
                    item.isBestDeal() ? R.layout.view_row_subscription_bestdeal : R.layout.view_row_subscription,
                    parent, false);

            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position is rewritten on every bind, so a click on a recycled row resolves to the
        // item it currently shows.
        holder.position = position;
        holder.tvTitle.setText(item.getName());
        holder.tvDescription.setText(item.getDescriptionFromPlay());
        holder.tvPrice.setText(item.getLocalizedPrice());

        // The same listener instance is set on every row, so re-setting it on each bind creates no
        // new objects.
        convertView.setOnClickListener(mOnClickListener);

        return convertView;
    }

    private FragmentSubscriptions getFragmentSubscriptions() {
        return mFragmentSubscriptions;
    }

    private static class ViewHolder {

        int position;

        TextView tvTitle, tvDescription, tvPrice;

    }

}
