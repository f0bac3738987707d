package com.lorsavia.android.ScienceMagazine.activities;

/**
 * Login for an issue with referrer-URL access: the e-mail sign-in of SubMgmtLoginActivity. A
 * signed-in reader who still cannot open the issue is told so, and the pre-login screen that
 * asked for this login closes with the same answer.
 */
public class RefUrlLoginActivity extends SubMgmtLoginActivity {

    @Override
    protected void loginFinished(boolean canRead) {
        if (!canRead) {
            NoAccessDialog.showNoAccessDialog(this, true, document);
        }
        LorsaviaActivity requester = getLorsaviaApp().getRequestingAuthorizationActivity();
        if (requester instanceof RefUrlPreLoginActivity) {
            requester.setResult(canRead ? RESULT_USER_AUTHENTICATED : RESULT_USER_NOT_AUTHENTICATED);
            requester.finish();
            getLorsaviaApp().setRequestingAuthorizationActivity(null);
        }
        super.loginFinished(canRead);
    }
}
