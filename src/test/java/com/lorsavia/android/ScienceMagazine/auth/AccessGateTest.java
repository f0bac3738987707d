/*
 * Checks that EncryptionHelper's encryption round-trips, and walks
 * AuthenticationHelper.canAccessDocument through its cases: a free issue, a paid one, a paid one
 * with referrer login inside and outside its access window, and the collection falling back to a
 * cached copy on disk and then to none. setField writes private DocumentMetadata fields by
 * reflection so the test can change an issue's login type. The collection is first loaded by
 * starting LorsaviaTabActivity.
 */
package com.lorsavia.android.ScienceMagazine.auth;

import static org.junit.Assert.*;

import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaTabActivity;
import com.lorsavia.webreader.view.data.DocumentDetails.LOGIN_TYPE;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

public class AccessGateTest extends AppTestCase {

    /** The stand-in serves no referrer issue: the test gives the paid issue that login type. */
    static void setField(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at DocumentMetadata itself, so name must be declared there;
        // setAccessible lets a private field be written.
        Field field = DocumentMetadata.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void encryptedTextDecryptsToItself() {
        EncryptionHelper helper = new EncryptionHelper();
        // The ciphertext must differ from the input and decrypt back to it exactly.
        String encrypted = helper.encryptString("owner@example.com");
        assertNotEquals("owner@example.com", encrypted);
        assertEquals("owner@example.com", helper.decryptString(encrypted));
    }

    @Test
    public void referrerWindowThenAuthorizedFlagThenCachedCollection() throws Exception {
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        waitFor("collection", () -> app.getCollection() != null);
        DocumentMetadata free = app.getDocumentMetadata("/issue1");
        DocumentMetadata paid = app.getDocumentMetadata("/issue2");
        // Issue 1 is open to anyone, issue 2 is not.
        assertTrue(AuthenticationHelper.canAccessDocument(free));
        assertFalse(AuthenticationHelper.canAccessDocument(paid));

        setField(paid, "loginType", LOGIN_TYPE.REFERRER_LOGIN);
        // With referrer login, access follows the end date: one minute ahead grants it, one minute
        // past denies it.
        app.setRefUrlAccessEndDate(new Date(System.currentTimeMillis() + 60000));
        assertTrue(AuthenticationHelper.canAccessDocument(paid));
        app.setRefUrlAccessEndDate(new Date(System.currentTimeMillis() - 60000));
        assertFalse(AuthenticationHelper.canAccessDocument(paid));

        // without a collection in memory the cached one is read and kept
        app.setCollection(null);
        // With no collection in memory, the access check reads the cached one from disk and stores
        // it in the app.
        assertTrue(AuthenticationHelper.canAccessDocument(free));
        CollectionMetadata cached = app.getCollection();
        assertNotNull(cached);
        // The issue found in the reloaded collection is a new object, not the one fetched before.
        assertNotSame(free, AuthenticationHelper.getIssueFromCollection(cached, free));

        // no collection at all: no access
        app.setCollection(null);
        // Emptying the files directory removes the cached collection, so nothing is left to read.
        for (File file : app.getFilesDir().listFiles()) {
            deleteTree(file);
        }
        assertFalse(AuthenticationHelper.canAccessDocument(free));
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a plain file, which ends the recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children are deleted first because a directory can only be deleted once it is empty.
        file.delete();
    }
}
