package com.lorsavia.android.ScienceMagazine.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsavia.android.ScienceMagazine.util.LogWrapper;

/**
 * Local store "visited.db": the cms ids of the articles read (shown in the visited colours) and
 * the saved articles (bookmarks). Callers open() before use and close() after; close may be
 * called more than once.
 */
public class DatabaseAdapter {

    private static final String TAG = "DatabaseAdapter";

    private static final String DATABASE_NAME = "visited.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_VISITED = "visited";
    private static final String KEY_ID = "_id";
    private static final String KEY_LINK = "link";

    private static final String TABLE_SAVED = "saved_articles";
    private static final String KEY_ARTICLE_ID = "article_id";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_PAGE_NUMBER = "page_number";
    private static final String KEY_ISSUE_TITLE = "issue_title";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TEASER = "teaser";
    private static final String KEY_DOCUMENT_ID = "document_id";

    /** Column order read by SavedListActivity: title at 4, document id at 6. */
    private static final String[] SAVED_COLUMNS = { KEY_ARTICLE_ID, KEY_IMAGE_URL, KEY_PAGE_NUMBER,
            KEY_ISSUE_TITLE, KEY_TITLE, KEY_TEASER, KEY_DOCUMENT_ID };

    private static final String CREATE_VISITED = "create table " + TABLE_VISITED + " ("
            + KEY_ID + " integer primary key autoincrement, "
            + KEY_LINK + " text not null unique)";

    private static final String CREATE_SAVED = "create table " + TABLE_SAVED + " ("
            + KEY_ID + " integer primary key autoincrement, "
            + KEY_ARTICLE_ID + " text not null, "
            + KEY_IMAGE_URL + " text, "
            + KEY_PAGE_NUMBER + " integer, "
            + KEY_ISSUE_TITLE + " text, "
            + KEY_TITLE + " text, "
            + KEY_TEASER + " text, "
            + KEY_DOCUMENT_ID + " integer, "
            + "unique (" + KEY_ARTICLE_ID + ", " + KEY_DOCUMENT_ID + "))";

    private final DatabaseHelper helper;
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_VISITED);
            db.execSQL(CREATE_SAVED);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogWrapper.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            db.execSQL("drop table if exists " + TABLE_VISITED);
            db.execSQL("drop table if exists " + TABLE_SAVED);
            onCreate(db);
        }
    }

    public DatabaseAdapter(Context context) {
        helper = new DatabaseHelper(context.getApplicationContext());
    }

    public DatabaseAdapter open() throws SQLException {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
        db = null;
    }

    /**
     * Rows of the visited table for one cms id, column 0 being the id, already on the first row.
     * A null id has no rows.
     */
    public Cursor getVisitedLinks(String id) {
        if (id == null) {
            return new MatrixCursor(new String[] { KEY_LINK });
        }
        Cursor cursor = db.query(TABLE_VISITED, new String[] { KEY_LINK }, KEY_LINK + " = ?",
                new String[] { id }, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Records an article as read; returns its row id, or -1 for a null id or when it was already
     * recorded.
     */
    public long insertVisitedLink(String id) {
        if (id == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_LINK, id);
        return db.insertWithOnConflict(TABLE_VISITED, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Saves a bookmark; saving the same article of the same issue again replaces the earlier row.
     * Returns the row id, or -1 on failure.
     */
    public long saveArticle(String articleId, String imageUrl, int firstPageNumber, String title,
            String issueShortTitle, String teaser, int documentId) {
        ContentValues values = new ContentValues();
        values.put(KEY_ARTICLE_ID, articleId);
        values.put(KEY_IMAGE_URL, imageUrl);
        values.put(KEY_PAGE_NUMBER, firstPageNumber);
        values.put(KEY_ISSUE_TITLE, issueShortTitle);
        values.put(KEY_TITLE, title);
        values.put(KEY_TEASER, teaser);
        values.put(KEY_DOCUMENT_ID, documentId);
        return db.insertWithOnConflict(TABLE_SAVED, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * All bookmarks in the order saved, with the columns article id, image URL, first page,
     * issue title, title, teaser, document id.
     */
    public Cursor getSavedArticles() {
        return db.query(TABLE_SAVED, SAVED_COLUMNS, null, null, null, null, KEY_ID);
    }

    /** Deletes every bookmark of the article; returns the number deleted. */
    public int deleteSavedArticles(String articleId) {
        if (articleId == null) {
            return 0;
        }
        return db.delete(TABLE_SAVED, KEY_ARTICLE_ID + " = ?", new String[] { articleId });
    }

}
