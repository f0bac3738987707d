package com.lorsavia.android.ScienceMagazine.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;

/**
 * List of the Actives screen: one section per kind of active (the links of the pages shown),
 * each headed by its caption.
 */
public class ActivesAdapter extends SectionAdapter {

    private final Context context;

    public ActivesAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
        View header = convertView;
        if (header == null) {
            header = LayoutInflater.from(context).inflate(R.layout.feed_section, parent, false);
        }
        ((TextView) header.findViewById(R.id.feed_section_view)).setText(caption);
        return header;
    }

}
