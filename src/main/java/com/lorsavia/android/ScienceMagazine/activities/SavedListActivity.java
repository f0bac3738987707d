/*
 * Lists the articles the user saved, read from the local database, and offers a long-press menu to
 * open an article, jump to its page in the replica view or delete it. Loading runs in two steps
 * that share fields: showLoading reads rows into savedArticles and documentIds, then hideLoading
 * shows either an empty message or a SavedArticlesAdapter built from those lists and articleIds.
 * The three arrays are indexed by list position and must stay in step. For that reason, onResume
 * clears articleIds so that hideLoading rebuilds it from the fresh rows. Loading runs when the
 * service connects, and again on each resume once the service is bound.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.adapters.DatabaseAdapter;
import com.lorsavia.android.ScienceMagazine.adapters.SavedArticlesAdapter;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.android.ScienceMagazine.widgets.AdvertisementView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.LinkedList;

public class SavedListActivity extends LorsaviaActivity implements ServiceDelegate {

    private static final String TAG = "SavedListActivity";

    ListView articleList;
    View noFeedsView;
    TextView noFeedsText;
    ProgressBar progressBar;
    /**
     * Opened and closed within each showLoading call; it does not stay open between loads.
     */
    DatabaseAdapter database = null;
    Cursor savedCursor = null;
    int pendingPosition;
    private LinkedList<ArticleData> savedArticles;
    TextView countView;
    ArticleData currentArticle;
    private String[] articleIds;
    /**
     * documentIds[i] is the issue id of the i-th saved article, and onContextItemSelected looks
     * that issue up in the collection.
     */
    int[] documentIds;
    /**
     * Largest thumbnail size in dp, scaled by the density in SavedArticlesAdapter.
     */
    private static final int IMAGE_MAX_HEIGHT = 89;
    /**
     * Width counterpart of IMAGE_MAX_HEIGHT, in the same units.
     */
    private static final int IMAGE_MAX_WIDTH = 67;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.articles);
        articleList = (ListView) findViewById(R.id.library_articles);

        noFeedsView = findViewById(R.id.no_feeds);
        noFeedsText = (TextView) findViewById(R.id.no_feeds_textview);
        noFeedsView.setVisibility(View.GONE);
        // Loading waits for the service, so either serviceConnected or a later onResume performs
        // it.
        doBindService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker.trackBookmarksScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isServiceBound()) {
            // Clearing articleIds makes hideLoading rebuild the ids from the rows just read before
            // it builds the adapter; the later call pushes the same ids to the adapter again. With
            // no rows, both fields stay null and the empty message shows.
            articleIds = null;
            savedArticles = null;
            showLoading();
            hideLoading();
            updateArticleIds();
        }

        // A missing ad view is skipped, but getTabActivity must return the tab host here.
        AdvertisementView adView = getLorsaviaApp().getTabActivity().getAdView();
        if (adView != null) {
            adView.setAdLocation("Bookmarks");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void serviceConnected() {
        // Covers the first load, since onResume may run before the service is bound and skip it.
        // articleIds is not cleared here, so hideLoading rebuilds it only while it is still null.
        if (isServiceBound()) {
            this.showLoading();
            this.hideLoading();
        }
    }

    public void serviceDisConnected() {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The item ids 0, 1 and 2 are the cases in onContextItemSelected; renumbering one means
        // changing both places.
        menu.add(0, 0, 0, getResources().getString(R.string.go_to_article));
        menu.add(0, 1, 1, getResources().getString(R.string.go_to_page));
        menu.add(0, 2, 2, getResources().getString(R.string.delete_article));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            LogWrapper.e(TAG, "Bad MenuInfo", e);
            // A menu without adapter info is not handled here, so false lets other handlers try.
            return false;
        }
        // menuInfo.position indexes the adapter, savedArticles and documentIds alike.
        ArticleData article = (ArticleData) articleList.getAdapter().getItem(menuInfo.position);
        if (article == null) {
            return false;
        }

        String articleId = article.getArticleId();
        switch (item.getItemId()) {
        case 0:
            // Passes the whole list's ids and document ids along with the chosen id.
            openArticle(articleId, false, articleIds, documentIds);
            return true;
        case 1:
            LorsaviaApplication app = (LorsaviaApplication) this.getApplication();
            // The page belongs to the saved article's issue, so that issue becomes current.
            for (DocumentMetadata document : app.getCollection().getDocuments()) {
                // Every document is checked. With no match the current document is left as it was;
                // with duplicate ids the last match wins.
                if (document.getDocumentId() == documentIds[menuInfo.position]) {
                    app.setCurrentDocument(document);
                }
            }
            app.setCurrentPage(article.getFirstPageNumber());
            Intent intent = new Intent(this, ReplicaActivity.class);
            // The page and issue reach the replica screen through the application state, not
            // through intent extras.
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
            return true;
        case 2:
            DatabaseAdapter db = null;
            try {
                db = getDb();
                db.open();
                // Deletes by article id, then the list is reread and redrawn so positions and ids
                // match the remaining rows.
                db.deleteSavedArticles(articleId);
                db.close();
                showLoading();
                this.hideLoading();
                updateArticleIds();
                return true;
            } catch (SQLException e) {
                // A failed delete is only logged: the item still counts as handled and the list is
                // not refreshed.
                LogWrapper.d(TAG, "Failed in deleting article ");
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            return true;
        }
        // Unknown item ids are left to other handlers.
        return false;
    }

    /**
     * Reads saved rows into savedArticles and fills documentIds in the same order, so
     * documentIds[i] belongs to the i-th article. Column 3 is not read. With no rows,
     * savedArticles stays null and documentIds keeps its previous array. Both this and hideLoading
     * lock the activity.
     */
    private synchronized void showLoading() {
        try {
            database = getDb();

            database.open();
            savedCursor = database.getSavedArticles();
            savedArticles = null;

            if (savedCursor != null) {
                if (savedCursor.getCount() > 0) {
                    int loop = 0;
                    // Sized from the row count so each row gets a slot; for three rows, loop runs
                    // 0, 1, 2 and fills documentIds[0] through documentIds[2].
                    documentIds = new int[savedCursor.getCount()];
                    savedCursor.moveToFirst();
                    while (!savedCursor.isAfterLast()) {
                        currentArticle = new ArticleData();
                        currentArticle.setArticleId(savedCursor.getString(0));
                        currentArticle.setImageUrl(savedCursor.getString(1));
                        currentArticle.setFirstPageNumber(savedCursor.getInt(2));
                        currentArticle.setTitle(savedCursor.getString(4));
                        currentArticle.setTeaser(savedCursor.getString(5));
                        documentIds[loop] = savedCursor.getInt(6);
                        if (savedArticles == null) {
                            savedArticles = new LinkedList<ArticleData>();
                        }
                        savedArticles.add(currentArticle);
                        savedCursor.moveToNext();
                        loop++;
                    }
                }
            }
            savedCursor.close();
        } catch (SQLException e) {
            LogWrapper.e(TAG, "Failed in opening visited.db");
        } finally {
            // Cursor and database are closed here whether reading succeeded or not.
            if (this.savedCursor != null)
                savedCursor.close();
            if (this.database != null)
                this.database.close();
        }
    }

    private synchronized void hideLoading() {
        if (savedArticles == null || savedArticles.size() == 0) {

            showEmptyMessage(R.string.no_articles_saved);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
            // density turns the dp limits into pixels: at density 2.0 the 89 dp height and 67 dp
            // width become 178 and 134 pixels.
            float scale = metrics.density;
            // Ids are rebuilt here when cleared, so they line up with savedArticles and
            // documentIds.
            if (articleIds == null) {
                updateArticleIds();
            }
            SavedArticlesAdapter adapter =
                new SavedArticlesAdapter(this, R.layout.article_item, savedArticles, lorsaviaService, IMAGE_MAX_HEIGHT,
                                         IMAGE_MAX_WIDTH, scale, articleIds, documentIds);
            this.articleList.setAdapter(adapter);
            // Registers the list for the long-press menu built in onCreateContextMenu.
            registerForContextMenu(articleList);
            showArticleList();
        }
    }

    /**
     * Builds ids in savedArticles order, matching documentIds, and pushes them to the current
     * adapter. Does nothing when savedArticles is null, so articleIds keeps its old value.
     */
    @Override
    protected void updateArticleIds() {
        if (savedArticles != null) {
            SavedArticlesAdapter adapter = (SavedArticlesAdapter) articleList.getAdapter();
            if (adapter != null) {
                // A redraw is requested before the new ids are handed to the adapter below.
                articleList.invalidate();
            }

            String[] ids = new String[savedArticles.size()];
            int i = 0;
            for (ArticleData article : this.savedArticles) {
                // For saved articles A, B and C the result is {A, B, C}, matching documentIds[0]
                // through documentIds[2].
                ids[i++] = article.getArticleId();
            }
            this.articleIds = ids;
            if (adapter != null) {
                adapter.setArticleIds(ids);
            }
        }
    }

    private void showEmptyMessage(int messageId) {

        noFeedsView.setVisibility(View.VISIBLE);
        noFeedsText.setText(this.getString(messageId));
        articleList.setVisibility(View.GONE);
    }

    private void showArticleList() {

        noFeedsView.setVisibility(View.GONE);
        articleList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {

        // Back switches to the library tab through openTabs instead of the default back handling.
        LorsaviaApplication app = getLorsaviaApp();
        app.setCurrentTabId(LorsaviaApplication.LIBRARY_TAB_ID);
        // super.onBackPressed is not called, so the default finish does not run here.
        this.openTabs();
    }

    /**
     * Service results are not used by this screen; the service is bound for the adapter and for
     * the connection callback.
     */
    @Override
    public void didFailServiceOperation(WSBase result, int operationCode) {
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int operationCode) {
    }

}
