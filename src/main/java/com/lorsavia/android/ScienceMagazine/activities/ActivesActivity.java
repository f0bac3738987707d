/*
 * Shows a list screen built from the current document's page links. On creation it binds to the
 * service. Once connected, it either shows the offline dialog or reads the page list and current
 * document from the application, works out a page range, and queues a page-links request at the
 * front of the service queue. On success the returned links are copied onto the held pages by page
 * number before the list adapter is rebuilt. Both callbacks iterate pages, so getActives must have
 * filled it before a result arrives.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.adapters.ActivesAdapter;
import com.lorsavia.android.ScienceMagazine.adapters.LinksAdapter;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSPageLinksOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

public class ActivesActivity extends LorsaviaActivity implements ServiceDelegate {
    
    private static final String TAG = "ActivesActivity";

    /**
     * Set by getActives from the application and null until then; the service callbacks and
     * showActives read it.
     */
    List<PageMetadata> pages = null;
    
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogWrapper.d(TAG, "onCreate");
        
        setContentView(R.layout.actives);
        
        listView = (ListView) findViewById(R.id.actives_list);
        
        doBindService();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        Tracker.trackLinksScreen();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        LogWrapper.d(TAG, "onResume");
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int operationType) {
        LogWrapper.d(TAG, "didFinishServiceOperation");
        if (result != null) {
            // Any other operation type, and any result that is not a PagesMetadata, leaves the
            // pages untouched.
            if (operationType == ServiceOperation.PAGE_LINKS_ID) {
                if (result instanceof PagesMetadata) {
                    PagesMetadata pagesMetadata = (PagesMetadata) result;
                    List<PageMetadata> responsePages = pagesMetadata.getPages();
                    // Matching is by page number, not by position: a response page numbered 5
                    // replaces the links of every held page numbered 5. Held pages missing from
                    // the response keep their previous links.
                    for (PageMetadata responsePage : responsePages) {
                        for (PageMetadata p : pages) {
                            if (p.getPageNumber() == responsePage.getPageNumber()) {
                                p.setLinks(responsePage.getLinks());
                            }
                        }
                    }
                }
            }
        }
        // Runs even for a null or unrelated result, so the loading state is always cleared and the
        // list always rebuilt.
        setLoading(false);
        showActives();
    }

    @Override
    public void didFailServiceOperation(WSBase result, int operationType) {
        LogWrapper.d(TAG, "didFailServiceOperation");
        // As on success, the list is built from the links the pages already hold.
        setLoading(false);
        showActives();
    }

    @Override
    public void serviceConnected() {
        LogWrapper.d(TAG, "serviceConnected");

        // Offline, no request is queued, pages stays unset and no list is built.
        if (isOffline()) {
            showOfflineDialog();
        } else {
            getActives();
        }
    }

    @Override
    public void serviceDisconnected() {
        LogWrapper.d(TAG, "serviceDisconnected");
    }

    protected void getActives() {
        LogWrapper.d(TAG, "getActives()");
        LorsaviaApplication app = (LorsaviaApplication) getApplication();
        pages = app.getPageList();
        DocumentMetadata document = app.getCurrentDocument();

        // firstPage takes the first nonzero page number in list order and lastPage the highest.
        // An empty page list leaves both bounds at 0.
        int firstPage = 0;
        int lastPage = 0;
        // For page numbers 4, 2, 9 in that order the range is 4 to 9, because firstPage is taken
        // from list order and is not the minimum.
        for (PageMetadata p : pages) {
            if (firstPage == 0) {
                firstPage = p.getPageNumber();
            }
            if (lastPage < p.getPageNumber()) {
                lastPage = p.getPageNumber();
            }
        }
        
        WSPageLinksOperation operation = 
            WSPageLinksOperation.createPageLinksOperation(getBaseContext(), lorsaviaService, this, document, firstPage, lastPage, this);
        // Put at the front of the queue so it runs before pending operations; the result returns
        // through didFinishServiceOperation with type PAGE_LINKS_ID.
        lorsaviaService.addOperationToFrontOfQueue(operation, this);
        
        // Loading is turned on after queueing; didFinishServiceOperation or
        // didFailServiceOperation turns it off again.
        setLoading(true);
    }

    protected void showActives() {
        // At most one section is added. The first page with a non-empty links list adds a single
        // links section and the loop stops. If no page has links, the list gets an adapter with no
        // sections.
        ActivesAdapter adapter = new ActivesAdapter(this);

        for (PageMetadata p : pages) {
            List<LinkData> links = p.getLinks();
            LogWrapper.d(TAG, "ld: " + ((links == null) ? "NULL" : links.size()));
            if (links != null && !links.isEmpty()) {
                LinksAdapter linksAdapter = new LinksAdapter(this);

                // Add the appropriate section in the listview
                LogWrapper.d(TAG, "addSection links");
                adapter.addSection(getResources().getString(R.string.links), linksAdapter);
                break;
            }
        }

        // Setting a new adapter replaces whatever the list showed before, so repeated results do
        // not stack sections.
        listView.setAdapter(adapter);
    }
}
