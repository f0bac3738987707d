/*
 * Decides how the user must authenticate for a document, launches the matching login screen, and
 * answers access questions from the collection data held by the application.
 * createAuthenticationIntent resolves the document, then picks an activity class from its login
 * type and the calling context. It makes that document current and returns an Intent carrying its
 * URL, which openAuthenticationIntent starts for LoginActivity.LOGIN_REQUEST. canAccessDocument
 * and hasCurrentInAppSubscription first load the collection from memory or the
 * WSCollectionOperation cache and store it on the application. getVerificationArgs stamps request
 * fields with a time, the device id and a SHA-1 check value.
 */
package com.lorsavia.android.ScienceMagazine.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.activities.InAppPurchaseActivity;
import com.lorsavia.android.ScienceMagazine.activities.LibraryActivity;
import com.lorsavia.android.ScienceMagazine.activities.ManageAccountActivity;
import com.lorsavia.android.ScienceMagazine.activities.NoAccessDialog;
import com.lorsavia.android.ScienceMagazine.activities.RefUrlLoginActivity;
import com.lorsavia.android.ScienceMagazine.activities.RefUrlPreLoginActivity;
import com.lorsavia.android.ScienceMagazine.activities.ReplicaActivity;
import com.lorsavia.android.ScienceMagazine.activities.SubMgmtLoginActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.activities.UaeLoginActivity;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.StringUtils;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.DocumentDetails.LOGIN_TYPE;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class AuthenticationHelper {

    private static final String LOG_TAG = "AuthenticationHelper";
    
    // the verification secret is split into two parts that are xor-ed together
    
    static final byte[] keyPartA  = new byte[12]; // placeholder
    static final byte[] keyPartB  = new byte[12]; // placeholder
    /**
     * Computed once at class load by xor-ing the two arrays byte by byte and decoding the result
     * as UTF-8. keyPartB must be at least as long as keyPartA, because xor walks keyPartA's
     * length.
     */
    static final String verificationSecret = EncryptionHelper.xor(keyPartA,keyPartB);
    
    /**
     * Returns true only when a login activity was started, and its result arrives in the caller's
     * onActivityResult with LoginActivity.LOGIN_REQUEST. For example, a subscriber-login document
     * without a UAE login URL gets a toast from createAuthenticationIntent, then the no-access
     * dialog here, and false. This check uses the document as passed, so a null argument shows no
     * dialog.
     */
    public static boolean openAuthenticationIntent(Activity activity, DocumentMetadata document, boolean forceLogin) {
        Intent intent = createAuthenticationIntent(activity, document, forceLogin);
        if (intent != null) {
            activity.startActivityForResult(intent, LoginActivity.LOGIN_REQUEST);
            return true;
        }
        else {
            if (hasSubMgmtAuthentication(document))
            {
                // Cannot access the requested document. Give them an option to
                // enter a login instead
                NoAccessDialog.showNoAccessDialog(activity, false, document);
            }
            return false;
        }
    }
    
    public static Intent createAuthenticationIntent(Context context, 
            DocumentMetadata document, 
            boolean forceLogin) {
        LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
        
        LogWrapper.d(LOG_TAG, "createAuthenticationIntent " + context + document);
        
        // A null argument means the application's current document. If that is null as well, every
        // has* check below is false, no toast is shown and null is returned.
        if (document == null) {
            document = app.getCurrentDocument();
        }
        // prefer the full document details if they are already known
        DocumentMetadata existingDocument = app.getDocumentDetails(document);
        if(existingDocument != null) {
            document = existingDocument;
        }
        
        Class<?> authClass=null;
        
        // Branch order sets precedence: referrer login, then in-app purchase, then subscriber
        // login with a UAE URL. For referrer login, the library starts at the pre-login screen
        // only when forceLogin is set. The pre-login screen moves on to the login screen and
        // registers itself as the requesting activity, and any other caller starts at the
        // pre-login screen.
        if (hasRefUrlAuthentication(document)) {
            if (context instanceof LibraryActivity) {
                if (forceLogin) {
                    authClass = RefUrlPreLoginActivity.class;
                }
                else {
                    authClass = RefUrlLoginActivity.class;
                }
            }
            else if (context instanceof RefUrlPreLoginActivity) {
                authClass = RefUrlLoginActivity.class;
                app.setRequestingAuthorizationActivity((RefUrlPreLoginActivity) context);
            }
            else {
                authClass = RefUrlPreLoginActivity.class;
            }
        }
        else if (hasInAppPurchaseAuthentication(document)) {
            authClass = InAppPurchaseActivity.class;
            app.setCurrentDocument(document);
            if (context instanceof ReplicaActivity) {
                app.setRequestingAuthorizationActivity((ReplicaActivity) context);
            }
        }
        else if (hasSubMgmtAuthentication(document) && hasUaeAuthentication(document)) {
            authClass = UaeLoginActivity.class;
        }
        else {
            // unsupported authentication type
            if (document != null) {
                // The generic text is shown unless stored DocumentDetails exist for the document,
                // in which case its access-denied message replaces it.
                String errorMsg = "This version is no longer supported.  Please download the latest version of the app.\n";
                DocumentDetails dd;
                if (document instanceof DocumentDetails) {
                    dd = (DocumentDetails) document;
                }
                else {
                    dd = app.getDocumentDetails(document);
                }
                if (document != null && dd != null) {
                    errorMsg = dd.getAccessDeniedMsg().getMessage();
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }

        LogWrapper.d(LOG_TAG,"authClass: "+authClass);
        
        if (authClass == null) {
            return null;
        }
        else {
            // force update
            app.setCurrentDocument(document);
            Intent intent = new Intent(context, authClass);
            intent.putExtra(LoginActivity.DOCUMENT_URL_KEY, document.getUrl());
            return intent;
        }
    }
    
    /**
     * Returns the collection's own entry whose URL equals doc's URL, not doc itself, and a null
     * doc or no match gives null. collection must not be null and its entries must have non-null
     * URLs.
     */
    public static DocumentMetadata getIssueFromCollection(CollectionMetadata collection, DocumentMetadata doc) {
        if (doc != null) {
            for (DocumentMetadata issue : collection.getDocuments()) {
                if (issue.getUrl().equals(doc.getUrl())) {
                    return issue;
                }
            }
        }
        return null;
    }
    
    /**
     * Without any collection the answer is false, even for referrer access. With one, an unexpired
     * referrer-access end date grants access; otherwise the answer is the authorized flag of the
     * collection entry with the same URL.
     */
    public static boolean canAccessDocument(DocumentMetadata document) {
        LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
        
        CollectionMetadata collection = app.getCollection();
        
        // The in-memory collection is preferred. A cached copy is stored on the application so
        // later calls find it in memory.
        if (collection == null) {
            collection = WSCollectionOperation.createCollectionOperation(app, null, null).getDataFromCache();
            if (collection != null) {
                app.setCollection(collection);
            }
        }
        
        if (collection == null) {
            LogWrapper.e(LOG_TAG, "Could not get collection information");
            return false;
        }
        
        if (hasRefUrlAuthentication(document)) {
            Date refUrlEndDate = app.getRefUrlAccessEndDate();
            // For example, an end date one hour ahead returns true here, while an end date now or
            // earlier falls through to the collection entry's flag.
            if (refUrlEndDate != null) {
                if (refUrlEndDate.after(new Date())) {
                    return true;
                }
            }
        }
        
        // This fallback comes after the referrer check, so a null argument never takes the
        // end-date shortcut.
        if (document == null) {
            LogWrapper.d(LOG_TAG, "called with null document, using currentDocument");
            document = app.getCurrentDocument();
        }
        
        if (document != null) {
            return AuthenticationHelper.isAuthorized(collection,document.getUrl());
        }
        
        return false;
    }
    
    // if collection is null, false is returned otherwise the authorized state
    // of the first document with the same URL that is found in the collection
    // is returned
    public static boolean isAuthorized(CollectionMetadata collection, String documentURL) {
        DocumentMetadata deviceDocument = null;
        if (collection == null) return false;
        for (DocumentMetadata issue : collection.getDocuments()) {
            if (!issue.getUrl().equals(documentURL)) continue;
            deviceDocument = issue;
            break;
        }
        return deviceDocument != null && deviceDocument.isAuthorized();
    }

    /**
     * A stored collection type decides on its own, even when it is another type. With none stored,
     * the first referrer-login document makes this true and stores REFERRER_LOGIN on the
     * collection, so later calls skip the scan. No match leaves the type unset.
     */
    public static boolean hasRefUrlAuthentication(CollectionMetadata collection) {
        
        LOGIN_TYPE loginType = collection.getAuthenticationType();
        if (loginType != null) {
            return loginType == LOGIN_TYPE.REFERRER_LOGIN;
        }
        else {
            // no SITE level loginType specified.
            for (DocumentMetadata document :collection.getDocuments()) {
                if (hasRefUrlAuthentication(document)) {
                    collection.setAuthenticationType(LOGIN_TYPE.REFERRER_LOGIN);
                    return true;
                }
            }
            return false;
        }
    }
    
    public static boolean hasRefUrlAuthentication(DocumentMetadata document)
    {
        if (document == null) return false;
        
        if (document.getLoginType() == LOGIN_TYPE.REFERRER_LOGIN) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public static boolean hasUaeAuthentication(DocumentMetadata document) {
        if (document == null) return false;
        
        return document.getUaeLoginUrl() != null;
        
    }
    
    public static boolean hasSubMgmtAuthentication(DocumentMetadata document) {
        if (document == null) return false;
        
        if (document.getLoginType() == LOGIN_TYPE.SUBSCRIBER_LOGIN) {
            return true; 
        }
        else {
            return false;
        }
    }
    
    public static boolean hasInAppPurchaseAuthentication(DocumentMetadata document) {
        if (document == null) return false;
        
        return document.getLoginType() == LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN;
    }
    
    public static boolean hasInAppPurchaseAuthentication(CollectionMetadata collection, boolean defaultResult) {
        
        if (collection == null) return defaultResult; 
        
        LOGIN_TYPE loginType = collection.getAuthenticationType();
        // A stored NO_LOGIN is handled like no stored type, so such collections are decided from
        // their documents on each call.
        if (loginType != null && loginType != LOGIN_TYPE.NO_LOGIN) {
            // we know explicitly because we checked this before
            return LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN == loginType;
        }
        else {
            // no SITE level loginType specified, so check the first document.
            // if it is an in-app purchase, set the loginType on the collection.
            for (DocumentMetadata document :collection.getDocuments()) {
                LOGIN_TYPE type = document.getLoginType();
                if (type == LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN) {
                    collection.setAuthenticationType(LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN);
                }
                // The loop returns on its first pass. A first document of another type leaves the
                // collection type unchanged, so the check repeats next time.
                return type == LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN;
            }
            // didn't find any documents to test, set some base level result
            return defaultResult;
        }
    }
    
    /**
     * Creates a random UUID only when none is stored, then stores and saves it so later calls
     * return the same id. EncryptionHelper.getSecret mixes this id into its key, so a new id means
     * a different key.
     */
    public static String getDeviceId() {
        LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
        String id = app.getDeviceId_2();
        if (id != null) return id;
        id = UUID.randomUUID().toString();
        app.setDeviceId(id);
        app.savePrefs();
        return id;
    }
    
    /**
     * The screen follows the current document. A UAE login URL wins, and a subscriber or in-app
     * document without a stored email goes to its login or purchase screen. All other cases,
     * including those with an email, open ManageAccountActivity.
     */
    public static void openAccountActivity(Context context) {
        LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
        Class<?> activity = ManageAccountActivity.class;
        if (hasUaeAuthentication(app.getCurrentDocument() )) {
            activity = UaeLoginActivity.class;
        }
        else if (hasSubMgmtAuthentication(app.getCurrentDocument())) {
            if (StringUtils.isEmpty(app.getEmailAddress())) {
                activity = SubMgmtLoginActivity.class;
            }
        }
        else if (hasInAppPurchaseAuthentication(app.getCurrentDocument())) {
            if (StringUtils.isEmpty(app.getEmailAddress())) {
                activity = InAppPurchaseActivity.class;
            }
        }
        // context must be a LorsaviaActivity, or this cast throws ClassCastException.
        app.setRequestingAuthorizationActivity((LorsaviaActivity) context);
        LogWrapper.d(LOG_TAG, "launching "+activity+" requested by: "+context);
        Intent intent = 
            new Intent(app.getApplicationContext(), activity);
        intent.putExtra("account", true);
        context.startActivity(intent);
    }
    
    // returns the verification args expected by 
    // the mobile service.  input has form field 
    // values.
    public static Map<String,String> getVerificationArgs(Map<String, String> input) {
        // args is the caller's map itself, so the caller's map gains timeStamp, phoneId and cdfdi
        // and must accept puts.
        Map<String,String> args = input; 
        String time = String.valueOf(java.lang.System.currentTimeMillis());
        args.put("timeStamp", time);
        String phoneId = getDeviceId();
        args.put("phoneId", phoneId);
        
        // cdfdi is the lowercase hex SHA-1 of the millisecond time string, the device id and
        // verificationSecret joined in that order. If hashing fails, getSHAHash returns null and
        // null is stored.
        String cdfdi = EncryptionHelper.getSHAHash(time+phoneId+verificationSecret); 
        args.put("cdfdi",cdfdi);
        return args;
    }

    /**
     * Uses the same collection loading as canAccessDocument, then returns the collection's in-app
     * subscriber flag; no collection gives false.
     */
    public static boolean hasCurrentInAppSubscription() {
        LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
        
        CollectionMetadata collection = app.getCollection();
        
        if (collection == null) {
            collection = WSCollectionOperation.createCollectionOperation(app, null, null).getDataFromCache();
            if (collection != null) {
                app.setCollection(collection);
            }
        }
        
        if (collection == null) {
            LogWrapper.e(LOG_TAG, "Could not get collection information");
            return false;
        }
        boolean currentSub = collection.isCurrentInAppSubscriber();
        if (currentSub) {
            return true;
        }
        return false;
    }
}
