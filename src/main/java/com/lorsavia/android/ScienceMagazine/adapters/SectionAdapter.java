package com.lorsavia.android.ScienceMagazine.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List of sections: each section is a header row, made by the subclass, followed by the rows of
 * the section's own adapter (which keep their own views and click listeners). Header rows cannot
 * be selected. Sections must be added before the adapter is given to its list.
 */
public abstract class SectionAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;

    /** Tag of the empty view shown for a header the subclass does not make. */
    private static final Object NO_HEADER = new Object();

    private final List<String> captions = new ArrayList<String>();
    private final List<Adapter> sections = new ArrayList<Adapter>();

    public SectionAdapter() {
        super();
    }

    /**
     * The header view of section index, or null for none.
     */
    protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

    public void addSection(String caption, Adapter adapter) {
        captions.add(caption);
        sections.add(adapter);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter adapter : sections) {
            count += adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            if (position == 0) {
                return captions.get(i);
            }
            if (position <= adapter.getCount()) {
                return adapter.getItem(position - 1);
            }
            position -= adapter.getCount() + 1;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (Adapter adapter : sections) {
            count += adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = TYPE_HEADER + 1;
        for (Adapter adapter : sections) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            if (position <= adapter.getCount()) {
                int type = adapter.getItemViewType(position - 1);
                return type < 0 ? type : typeOffset + type;
            }
            position -= adapter.getCount() + 1;
            typeOffset += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (Adapter adapter : sections) {
            if (position == 0) {
                return false;
            }
            if (position <= adapter.getCount()) {
                return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).isEnabled(position - 1);
            }
            position -= adapter.getCount() + 1;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            if (position == 0) {
                View reusable = convertView != null && convertView.getTag() == NO_HEADER ? null : convertView;
                View header = getHeaderView(captions.get(i), i, reusable, parent);
                if (header == null) {
                    // a list cannot show a null row: an empty one stands in
                    header = convertView != null && convertView.getTag() == NO_HEADER
                            ? convertView : new View(parent.getContext());
                    header.setTag(NO_HEADER);
                }
                return header;
            }
            if (position <= adapter.getCount()) {
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= adapter.getCount() + 1;
        }
        return null;
    }

}
