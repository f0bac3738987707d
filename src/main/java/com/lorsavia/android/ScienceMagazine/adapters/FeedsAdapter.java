/*
 * Supplies section header views for a SectionAdapter, one per FeedData, where the index passed by
 * the section logic selects the feed whose title is shown. A header is inflated fresh from
 * feed_section on every call, so convertView is never reused, and the caption argument is ignored
 * in favour of the feed's own title.
 */
package com.lorsavia.android.ScienceMagazine.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.cms.data.FeedData;

import java.util.List;

public class FeedsAdapter extends SectionAdapter {
    List<FeedData> feeds;
    Context context;

    public FeedsAdapter(Context context, List<FeedData> feeds) {
        super();
        this.feeds = feeds;
        this.context = context;
    }

    @Override
    protected View getHeaderView(String caption, int index, View convertView,
            ViewGroup parent) {

        // A null feed list or an index past its end yields no header view.
        if (feeds == null || feeds.size() <= index) {
            return null;
        }

        LayoutInflater li = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);

        View headerView = li.inflate(R.layout.feed_section, null);

        FeedData feed = feeds.get(index);

        TextView titleView = (TextView) headerView.findViewById(R.id.feed_section_view);
        titleView.setText(feed.getTitle());

        return headerView;
    }

    public List<FeedData> getFeeds() {
        return feeds;
    }

    /**
     * Replacing the list affects only later getHeaderView calls; headers already built are not
     * updated.
     */
    public void setFeeds(List<FeedData> feeds) {
        this.feeds = feeds;
    }
}
