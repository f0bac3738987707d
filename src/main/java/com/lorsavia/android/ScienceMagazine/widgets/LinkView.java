package com.lorsavia.android.ScienceMagazine.widgets;

import android.content.Context;
import android.view.View;

import com.lorsavia.webreader.view.data.response.LinkData;

/**
 * Transparent hot spot over one link of a replica page. ReplicaActivity places it from the link's
 * rectangle, flashes it once the page image is loaded and handles its taps; the view only carries
 * its link.
 */
public class LinkView extends View {

    private LinkData linkData;

    public LinkView(Context context) {
        super(context);
    }

    public LinkData getLinkData() {
        return linkData;
    }

    public void setLinkData(LinkData linkData) {
        this.linkData = linkData;
    }

}
