package com.lorsavia.android.ScienceMagazine.activities;

import android.content.Intent;

import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.auth.LoginActivity;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * Base of the readers of protected content. A reader without access to its issue calls
 * createLogin; the login screen's answer comes back as userWasAuthenticated or
 * userNotAuthenticated.
 */
public abstract class SecureActivity extends LorsaviaActivity {

    private static final String TAG = "SecureActivity";

    /**
     * Opens the login or purchase screen that fits the document's login type, for a
     * LoginActivity.LOGIN_REQUEST result; without one the reader closes.
     */
    public void createLogin(DocumentMetadata document) {
        if (!AuthenticationHelper.openAuthenticationIntent(this, document, false)) {
            LogWrapper.w(TAG, "no login screen for " + document);
            finish();
        }
    }

    /**
     * A login screen left without a result answers RESULT_CANCELED. The access is checked again:
     * only a reader who can now open the current document counts as authenticated.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != LoginActivity.LOGIN_REQUEST) {
            return;
        }
        if (resultCode == LoginActivity.RESULT_USER_AUTHENTICATED && AuthenticationHelper.canAccessDocument(null)) {
            userWasAuthenticated();
        } else {
            userNotAuthenticated();
        }
    }

    /** The login succeeded and the document may now be shown. */
    protected abstract void userWasAuthenticated();

    /** The reader still has no access: leave the screen. */
    public void userNotAuthenticated() {
        finish();
    }
}
