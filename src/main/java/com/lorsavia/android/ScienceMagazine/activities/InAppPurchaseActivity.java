package com.lorsavia.android.ScienceMagazine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.ecommerce.PurchaseHelper;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Purchase screen for an issue with in-app purchase login: the store's subscription and
 * single-issue products for the document (each button only when the product exists), and the
 * e-mail sign-in of SubMgmtLoginActivity for readers who already subscribe. While it is open, the
 * server's answers to purchases (operation 12) come here; one fetches the collection again, and
 * the screen closes as after a sign-in.
 */
public class InAppPurchaseActivity extends SubMgmtLoginActivity {

    /** The purchase answers' delegate before this screen took over; it gets them back on close. */
    private ServiceDelegate previousDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPurchaseButton(R.id.subscribe_button, PurchaseHelper.SUBSCRIPTION);
        showPurchaseButton(R.id.buy_button, PurchaseHelper.SINGLE_ISSUE);
        previousDelegate = PurchaseHelper.getInstance().getBaseDelegate();
        PurchaseHelper.getInstance().setBaseDelegate(this);
    }

    @Override
    protected void onDestroy() {
        PurchaseHelper.getInstance().setBaseDelegate(previousDelegate);
        super.onDestroy();
    }

    private void showPurchaseButton(int buttonId, final String productType) {
        if (PurchaseHelper.getInstance().getProductId(document, productType) == null) {
            return;
        }
        View button = findViewById(buttonId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> PurchaseHelper.getInstance().initiatePurchase(this, document, productType));
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int operationId) {
        if (operationId == 12) {
            requestCollection();
        } else {
            super.didFinishServiceOperation(result, operationId);
        }
    }

    /** Google Play reports the purchase flow started here back to this screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!LorsaviaApplication.isAmazonApp()) {
            PurchaseHelper.getInstance().getGooglePlayHelper().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
