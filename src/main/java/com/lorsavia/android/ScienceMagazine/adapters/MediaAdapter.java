/*
 * Builds one flat list of media items from every page the application holds, keeping only items
 * whose popup type is exactly "h264", and shows each item as a row with its title. Each row's
 * holder carries the item's url, title, folio page and popup type. One shared click listener reads
 * the holder from the clicked row and asks the hosting activity to open the media player with
 * those values. The list is filled once, from the constructor.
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
import com.lorsavia.webreader.view.data.response.MediaData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends BaseAdapter {

	/**
	 * Filled only by init; adapter positions index straight into this list.
	 */
	private List<MediaData> items = new ArrayList<MediaData>();
	
	/**
	 * One listener serves every row, since it reads that row's data from the view's tag rather
	 * than keeping its own state.
	 */
	private View.OnClickListener clickListener = new MediaClickListener();

	private Context context;
	
	public MediaAdapter(Context context) {
		this.context = context;
		// init casts the context, so a context that is not a LorsaviaActivity fails here with
		// ClassCastException.
		this.init();
	}
	
	/**
	 * The context must be a LorsaviaActivity whose application is a LorsaviaApplication. Pages
	 * with null media are skipped.
	 */
	protected void init() {
		LorsaviaApplication appl = 
			(LorsaviaApplication) ((LorsaviaActivity) context).getApplication();
		
		List<PageMetadata> pages = appl.getPageList();
		for (PageMetadata page : pages) {
			List<MediaData> mediaItems = page.getMedia();
			if (mediaItems != null) {
				for (MediaData mediaItem : mediaItems) {
					// The match is exact and case-sensitive, and equals is called on the popup
					// type, so each kept item has a non-null popup type.
					if (mediaItem.getPopupType().equals("h264")) {
						items.add(mediaItem);
					}
				}				
			}
		}
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from MediaData.hashCode, so two items whose hash codes collide share an id.
		return items.get(position).hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MediaViewHolder holder;
		MediaData mediaItem = (MediaData) getItem(position);
			
		if (mediaItem == null) {
			return null;
		}

		// A new row gets its holder and the shared listener once; a recycled row keeps both and
		// only needs rebinding below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.media_item, null);
			holder = new MediaViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.actives_item_view);
			convertView.setTag(holder);
			convertView.setOnClickListener(this.clickListener);
		} else {
			holder = (MediaViewHolder) convertView.getTag();
		}

		// These fields are overwritten on every bind, so a recycled row's click opens the item it
		// currently shows.
		holder.url = mediaItem.getUrl();
		holder.title = mediaItem.getTitle();
		holder.folioPage = mediaItem.getFolioPage();
		holder.popupType = mediaItem.getPopupType();

		holder.titleView.setText(holder.title);
		
		return convertView;
	}

	static class MediaClickListener implements View.OnClickListener {
		public void onClick(View view) {
			MediaViewHolder holder = (MediaViewHolder) view.getTag();

			// Launch the player activity, passing in the holder info
			LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
			// The row was inflated through the adapter's context, so view.getContext returns that
			// LorsaviaActivity.
			activity.openMediaPlayer(holder.url, holder.title, holder.folioPage, holder.popupType);			
		}
	}	
	
	static class MediaViewHolder {
		String url;
		String title;
		String folioPage;
		String popupType;
		TextView titleView;
	}

}
