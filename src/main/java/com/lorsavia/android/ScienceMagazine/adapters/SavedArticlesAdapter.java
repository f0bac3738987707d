/*
 * Shows saved articles in a list with two row kinds: rows whose article id is empty show a title
 * only, while the other rows add a thumbnail, a teaser and click handling. Clicking an article row
 * opens it in the activity, which also receives the full articleIds and documentIds arrays.
 * Teasers that contain markup are converted to plain text and written back to their ArticleData.
 * On every bind, the title and teaser colours are set from the visited-links database, which is
 * opened and closed around a single lookup by CMS id.
 */
package com.lorsavia.android.ScienceMagazine.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.StringUtils;
import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;

import java.util.List;

public class SavedArticlesAdapter extends ArrayAdapter<ArticleData> implements
		View.OnCreateContextMenuListener {
	private static final String TAG = "ArticlesAdapter";

	Context context;

	/**
	 * The same layout is inflated for both row kinds; the kinds differ only in which child views
	 * are looked up and which listeners are attached.
	 */
	int layoutResId;

	LorsaviaService service;

	int maxHeight;

	int maxWidth;

	/**
	 * Scales maxHeight and maxWidth for thumbnails; a maxHeight of 120 with scale 0.5 gives 60.
	 */
	float imageScale;

	/**
	 * Passed whole to openArticle on every click, together with documentIds; this adapter never
	 * indexes into either array.
	 */
	String[] articleIds;
	
	int[] documentIds;
	
	View.OnClickListener clickListener = new ArticleClickListener();

	public SavedArticlesAdapter(Context context, int textViewResourceId,
			List<ArticleData> articles, LorsaviaService service, int maxHeight,
			int maxWidth, float imageScale, String[] articleIds, int[] documentIds) {
		// ArrayAdapter keeps the article list, and getItem reads from it; the resource id doubles
		// as the row layout.
		super(context, textViewResourceId, articles);
		this.layoutResId = textViewResourceId;
		this.service = service;
		this.maxHeight = maxHeight;
		this.maxWidth = maxWidth;
		this.imageScale = imageScale;
		this.articleIds = articleIds;
		this.documentIds = documentIds;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout article;
		ArticleViewHolder holder;
		ArticleData articleData = getItem(position);

		if (convertView == null) {			
			// An empty article id marks a title-only row, which gets no image view, click listener
			// or context-menu listener; getArticleId must be non-null.
			if (articleData.getArticleId().equals("")) {
				
				article = new RelativeLayout(getContext());
				LayoutInflater li;
				li = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				// Inflating with attachToRoot true puts the layout inside the RelativeLayout
				// wrapper, which then serves as the row.
				li.inflate(this.layoutResId, article, true);

				holder = new ArticleViewHolder();
				holder.titleView = (TextView) article
						.findViewById(R.id.article_item_view);
				holder.teaserView = (TextView) article
						.findViewById(R.id.article_item_view2);
				
				article.setTag(holder);
			} else {
				
				article = new RelativeLayout(getContext());
				LayoutInflater li;
				li = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				li.inflate(this.layoutResId, article, true);

				holder = new ArticleViewHolder();
				holder.imageView = (WSImageView) article
						.findViewById(R.id.article_item_view3);
				holder.titleView = (TextView) article
						.findViewById(R.id.article_item_view);
				holder.teaserView = (TextView) article
						.findViewById(R.id.article_item_view2);
				
				article.setTag(holder);
				article.setOnClickListener(this.clickListener);
		 		article.setOnCreateContextMenuListener(this);
			}
		} else {
			// With two view types, the recycled view is of the same kind as this row, so the
			// holder has the fields this row needs.
			article = (RelativeLayout) convertView;
			holder = (ArticleViewHolder) article.getTag();
		}

		String teaser = articleData.getTeaser();
		
		// strip markup from teasers that contain tags or entities
		if (teaser != null && (teaser.indexOf('<') >= 0
				|| teaser.indexOf('&') >= 0)) {
			teaser = StringUtils.htmlToText(teaser);
			// Writing the text back means later binds of this article read the converted teaser.
			articleData.setTeaser(teaser);
		}

		// The image view is only looked up for rows with an article id, so the image and teaser
		// are only set for those rows.
		if (!articleData.getArticleId().equals("")) {
			
			holder.articleId = articleData.getArticleId();
			holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.imageView.setService(this.service);
			holder.imageView.setAutoLoadImage(true);
			// Both limits are scaled and rounded; a maxWidth of 200 with scale 0.75 gives 150.
			holder.imageView.setMaxHeight(Math
					.round(this.maxHeight * this.imageScale));
			holder.imageView.setMaxWidth(Math
					.round(this.maxWidth * this.imageScale));
			// Runs on every bind, so a recycled row loads this article's image rather than keeping
			// the previous one.
			holder.imageView.initialize(this.getContext(), articleData.getImageUrl());
			holder.teaserView.setText(teaser);
		}

		holder.titleView.setText(articleData.getTitle());
		
		// update font colors
		holder.updateVisitedColors(articleData);

		return article;
	}

	/**
	 * Title-only rows and article rows are built differently, so a row is only recycled for a row
	 * of its own kind.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is a title-only row and type 0 an article row; both lie within the two types
		// declared above.
		return getItem(position).getArticleId().equals("") ? 1 : 0;
	}

	public String[] getArticleIds() {
		return articleIds;
	}

	public void setArticleIds(String[] articleIds) {
		this.articleIds = articleIds;
	}

	class ArticleClickListener implements View.OnClickListener {
		public void onClick(View view) {
			ArticleViewHolder holder = (ArticleViewHolder) view.getTag();

			// Launch the viewer
			LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
			// articleId is the one set on the row's last bind, so the click opens the article the
			// row currently shows.
			activity.openArticle(holder.articleId, false, articleIds, documentIds);
		}
	}

	class ArticleViewHolder {
		String articleId;
		TextView titleView;
		TextView teaserView;
		WSImageView imageView;

		public void updateVisitedColors(ArticleData articleData) {
			
			// getContext is the adapter's ArrayAdapter context.
			Resources r = getContext().getResources();

			Cursor visited = null;
			DatabaseAdapter db = null;
			try {
				// The context must be a LorsaviaActivity.
				db = ((LorsaviaActivity)getContext()).getDb();
				db.open();

				// The lookup is by CMS id, not by article id.
				visited = db.getVisitedLinks(articleData.getCmsId());

				// if visited articles db returns visited link set the title
				// text color
				if (visited != null && visited.getCount() > 0
						&& visited.getString(0).equals(articleData.getCmsId())) {
					titleView.setTextColor(r.getColor(R.color.visitedTitle));
					teaserView.setTextColor(r.getColor(R.color.visitedTeaser));
				} else {
					titleView.setTextColor(r.getColor(R.color.unvisitedTitle));
					teaserView.setTextColor(r.getColor(R.color.unvisitedTeaser));
				}
			} catch (SQLException e) {
				// On SQLException the colours are left as they were, so a recycled row keeps its
				// previous row's colours.
				LogWrapper.e(TAG,
						"Failed in opening visited.db");
			} finally {
				// The cursor and the database are both closed whether or not the lookup failed.
				if (visited != null) {
					visited.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
	}
	
	/**
	 * Registered only on article rows; it adds no menu items.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		
	}
}
