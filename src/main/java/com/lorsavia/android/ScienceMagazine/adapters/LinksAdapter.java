/*
 * Lists the external links found on every page of the application's page list, showing each link's
 * alt text and, on tap, logging the click and opening the URL in a browser. init fills two
 * parallel lists once, in the constructor: each link, and at the same index the folio of the page
 * it came from. getView copies the url, alt text and folio into the row's holder tag. The static
 * LinkClickListener needs only that tag and the view's activity context.
 */
package com.lorsavia.android.ScienceMagazine.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.List;

public class LinksAdapter extends BaseAdapter {

    private static final String TAG = "LinksAdapter";
    private Context context;
    private View.OnClickListener clickListener = new LinkClickListener();
    /**
     * links and linkFolios always have the same length, and index i of one belongs with index i of
     * the other.
     */
    List<LinkData> links;
    List<String> linkFolios;

    public LinksAdapter(Context context) {
        super();
        this.context = context;
        // Must run in the constructor: getCount and getView assume both lists are non-null.
        init();
    }

    protected void init() {
        // The context must be a LorsaviaActivity whose application is a LorsaviaApplication.
        List<PageMetadata> pages = 
            ((LorsaviaApplication) (((LorsaviaActivity) context).getApplication())).getPageList();

        for (PageMetadata page : pages) {
            if (page.getLinks() != null) {
                // The lists are created at the first page that has a links list, even if none of
                // its links pass the filter.
                if (links == null) {
                    links = new ArrayList<LinkData>();
                    linkFolios = new ArrayList<String>();
                }
                for (LinkData link : page.getLinks()) {
                    if ((null != link.getLink() && link.getLink().startsWith("http://"))
                        || (null != link.getLink() && link.getLink().startsWith("mailto:"))) {
                        links.add(link);
                        // The folio is added together with its link, which keeps the two lists
                        // aligned.
                        linkFolios.add(page.getFolio());
                    }
                }
            }
        }
        // No page had links
        if (links == null) {
            // When no page had links, empty lists are created so the adapter shows zero rows.
            links = new ArrayList<LinkData>();
            linkFolios = new ArrayList<String>();
        }
        LogWrapper.d(TAG, "init: size of links is " + links.size());
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the link's own id rather than its position.
        return links.get(position).getLinkId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        final LinkData linkData = (LinkData) getItem(position);
        // Looked up by the same position as the link, relying on the two lists being aligned.
        final String folio = linkFolios.get(position);
        if (linkData == null) {
            return null;
        }
        LinkViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.links_item, null);
            // Create a holder for the view objects
            holder = new LinkViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.actives_item_view);
            // The click listener reads url and folio from the tag, so these are set on new rows
            // here.
            holder.url = linkData.getLink();
            holder.alt = linkData.getAlt();
            holder.folio = folio;
            convertView.setTag(holder);
            // Set the click listener
            convertView.setOnClickListener(clickListener);
        }
        else {
            holder = (LinkViewHolder) convertView.getTag();
            // On recycled rows they are overwritten below, or a tap would open the link this row
            // showed earlier.
            holder.url = linkData.getLink();
            holder.alt = linkData.getAlt();
            holder.folio = folio;
        }
        // The row text is the link's alt text, not its URL.
        holder.titleView.setText(holder.alt);
        return convertView;
    }

    static class LinkViewHolder {
        TextView titleView;
        String url;
        String alt;
        String folio;
    }

    /**
     * Static, so it keeps no adapter state; everything comes from the tapped view's tag and
     * context.
     */
    static class LinkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            LinkViewHolder holder = (LinkViewHolder) v.getTag();
            // The click is tracked against the current document before the browser is opened.
            Tracker.trackClickedLink(((LorsaviaActivity) v.getContext()).getLorsaviaApp().getCurrentDocument(),
                    holder.url, holder.folio, null, null);
            LorsaviaActivity activity = (LorsaviaActivity) v.getContext();
            activity.openBrowser(holder.url);
        }
    }
}
