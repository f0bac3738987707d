/*
 * Exercises the saved-articles list end to end: articles are saved from an ArticleActivity through
 * its options menu, SavedListActivity is started from the activity that launched it, and its
 * adapter, row clicks and context-menu entries are checked. The helpers save, title and menuItem
 * play the user's part, while openNavigator, openArticleFrom, start, waitFor and app come from
 * ReaderTestCase. The tests rely on issue 1 serving articles a1 and a2 with the titles asserted.
 * In the tests, context-menu item id 1 jumps to the saved article's page and id 2 deletes the row.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.adapters.DatabaseAdapter;
import com.lorsavia.cms.data.ArticleData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SavedArticlesTest extends ReaderTestCase {

    @Test
    public void saveTwoListThemOpenOneDeleteOne() {
        // Opens issue 1's navigator and article a1 from it, then saves a1.
        ArticleActivity article = openArticleFrom(openNavigator(1), "a1");
        save(article);
        // The right arrow moves to the next article, which loads asynchronously, so waitFor polls
        // until the body mentions the comet that identifies a2.
        article.findViewById(R.id.article_right_arrow).performClick();
        waitFor("article a2", () -> body(article).contains("comet"));
        AlertDialog confirmation = save(article);

        // The neutral button of the confirmation is what leads on to the saved list, which start
        // then takes as the activity the article launched next.
        confirmation.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        SavedListActivity saved = (SavedListActivity) start(article);
        ListView list = saved.findViewById(R.id.library_articles);
        // Rows follow the order of saving: a1 at position 0, a2 at position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("The hunt for dark matter", title(list, 0));
        assertEquals("A comet comes close", title(list, 1));

        // A null convertView makes the adapter build a fresh row; clicking it must start
        // ArticleActivity for a2 with the document id array {1, 1}.
        list.getAdapter().getView(1, null, list).performClick();
        Intent open = shadowOf(saved).peekNextStartedActivity();
        assertEquals("a2", open.getStringExtra(ArticleActivity.ARTICLE_ID));
        assertArrayEquals(new int[] {1, 1}, open.getIntArrayExtra(ArticleActivity.DOCUMENT_IDS));
        ArticleActivity reopened = (ArticleActivity) start(saved);
        waitForBody(reopened);
        assertTrue(body(reopened).contains("comet"));

        // Item id 2 on row 0 deletes a1 at once, so the count drops from 2 to 1 and a2 moves up to
        // position 0.
        saved.onContextItemSelected(menuItem(2, list, 0));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("A comet comes close", title(list, 0));
    }

    @Test
    public void aListClosedBeforeTheServiceAnswersReleasesItsBinding() {
        // Create then destroy without idling, so the activity goes away before the service has
        // answered its bind; waitFor polls until an unbind is recorded.
        Robolectric.buildActivity(SavedListActivity.class).create().destroy();
        waitFor("the binding released", () -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
        ServiceConnection connection = shadowOf(app).getUnboundServiceConnections().get(0);
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(connection));
    }

    @Test
    public void goToPageOpensTheSavedArticlesIssueAndTheLastDeleteEmptiesTheList() {
        ArticleActivity article = openArticleFrom(openNavigator(1), "a2");
        save(article).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        SavedListActivity saved = (SavedListActivity) start(article);
        ListView list = saved.findViewById(R.id.library_articles);
        // Switching the current document to 2 first lets the assertions below show that go-to-page
        // replaced it with the saved article's document 1 and page 3.
        app.setCurrentDocument(document(2));

        saved.onContextItemSelected(menuItem(1, list, 0));
        Intent replica = shadowOf(saved).getNextStartedActivity();
        assertEquals(ReplicaActivity.class.getName(), replica.getComponent().getClassName());
        assertEquals(1, app.getCurrentDocument().getDocumentId());
        assertEquals(3, app.getCurrentPage());

        // Deleting the only row hides the list and shows the no_articles_saved text instead.
        saved.onContextItemSelected(menuItem(2, list, 0));
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(saved.getString(R.string.no_articles_saved),
                ((TextView) saved.findViewById(R.id.no_feeds_textview)).getText().toString());
    }

    @Test
    public void titleRowsAndArticleRowsScrollInOneList() {
        library();
        DatabaseAdapter db = new DatabaseAdapter(app).open();
        // Each section writes one row with an empty id and 0 as third argument, then as many rows
        // with 1 there as its number: 4 + (1+2+3+4) = 14 rows, positions 0 to 13, with Section 4's
        // title row at position 9.
        for (int section = 1; section <= 4; section++) {
            db.saveArticle("", null, 0, "Section " + section, "", null, section);
            for (int i = 1; i <= section; i++) {
                db.saveArticle("a" + section + i, null, 1, "Article " + section + i, "", "Teaser", 1);
            }
        }
        db.close();
        // setup runs the activity through resume; its adapter arrives later, so the next line
        // waits for it and for the first laid-out rows.
        SavedListActivity saved = Robolectric.buildActivity(SavedListActivity.class).setup().get();
        ListView list = saved.findViewById(R.id.library_articles);
        waitFor("rows", () -> list.getAdapter() != null && list.getChildCount() > 0);
        // rows scrolled into view take the views of rows scrolled out
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < 13; i++) {
            list.scrollListBy(30);
        }
        // The last laid-out child is now row 13, the fourth article of section 4.
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Article 44", ((TextView) last.findViewById(R.id.article_item_view)).getText().toString());
        // A child's index is its position minus the first visible position; title rows must stay
        // unclickable even when they reuse an article row's view.
        View section = list.getChildAt(9 - list.getFirstVisiblePosition());
        assertEquals("Section 4", ((TextView) section.findViewById(R.id.article_item_view)).getText().toString());
        assertFalse(section.hasOnClickListeners());
    }

    /**
     * Pressing and releasing the menu key opens the article's menu so the save button exists; the
     * newest alert dialog must then carry the article_saved message.
     */
    private static AlertDialog save(ArticleActivity article) {
        article.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        article.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        article.findViewById(R.id.menu_save_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(article.getString(R.string.article_saved), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * Adapter items are ArticleData, so a row's title is read from the data rather than the view.
     */
    private static String title(ListView list, int position) {
        return ((ArticleData) list.getAdapter().getItem(position)).getTitle();
    }

    /** The context-menu entry the user picks on the row at position. */
    private static RoboMenuItem menuItem(int id, ListView list, int position) {
        // Position and row id are both set to position; the anonymous RoboMenuItem returns this
        // info because onContextItemSelected reads the chosen row from getMenuInfo.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }
}
