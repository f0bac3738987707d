/*
 * Pre-login screen for a referral link: it lets the user preview the current document, subscribe
 * or sign in, and then reports how the sign-in went. Service results come in through
 * didFinishServiceOperation. A successful subscriber result stores the subscriber id, sets
 * subscriberLoggedIn and queues a collection request at the front of the service queue. The
 * collection result that follows decides between a success toast, a no-access dialog and a failure
 * dialog. The dialogs switch to the UI thread themselves, and each one clears the loading state.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.auth.LoginActivity;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.StringUtils;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class RefUrlPreLoginActivity extends LoginActivity {
    private static final String TAG = "RefUrlPreLoginActivity";
    EditText emailInput;
    private String loginName;
    /**
     * Set only after a successful subscriber response. When it is true, a later collection result
     * that grants access closes this screen after the toast; without a prior sign-in the screen
     * stays open.
     */
    boolean subscriberLoggedIn = false;

    enum LoginOutcome {
        LOGIN, NO_ACCESS
    }

    LoginOutcome outcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.refurl_login);

        loadingMessage = R.string.loading_wait_message;

        // Set the listener for the preview button
        Button previewBtn = (Button) findViewById(R.id.preview_button);
        if (previewBtn != null) {
            // Preview opens the article list for the inherited document without signing in.
            previewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // move into article list
                    openArticleList(document);
                }
            });
        }

        // subscribe button - open the subscribe page when subscription management authentication is
        // available, otherwise start the authentication flow
        final CollectionMetadata collectionMetadata = getLorsaviaApp().getCollection();
        // collectionMetadata is read once, so the subscribe URL comes from the collection held
        // when the screen was created, not one loaded later. Unlike the preview and create-account
        // buttons, this button is not null-checked, so the layout must contain it.
        Button subscribeBtn = (Button) findViewById(R.id.subscribe_button);
        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AuthenticationHelper.hasSubMgmtAuthentication(document)) {
                    LogWrapper.d(TAG, "calling openBrowser");
                    openBrowser(collectionMetadata.getSubscribeUrl());
                } else if (!AuthenticationHelper.openAuthenticationIntent(RefUrlPreLoginActivity.this, document,
                                                                     false)) {
                    // A false return from openAuthenticationIntent clears the loading state and
                    // closes this screen.
                    setLoading(false);
                    finish();
                }
                // Tracked on every tap whichever branch ran, including when the screen finishes.
                Tracker.trackSubscribePageOpened();
            }
        });

        Button createAccountButton = (Button) findViewById(R.id.create_account_button);
        if (createAccountButton != null) {
            // Account creation is not offered on this screen.
            createAccountButton.setVisibility(View.GONE);
        }

        // Binding lets lorsaviaService become available for the collection request queued after a
        // successful login; handleSubscriberMetadata skips that request while the service is null.
        doBindService();

        String link = BrowserActivity.buildAnchor(getContactUsUrlWithParams(), getString(R.string.contact_us));
        String questions = getString(R.string.questions) + " " + link;
        TextView contactUs = (TextView) findViewById(R.id.contact_us_view);
        // LinkMovementMethod makes the anchor built above respond to taps; without it the link
        // would render but do nothing.
        contactUs.setMovementMethod(LinkMovementMethod.getInstance());
        contactUs.setText(Html.fromHtml(questions), TextView.BufferType.SPANNABLE);

    }

    @Override protected void onStart() {
        super.onStart();
        // Tracked on each start, so returning to this screen counts again.
        Tracker.trackBuyPreviewScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void didFailServiceOperation(WSBase result, int operation) {
        // Every failed operation, whatever its code, ends in the generic error dialog, whose OK
        // button closes this screen.
        showErrorDialog();
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int operationCode) {
        LogWrapper.d(TAG, "didFinishServiceOperation " + operationCode);
        // Only collection and subscriber results are handled; other codes are ignored.
        switch (operationCode) {
        case ServiceOperation.COLLECTION_ID:
            handleCollectionMetadata(result);
            break;
        case ServiceOperation.SUBSCRIBER_ID:
            handleSubscriberMetadata(result);
            break;
        }
    }

    private void handleSubscriberMetadata(WSBase result) {
        if (result instanceof SubscriberMetadata) {
            SubscriberMetadata jsonResult = (SubscriberMetadata) result;
            // The login processed.  If it failed, there are a couple possible reasons
            // (1) Bad email, or (2) device limit reached
            if (!jsonResult.getStatus().equals("success")) {
                // A failed status is sorted in order: the device-limit message wins, then a
                // missing subscriber means the email was not recognised, and anything else is a
                // generic error. For example, a failure whose message contains deviceLimitReached
                // shows the device dialog even if no subscriber was found.
                if (jsonResult.getMessage().contains("deviceLimitReached")) {
                    showDeviceLimitDialog();
                } else if (!jsonResult.foundExistingSubscriber()) {
                    showLoginFailed();
                } else {
                    // Something else is wrong
                    showErrorDialog();
                }
                setLoading(false);
            } else {
                // It Worked! 
                LorsaviaApplication app = (LorsaviaApplication) this.getApplication();
                // Update the global subscriberId upon successful response
                if (jsonResult.getSubscriberId() != null) {
                    // A null id keeps the subscriber id already stored; the preferences are saved
                    // either way.
                    app.setSubscriberId(jsonResult.getSubscriberId());
                }
                app.savePrefs();

                // Fetch all the magazines for this user
                this.subscriberLoggedIn=true;
                if (lorsaviaService != null) {
                    WSCollectionOperation collectionOp =
                        WSCollectionOperation.createCollectionOperation(this, lorsaviaService, this);
                    // Queued at the front so the collection for the new subscriber is fetched
                    // before other pending work. Its result comes back to
                    // didFinishServiceOperation as COLLECTION_ID, with this activity as delegate.
                    lorsaviaService.addOperationToFrontOfQueue(collectionOp, this);
                }
                // Counted as a successful sign-in here, before access to the document is known.
                Tracker.trackSignInAttempt(true);
            }
        } else {
          // Any result that is not SubscriberMetadata is treated as an error.
          showErrorDialog();
          setLoading(false);
        }
    }

    private void handleCollectionMetadata(WSBase result) {
        // The loading state is cleared first, so every path below, including a null result, ends
        // with it off.
        setLoading(false);
        // A non-null result is cast to CollectionMetadata without a check, so only collection
        // results may reach this method.
        if (result != null) {
            // Check if the user has access to the selected magazine
            CollectionMetadata collectionData = (CollectionMetadata) result;

            // Save the collection globally since we need to use it for subscription metadata
            LorsaviaApplication app = (LorsaviaApplication) this.getApplication();
            app.setCollection(collectionData);

            // Runs after app.setCollection, so the new collection is already in place when the
            // document is set.
            setDocument();
            // Without an email address nothing is shown, though the collection is still saved.
            if (app.getEmailAddress() != null) {
                // special check for simple refUrl case - if don't find document, don't report it as an error;
                // send user into preview/list mode
                if (document==null || AuthenticationHelper.canAccessDocument(document)) {
                    setLoading(false);
                    showSuccessfulLogin();
                    // Only a screen that completed a sign-in closes here; otherwise the toast
                    // shows and the user stays on this screen.
                    if (this.subscriberLoggedIn) {
                        finish();
                    }
                } else {
                    if (document!=null) {
                        // Reached when the document exists but canAccessDocument refuses it: the
                        // no-access dialog is shown and this screen closes.
                        NoAccessDialog.showNoAccessDialog(RefUrlPreLoginActivity.this, true, document);
                        finish();
                    } else {
                        showLoginFailed();
                    }
                }
            }
        }
    }

    public void showLoginFailed() {
        Tracker.trackSignInAttempt(false);
        // Wrapped in runOnUiThread so that callers on any thread can use it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(false);
                // login_failed is formatted with the stored email address and rendered as HTML.
                final String message = String.format(getString(R.string.login_failed), getLorsaviaApp().getEmailAddress());
                new AlertDialog.Builder(RefUrlPreLoginActivity.this)
                  .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          String subMgmtURL = getLorsaviaApp().getCollection().getManageAccountUrl(); 
                          // The manage-account URL is used when getFirstValid accepts it, with the
                          // contact-us URL as the alternative.
                          subMgmtURL = StringUtils.getFirstValid(subMgmtURL, getContactUsUrlWithParams());
                          openBrowser(subMgmtURL);
                      }
                  }).setNegativeButton(R.string.close, null).setIcon(R.drawable.icon)
                  .setMessage(Html.fromHtml(message)).create().show();
            }
        });
    }

    public void showErrorDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(false);
                String message = getString(R.string.login_unavailable);
                // Only the OK button is wired, and it finishes this screen.
                new AlertDialog.Builder(RefUrlPreLoginActivity.this)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Back to main activity
                          finish();
                      }
                  }).setIcon(R.drawable.icon).setMessage(message).create().show();
            }
        });
    }

    public void showDeviceLimitDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(false);
                String message = getString(R.string.device_limit_reached);
                // OK only dismisses the dialog; Help opens the account page with the same fallback
                // as showLoginFailed.
                new AlertDialog.Builder(RefUrlPreLoginActivity.this)
                  .setPositiveButton(android.R.string.ok, null)
                  .setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          String subMgmtURL = getLorsaviaApp().getCollection().getManageAccountUrl(); 
                          subMgmtURL = StringUtils.getFirstValid(subMgmtURL, getContactUsUrlWithParams());
                          openBrowser(subMgmtURL);
                      }
                  }).setIcon(R.drawable.icon).setMessage(Html.fromHtml(message)).create().show();
            }
        });
    }

    /**
     * Not wrapped in runOnUiThread like the dialogs, so callers must already be on the UI thread.
     */
    public void showSuccessfulLogin() {
        LayoutInflater inflater = getLayoutInflater();
        // The inflated view becomes the toast's custom content, shown for a long duration and
        // centred vertically.
        View layout = inflater.inflate(R.layout.login_toast, (ViewGroup) findViewById(R.id.login_toast_root));

        Toast loginToast = new Toast(getApplicationContext());

        loginToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        loginToast.setDuration(Toast.LENGTH_LONG);
        loginToast.setView(layout);
        loginToast.show();
    }
}
