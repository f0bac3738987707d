package com.lorsavia.android.ScienceMagazine.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.auth.LoginActivity;
import com.lorsavia.android.ScienceMagazine.util.StringUtils;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * Tells the reader that an issue cannot be opened. It is a screen of its own (a dialog over a
 * transparent window), because the callers close right after showing it. Before a login it offers
 * the subscriber sign-in; after a login that did not give access it offers the account page.
 */
public class NoAccessDialog extends LorsaviaActivity {

    private static final String LOGIN_ATTEMPTED = "loginAttempted";

    public static void showNoAccessDialog(Activity activity, boolean loginAttempted, DocumentMetadata document) {
        Intent intent = new Intent(activity, NoAccessDialog.class);
        intent.putExtra(LoginActivity.DOCUMENT_URL_KEY, document != null ? document.getUrl() : null);
        intent.putExtra(LOGIN_ATTEMPTED, loginAttempted);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.trackNoAccessToIssue();

        final String documentUrl = getIntent().getStringExtra(LoginActivity.DOCUMENT_URL_KEY);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                .setNegativeButton(R.string.close, null).setOnDismissListener(dialog -> finish());
        if (getIntent().getBooleanExtra(LOGIN_ATTEMPTED, false)) {
            builder.setMessage(getString(R.string.no_access_account_message, getLorsaviaApp().getEmailAddress()))
                    .setPositiveButton(R.string.update, (dialog, which) -> {
                        CollectionMetadata collection = getLorsaviaApp().getCollection();
                        openBrowser(StringUtils.getFirstValid(collection != null ? collection.getManageAccountUrl() : null,
                                getContactUsUrlWithParams()));
                    });
        } else {
            builder.setMessage(R.string.no_access_error).setPositiveButton(R.string.sign_in_button,
                    (dialog, which) -> startActivity(new Intent(this, SubMgmtLoginActivity.class)
                            .putExtra(LoginActivity.DOCUMENT_URL_KEY, documentUrl)));
        }
        builder.show();
    }
}
