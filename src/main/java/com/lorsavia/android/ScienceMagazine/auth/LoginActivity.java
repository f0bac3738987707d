/*
 * Activity that works out which document a login is for, on create and on every resume. It takes
 * the URL extra from the launching Intent, or else the application's current document, and matches
 * it against the collection held by the application. It keeps the stored DocumentDetails for that
 * entry when present, otherwise the plain entry while details are requested, and closes at once
 * when no collection is loaded. The constants are the request code and result codes used with
 * callers such as AuthenticationHelper.
 */
package com.lorsavia.android.ScienceMagazine.auth;

import android.os.Bundle;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class LoginActivity extends LorsaviaActivity {

    public static final int LOGIN_REQUEST               = 12312;
    public static final String DOCUMENT_URL_KEY         = "com.lorsavia.document.url";
    /**
     * Equals Activity.RESULT_OK, so a caller checking for RESULT_OK sees an authenticated user.
     */
    public static final int RESULT_USER_AUTHENTICATED   = RESULT_OK;
    public static final int RESULT_USER_NOT_AUTHENTICATED = 1;
    public static final int RESULT_ERROR                = 2;
    
    protected DocumentMetadata document;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDocument();
    }

    /**
     * If no entry matches, document keeps its previous value, which is null on first create.
     * Entries must have non-null URLs because each is compared with equals.
     */
    protected void setDocument() {
        String documentUrl = getIntent().getStringExtra(DOCUMENT_URL_KEY);
        LorsaviaApplication app = (LorsaviaApplication) getApplication();
        if (documentUrl == null) {
            if (app.getCurrentDocument() != null) {
                documentUrl = app.getCurrentDocument().getUrl();
            }
        }
        CollectionMetadata collection= app.getCollection();
        if (collection == null) {
            finish();
            return;
        }
        for (DocumentMetadata aDocument : collection.getDocuments()) {
            if (!aDocument.getUrl().equals(documentUrl)) continue;
            DocumentDetails documentDetails = app.getDocumentDetails(aDocument);
            if (documentDetails == null) {
                // The plain entry is used until details are stored; the next resume reads them
                // again.
                requestDocumentDetails(aDocument);
                document = aDocument;
            }
            else {
                document = documentDetails;
            }
            break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        setDocument();
    }
    
    public DocumentMetadata getDocument() {
        return document;
    }
    
    @Override
    public void didFinishServiceOperation(WSBase operation, int operationId) {
    }
    
    @Override
    public void didFailServiceOperation(WSBase operation, int operationId) {
    }
}
