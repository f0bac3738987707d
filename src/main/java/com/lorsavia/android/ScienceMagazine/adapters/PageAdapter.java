/*
 * Supplies a gallery with one zoomable image view per page, framed by a narrow blank spacer at
 * each end: position 0 and position size+1 are spacers, and position p shows page p-1. Page views
 * are held only through weak references indexed by page, so a view is reused while it is still
 * reachable and rebuilt once it has been collected. Each time a page view is fetched, or
 * updateImageList is called with the current position, views more than two pages from that page
 * have their image views reset. Images load through the shared LorsaviaService, and the context
 * receives image callbacks when it is an ImageServiceDelegate.
 */
package com.lorsavia.android.ScienceMagazine.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsavia.android.ScienceMagazine.service.ImageServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.widgets.ImageGallery;
import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class PageAdapter extends BaseAdapter {
	
	/**
	 * Passed straight to Gallery.LayoutParams as the width of the blank spacer views.
	 */
	protected static final int ELASTICITY_DIP = 10;
	
	private static final String TAG = "PageAdapter";
	
	/**
	 * Together with PRELOAD_AFTER this keeps a window of five page slots; for current slot 6,
	 * slots 4 to 8 keep their images.
	 */
	private static final int PRELOAD_BEFORE = 2;

	private static final int PRELOAD_AFTER = 2;
	
	protected Context context;
	
	protected LorsaviaService service;
	
	protected List<PageMetadata> pageList;
	
	protected int viewWidth;
	
	protected int viewHeight;
	
	protected int titleBarHeight;
	
	protected ImageGallery gallery;
	
	/**
	 * One slot per page; a slot stays null until that page's view is first built, and a cleared
	 * reference makes the view be rebuilt.
	 */
	private WeakReference<View>[] viewRefs;

	
	public PageAdapter(PagesMetadata pages, Context context, 
			LorsaviaService service, int titleBarHeight, 
			ImageGallery gallery, int viewWidth, int viewHeight) {
		this.context = context;
		this.service = service;
		this.gallery = gallery;
		this.pageList = pages.getPages();

		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.titleBarHeight = titleBarHeight;
		// Sized once from the page count, so every slot index reuseView computes must stay below
		// that count.
		this.viewRefs = (WeakReference<View>[]) new WeakReference[this.pageList.size()];
	}
	
	public int getCount() {
		if (pageList == null) {
			return 0; 
		}
		
		// Two extra positions hold the spacers; 10 pages give 12 positions, with 0 and 11 as
		// spacers.
		return pageList.size() + 2;
	}

	public Object getItem(int position) {
		if (pageList == null) {
			return null;
		}
		// Position 0 and positions past the last page map to null, which getView turns into a
		// spacer.
		if ((position == 0) || (position > pageList.size())) {
			return null;
		}
		return pageList.get(position - 1);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		PageViewHolder holder;

		PageMetadata page = (PageMetadata) getItem(position);
		if (page == null) {
			// Spacers get no tag and are built fresh on every call, so they never enter viewRefs.
			View retval = new View(getContext());
			retval.setLayoutParams(new Gallery.LayoutParams(ELASTICITY_DIP, Gallery.LayoutParams.FILL_PARENT));
			return retval;
		}		
		
		String imageUrl = page.getImage();
		if (convertView == null) {
			// The weakly held view for this page is reused when still alive; fetching it also
			// resets the image views of distant pages.
			convertView = reuseView(position);
		}

        // A view without a PageViewHolder tag is treated as an empty LinearLayout, and its image
        // view is built and starts loading here, once.
        if (!(convertView.getTag() instanceof PageViewHolder)) {
        	holder = new PageViewHolder();

            LinearLayout layout = (LinearLayout) convertView;
        	WSImageView wsView = new WSImageView(this.context, null, service, 
        			false, ImageView.ScaleType.FIT_CENTER, this.viewWidth, this.viewHeight);
        	// Image load callbacks reach the context only when it implements ImageServiceDelegate.
        	if (this.context instanceof ImageServiceDelegate) {
    			wsView.setDelegate((ImageServiceDelegate) this.context);
    		}
    		holder.imageView = wsView;        	
        	wsView.setGallery(gallery);

			layout.addView(wsView);
        	layout.setTag(holder);
        	layout.setLayoutParams(new Gallery.LayoutParams(viewWidth, viewHeight));
        	
        	holder.imageView.setZoomable(true);
        	wsView.setMinimumWidth(viewWidth);
        	wsView.setMinimumHeight(viewHeight);
        	wsView.loadImage(imageUrl);
        	
        } else {
            holder = (PageViewHolder) convertView.getTag();
           
            // The image reloads only when this view shows another page's URL; the old bitmap is
            // cleared first so the previous page is not shown while the new one loads.
            if (!imageUrl.equals(holder.imageView.getImageUrl())) {
            	holder.imageView.getImageView().setImageBitmap(null);
            	holder.imageView.setImageUrl(imageUrl);
             	holder.imageView.reset();
             	holder.imageView.loadImage(imageUrl);
            }
        }
        
        // Set again on every bind, so recycled views also stay zoomable.
        holder.imageView.setZoomable(true);

        return convertView;
	}

	protected View reuseView(int position) {
		// Positions 1 to n map to slots 0 to n-1, and position 0 also uses slot 0; position 3 uses
		// slot 2.
		int currentPosition = (position == 0 ? position : position - 1);
		View retval = null;
		if (viewRefs[currentPosition] != null) {
			View v = viewRefs[currentPosition].get();
			if (v != null) {
				retval = v;
			}
		}
		// A missing or collected view is replaced by an empty layout, remembered weakly; getView
		// fills it with an image view.
		if (retval == null) {
			retval = new LinearLayout(this.context);
			viewRefs[currentPosition] = new WeakReference<View>(retval);
		}
		
// clear bitmaps for images outside the PRELOAD range, so they can be recycled
for (int i = 0; i < viewRefs.length; i++) {
	// For current slot 6, slots 0 to 3 and slots 9 and up are reset.
	if ((i < currentPosition - PRELOAD_BEFORE) 
			|| (i > currentPosition + PRELOAD_AFTER)) {
		if (viewRefs[i] != null) {
			View v = viewRefs[i].get();
			if (v != null) {
				// A layout that has not been filled yet has a null tag and is skipped.
				PageViewHolder holder = (PageViewHolder) v.getTag();
				if (holder != null) {
					if (holder.imageView != null) {
						holder.imageView.reset(true);
					}
				}
			}
		}
	}
}		
		return retval;
	}	

	static class PageViewHolder {
		WSImageView imageView;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public LorsaviaService getService() {
		return service;
	}

	public void setService(LorsaviaService service) {
		this.service = service;
	}
	
	/**
	 * Spacer positions give -1; any other position gives the page number stored in that page's
	 * metadata.
	 */
	public int getPageNumberForPosition(int position) {
		if ((position == 0) || (position > pageList.size())) {
			return -1;
		}
		return pageList.get(position - 1).getPageNumber();
	}
	
	public int getPositionForPageNumber(int pageNumber) {
		// The page number is returned unchanged as the position, without looking at pageList.
		return pageNumber;
	}
	
	public List<PageMetadata> getPagesForPosition(int position) {
		if (pageList == null) {
			return null;
		}
		if ((position == 0) || (position > pageList.size())) {
			return null;
		}
		// Each position holds exactly one page, so this is a one-element list.
		return Collections.singletonList(pageList.get(position - 1));
	}	
	
	/**
	 * Calls reuseView only for its trimming; the returned view is discarded, though a view for
	 * pos's slot is created and remembered if none is alive.
	 */
	public void updateImageList(int pos) {
		if (gallery == null) {
			return;
		} 
		
// evict unnecessary pages from memory
reuseView(pos);
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	public int getTitleBarHeight() {
		return titleBarHeight;
	}

	public void setTitleBarHeight(int titleBarHeight) {
		this.titleBarHeight = titleBarHeight;
	}

}
