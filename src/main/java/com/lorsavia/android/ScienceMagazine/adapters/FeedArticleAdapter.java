/*
 * Binds a list of ArticleData to rows inflated from article_item, colouring each row's title and
 * teaser by whether the visited-links database has a match for the article's CMS id, and opening
 * the article when a row is tapped. getView inflates a row only when no recycled view is given and
 * caches its views in an ArticleViewHolder stored as the row's tag. The one shared
 * ArticleClickListener reads that holder back to get the article id, and passes feedUrls on to the
 * activity. The Context must be a LorsaviaActivity, because both the database lookup and the click
 * handler cast to it.
 */
package com.lorsavia.android.ScienceMagazine.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.StringUtils;
import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;

import java.util.LinkedList;

public class FeedArticleAdapter extends BaseAdapter {
    private static final String TAG = "FeedArticleAdapter";
    Context context;
    /**
     * May be null; getCount then reports 0 rows and getView returns null.
     */
    LinkedList<ArticleData> articles;
    LorsaviaService service;
    int columns;
    int itemWidth;
    /**
     * Forwarded unchanged to LorsaviaActivity.openArticle on every click.
     */
    String[] feedUrls;

    public FeedArticleAdapter(Context context, LinkedList<ArticleData> articles, LorsaviaService service,
            int columns, int itemWidth, String[] feedUrls) {
        super();
        this.context = context;
        this.articles = articles;
        this.service = service;
        this.columns = columns;
        this.itemWidth = itemWidth;
        this.feedUrls = feedUrls;
    }

    @Override
    public int getCount() {
        if (articles == null) {
            return 0;
        }
        return articles.size();
    }

    @Override
    public Object getItem(int i) {
        // A position at or past the end gives null instead of throwing, so getView can treat it as
        // "no row".
        if (articles != null && articles.size() > i) {
            return articles.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so ids change when the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        if (articles == null) {
            return null;
        }

        final ArticleData articleData = (ArticleData) getItem(position);
        if (articleData == null) {
            return null;
        }

        ArticleViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

            convertView = li.inflate(R.layout.article_item, null);

            // Hook up the view objects
            TextView titleView = (TextView) convertView.findViewById(R.id.article_item_view);
            TextView teaserView = (TextView) convertView.findViewById(R.id.article_item_view2);
            WSImageView articleImageView = (WSImageView) convertView.findViewById(R.id.article_item_view3);
            // The image view is hidden on every newly inflated row, and nothing else here makes it
            // visible again.
            articleImageView.setVisibility(View.GONE);

            // Create a holder for the view objects
            holder = new ArticleViewHolder();
            holder.titleView = titleView;
            holder.teaserView = teaserView;
            holder.imageView = articleImageView;

            // Store the holder in the tag field
            convertView.setTag(holder);

            // Set the click listener
            convertView.setOnClickListener(clickListener);
        } else {
            // Get the holder from the convert view tag field
            holder = (ArticleViewHolder) convertView.getTag();
        }

        // Color the item depending on whether the article was visited
        Cursor links = null;
        DatabaseAdapter db = null;
        try {
            // The context must be a LorsaviaActivity, or this cast throws ClassCastException.
            LorsaviaActivity activity = (LorsaviaActivity) context;
            db = activity.getDb();
            db.open();

            // The visited lookup is keyed on the CMS id, while the holder later stores
            // getArticleId for opening the article.
            String articleId = articleData.getCmsId();
            links = db.getVisitedLinks(articleId);

            if (null != links && links.getCount() > 0) {
                // The row counts as visited only when the cursor's first column equals the CMS id;
                // any other value falls to the unvisited colours.
                if (links.getString(0).equals(articleId)) {
                    holder.titleView.setTextColor(context.getResources().getColor(R.color.visitedTitle));
                    holder.teaserView.setTextColor(context.getResources().getColor(R.color.visitedTeaser));
                }
                else {
                    // Both colours are set explicitly in every branch, because a recycled row
                    // would otherwise keep the colours of the article it showed before.
                    holder.titleView.setTextColor(context.getResources().getColor(R.color.unvisitedTitle));
                    holder.teaserView.setTextColor(context.getResources().getColor(R.color.unvisitedTeaser));
                }
            }
            else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.unvisitedTitle));
                holder.teaserView.setTextColor(context.getResources().getColor(R.color.unvisitedTeaser));
            }
            links.close();
            links.deactivate();
            db.close();
        } catch (SQLException ex) {
            // On a database error the colours are left untouched, so a recycled row shows whatever
            // colours it had before.
            LogWrapper.d(TAG, "Failed in opening visited.db");
        } finally {
            if (null != links) {
                links.close();
            }
            if (db != null) {
                db.close();
            }
        }

        // Update the data
        holder.titleView.setText(articleData.getTitle());
        
        String teaser = articleData.getTeaser();
        
        // See if this teaser needs to be cleaned
        if (teaser != null && (teaser.indexOf('<') >= 0 || teaser.indexOf('&') >= 0)) {
            // Clean up the teaser before display
            teaser = StringUtils.htmlToText(teaser);
            // The cleaned teaser is written back into the ArticleData, so the next bind of this
            // article skips the conversion.
            articleData.setTeaser(teaser);
        }

        // Refreshed on every bind, because the click listener opens whatever id the recycled
        // holder currently carries.
        holder.articleId = articleData.getArticleId();
        holder.teaserView.setText(teaser);
        holder.teaserView.setMaxLines(2);

        return convertView;
    }

    View.OnClickListener clickListener = new ArticleClickListener();

    static class ArticleViewHolder {
        TextView titleView;
        TextView teaserView;
        WSImageView imageView;
        String articleId;
    }

    class ArticleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag is the ArticleViewHolder set in getView.
            ArticleViewHolder holder = (ArticleViewHolder) v.getTag();

            // The row is recoloured as visited straight away, without waiting for the next
            // getView.
            holder.titleView.setTextColor(context.getResources().getColor(R.color.visitedTitle));
            holder.teaserView.setTextColor(context.getResources().getColor(R.color.visitedTeaser));

            LorsaviaActivity activity = (LorsaviaActivity) v.getContext();
            activity.openArticle(holder.articleId, true, feedUrls, null);
        }
    }

}
