package com.lorsavia.android.ScienceMagazine.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.widget.EditText;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.auth.LoginActivity;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSSubscriberOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Subscriber sign-in by e-mail (subscription-management login). A successful sign-in stores the
 * subscriber, fetches the collection again to pick up the new access, and closes the screen with
 * RESULT_USER_AUTHENTICATED when the document can be read, RESULT_USER_NOT_AUTHENTICATED
 * otherwise.
 */
public class SubMgmtLoginActivity extends LoginActivity {

    private static final String TAG = "SubMgmtLoginActivity";

    private EditText emailInput;
    private String loginName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        emailInput = (EditText) findViewById(R.id.login_email);
        emailInput.setText(getLorsaviaApp().getEmailAddress());
        findViewById(R.id.sign_in_button).setOnClickListener(v -> signIn(emailInput.getText().toString().trim()));

        doBindService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker.trackSignInScreen();
    }

    private void signIn(String email) {
        if (email.length() == 0 || lorsaviaService == null) {
            return;
        }
        loginName = email;
        setLoading(true);
        lorsaviaService.addOperationToFrontOfQueue(
                WSSubscriberOperation.createSubscriberOperation(this, lorsaviaService, this, email, null), this);
    }

    /** The collection is fetched again after a sign-in or a purchase, to pick up the new access. */
    protected void requestCollection() {
        setLoading(true);
        lorsaviaService.addOperationToFrontOfQueue(
                WSCollectionOperation.createCollectionOperation(this, lorsaviaService, this), this);
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int operationId) {
        switch (operationId) {
            case ServiceOperation.SUBSCRIBER_ID:
                handleSubscriber(result);
                break;
            case ServiceOperation.COLLECTION_ID:
                setLoading(false);
                if (result instanceof CollectionMetadata) {
                    getLorsaviaApp().setCollection((CollectionMetadata) result);
                    setDocument();
                }
                loginFinished(document == null || AuthenticationHelper.canAccessDocument(document));
                break;
            default:
                super.didFinishServiceOperation(result, operationId);
        }
    }

    @Override
    public void didFailServiceOperation(WSBase result, int operationId) {
        LogWrapper.e(TAG, "operation " + operationId + " failed");
        // A failed document details request leaves the plain document in place.
        if (operationId != ServiceOperation.DOCUMENT_ID) {
            setLoading(false);
            showMessage(getString(R.string.login_unavailable));
        }
    }

    /**
     * Only the status "success" signs in. Otherwise a device-limit message comes first, then an
     * unknown e-mail address, then the general error.
     */
    private void handleSubscriber(WSBase result) {
        SubscriberMetadata subscriber = result instanceof SubscriberMetadata ? (SubscriberMetadata) result : null;
        if (subscriber != null && "success".equals(subscriber.getStatus())) {
            LorsaviaApplication app = getLorsaviaApp();
            app.setEmailAddress(loginName);
            app.setSubscriberId(subscriber.getSubscriberId());
            app.savePrefs();
            app.setLoginStateChange(true);
            Tracker.trackSignInAttempt(true);
            requestCollection();
            return;
        }
        setLoading(false);
        Tracker.trackSignInAttempt(false);
        if (subscriber != null && subscriber.getMessage() != null
                && subscriber.getMessage().contains("deviceLimitReached")) {
            showMessage(getString(R.string.device_limit_reached));
        } else if (subscriber != null && !subscriber.foundExistingSubscriber()) {
            showMessage(String.format(getString(R.string.login_failed), loginName));
        } else {
            showMessage(getString(R.string.login_unavailable));
        }
    }

    /** Server texts may hold HTML. */
    private void showMessage(final String message) {
        runOnUiThread(() -> new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(Html.fromHtml(message))
                .setPositiveButton(android.R.string.ok, null).show());
    }

    /** Ends the login with the answer for the screen that asked for it. */
    protected void loginFinished(boolean canRead) {
        setResult(canRead ? RESULT_USER_AUTHENTICATED : RESULT_USER_NOT_AUTHENTICATED);
        finish();
    }
}
