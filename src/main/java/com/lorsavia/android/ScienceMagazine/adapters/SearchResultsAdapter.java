/*
 * Lists search results, with each row showing the title, the blurb rendered from HTML, and a
 * thumbnail loaded through the service. At construction the adapter copies every result's article
 * id and parsed document id into parallel arrays, in result order. A click first makes the clicked
 * result's document the application's current document, when that document is found in the loaded
 * collection. It then passes both arrays whole to the activity, so the viewer gets the full result
 * set.
 */
package com.lorsavia.android.ScienceMagazine.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.SearchData;

import java.util.Iterator;
import java.util.List;

public class SearchResultsAdapter extends ArrayAdapter<SearchData> {

	private static final String TAG = "SearchResultsAdapter";
	
	private Context context;
	List<SearchData> results;
	
	private int layoutResId;
	
	LorsaviaService service;

	int maxHeight;
	
	int maxWidth;
	
	/**
	 * Index i holds the document id of result i; getView reads it by row position.
	 */
	int[] documentIds;
	
	String[] articleIds;
	
	float imageScale;

	View.OnClickListener clickListener = new SearchResultClickListener();

	public SearchResultsAdapter(Context context, int textViewResourceId,
			List<SearchData> results, LorsaviaService service, int maxHeight,
			int maxWidth, float imageScale) {
		super(context, textViewResourceId, results);
		
		this.layoutResId = textViewResourceId;
		this.results = results;
		this.context = context;
		this.service = service;
		this.maxHeight = maxHeight;
		this.maxWidth = maxWidth;
		this.imageScale = imageScale;
		this.documentIds = new int[results.size()];
		this.articleIds = new String[results.size()];
		int i = 0;
		for (SearchData result : results) {
			this.articleIds[i] = result.getArticleId();
			// Each document id must parse as an int, or the constructor throws
			// NumberFormatException.
			this.documentIds[i] = Integer.parseInt(result.getDocumentId());
			i++;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout result;
		WSImageView image;
		TextView title;
		TextView blurb;
		SearchResultViewHolder holder;

		SearchData searchResult = getItem(position);
		// getItem returns the list element, so this is null only for a null entry in the results.
		if (searchResult == null) {
			return null;
		}

		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			
				result = (RelativeLayout) li.inflate(R.layout.article_item, null);

				image = (WSImageView) result
						.findViewById(R.id.article_item_view3);
				title = (TextView) result.findViewById(R.id.article_item_view);
				blurb = (TextView) result.findViewById(R.id.article_item_view2);

				// One listener serves all rows, since it reads the row's data from the holder in
				// the view's tag.
				result.setOnClickListener(this.clickListener);

				holder = new SearchResultViewHolder();
				holder.thumbnailView = image;
				holder.titleView = title;
				holder.blurbView = blurb;
				result.setTag(holder);
				
		} else {
			result = (RelativeLayout) convertView;
			holder = (SearchResultViewHolder) result.getTag();

			title = holder.titleView;
			image = holder.thumbnailView;
			blurb = holder.blurbView;
		}

		// Taken from the array built at construction, so result i is expected to still sit at
		// position i.
		holder.documentId = this.documentIds[position];
		holder.articleId = searchResult.getArticleId();
		
		title.setText(searchResult.getArticleTitle());
		// Html.fromHtml renders the blurb's markup as styled text instead of showing raw tags.
		blurb.setText(Html.fromHtml(searchResult.getBlurb()));
		
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setService(this.service);
		image.setAutoLoadImage(true);
		image.setMaxHeight(Math.round(this.maxHeight * this.imageScale));
		image.setMaxWidth(Math.round(this.maxWidth * this.imageScale));
		// Runs on every bind, so a recycled row loads this result's thumbnail.
		image.initialize(getContext(), searchResult.getThumbnailUrl());

		return result;
	}

	static class SearchResultViewHolder {
		WSImageView thumbnailView;
		TextView titleView;
		TextView subtitleView;
		TextView blurbView;
		String articleId;
		int documentId;
	}

	class SearchResultClickListener implements View.OnClickListener {
		public void onClick(View view) {
			try {
				SearchResultViewHolder holder = (SearchResultViewHolder) view.getTag();
				// Clears the row's selected state before the viewer opens.
				view.setSelected(false);
	
				// Launch the viewer
				LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
				LorsaviaApplication appl = (LorsaviaApplication) activity.getApplication();
				// With no collection loaded, the current document is left unchanged.
				CollectionMetadata cm = appl.getCollection();
				
				// retrieve the doc model for the single doc
				if (cm != null) {
					List<DocumentMetadata> docs = cm.getDocuments();
					for (Iterator<DocumentMetadata> iter = docs.iterator(); iter.hasNext();) {
						DocumentMetadata docData = iter.next();
						// The first document with a matching id becomes current; if none matches,
						// the current document stays as it was.
						if (docData.getDocumentId() == holder.documentId) {
							appl.setCurrentDocument(docData);
							break;
						}
					}
				}
				activity.openArticle(holder.articleId, false, articleIds, documentIds);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
