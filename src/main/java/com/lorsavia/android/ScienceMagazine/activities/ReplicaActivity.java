/*
 * Shows a magazine issue's pages in a swipeable gallery, with invisible link overlays, media popup
 * icons, a bottom menu with a page seek bar, and a background download of the whole issue. init
 * resolves the current document, and serviceConnected then either requests its details or calls
 * loadPages, which queues a pages request and an articles request. didFinishServiceOperation
 * routes each result by operation type: pages results reach showPages, which builds the adapter
 * and selects the start page; article results fill articleIds; document results re-enter
 * loadPages. Each new selection goes through onPageSelected, which queues one link request per
 * shown page, tracks the answers in pendingLinkPages, and flashes the links once they are all in
 * and the page image has loaded. The zoom and drag callbacks reposition the link views from the
 * page image's matrix, and most steps read the shared fields currentDocument, pagesMetadata,
 * currentPosition, currentPageNumber and seekingToPage.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.adapters.LandscapePageAdapter;
import com.lorsavia.android.ScienceMagazine.adapters.PageAdapter;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.service.ImageServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.ImageServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSArticleOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSPageLinksOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSPagesOperation;
import com.lorsavia.android.ScienceMagazine.touch.ZoomTouchListener;
import com.lorsavia.android.ScienceMagazine.util.AuditsHelper;
import com.lorsavia.android.ScienceMagazine.util.Downloader;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.PopupHelper;
import com.lorsavia.android.ScienceMagazine.util.StringUtils;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.android.ScienceMagazine.widgets.ImageGallery;
import com.lorsavia.android.ScienceMagazine.widgets.LinkView;
import com.lorsavia.android.ScienceMagazine.widgets.ReplicaMenuView;
import com.lorsavia.android.ScienceMagazine.widgets.TextActivesButton;
import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.MediaData;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements the service, image, download, gallery, menu and text-button delegate interfaces, so
 * every asynchronous callback for this screen arrives on this one object.
 */
public class ReplicaActivity extends SecureActivity implements ImageServiceDelegate, ServiceDelegate, Downloader.DownloadListener,
        ImageGallery.ImageGalleryDelegate, ReplicaMenuView.ReplicaDelegate, TextActivesButton.TextActivesDelegate {

    private static final String TAG = "ReplicaActivity";

    /**
     * Page number whose links were last requested, set in onPageSelected and at the end of a link
     * jump; flashLinks compares it with the page at currentPosition. The local variable of the
     * same name in showPages does not touch this field.
     */
    private int currentPageNumber = 0;
    /**
     * Cleared when loadPages queues the articles request and set when an ArticlesMetadata result
     * arrives; startIssueDownload returns early until it is true.
     */
    boolean articlesLoaded;
    /**
     * When true, showThumb swaps the first MOBILE_TN2 segment in a thumbnail URL for MOBILE_TN
     * before loading it.
     */
    private boolean useAlternateThumbs = false;
    /**
     * True while a link jump steps the seek bar toward its target; it makes onItemSelected and
     * flashLinks return early. The link handler clears it when the jump ends, and onResume clears
     * it as well.
     */
    private boolean seekingToPage = false;
    private SeekBar seekBar;

    /**
     * Gallery position of the current selection. The menu, zoom and share callbacks turn it into
     * pages through pageAdapter.getPagesForPosition.
     */
    int currentPosition;
    ProgressBar progressBar;

    private ReplicaMenuView menuView;

    PageAdapter pageAdapter;
    ImageGallery pagesGallery;

    private TextActivesButton textActivesButton;

    private FrameLayout mediaLayout;
    private FrameLayout linksLayout;

    PagesMetadata pagesMetadata;
    DocumentMetadata currentDocument;
    private AuditsHelper auditsHelper;

    /**
     * Article ids for the whole issue, in the order the server returned them. It stays null until
     * the articles result arrives, and while it is null the text buttons stay disabled.
     */
    private List<String> articleIds;

    /**
     * Window size captured by the first showPages call and kept for the life of this instance;
     * updateMediaPopups uses it to keep popup icons on screen.
     */
    private int viewHeight;
    private int viewWidth;

    /**
     * Page numbers whose link requests for the current selection are still unanswered.
     * onPageSelected replaces it with a fresh list, so answers for an earlier selection find
     * nothing to remove and are dropped.
     */
    private List<Integer> pendingLinkPages;

    private Downloader downloader;

    /**
     * Path segments of page image URLs; only the two thumbnail segments are used here, by
     * showThumb.
     */
    public static final String MOBILE_IMG = "/mobile/";
    public static final String MOBILE_IMG2 = "/mobile2/";
    public static final String MOBILE_TN = "/mobile_tn/";
    public static final String MOBILE_TN2 = "/mobile_tn2/";

    /**
     * Attached to every link overlay, so a fling that starts on a link still turns the page
     * instead of being taken by the link view.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A movement that isZoomTouchListener does not accept as a fling returns false,
                // which leaves the event to the link view's normal click handling.
                if (!ZoomTouchListener.isFling(e1, e2, velocityX)) {
                    return false;
                }
                // Hands the fling to the gallery, so the page turns exactly as if the gallery
                // itself had been flung.
                pagesGallery.onFling(e1, e2, velocityX, velocityY);
                return true;
            } catch (Exception e) {
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only logs; the result is the default from the base listener.
            LogWrapper.d(TAG, "FLING scroll");
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }

    /**
     * One detector is shared by all link views and is created together with the activity instance.
     */
    private GestureDetector gestureDetector = new GestureDetector(new GestureListener());

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The image cache is cleared here and again in onPause, so the gallery never shows images
        // left over from an earlier visit to this screen.
        super.onCreate(savedInstanceState);

        ImageServiceOperation.clearImageCache();

        // init must come before the service is bound, because serviceConnected reads the
        // currentDocument that init sets.
        init();

        // init the service
        doBindService();
    }

    /**
     * Inflates the layout, wires the text button and the two overlay layers, and picks the
     * document to show. onOnline calls it again, which re-inflates the layout and discards the
     * gallery and overlays built before.
     */
    public void init() {
        setContentView(R.layout.replica);

        textActivesButton = (TextActivesButton) findViewById(R.id.replica_text_actives);
        textActivesButton.setTextActivesDelegate(this);

        mediaLayout = (FrameLayout) findViewById(R.id.media_layout);
        linksLayout = (FrameLayout) findViewById(R.id.links_layout);

        LorsaviaApplication app = (LorsaviaApplication)getApplication();
        DocumentMetadata docMetadata = app.getCurrentDocument();
        // A plain DocumentMetadata is swapped for its cached details when the application holds
        // them. If it does not, loading is shown, the details are requested, and currentDocument
        // stays the plain metadata until the DOCUMENT_ID result replaces it.
        if (!(docMetadata instanceof DocumentDetails)) {
            DocumentDetails docDetail = ((LorsaviaApplication)getApplication()).getDocumentDetails(docMetadata);
            if (docDetail != null) {
                docMetadata = docDetail;
            } else {
                LogWrapper.w(TAG, "Need to wait a moment until we get documentDetails");
                setLoading(true);
                requestDocumentDetails(docMetadata);
            }
        }
        currentDocument = docMetadata;

    }

    @Override
    protected void onStart() {
        super.onStart();

        Tracker.trackReplicaScreen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogWrapper.d(TAG, "onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag when the screen returns, so selection events and flashLinks are not held
        // back by a jump that was cut short by a pause.
        seekingToPage = false;
        LorsaviaApplication app = (LorsaviaApplication)getApplication();
        // Pages are reloaded when the application's current document is a different object (this
        // is a reference comparison) or when no pages are held yet. Otherwise the held pages are
        // shown again, which rebuilds the adapter. Both branches need a bound service; without
        // one, serviceConnected starts the load later.
        if ((app.getCurrentDocument() != currentDocument || pagesMetadata == null) && isServiceBound()) {
            loadPages();
        } else if (isServiceBound() && pagesMetadata != null) {
            setLoading(true);
            showPages();
        }
        // Offline, no download runs, so the progress bar and its label are hidden.
        if (isOffline()) {
            setProgressVisibility(View.GONE);
        }
    }

    @Override
    public void serviceConnected() {

        // The audits helper exists only from this point on; the pages result branch calls
        // sendAudit on it, and onStop closes it.
        auditsHelper = new AuditsHelper(this, lorsaviaService);

        // Details requested by another screen may have arrived since onCreate.
        if (currentDocument != null && getLorsaviaApp().getDocumentDetails(currentDocument) != null) {
            currentDocument = getLorsaviaApp().getDocumentDetails(currentDocument);
        }
        // Without details, the DOCUMENT_ID result goes on to call loadPages; with details and no
        // pages yet, the pages are loaded directly.
        if (!(currentDocument instanceof DocumentDetails)) {
            requestDocumentDetails(currentDocument);
        } else if (pagesMetadata == null) {
            loadPages();
        }
    }

    /**
     * Shows loading, registers for connectivity changes once, makes sure a service reference
     * exists, and either opens login or queues the pages request in front of other work with the
     * articles request behind it.
     */
    private synchronized void loadPages() {

        setLoading(true);

        // register for connectivity events, so we can redraw the screen when connectivity changes
        if (connectivityReceiver == null) {
            LogWrapper.d(TAG, "getDocumentPages");
            registerConnectivityReceiver(new ConnectivityListener() {

                @Override
                public void onOnline() {
                    // Going back online rebuilds the layout and requests the pages again, then
                    // hides the ad and switches the tab host to its online mode.
                    init();
                    loadPages();
                    getLorsaviaApp().getTabActivity().setShowAd(false);
                    getLorsaviaApp().getTabActivity().switchToOnline();
                }

                @Override
                public void onOffline() {
                    getLorsaviaApp().getTabActivity().switchToOffline();
                }
            });
        }

        // Covers the case where the field is still empty even though the service is reachable
        // through the getter.
        if (lorsaviaService == null) {
            lorsaviaService = getLorsaviaService();
        }
        if (lorsaviaService != null) {
            // An unauthorised document opens the login screen without requesting anything; its
            // answer comes back through SecureActivity.onActivityResult.
            if (!AuthenticationHelper.canAccessDocument(currentDocument)) {
                createLogin(currentDocument);
            } else {
                // The application's current details take precedence, then its plain current
                // document, so this screen always follows the application's selection rather than
                // the value resolved in init.
                currentDocument = ((LorsaviaApplication)getApplication()).getCurrentDocumentDetails();
                if (currentDocument == null) {
                    currentDocument = ((LorsaviaApplication)getApplication()).getCurrentDocument();
                }
                if (currentDocument != null) {
                    WSPagesOperation pagesOperation = WSPagesOperation.createPagesOperation(getBaseContext(), lorsaviaService, this,
                            currentDocument, this);

                    // The pages request is put at the front of the queue, while requestArticles
                    // appends its request at the back. Clearing articlesLoaded first makes the
                    // download wait for the new article list.
                    lorsaviaService.addOperationToFrontOfQueue(pagesOperation, this);
                    this.articlesLoaded = false;
                    requestArticles();
                }
            }
        }
    }

    /**
     * Replaces everything in the replica layout, including the gallery and any menu view, with a
     * centred "image unavailable" message. It is used when the pages request fails.
     */
    public void addImageUnavailable() {
        TextView imageUnavailable = new TextView(this);
        imageUnavailable.setText(getString(R.string.image_unavailable_long));
        imageUnavailable.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        imageUnavailable.setLayoutParams(lp);
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.replica_layout);
        frameLayout.removeAllViews();
        frameLayout.addView(imageUnavailable);
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int operationType) {

        // A null result is dropped without clearing the loading state.
        if (result == null) {
            return;
        }

        switch (operationType) {
            case ServiceOperation.PAGES_ID:
                // A result of another type leaves the earlier pagesMetadata in place. If pages
                // were held before, they are shown again and a second audit is sent.
                if (result instanceof PagesMetadata) {
                    pagesMetadata = (PagesMetadata)result;
                }
                if (pagesMetadata != null) {
                    // initial load
                    showPages();

                    auditsHelper.sendAudit(currentDocument, isOffline());
                }
                setLoading(false);
                break;

            case ServiceOperation.PAGE_LINKS_ID:
                onPageLinksLoaded(result);
                break;

            case ServiceOperation.ARTICLE_ID:
                if (result instanceof ArticlesMetadata) {
                    setArticleIds(((ArticlesMetadata)result).getArticles());
                    this.articlesLoaded = true;

                    // articlesLoaded after pages, so we need to update button state if articleIds not available yet
                    if (pageAdapter != null) {
                        updateTextActivesButton(pageAdapter.getPagesForPosition(currentPosition));
                        updateMenuButtons(pageAdapter.getPagesForPosition(currentPosition));
                    }

                    // Both this branch and showPages try to start the download; whichever of the
                    // two results arrives second gets past the guard in startIssueDownload.
                    if (!isOffline()) {
                        startIssueDownload();
                    }
                }
                break;

            case ServiceOperation.DOCUMENT_ID:
                if (result instanceof DocumentMetadata) {
                    DocumentDetails doc = null;

                    // A result that is already DocumentDetails is used as is; otherwise the cached
                    // details for that metadata are taken from the application.
                    if (result instanceof DocumentDetails) {
                        doc = (DocumentDetails)result;
                    } else {
                        doc = getLorsaviaApp().getDocumentDetails((DocumentMetadata) result);
                    }
                    currentDocument = doc;
                    ((LorsaviaApplication)getApplicationContext()).addDocumentDetails(doc);
                    setLoading(false);
                    // The details request only continues into loadPages when no pages are held
                    // yet, so it does not trigger a second pages request.
                    if (pagesMetadata == null) {
                        loadPages();
                    }
                }
                break;
        }
    }

    @Override
    public void didFailServiceOperation(WSBase result, int operationType) {

        // Only a failed pages request replaces the screen with the unavailable message. Every
        // failure, whatever its type, clears the loading state.
        switch (operationType) {

            case ServiceOperation.PAGES_ID:
                addImageUnavailable();
                break;
        }
        setLoading(false);
    }

    /**
     * Handles one page's links: they are added only if that page is still pending for the current
     * selection. When nothing is pending and the selected page image is already loaded, the links
     * flash; if the image is still loading, didFinishLoadingImage flashes them instead.
     */
    private void onPageLinksLoaded(WSBase result) {

        try {
            if (linksLayout == null) {
                return;
            }

            if (result instanceof PagesMetadata) {

                PagesMetadata pagesResult = ((PagesMetadata)result);
                // Only the first page in the result is read, because each links request asks for a
                // single page number.
                final PageMetadata pageResult = pagesResult.getPages().get(0);
                int pageNumber = pageResult.getPageNumber();
                if (pendingLinkPages.contains(pageNumber)) {
                    // Wrapping the number calls remove(Object); a bare int would call remove(int
                    // index), so page 3 would remove the fourth entry in the list instead of the
                    // value 3.
                    pendingLinkPages.remove(new Integer(pageNumber));
                    addLinkViews(pageResult);
                }

                if (pendingLinkPages.size() == 0) {
                    WSImageView pageView = getSelectedPageView();
                    if (pageView != null && pageView.isLoaded()) {
                        flashLinks();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the portrait or landscape link set to match the screen and turns each link into a
     * LinkView placed by margins. For example, x=100, y=40, x2=300, y2=90 gives margins of 100 and
     * 40 and a size of 200 by 50.
     */
    private void addLinkViews(PageMetadata pageResult) {
        List<LinkData> links;
        if (isPortraitOrientation()) {
            links = pageResult.getLinks();
        } else {
            links = pageResult.getLandscapeLinks();
        }
        // Links are added from last to first; in a FrameLayout later children draw on top, so the
        // first link in the list ends up above any that overlap it.
        for (int i = links.size() - 1; i >= 0; i--) {
            final LinkData link = links.get(i);
            final String url = link.getLink();
            // filter out links with javascript
            if (url != null && url.startsWith("javascript")) {
                continue;
            }

            LinkView linkView = new LinkView(this);
            linkView.setLinkData(link);
            // Page numbers are 1-based while the list is 0-based, so page 5 reads its folio from
            // index 4.
            final String folio = pagesMetadata.getPages().get(pageResult.getPageNumber() - 1).getFolio();

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.TOP | Gravity.LEFT;
            param.leftMargin = link.getX();
            param.topMargin = link.getY();
            param.width = link.getX2() - link.getX();
            param.height = link.getY2() - link.getY();
            linkView.setLayoutParams(param);

            // Fully transparent yellow, so the overlay stays invisible until flashLinks animates
            // it.
            linkView.setBackgroundColor(Color.argb(0, 255, 255, 0));

            linkView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The detector returns true only for a fling it passes to the gallery; any
                    // other touch returns false and falls through to the click listener.
                    return gestureDetector.onTouchEvent(event);
                }
            });

            linkView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (url != null) {
                            // A non-null map is handled as a link into another document, read
                            // through its keys "url", "page" and optionally "folio". The current
                            // document and page are saved first, so onBackPressed can return to
                            // them.
                            Map<String, String> params = getInterIssueLinkUrl(url);
                            if (params != null) {
                                Tracker.trackClickedLink(currentDocument, url, folio, null, null);
                                DocumentMetadata metadata = getLorsaviaApp().getDocumentMetadata(params.get("url"));
                                getLorsaviaApp().setGoBackToDocument(currentDocument);
                                getLorsaviaApp().setGoBackToPage(getLorsaviaApp().getCurrentPage());
                                // A missing or non-numeric "page" value throws
                                // NumberFormatException, which the surrounding catch logs; nothing
                                // is opened in that case.
                                getLorsaviaApp().setCurrentPage(Integer.parseInt(params.get("page")));
                                if (params.containsKey("folio")) {
                                    getLorsaviaApp().setCurrentFolio(params.get("folio"));
                                }

                                openReplica(metadata);
                            } else {
                                // External links open the browser only while online; offline, a
                                // warning is shown and nothing is opened.
                                if (!isOffline()) {
                                    Tracker.trackClickedLink(currentDocument, url, folio, null, null);
                                    openBrowser(url);
                                } else {
                                    showOfflineWarning();
                                }

                            }
                        } else {
                            // A link with no URL points inside this issue. A negative destination
                            // page is ignored.
                            final int pageNumber = link.getDestPageNumber();

                            LogWrapper.d(TAG, "going to page " + pageNumber);

                            if (pageNumber >= 0) {
                                // Opening the options menu runs onCreateOptionsMenu, which builds
                                // the menu view and the seek bar the first time; the jump below
                                // steps that seek bar.
                                openOptionsMenu();
                                int destPosition = pageAdapter.getPositionForPageNumber(pageNumber);
                                // The direction compares the target position with the current
                                // progress. For example, progress 2 and target 10 step by +1,
                                // while progress 12 and target 10 step by -1.
                                int step = destPosition > seekBar.getProgress() ? 1 : -1;
                                // Set before the gallery selection changes, so the selection
                                // events this jump causes are ignored by the listener.
                                seekingToPage = true;

                                ((LorsaviaApplication)getApplication()).setCurrentPage(pageAdapter.getPageNumberForPosition(destPosition));
                                pagesGallery.setSelection(destPosition);

                                // step the seek bar towards the destination page, then select it
                                Handler linkDestinationHandler = new Handler() {

                                    @Override
                                    public void handleMessage(Message msg) {
                                        if (seekBar.getProgress() != destPosition - 1) {
                                            seekBar.setProgress(seekBar.getProgress() + step);
                                            sendEmptyMessageDelayed(0x1, 1);
                                        } else {
                                            closeOptionsMenu();
                                            hideOptionsMenu();
                                            currentPageNumber = pageNumber;
                                            seekingToPage = false;
                                            pagesGallery.setVisibility(View.VISIBLE);
                                            pagesGallery.setUserChangedSelection(true);
                                            pagesGallery.setSelection(destPosition);
                                            // Called directly, because the listener ignored the
                                            // selection events raised while the flag was set.
                                            onPageSelected(destPosition);
                                        }
                                    }
                                };
                                linkDestinationHandler.sendEmptyMessage(0x1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            linksLayout.addView(linkView);
        }
    }

    /**
     * A null list leaves the earlier ids in place; otherwise it is replaced by a new list with the
     * ids in the same order as the articles.
     */
    private void setArticleIds(LinkedList<ArticleData> articles) {
        if (articles != null) {
            List<String> ids = new ArrayList<String>();
            for (ArticleData article : articles) {
                ids.add(article.getArticleId());
            }
            articleIds = ids;
        }
    }

    /**
     * Builds the portrait or landscape adapter and then chooses the start page. That is the
     * application's current page, replaced by a page whose folio matches the stored folio, or by
     * the document's initial page when the number is below 1. It then syncs the seek bar, selects
     * the position, installs the selection listener, and tries to start the download.
     */
    private synchronized void showPages() {

        Rect rect = LorsaviaApplication.getWindowSize(this);
        // Each dimension is measured only while it is still 0, so later calls, such as those from
        // onResume, keep the first size measured.
        if (viewHeight == 0) {
            viewHeight = rect.bottom - rect.top;
        }
        if (viewWidth == 0) {
            viewWidth = rect.right - rect.left;
        }
        LogWrapper.d(TAG, "showPages viewWidth " + viewWidth + " viewHeight " + viewHeight);

        pagesGallery = (ImageGallery)findViewById(R.id.pages_gallery);

        int statusBarHeight = LorsaviaApplication.getStatusBarHeight(this);

        if (isPortraitOrientation()) {
            pageAdapter = new PageAdapter(pagesMetadata, this, lorsaviaService, statusBarHeight, pagesGallery, viewWidth, viewHeight);
        } else {
            pageAdapter = new LandscapePageAdapter(pagesMetadata, this, lorsaviaService, statusBarHeight, pagesGallery, viewWidth,
                    viewHeight);
        }
        pagesGallery.setAdapter(pageAdapter);

        int currentPageNumber = ((LorsaviaApplication)getApplication()).getCurrentPage();

        String currentFolio = ((LorsaviaApplication)getApplication()).getCurrentFolio();
        // The folio match ignores case. On a match the stored folio is cleared and its page number
        // saved, so the folio only takes effect once; if nothing matches, the folio stays stored.
        if (currentFolio != null) {
            for (PageMetadata pageMetadata : pagesMetadata.getPages()) {
                if (currentFolio.equalsIgnoreCase(pageMetadata.getFolio())) {
                    currentPageNumber = pageMetadata.getPageNumber();
                    ((LorsaviaApplication)getApplication()).setCurrentFolio(null);
                    ((LorsaviaApplication)getApplication()).setCurrentPage(currentPageNumber);
                    break;
                }
            }
        }

        // A page below 1, such as the 0 that onBackPressed stores, falls back to the document's
        // initial page. The casts here assume the details have replaced the plain metadata by this
        // point.
        if (currentPageNumber < 1) {
            if (currentDocument == null) {
                currentDocument = (DocumentDetails)((LorsaviaApplication)getApplication()).getCurrentDocument();
            }
            currentPageNumber = ((DocumentDetails)currentDocument).getInitialPage();
        }

        if (seekBar != null) {
            seekBar.setMax(((DocumentDetails)currentDocument).getNumPages() - 1);
            // Seek bar progress is the page number minus one, so page 7 sets progress 6.
            seekBar.setProgress(currentPageNumber - 1);
        }
        Tracker.trackIssueReplicaView(((DocumentDetails)currentDocument).getTitle());

        // The adapter maps page numbers to gallery positions; onPageSelected treats the first and
        // last positions as unusable.
        currentPosition = pageAdapter.getPositionForPageNumber(currentPageNumber);

        pagesGallery.setSelection(currentPosition);
        pagesGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // Ignores selection events caused by a link jump in progress, and events that
                // carry no view.
                if (seekingToPage) {
                    return;
                }
                if (view != null) {
                    onPageSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        if (!isOffline()) {
            startIssueDownload();
        }

        setLoading(false);
    }

    /**
     * Positions 0 and count-1 are redirected inward: with 12 items, position 0 moves to 1 and
     * position 11 moves to 10. The redirect raises a new selection event, which runs this method
     * again with a usable position.
     */
    private void onPageSelected(final int position) {
        try {
            if (position == 0) {
                pagesGallery.setSelection(1, true);
                return;
            } else if (position > pagesGallery.getCount() - 2) {
                pagesGallery.setSelection(pagesGallery.getCount() - 2, true);
                return;
            }

            // The application's current page is only updated for selections the gallery marks as
            // changed by the user.
            if (pagesGallery.isUserChangedSelection()) {
                ((LorsaviaApplication)getApplication()).setCurrentPage(pageAdapter.getPageNumberForPosition(position));
            }

            currentPosition = position;

            // Brings the text button, popup icons, menu and adapter images in line with the pages
            // at this position, then rebuilds the link overlays for them.
            List<PageMetadata> selectedPages = pageAdapter.getPagesForPosition(position);

            updateTextActivesButton(selectedPages);
            updateMediaPopups(selectedPages);

            hideOptionsMenu();
            updateGalleryImages(position);

            // get the newly selected page
            PageMetadata currentPageInfo = selectedPages.get(0);
            int pageNumber = currentPageInfo.getPageNumber();

            // clear the linksLayout
            if (linksLayout != null) {
                // Running animations are cleared before the views are removed, on the layout and
                // on each link view alike.
                linksLayout.clearAnimation();
                // clear animation for each link before clearing all children of layout
                int childCount = linksLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = linksLayout.getChildAt(i);
                    if (child instanceof LinkView) {
                        ((LinkView)child).clearAnimation();
                    }
                }
                linksLayout.removeAllViews();
                this.currentPageNumber = pageNumber;

                // A fresh pending list drops any answers still expected for the previous
                // selection. Each page then gets its own links request, put at the front of the
                // queue.
                pendingLinkPages = new LinkedList<Integer>();

                // query the pages with links, and populate the layout.
                for (PageMetadata metadata : selectedPages) {
                    int nextNumber = metadata.getPageNumber();
                    pendingLinkPages.add(nextNumber);
                    WSPageLinksOperation linksOperation = WSPageLinksOperation.createPageLinksOperation(getBaseContext(), lorsaviaService,
                            this, currentDocument, nextNumber, pageAdapter);

                    lorsaviaService.addOperationToFrontOfQueue(linksOperation, this);
                }
            }

            if (this.seekBar != null) {
                if (selectedPages != null && selectedPages.size() > 0) {
                    // The seek bar follows the first page shown at this position.
                    this.seekBar.setProgress(pageNumber - 1);
                }
            }

            Tracker.trackIssuePageView(currentDocument, selectedPages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the issue download only when both the pages and the article list are present. The
     * download starts, and the progress bar is shown, only while online and when downloadIssue
     * reports more than zero pages.
     */
    private void startIssueDownload() {

        progressBar = (ProgressBar)findViewById(R.id.replica_progressbar);
        // we need both pagesMetadata and articles before we can download
        if (pagesMetadata == null || !articlesLoaded) {
            return;
        }

        ((TextView)findViewById(R.id.replica_progressbar_text)).setText(R.string.downloading);

        downloader = new Downloader(currentDocument, this, this, lorsaviaService);
        int pageCount = downloader.downloadIssue(articleIds, pagesMetadata.getPages(), pageAdapter);
        if (!isOffline() && pageCount > 0) {
            this.downloader.startDownload();
            progressBar.setMax(this.downloader.getMaxProgress());
            setProgressVisibility(View.VISIBLE);
            progressBar.setProgress(downloader.getProgress());
        }

    }

    /**
     * Setting GONE also drops the progress bar reference, so didFinishSingleDownload stops
     * updating it until startIssueDownload looks it up again.
     */
    private void setProgressVisibility(int visibility) {
        if (progressBar == null) {
            progressBar = (ProgressBar)findViewById(R.id.replica_progressbar);
        }
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
        if (visibility == View.GONE) {
            progressBar = null;
        }
        View progressBarText = findViewById(R.id.replica_progressbar_text);
        if (progressBarText != null) {
            progressBarText.setVisibility(visibility);
        }
    }

    @Override
    protected void onDestroy() {
        // Turns back on the tab host ad that onOnline switches off.
        if (getLorsaviaApp() != null && getLorsaviaApp().getTabActivity() != null) {
            getLorsaviaApp().getTabActivity().setShowAd(true);
        }
        ImageGallery pagesGallery = (ImageGallery)findViewById(R.id.pages_gallery);
        if (pagesGallery != null) {
            pagesGallery.destroyDrawingCache();
        }
        pagesMetadata = null;
        currentDocument = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // The helper is created only in serviceConnected, so after a stop no new audits are sent
        // until the service connects again.
        if (auditsHelper != null) {
            auditsHelper.close();
        }

        super.onStop();

        Tracker.stopTimer();
    }

    @Override
    protected void onPause() {
        // Pausing drops cached images, cancels this activity's queued requests, and cancels the
        // download. onResume then shows the held pages again, and showPages restarts the download
        // while online.
        ImageServiceOperation.clearImageCache();

        if (lorsaviaService != null) {
            lorsaviaService.cancelRequests(this);
        }

        if (downloader != null) {
            downloader.cancelDownload();
        }
        super.onPause();

        if (menuView != null) {
            menuView.setVisibility(View.GONE);
        }

        Tracker.stopTimer();
    }

    @Override
    public boolean didTapImage(MotionEvent event) {
        return false;
    }

    @Override
    public void didFailLoadingImage(String url, WSImageView view) {
        setProgressVisibility(View.GONE);
    }

    @Override
    public void didFinishLoadingImage(String url, WSImageView view) {
        try {

            WSImageView selectedView = getSelectedPageView();
            if (selectedView != null && selectedView == view) {
                flashLinks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createMenuView();
        return true;
    }

    /**
     * Builds the bottom menu once and adds it, hidden, to the bottom of the replica layout. It
     * sets the seek bar's range, its start progress from the selected gallery position, and a
     * thumbnail preview shown while dragging.
     */
    private void createMenuView() {
        if (menuView != null) {
            return;
        }
        menuView = new ReplicaMenuView(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        lp.bottomMargin = 0;
        lp.gravity = Gravity.BOTTOM;

        menuView.setLayoutParams(lp);
        menuView.setVisibility(View.GONE);

        View bottomMenu = menuView.findViewById(R.id.replica_bottom_menu);
        if (bottomMenu != null) {
            bottomMenu.setBackgroundColor(Color.BLACK);
        }

        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.replica_layout);
        frameLayout.addView(menuView);

        seekBar = (SeekBar)menuView.findViewById(R.id.replica_seek_bar);
        if (seekBar != null) {

            if (this.currentDocument instanceof DocumentDetails) {
                seekBar.setMax(((DocumentDetails)this.currentDocument).getNumPages() - 1);
            }

            if (pagesGallery != null) {
                int currentPosition = pagesGallery.getSelectedItemPosition();
                // Position 0 is one of the positions onPageSelected treats as unusable, so it is
                // never used to set the seek bar.
                if (currentPosition > 0) {
                    int currentPage = this.pageAdapter.getPageNumberForPosition(currentPosition);
                    seekBar.setProgress(currentPage - 1);
                }
            }
            final View preview = menuView.findViewById(R.id.replica_seek_preview);
            final WSImageView thumb = (WSImageView)menuView.findViewById(R.id.replica_seek_thumb);
            final TextView pageLabel = (TextView)menuView.findViewById(R.id.replica_seek_page);

            thumb.setMaxHeight(thumb.getHeight());
            thumb.setMaxWidth(thumb.getWidth());
            thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            thumb.initialize(this, null);
            thumb.setService(lorsaviaService);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the user's drags update the preview; the setProgress calls made by page
                    // changes and link jumps do not.
                    if (fromUser) {
                        showThumb(preview, thumb, pageLabel, seekBar);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                    if (pagesMetadata == null) {
                        return;
                    }
                    showThumb(preview, thumb, pageLabel, seekBar);
                }

                public void showThumb(View preview, WSImageView thumb, TextView pageLabel, SeekBar seekBar) {
                    if (pagesMetadata == null) {
                        return;
                    }

                    try {
                        preview.setVisibility(View.VISIBLE);
                        int progress = seekBar.getProgress();
                        // The progress indexes the page list directly, so progress 4 previews the
                        // fifth page.
                        PageMetadata pageInfo = pagesMetadata.getPages().get(progress);
                        String imageUrl = pageInfo.getTnImage();
                        if (useAlternateThumbs) {
                            imageUrl = StringUtils.replace(imageUrl, MOBILE_TN2, MOBILE_TN, 1);
                        }
                        String currentImageUrl = thumb.getImageUrl();
                        // The image is reset and reloaded, and the label updated, only when the
                        // URL changes, so dragging within the same page causes no reload.
                        if (currentImageUrl == null || !currentImageUrl.equals(imageUrl)) {
                            thumb.reset();
                            thumb.setImageUrl(imageUrl);
                            thumb.loadImage(imageUrl);
                            pageLabel.setText(pageInfo.getFolio());
                            LogWrapper.d(TAG, "loading " + imageUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    if (pagesGallery != null && pagesMetadata != null) {
                        // Converts the 0-based progress back into a page number, so progress 9
                        // becomes page 10, and then asks the adapter for that page's position.
                        int progress = seekBar.getProgress() + 1;

                        int newPosition = pageAdapter.getPositionForPageNumber(progress);

                        pagesGallery.setUserChangedSelection(true);
                        pagesGallery.setSelection(newPosition, true);
                    }
                    // The preview is hidden when the drag ends, whether or not the gallery could
                    // move.
                    preview.setVisibility(View.INVISIBLE);
                }
            });

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // look for menu click, so we can hide menu if showing
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // look for menu click, so we can hide menu if showing
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (menuView == null) {
                createMenuView();
            }
            // Pressing MENU toggles the menu view. Buttons are refreshed only when it is shown,
            // because updateMenuButtons does nothing while the menu is hidden.
            if (menuView.getVisibility() == View.VISIBLE) {
                menuView.setVisibility(View.INVISIBLE);
            } else {
                menuView.setVisibility(View.VISIBLE);
                if (pageAdapter != null) {
                    updateMenuButtons(pageAdapter.getPagesForPosition(currentPosition));
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        LogWrapper.d(TAG, "onOptionsMenuClosed");
        hideOptionsMenu();
        super.onOptionsMenuClosed(menu);
    }

    public void hideOptionsMenu() {
        if (menuView != null) {
            // INVISIBLE keeps the view in the layout, so it can be shown again without a new
            // layout pass.
            menuView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onSearchRequested() {
        LogWrapper.d(TAG, "onSearchRequested");
        // Offline, search is replaced by a dialog and the request counts as handled.
        if (!isOffline()) {
            final LorsaviaApplication app = (LorsaviaApplication)getApplicationContext();
            if (app != null) {
                app.setSearchEntireCollection(false);
            }
            return super.onSearchRequested();
        } else {
            showSearchOfflineDialog();
            return true;
        }

    }

    public void setTextActivesButtonVisibility(int visibility) {
        // A disabled button keeps whatever visibility it has, so zooming cannot reveal a button
        // that has no text behind it.
        if (textActivesButton != null && textActivesButton.isButtonEnabled()) {
            textActivesButton.setVisibility(visibility);
        }
    }

    /**
     * The button is enabled when any selected page lists article ids and the issue's article list
     * has arrived. While that list is null, the loop checks every page and the result stays false.
     */
    private void updateTextActivesButton(List<PageMetadata> selectedPages) {
        if (selectedPages != null) {
            boolean containsText = false;
            for (PageMetadata pageMetadata : selectedPages) {
                if (!containsText && pageMetadata.getArticleIds() != null) {
                    containsText = articleIds != null;
                }
                if (containsText) {
                    break;
                }
            }
            textActivesButton.setButtonState(containsText, false);

        } else {
            textActivesButton.setButtonState(false, false);
        }
    }

    /**
     * Opens the first article id found across the selected pages, in page order, and passes the
     * whole issue id list so the article view can move between articles.
     */
    @Override
    public void launchTextOrPageView() {
        // find first article id
        String articleId = null;
        List<PageMetadata> pages = pageAdapter.getPagesForPosition(currentPosition);
        for (PageMetadata page : pages) {
            String ids[] = page.getArticleIds();
            if (ids != null && ids.length > 0) {
                articleId = ids[0];
                break;
            }
        }
        if (articleId != null) {
            Tracker.trackTextPageButton(true);
            openArticle(articleId, false, this.articleIds.toArray(new String[this.articleIds.size()]), null);
        }
    }

    /**
     * Works only while the menu view is visible. It shows Text when a page has articles and the
     * issue list is loaded, Links when any page has links, and Share according to the collection's
     * setting.
     */
    private void updateMenuButtons(List<PageMetadata> selectedPages) {
        boolean showShare = getLorsaviaApp().getCollection().isMobileAppSharingEnabled();
        if (menuView != null && menuView.getVisibility() == View.VISIBLE) {
            boolean containsText = false;
            boolean containsLinks = false;

            if (selectedPages != null) {
                for (PageMetadata pageMetadata : selectedPages) {

                    // As for the text button: only once the issue's article list has arrived.
                    if (!containsText && pageMetadata.getArticleIds() != null) {
                        containsText = articleIds != null;
                    }
                    if (!containsLinks && pageMetadata.getHasLinks()) {
                        containsLinks = true;
                    }
                    if (containsText && containsLinks) {
                        break;
                    }
                }
            }

            menuView.showTextButton(containsText);
            menuView.showLinksButton(containsLinks);
            menuView.showShareButton(showShare);
        }
    }

    /**
     * Rebuilds the popup icons for the selected pages, adding none while offline. For each page it
     * takes the orientation's media and popup lists, centres an icon on each item's point, shifts
     * it by the close-button position, and keeps it on screen.
     */
    private void updateMediaPopups(List<PageMetadata> selectedPages) {
        if (mediaLayout == null) {
            LogWrapper.d(TAG, "Layout is null");
            return;
        }

        mediaLayout.removeAllViews();

        if (isOffline()) {
            LogWrapper.d(TAG, "Media unavailable when offline.");
            return;
        }

        if (selectedPages != null) {

            for (PageMetadata pageMetadata : selectedPages) {
                List<MediaData> mediaPopups = new ArrayList<MediaData>();

                List<MediaData> media;
                List<MediaData> popups;

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    media = pageMetadata.getMedia();
                    popups = pageMetadata.getPopups();
                } else {
                    media = pageMetadata.getLandscapeMedia();
                    popups = pageMetadata.getLandscapePopups();
                }

                if (media != null) {
                    mediaPopups.addAll(media);
                }
                if (popups != null) {
                    mediaPopups.addAll(popups);
                }

                if (mediaPopups.size() > 0) {

                    for (MediaData mediaPopup : mediaPopups) {

                        final PopupHelper popupHelper = new PopupHelper(this, mediaPopup);

                        View popupIcon = popupHelper.getPopupIcon();
                        if (popupIcon == null) {
                            LogWrapper.i(TAG, "No icon for popup " + mediaPopup.getPopupType());
                            continue;
                        }
                        int iconWidth = popupHelper.getIconWidth();
                        int iconHeight = popupHelper.getIconHeight();

                        // The largest margins that still keep the whole icon visible. With
                        // viewWidth 720 and an icon 41 wide, maxX is 679, so a popupX of 700
                        // becomes 679 and one of -10 becomes 0.
                        int maxX = viewWidth - iconWidth;
                        int maxY = viewHeight - iconHeight;

                        int minX = 0;
                        int minY = 0;

                        // iconWidth / 2 is integer division, so an odd icon width rounds the half
                        // down.
                        int popupX = Math.round((mediaPopup.getX() - iconWidth / 2));
                        int popupY = Math.round((mediaPopup.getY() - iconHeight / 2));

                        int xOffset = 0;
                        int yOffset = 0;
                        // Shifts the icon to the named corner of the item. "bottomright" with
                        // w=150 and h=80 adds 150 to x and 80 to y; a missing or unknown value
                        // adds nothing.
                        String closePosition = mediaPopup.getCloseButtonPosition();
                        if (closePosition != null) {
                            if (closePosition.equalsIgnoreCase("topright")) {
                                xOffset = (int)mediaPopup.getW();
                            } else if (closePosition.equalsIgnoreCase("bottomright")) {
                                xOffset = (int)mediaPopup.getW();
                                yOffset = (int)mediaPopup.getH();
                            } else if (closePosition.equalsIgnoreCase("bottomleft")) {
                                yOffset = (int)mediaPopup.getH();
                            }
                        }

                        popupX += xOffset;
                        popupY += yOffset;

                        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        param.gravity = Gravity.TOP | Gravity.LEFT;

                        // keep the icon inside the view
                        popupX = Math.max(minX, Math.min(popupX, maxX));
                        popupY = Math.max(minY, Math.min(popupY, maxY));
                        param.leftMargin = popupX;
                        param.topMargin = popupY;

                        popupIcon.setLayoutParams(param);

                        popupIcon.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                popupHelper.openURL();
                            }
                        });

                        mediaLayout.addView(popupIcon);
                    }
                }
            }

        }

    }

    // menu callbacks
    @Override
    public void launchText() {
        // Does the same as launchTextOrPageView but without tracking. When no adapter exists yet
        // and the screen is offline, a dialog explains why nothing opens.
        if (pageAdapter != null) {
            String articleId = null;
            List<PageMetadata> pages = pageAdapter.getPagesForPosition(currentPosition);
            for (PageMetadata page : pages) {
                String ids[] = page.getArticleIds();
                if (ids != null && ids.length > 0) {
                    articleId = ids[0];
                    break;
                }
            }
            if (articleId != null) {
                openArticle(articleId, false, this.articleIds.toArray(new String[this.articleIds.size()]), null);
            }
        } else if (isOffline()) {
            showOfflineDialog();
        }
    }

    @Override
    public void launchLinks() {
        if (pageAdapter != null) {
            List<PageMetadata> pages = pageAdapter.getPagesForPosition(currentPosition);
            openActives(pages);
        } else if (isOffline()) {
            showOfflineDialog();
        }
    }

    @Override
    public void launchShare() {
        if (pageAdapter != null) {
            List<PageMetadata> pages = pageAdapter.getPagesForPosition(currentPosition);
            // Sharing uses the first page at the current position for both the URL and the tracked
            // folio.
            displayChooser(pages.get(0).getShareUrl(), currentDocument, "replica");
            Tracker.trackShareScreen();
            Tracker.trackSharedUrl(currentDocument, pages.get(0).getFolio(), null, "Android - Unknown", pages.get(0).getShareUrl());
        }
    }

    @Override
    public void onZoomIn() {
        // While zoomed, the popup icons are removed and the text button hidden, because both are
        // placed for the unzoomed page; onZoomOut puts both back and returns the links to their
        // raw positions.
        mediaLayout.removeAllViews();
        setTextActivesButtonVisibility(View.INVISIBLE);
        updateLinkPositions(true);
    }

    @Override
    public void onZoomOut() {
        updateMediaPopups(pageAdapter.getPagesForPosition(currentPosition));
        setTextActivesButtonVisibility(View.VISIBLE);
        updateLinkPositions(false);
    }

    @Override
    public void onDrag() {
        updateLinkPositions(true);
    }

    @Override
    public void onMatrixChange() {
        updateLinkPositions(true);
    }

    // data method

    private synchronized void requestArticles() {

        // Skipped when there is no bound service or no document. The request goes to the back of
        // the queue, behind the pages request that loadPages put at the front.
        if (lorsaviaService == null || !isServiceBound() || currentDocument == null) {
            return;
        }
        WSArticleOperation articlesOp = WSArticleOperation.createArticleOperation(this, lorsaviaService, this, currentDocument);

        lorsaviaService.addOperationToQueue(articlesOp, this);

    }

    private void updateGalleryImages(int position) {
        if (pageAdapter == null) {
            return;
        }
        // Lets the adapter update its image list around the new position; nothing happens before
        // the adapter exists.
        pageAdapter.updateImageList(position);
    }

    public void userNotAuthenticated() {
        // Ends this screen.
        this.finish();
    }

    @Override
    public void didFinishSingleDownload() {

        // Progress is only updated while the bar reference is held; setProgressVisibility(GONE)
        // clears that reference.
        if (this.downloader == null) {
            setProgressVisibility(View.GONE);
        } else if (progressBar != null) {
            progressBar.setProgress(downloader.getProgress());
        }
    }

    @Override
    public void didFinishAllDownloads() {
        // Records the document as downloaded with the application once the last item has finished.
        setProgressVisibility(View.GONE);
        // notify app that download is done
        getLorsaviaApp().addDownloadedDocumentId(currentDocument.getDocumentId());
    }

    @Override
    public void didFailDownload() {
        // A failure hides the progress and records the document id just as success does, but only
        // when a document is still set.
        setProgressVisibility(View.GONE);
        if (currentDocument != null) {
            // notify app that download is done
            getLorsaviaApp().addDownloadedDocumentId(currentDocument.getDocumentId());
        }
    }

    public void flashLinks() {
        if (linksLayout == null) {
            return;
        }
        // While a link jump is running, the page at currentPosition has not settled yet, so
        // nothing flashes.
        if (seekingToPage) {
            return;
        }
        // This is the page number shown at currentPosition. If it differs
        // from the page whose links were last requested, the links on screen are stale and are not
        // flashed.
        int shownPageNumber = pageAdapter.getPageNumberForPosition(currentPosition);
        if (currentPageNumber != shownPageNumber) {
            return;
        }

        // set animation for each link

        int childCount = linksLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = linksLayout.getChildAt(i);
            if (child instanceof LinkView) {
                // Each link fades from half to zero opacity over 1.5 s. Its background turns
                // half-transparent yellow (alpha 128) when the fade starts and fully transparent
                // when it ends.
                Animation animation = new AlphaAnimation(0.5f, 0.0f);
                animation.setDuration(1500);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        child.setBackgroundColor(Color.argb(128, 255, 255, 0));
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        child.setBackgroundColor(Color.TRANSPARENT);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                child.startAnimation(animation);
            }
        }
    }

    /**
     * Recomputes link view offsets and dimensions from the selected page's image matrix.
     * 
     * @param isZoomed whether the page image is zoomed
     */
    private void updateLinkPositions(boolean isZoomed) {
        // When not zoomed, the factors stay 1 and the offsets 0, which puts links back at their
        // raw coordinates. When zoomed, the selected page's image matrix provides both the offsets
        // and the factors.
        if (linksLayout == null) {
            return;
        }

        WSImageView pageView = getSelectedPageView();

        float xFactor = 1.0f;
        float yFactor = 1.0f;
        int xOffset = 0;
        int yOffset = 0;

        if (isZoomed) {
            if (pageView == null) {
                return;
            }
            Matrix matrix = pageView.getImageMatrix();
            if (matrix == null) {
                return;
            }

            // getting ratio and offset from image Matrix
            int origW = pageView.origImageWidth;
            int origH = pageView.origImageHeight;
            int newW = pageView.imageWidth;
            int newH = pageView.imageHeight;
            float[] values = new float[9];
            // For example, origW 1000, imageWidth 500, view scaleX 0.5 and MSCALE_X 1.0 give a
            // relative zoom of 2.0 and an xFactor of 500 × 2.0 / 1000 = 1.0. With MTRANS_X at
            // -300, a link at x=400 ends up at margin 100.
            matrix.getValues(values);
            // Dividing by the view's own scale turns the matrix scale into zoom relative to the
            // unzoomed fit.
            float minScale = pageView.scaleX;
            float minYScale = pageView.scaleY;
            float scaleX = values[Matrix.MSCALE_X] / minScale;
            float scaleY = values[Matrix.MSCALE_Y] / minYScale;

            xOffset = (int)values[Matrix.MTRANS_X];
            yOffset = (int)values[Matrix.MTRANS_Y];

            xFactor = (newW * scaleX) / origW;
            yFactor = (newH * scaleY) / origH;
        }

        // The adjW and adjH corrections apply only while zoomed and when one page fills the
        // position. Otherwise they stay 0.
        boolean isMultiImage = pageAdapter.getPagesForPosition(currentPosition).size() > 1;
        float adjW = 0;

        int childCount = linksLayout.getChildCount();
        float adjV = 0;
        for (int i = 0; i < childCount; i++) {
            View child = linksLayout.getChildAt(i);
            if (child instanceof LinkView) {
                LinkView lView = (LinkView)child;
                LinkData linkData = lView.getLinkData();
                // The condition is the same for every link in one call, so either every link
                // subtracts its own adjustment or none does.
                if (isZoomed && !isMultiImage) {
                    adjV = linkData.getAdjH();
                    adjW = linkData.getAdjW();
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = (int)((linkData.getX() - adjW) * xFactor + xOffset);
                params.topMargin = (int)((linkData.getY() - adjV) * yFactor + yOffset);

                // Width and height are scaled only; the offsets move the position, not the size.
                params.width = (int)(((linkData.getX2() - linkData.getX()) * xFactor));
                params.height = (int)(((linkData.getY2() - linkData.getY()) * yFactor));
                lView.setLayoutParams(params);
            }
        }
    }

    // helper method

    private WSImageView getSelectedPageView() {

        // Takes the selected gallery item and returns its first child when it is a group, or the
        // item itself when it is an image view. A wrong type, or a gallery not yet set, is caught
        // and gives null.
        try {

            View pageView = pagesGallery.getSelectedView();
            if (pageView instanceof ViewGroup) {
                ViewGroup pageContainer = (ViewGroup)pagesGallery.getSelectedView();

                if (pageContainer.getChildCount() > 0) {
                    pageView = pageContainer.getChildAt(0);
                    return (WSImageView)pageView;
                }
            }
            if (pageView instanceof WSImageView) {
                return (WSImageView)pageView;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void userWasAuthenticated() {

    }

    @Override
    public void onBackPressed() {
        LogWrapper.d(TAG, "onBackPressed");
        // After an inter-document link, going back restores the saved document and page. Otherwise
        // the page is set to 0, so the next showPages opens at the document's initial page.
        if (getLorsaviaApp().getGoBackToDocument() != null) {
            getLorsaviaApp().setCurrentDocument(getLorsaviaApp().getGoBackToDocument());
            getLorsaviaApp().setGoBackToDocument(null);
            getLorsaviaApp().setCurrentPage(getLorsaviaApp().getGoBackToPage());
        } else {
            getLorsaviaApp().setCurrentPage(0);
        }
        super.onBackPressed();
        Tracker.stopTimer();
    }

}
