package com.lorsavia.android.ScienceMagazine.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsavia.android.ScienceMagazine.service.ImageServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.widgets.ImageGallery;
import com.lorsavia.android.ScienceMagazine.widgets.WSCompoundImageView;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows pages as spreads of one or two pages per gallery position, with one padding position at
 * each end.
 */
public class LandscapePageAdapter extends PageAdapter {

    private static final String TAG2 = "LandscapePageAdapter";

    /**
     * Each entry holds the 1-based page numbers of one spread.
     */
    ArrayList<Integer[]> spreads = new ArrayList<Integer[]>();

    public LandscapePageAdapter(PagesMetadata pages, Context context, LorsaviaService service,
            int titleBarHeight, ImageGallery gallery, int pageWidth, int pageHeight) {
        super(pages, context, service, titleBarHeight, gallery, pageWidth, pageHeight);

        // Page numbers are 1-based and pageList is 0-based, so a spread's last page number is the
        // index of the next page. For example, spread {2,3} is found at index 1, and i becomes 3,
        // which is page 4. Each spread must be non-empty and end above the current index, or this
        // loop never ends.
        for (int i = 0; i < pageList.size();) {
            Integer[] spread = pageList.get(i).getSpread();
            spreads.add(spread);
            i = spread[spread.length - 1];
        }
    }

    @Override
    public int getPageNumberForPosition(int position) {
        // Position 0 and position spreads.size()+1 are padding entries.
        if (position == 0 || position > spreads.size())
            return -1;

        // Reports the spread's first page.
        return spreads.get(position - 1)[0];
    }

    @Override
    public int getPositionForPageNumber(int pageNumberToFind) {
        // First, we do the best guess
        int gpos = pageNumberToFind / 2;
        // Needs at least one spread; with none, gpos becomes -1.
        gpos = Math.min(spreads.size() - 1, gpos); // stay within the list
        Integer[] spread = spreads.get(gpos);

        // Check if this is the one
        for (int i = 0; i < spread.length; i++) {
            // The Integer unboxes here, so this compares values, not references.
            if (spread[i] == pageNumberToFind)
                return gpos + 1;
        }

        // Then, we check the next spread and everything before it
        for (int spreadIndex = Math.min(spreads.size() - 1, gpos + 1); spreadIndex >= 0; spreadIndex--) {
            if (spreadIndex == gpos)
                continue;
            spread = spreads.get(spreadIndex);
            // Check if this is the one
            for (int spreadPageNum = 0; spreadPageNum < spread.length; spreadPageNum++) {
                if (spread[spreadPageNum] == pageNumberToFind)
                    return spreadIndex + 1;
            }
        }

        // Then, we check the remaining spreads after it
        for (int spreadIndex = gpos + 2; spreadIndex < spreads.size(); spreadIndex++) {
            spread = spreads.get(spreadIndex);

            // Check if this is the one
            for (int spreadPageNum = 0; spreadPageNum < spread.length; spreadPageNum++) {
                if (spread[spreadPageNum] == pageNumberToFind)
                    return spreadIndex + 1;
            }
        }

        // When the page is not found, 0 is returned, which is the leading padding position.
        return 0;
    }

    @Override
    public int getCount() {
        if (spreads == null) {
            return 0;
        }

        // Add an entry at the beginning and end to pad the gallery view
        return spreads.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        if (spreads == null) {
            return null;
        }

        // The first and last positions are padding entries
        if (position == 0 || position > spreads.size())
            return null;

        return spreads.get(position - 1);
    }

    @Override
    public List<PageMetadata> getPagesForPosition(int position) {
        if (spreads == null) {
            return null;
        }
        // watch out for this, these 2 are fake page
        if (position == 0 || position > spreads.size())
            return null;

        // The first padding position shifts every spread by one.
        Integer[] spread = spreads.get(position - 1);

        if (spread.length == 0) {
            return null;
        }
        ArrayList<PageMetadata> pages = new ArrayList<PageMetadata>(spread.length);
        // Converts 1-based page numbers to list indexes. At most two pages are used.
        pages.add(pageList.get(spread[0] - 1));
        if (spread.length > 1) {
            pages.add(pageList.get(spread[1] - 1));
        }
        return pages;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {

        if (spreads == null) {
            return null;
        }

        // Determine the page to view
        Integer[] spread = (Integer[]) getItem(position);

        // Watch for the fake item - make a placeholder for the gallery
        if (spread == null) {
            // Padding entries are ELASTICITY_DIP px wide and fill the height.
            View result = new View(getContext());
            Gallery.LayoutParams lp = new Gallery.LayoutParams(ELASTICITY_DIP, Gallery.LayoutParams.FILL_PARENT);
            result.setLayoutParams(lp);
            return result;
        }
        PageMetadata page1 = pageList.get(spread[0] - 1);
        PageMetadata page2 = null;

        if (spread.length > 1) {
            page2 = pageList.get(spread[1] - 1);
        }

        ArrayList<String> images = new ArrayList<String>(2);
        images.add(page1.getImage());
        if (page2 != null) {
            images.add(page2.getImage());
        }

        // determine the layout
        final View view = convertView != null ? convertView : reuseView(position);

        // Clean up the image view
        if (view.getTag() instanceof PageViewHolder) {
            // A holder in the tag means this view already contains its compound image view.
            PageViewHolder holder = (PageViewHolder) view.getTag();
            WSCompoundImageView compoundImageView = (WSCompoundImageView) holder.imageView;

            // Should we reset the image?
            boolean doReset = true;
            ArrayList<String> currentUrls = compoundImageView.getImageUrls();
            // Images reload only when the count or any URL differs in order. This avoids
            // refetching while the gallery scrolls back and forth.
            if (currentUrls != null && currentUrls.size() == images.size()) {
                doReset = false;
                for (int i = 0; !doReset && i < currentUrls.size(); i++) {
                    if (!currentUrls.get(i).equals(images.get(i))) {
                        doReset = true;
                    }
                }
            }

            // Reload the images only if they changed
            if (doReset) {
                // Clear the current bitmap
                compoundImageView.getImageView().setImageBitmap(null);
                // Reset the image view
                compoundImageView.reset();
                // Prepares the image views
                compoundImageView.setZoomable(true);
                compoundImageView.setImageUrls(images);
                compoundImageView.loadImages();
            }

        } else {
            // Do all the binding stuff the first time the view is created
            final PageViewHolder holder = new PageViewHolder();

            // Create a layout to hold the image and position the holder in the center
            LinearLayout lv = (LinearLayout) view;
            // The view must be a LinearLayout for this cast to succeed.
            WSCompoundImageView civ = new WSCompoundImageView(context, images,
                service, true, ImageView.ScaleType.FIT_CENTER, viewWidth, viewHeight);
            // The delegate is attached only when the context implements ImageServiceDelegate.
            if (context instanceof ImageServiceDelegate) {
                civ.setDelegate((ImageServiceDelegate) context);
            }

            civ.setGallery(gallery);

            civ.setMinimumHeight(viewHeight);
            civ.setMinimumWidth(viewWidth);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(viewWidth, viewHeight);
            clp.gravity = Gravity.CENTER;
            civ.setLayoutParams(clp);
            holder.imageView = civ;
            lv.addView(civ);
            // Setting the tag sends later binds of this view into the reuse branch.
            lv.setTag(holder);
            lv.setLayoutParams(new Gallery.LayoutParams(viewWidth, viewHeight));

            // Prepares the image views
            civ.setZoomable(true);
            civ.setImageUrls(images);
            civ.loadImages();
        }

        return view;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public LorsaviaService getService() {
        return service;
    }

    @Override
    public void setService(LorsaviaService service) {
        this.service = service;
    }
}
