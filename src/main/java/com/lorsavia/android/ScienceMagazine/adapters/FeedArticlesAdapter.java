package com.lorsavia.android.ScienceMagazine.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;

/**
 * Supplies section header views that show the caption as their title.
 */
public class FeedArticlesAdapter extends SectionAdapter {
    Context context;

    public FeedArticlesAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected View getHeaderView(String caption, int index, View convertView,
            ViewGroup parent) {

        // A null caption gives no header view.
        if (caption == null) {
            return null;
        }

        SectionHeaderViewHolder holder;
        // A recycled header already holds its holder in the tag, so only a new view is inflated
        // and wired up.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

            convertView = li.inflate(R.layout.feed_section, null);

            // Hook up the view objects
            TextView titleView = (TextView) convertView.findViewById(R.id.feed_section_view);

            // Create a holder for the view objects
            holder = new SectionHeaderViewHolder();
            holder.titleView = titleView;

            // Store the holder in the tag field
            convertView.setTag(holder);
        } else {
            // Get the holder from the convert view tag field
            holder = (SectionHeaderViewHolder) convertView.getTag();
        }

        // Return the new or reused view
        holder.titleView.setText(caption);
        // The caption is set on every call, because a recycled header may still show an older
        // section's title.
        return convertView;
    }

    static class SectionHeaderViewHolder {
        TextView titleView;
    }
}
