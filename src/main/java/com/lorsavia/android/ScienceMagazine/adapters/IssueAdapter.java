/*
 * Feeds the documents of a CollectionMetadata into a grid of IssueView cells, each sized from the
 * screen width divided by maxColumns and from the aspect ratio of the requested thumbnail. When
 * the first document's layout type is not NORMAL, the adapter adds one position so that document 0
 * appears twice: in its special layout at position 0 and as a normal cell at position 1. getView
 * maps the position to a document, asks the activity to start loading that document's details,
 * then either rebuilds the cell or recycles it. Only cells that are NORMAL on both the old and the
 * new side are recycled. Cell heights then depend on whether the user can access the document and
 * on whether the cell is in the first row.
 */
package com.lorsavia.android.ScienceMagazine.adapters;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.widgets.IssueView;
import com.lorsavia.android.ScienceMagazine.widgets.IssueView.IssueViewType;
import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;
import com.lorsavia.webreader.util.data.ImageSize;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.List;

public class IssueAdapter extends BaseAdapter {
    private static final String TAG = "IssueAdapter";
    /**
     * The activity serves both as the IssueView context and as the target of
     * requestDocumentDetails.
     */
    LorsaviaActivity context;
    LorsaviaService service;
    List<DocumentMetadata> documents;
    CollectionMetadata metadata;
    /**
     * Divides the screen width into cells, and also marks the first row: positions below
     * maxColumns.
     */
    private int maxColumns;

    private int itemWidth;
    private int itemHeight;
    /**
     * Layout type of document 0, fixed at construction; setDocuments does not recompute it.
     */
    private IssueViewType viewType;

    public IssueAdapter(CollectionMetadata metadata, LorsaviaActivity context,
            LorsaviaService service, int maxColumns, ImageSize requestedThumbnailSize) {
        this.metadata = metadata;
        this.documents = metadata.getDocuments();
        this.context = context;
        this.service = service;
        this.maxColumns = maxColumns;

        // Discover the layout type of the top document
        DocumentMetadata doc = documents.get(0);
        // getContext returns the field assigned above, so this line has to stay after the
        // assignment.
        viewType = IssueView.getLayoutType(getContext(), doc);

        // Use the screen width to decide the width of the thumbnail,
        // then derive the height from the aspect ratio of the requested size
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Height over width of the requested size; for example, 200 wide by 300 high gives 1.5.
        float aspectRatio = (float) requestedThumbnailSize.getHeight() / requestedThumbnailSize.getWidth();

        itemWidth = displayMetrics.widthPixels / maxColumns;
        // For example, a screen 1080 px wide with 3 columns gives itemWidth 360, and an aspect of
        // 1.5 then gives itemHeight 540.
        itemHeight = Math.round(aspectRatio * itemWidth);
    }

    @Override
    public int getCount() {
        if (documents == null) {
            return 0;
        }
        // For example, 5 documents with a special top layout give 6 positions.
        return documents.size() + (viewType == IssueViewType.NORMAL ? 0 : 1);
    }

    @Override
    public Object getItem(int i) {
        // Takes a document index, not a grid position; getView converts the position before
        // calling.
        if (documents != null && documents.size() > i) {
            return documents.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Positions map to documents as in getView: with a special top layout, positions 0 and 1
        // both give document 0.
        DocumentMetadata doc = documents.get(viewType != IssueViewType.NORMAL && i > 0 ? i - 1 : i);
        return doc.getDocumentId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        // With a special top layout, the first document takes up an extra position
        int index = position;
        if (viewType != IssueViewType.NORMAL) {
            // Positions 0 and 1 both map to document 0, and every later position shifts back by
            // one.
            index = (position > 0 ? (position - 1) : position);
        }
        index = Math.max(0, index);

        final DocumentMetadata doc = (DocumentMetadata) getItem(index);

        // start loading for details immediately
        context.requestDocumentDetails(doc);

        // First determine which type of layout to use
        IssueViewType iType = IssueViewType.NORMAL;
        // Only position 0 can get a special layout; every other cell is NORMAL.
        if (position == 0) {
            iType = IssueView.getLayoutType(context, doc);
        }

        IssueViewHolder holder = null;
        // A view is reused only if its holder is a NORMAL IssueViewHolder and this cell is also
        // NORMAL, so special-layout cells are always rebuilt.
        boolean resetView = !(convertView != null
                && convertView.getTag() instanceof IssueViewHolder
                && ((IssueViewHolder) convertView.getTag()).viewType == iType
                && iType == IssueViewType.NORMAL);

        IssueView view = (IssueView) convertView;
        if (resetView) {
            view = new IssueView(iType, context, doc, service, true, itemWidth, itemHeight);

            // Create the holder class
            holder = new IssueViewHolder();
            holder.titleView = view.getTextView();
            holder.teaserView = view.getTextView2();
            holder.imageView = view.getImageView();
            holder.subscribeButton = view.getSubscribeButton();
            holder.signInButton = view.getSignInButton();
            holder.viewType = iType;

            if (holder.imageView != null) {
                // The image view carries its document in its tag, for code that handles clicks on
                // the image.
                holder.imageView.setTag(doc);
                holder.imageView.setFocusable(true);
                holder.imageView.setClickable(true);
            }

            // Store the holder class
            view.setTag(holder);
        } else {
            // We have to recycle the view
            holder = (IssueViewHolder) convertView.getTag();

            // Attach the recycled views
            view.setTextView(holder.titleView);
            view.setTextView2(holder.teaserView);

            // Use a different image view if the documents differ
            if (view.getDocumentMetadata() != doc) {
                holder.imageView.reset();
            }
            view.setImageView(holder.imageView);
            view.setSignInButton(holder.signInButton);
            view.setSubscribeButton(holder.subscribeButton);

            // Update the document
            view.setDocumentMetadata(doc);
        }

        // Determine if the user has a subscription
        boolean hasSubscription = false;
        String folio = null;
        hasSubscription = AuthenticationHelper.canAccessDocument(doc);

        // Determine the height and width
        view.setMinimumWidth(itemWidth);
        // For example, with itemWidth 360 and itemHeight 240, a first-row cell the user cannot
        // access gets a minimum height of 468 (360 × 1.3). A cell the user can access, or a cell
        // in a later row, gets 240.
        if (hasSubscription || position >= maxColumns || itemWidth <= itemHeight) {
            view.setMinimumHeight(itemHeight);
        } else {
            view.setMinimumHeight((int) (itemWidth * 1.3));
            if (position != 0 && view.getImageView() != null) {
                // The image itself stays at itemHeight, while the taller cell leaves room below
                // it.
                view.getImageView().getLayoutParams().height = itemHeight;
            }
        }

        // Test for the layout
        if (holder.viewType != IssueViewType.NORMAL) {
            // Passing 0 for both specs measures the view unconstrained, so it reports the size its
            // content wants.
            view.measure(0, 0);
            int h = view.getMeasuredHeight();
            int w = view.getMeasuredWidth();
            // The cell is only ever grown: a measured height at or below itemHeight leaves the
            // earlier sizing in place.
            if (h > 0 && h > itemHeight) {
                if (hasSubscription || position >= maxColumns || w <= h) {
                    view.setMinimumHeight(h);
                    view.getLayoutParams().height = h;
                } else {
                    // In this branch the measured width is used as the height, which makes the
                    // cell square.
                    view.setMinimumHeight(w);
                    view.getLayoutParams().height = w;
                    if (position != 0 && view.getImageView() != null) {
                        view.getImageView().getLayoutParams().height = h;
                    }
                }
            }
        }

        // Update the sash
        view.updateSash();

        // Return the updated view
        return view;
    }

    /**
     * Returns the live list that getCount and getView read.
     */
    public List<DocumentMetadata> getDocuments() {
        return documents;
    }

    /**
     * Does not change the layout type that was derived from the first document at construction.
     */
    public void setDocuments(List<DocumentMetadata> documents) {
        this.documents = documents;
    }

    public LorsaviaActivity getContext() {
        return context;
    }

    public void setContext(LorsaviaActivity context) {
        this.context = context;
    }

    public LorsaviaService getService() {
        return service;
    }

    public void setService(LorsaviaService service) {
        this.service = service;
    }

    class IssueViewHolder {
        private TextView titleView;
        private TextView teaserView;
        private Button subscribeButton;
        private Button signInButton;
        private IssueViewType viewType;
        private WSImageView imageView = null;
    }

}
