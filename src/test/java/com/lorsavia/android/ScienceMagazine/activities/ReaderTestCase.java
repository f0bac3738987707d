package com.lorsavia.android.ScienceMagazine.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Opens the readers the way the app does, starting at the tab host (behind the licence check). */
public abstract class ReaderTestCase extends AppTestCase {

    protected LorsaviaTabActivity tabs;

    protected LorsaviaActivity library() {
        if (tabs == null) {
            tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
            waitFor("collection", () -> app.getCollection() != null);
        }
        return (LorsaviaActivity) tabs.getLocalActivityManager().getActivity("library");
    }

    protected DocumentMetadata document(int id) {
        library();
        for (DocumentMetadata doc : app.getCollection().getDocuments()) {
            if (doc.getDocumentId() == id) {
                return doc;
            }
        }
        throw new AssertionError("no document " + id);
    }

    /** The cover tapped in the library: the navigator with its article list. */
    protected ArticleListActivity openNavigator(int documentId) {
        LorsaviaActivity library = library();
        app.setCurrentDocument(document(documentId));
        app.setArticleIds(null);
        library.openArticleList(app.getCurrentDocument());
        ArticleListActivity navigator = (ArticleListActivity) start(library);
        waitFor("navigator url", () -> navigator.url != null);
        return navigator;
    }

    /** A link of the navigator page tapped: the app link of one article. */
    protected ArticleActivity openArticleFrom(ArticleListActivity navigator, String articleId) {
        waitFor("article list", () -> app.getArticleIds() != null);
        String link = "lorsaviasciencemagazine:/" + app.getCurrentDocument().getUrl() + "?articleid=" + articleId;
        shadowOf(navigator.webView).getWebViewClient().shouldOverrideUrlLoading(navigator.webView, link);
        ArticleActivity article = (ArticleActivity) start(navigator);
        waitForBody(article);
        return article;
    }

    protected static void waitForBody(ArticleActivity article) {
        waitFor("article body", () -> article.getArticle() != null
                && shadowOf(article.webView).getLastLoadDataWithBaseURL() != null);
    }

    protected static String body(ArticleActivity article) {
        ShadowWebView.LoadDataWithBaseURL last = shadowOf(article.webView).getLastLoadDataWithBaseURL();
        return last == null ? "" : last.data;
    }

    /** Starts, as Android would, the activity the given screen asked for last. */
    protected static android.app.Activity start(android.app.Activity from) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("nothing started from " + from);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Activity> type = (Class<? extends android.app.Activity>)
                    Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected void setOffline(boolean offline) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (offline) {
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
        }
    }
}
