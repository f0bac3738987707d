package com.lorsavia.android.ScienceMagazine.activities;

import android.os.Bundle;

import com.lorsavia.android.ScienceMagazine.util.StringUtils;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;

/**
 * Account screen of a signed-in reader: the publisher's manage-account page (or the contact page
 * when the collection names none), opened in the in-app browser.
 */
public class ManageAccountActivity extends LorsaviaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CollectionMetadata collection = getLorsaviaApp().getCollection();
        openBrowser(StringUtils.getFirstValid(collection != null ? collection.getManageAccountUrl() : null,
                getContactUsUrlWithParams()));
        finish();
    }
}
