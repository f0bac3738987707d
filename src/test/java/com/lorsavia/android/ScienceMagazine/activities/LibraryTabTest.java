package com.lorsavia.android.ScienceMagazine.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.GridView;

import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.stub.publisher.PublisherServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LibraryTabTest extends AppTestCase {

    @Test
    public void libraryShowsTheCatalogue() {
        PublisherServer.setStoreServed(false);
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        waitFor("collection", () -> app.getCollection() != null);
        Activity library = tabs.getCurrentActivity();
        GridView grid = library.findViewById(R.id.library_root_layout);
        waitFor("grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
    }
}
