/*
 * Runs the app's main tabbed screen: it builds issues, library and search tabs, adds a feeds tab
 * when feeds are enabled, styles every tab button to one shared height, and records the current
 * tab index on the application object so onResume can restore it. It binds to the service through
 * ServiceConnectionHelper; serviceConnected then queues a feed request, uploads stored audits, may
 * show an ad and may request a product list, and didFinishServiceOperation reacts to the results,
 * for example adding the feeds tab once a non-empty feed list arrives. onStart compares network
 * state with the last check to switch the tabs between offline and online. Holding the library tab
 * for eight seconds opens a code dialog that toggles staging, throws a test crash or shows device
 * details.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.ecommerce.PurchaseHelper;
import com.lorsavia.android.ScienceMagazine.service.ImageServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.ServiceConnectionHelper;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSFeedOperation;
import com.lorsavia.android.ScienceMagazine.util.AuditsHelper;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.StringUtils;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.android.ScienceMagazine.widgets.AdvertisementView;
import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * Implements both delegate interfaces so service operation results and image loads report back
 * here; the image callbacks only log.
 */
public class LorsaviaTabActivity extends TabActivity implements ImageServiceDelegate, ServiceDelegate {

    private static final String TAG = "LorsaviaTabActivity";

    /**
     * Pixels per 1 dp, set in onCreate; on a screen with density 2.0 this is 2. Static, so it is
     * shared by every instance of this activity.
     */
    private static int pixelUnit;
    /**
     * 8 dp in pixels, for example 16 at density 2.0; used as the icon top padding and in the
     * navigation bar height.
     */
    private static int iconPadding;
    /**
     * Static and computed only while it is still 0 or less, so the first tab button styled sets it
     * and every later button, and later instances of this activity, reuse that value.
     */
    private static int navBarHeight;

    private AdvertisementView adView = null;

    /**
     * Id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private final int ENTER_CODE_DIALOG_ID = 1;

    LorsaviaService service;
    ServiceConnectionHelper serviceConnectionHelper;
    /**
     * Network state from the last check at the end of onCreate or onStart; onStart switches modes
     * only when the current state differs from it.
     */
    private boolean wasOffline;

    /**
     * Set when longPressRunnable fires, so the touch listener can report the ACTION_UP that ends
     * the hold as consumed.
     */
    private boolean longPressed = false;

    /**
     * Hold time in milliseconds, 8000 ms being 8 seconds, before the enter-code dialog opens.
     */
    private static final int LONG_PRESS_DELAY = 8000;

    /**
     * Created with the activity, so the runnable runs on the thread that built the activity and
     * can show a dialog.
     */
    private Handler handler = new Handler();

    private Runnable longPressRunnable = new Runnable() {

        public void run() {
            // Marked before the dialog opens so the touch listener's ACTION_UP sees the completed
            // hold.
            longPressed = true;

            showDialog(ENTER_CODE_DIALOG_ID);
        }
    };

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogWrapper.d(TAG, "creating tabs ");
        // The layout must contain the tab host used by TabActivity and the R.id.ad_switcher view
        // looked up further down.
        setContentView(R.layout.main_tabs);
        Resources res = getResources(); // Resource object to get Drawables

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // applyDimension with 1 dp gives the display density in pixels, truncated by the int cast;
        // at density 1.5 this becomes 1.
        pixelUnit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        iconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);

        TabHost tabHost = getTabHost(); // The activity TabHost
        TabHost.TabSpec spec; // Reusable TabSpec for each tab
        Intent intent; // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, ArticleListActivity.class);
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("issues").setIndicator(getString(R.string.navigator_tab),
                res.getDrawable(R.drawable.ic_tab_navigator)).setContent(intent);
        // Tabs get their index in the order addTab is called (issues, library, search, then feeds
        // when added), and the LorsaviaApplication tab-id constants used in this class index into
        // that order.
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent().setClass(this, LibraryActivity.class);
        spec = tabHost.newTabSpec("library").setIndicator(getString(R.string.library_tab),
                res.getDrawable(R.drawable.ic_tab_library)).setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, SearchActivity.class);
        spec = tabHost.newTabSpec("search").setIndicator(getString(R.string.search_tab),
                res.getDrawable(R.drawable.ic_tab_search)).setContent(intent);
        tabHost.addTab(spec);

        // Holding the library tab opens the enter code dialog
        tabHost.getTabWidget().getChildTabViewAt(LorsaviaApplication.LIBRARY_TAB_ID).setOnTouchListener(new View.OnTouchListener() {

            // ACTION_DOWN restarts the 8 second timer, ACTION_CANCEL clears it, and ACTION_UP
            // clears it and returns whether the hold completed; any other action returns false so
            // the tab view keeps handling the touch.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Read before the switch resets the flag, so ACTION_UP can still report that the
                // runnable already fired.
                boolean didLongPress = longPressed;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        longPressed = false;
                        // Removing any earlier post first keeps repeated presses from stacking
                        // several pending timers.
                        handler.removeCallbacks(longPressRunnable);
                        handler.postDelayed(longPressRunnable, LONG_PRESS_DELAY);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        longPressed = false;
                        handler.removeCallbacks(longPressRunnable);
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(longPressRunnable);
                        longPressed = false;
                        // Returning true after a completed hold consumes the release so the tab
                        // view does not treat it as a tap; a short tap returns false and the
                        // library tab is selected normally.
                        return didLongPress;
                    default:
                        break;
                }

                return false;
            }
        });

        // On every tab change this stores the new index on the application, hides the soft
        // keyboard, hides the issues tab button, hides the ad on search and feeds or asks for a
        // new ad when the service is bound, and restyles the buttons so the newly selected label
        // turns white.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                ((LorsaviaApplication) getApplication()).setCurrentTabId(LorsaviaTabActivity.this
                        .getTabHost().getCurrentTab());
                final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);

                // Hide the first tab button.
                tabHost.getTabWidget().getChildAt(LorsaviaApplication.NAVIGATOR_TAB_ID).setVisibility(View.GONE);

                // "search" and "feeds" are the tags given to newTabSpec in onCreate and
                // addFeedsTab.
                if (tabId != null && (tabId.equals("search") || tabId.equals("feeds"))) {
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                } else if (adView != null && LorsaviaTabActivity.this.isServiceBound()) {
                    // Only reached while bound, because getNewAdvertisement receives the service
                    // reference, which stays null until serviceConnected.
                    adView.getNewAdvertisement(getLorsaviaService());
                }

                setUpTabButtons(tabHost);
            }
        });

        // A feeds value of 1 stored on the application adds the feeds tab now, after search, so it
        // takes the next index.
        if (((LorsaviaApplication) getApplication()).getFeedsEnabled() == 1) {
            addFeedsTab();
        }

        TabWidget tabWidget = tabHost.getTabWidget();

        // Also runs calculateNavBarHeight through setUpTabButton on the first button, so
        // navBarHeight is set before any tab is shown.
        setUpTabButtons(tabHost);

        // set tab background to black.
        View tabView = null;
        // getTouchables collects the touchable views inside the widget, which here are the tab
        // indicators, so each gets the black background.
        View[] children = tabWidget.getTouchables().toArray(new View[0]);
        int tabSize = children.length;
        for (int i = 0; i < tabSize; i++) {
            tabView = children[i];
            tabView.setBackgroundColor(Color.BLACK);
        }

        tabHost.getCurrentTabView().setSelected(true);

        // hide the strip on top of the currently selected tab.
        try {
            // Tries the widget's own setStripEnabled(false) through reflection; getDeclaredMethod
            // looks only at the runtime class, and any exception sends control to the fallback
            // below.
            Method method = tabWidget.getClass().getDeclaredMethod("setStripEnabled",
                    boolean.class);
            method.invoke(tabWidget, false);
        } catch (Exception e) {
            try {
                // fall back to the private strip fields
                Field leftStripField = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
                Field rightStripField = tabWidget.getClass().getDeclaredField("mBottomRightStrip");
                if (!leftStripField.isAccessible()) {
                    leftStripField.setAccessible(true);
                }
                if (!rightStripField.isAccessible()) {
                    rightStripField.setAccessible(true);
                }
                leftStripField.set(tabWidget, getResources().getDrawable(R.drawable.empty));
                rightStripField.set(tabWidget, getResources().getDrawable(R.drawable.empty));
            } catch (Exception ex) {
                // ignored
            }
        }

        Configuration config = getResources().getConfiguration();
        // adView is only looked up in portrait; in landscape it stays null and every ad call in
        // this class is skipped.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // adView only shown in Portrait mode
            adView = (AdvertisementView) findViewById(R.id.ad_switcher);
            // At this point service is still null because binding starts only below;
            // serviceConnected later passes the bound service to showAdvertisement.
            if (adView != null) {
                // ad gallery is done in onResume
                adView.initAdvertisementView(null, getLorsaviaService(), this);
            }
        }

        serviceConnectionHelper = new ServiceConnectionHelper(this);
        // Binding starts here and is released in onDestroy; the bound service is read from the
        // helper in serviceConnected.
        serviceConnectionHelper.doBindService();

        // Register this tab activity with the application
        ((LorsaviaApplication) getApplicationContext()).setTabActivity(this);

        // After masking, small, normal and undefined sizes (1, 2 and 0) are at most
        // SCREENLAYOUT_SIZE_NORMAL and get portrait locked to the sensor; large and xlarge screens
        // may rotate.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // Small and normal screens stay in sensor-driven portrait orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Baseline for the first onStart comparison.
        wasOffline = isOffline();
    }

    /**
     * Instance state is not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Just don't call super...
    }

    /**
     * Without super the tab host and child activities do not restore saved state; onResume picks
     * the tab from the application object instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Just don't call super...
    }

    /**
     * Each resume re-runs the connect work when already bound, restores preferences, reselects the
     * saved tab, refreshes or hides the ad and reports the notification id from the launching
     * intent to the tracker.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // When the service is already bound, serviceConnected is repeated here, so the feed
        // request, audit upload, ad and product list request run again on every resume.
        if (serviceConnectionHelper != null && serviceConnectionHelper.isServiceIsBound()) {
            serviceConnected();
        }

        LorsaviaApplication app = (LorsaviaApplication) getApplication();
        app.restorePrefs();

        TabHost tabHost = getTabHost();
        int currentTabId = ((LorsaviaApplication) getApplication()).getCurrentTabId();

        // The saved index is used only when it is not -1 and names an existing tab; for example a
        // saved 3 with only three tabs (0 to 2) falls back to the library tab.
        if (currentTabId != -1 && currentTabId < tabHost.getTabWidget().getChildCount()) {
            tabHost.setCurrentTab(currentTabId);
        } else {
            tabHost.setCurrentTab(LorsaviaApplication.LIBRARY_TAB_ID);
        }

        if (adView != null) {

            // getCurrentActivity returns the activity of the selected tab, so the ad stays hidden
            // while search or feeds is showing.
            if (getCurrentActivity() instanceof SearchActivity
                    || getCurrentActivity() instanceof FeedsActivity) {
                adView.setVisibility(View.GONE);
            } else {
                adView.getNewAdvertisement(getLorsaviaService());
            }
        }

        // The id is taken from the launching intent by the application and handed to the tracker
        // on every resume.
        String id = app.getAndClearNotificationMsg(getIntent());
        Tracker.trackPushNotificationEngaged(id);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Switches only on a change: going from online to offline calls switchToOffline, offline
        // to online calls switchToOnline, and an unchanged state does nothing.
        boolean offline = isOffline();
        if (offline && !wasOffline) {
            switchToOffline();
        } else if (!offline && wasOffline) {
            switchToOnline();
        }
        // Re-reads the network state after the switch and stores it as the baseline for the next
        // onStart.
        wasOffline = isOffline();
    }

    @Override
    protected void onStop() {
        super.onStop();

        LorsaviaApplication app = (LorsaviaApplication) getApplication();
        // Pairs with restorePrefs in onResume, so preferences changed while this activity is
        // visible are stored whenever it stops.
        app.savePrefs();
    }

    @Override
    protected void onDestroy() {
        if (serviceConnectionHelper != null) {
            // Releases the binding made in onCreate before the activity is torn down.
            serviceConnectionHelper.doUnbindService();
        }
        super.onDestroy();
    }

    @Override
    public void serviceConnected() {
        LogWrapper.d(TAG, "serviceConnected");

        service = serviceConnectionHelper.getLorsaviaService();

        // A feed operation with batch size 1 goes to the front of the queue; FeedMetadata results
        // are handled in the FEED_ID case of didFinishServiceOperation.
        WSFeedOperation feedOp = WSFeedOperation.createFeedOperationWithBatchSize(getBaseContext(),
                service, this, 1);
        service.addOperationToFrontOfQueue(feedOp, this);

        // The ad is shown only while setShowAd has not turned it off, the current tab is neither
        // search nor feeds, and an ad view exists (portrait only).
        if (showAd && !(getCurrentActivity() instanceof SearchActivity)
                && !(getCurrentActivity() instanceof FeedsActivity) && adView != null) {
            adView.showAdvertisement(getLorsaviaService(), this);
        }

        LogWrapper.d(TAG, "check if any audits need uploading...");
        AuditsHelper auditsHelper = new AuditsHelper(this, service);
        // Audits stored while offline are handed to AuditsHelper for upload on every connect.
        auditsHelper.uploadOfflineAudits();

        // The product list is requested only when the application's collection reports in-app
        // purchase authentication.
        if (AuthenticationHelper.hasInAppPurchaseAuthentication(((LorsaviaApplication) getApplicationContext()).getCollection(), true)) {
            PurchaseHelper.getInstance().requestProductList(service,
                    this, this.getBaseContext());
        }
    }

    @Override
    public void serviceDisconnected() {
    }

    /**
     * False before onCreate creates the helper and while the helper reports no binding;
     * onTabChanged checks this before asking for a new ad.
     */
    public boolean isServiceBound() {
        return serviceConnectionHelper != null && serviceConnectionHelper.isServiceIsBound();
    }

    @Override
    public void didFailServiceOperation(WSBase base, int op) {
        LogWrapper.e(TAG, "service operation failed ");
    }

    @Override
    public void didFinishServiceOperation(WSBase base, int op) {
        LogWrapper.d(TAG, "service operation finished " + op);
        switch (op) {
            case ServiceOperation.SUBSCRIBER_ID:
                // When a subscriber answer arrives, a collection operation is queued ahead of
                // everything else.
                WSCollectionOperation collectionOp = WSCollectionOperation.createCollectionOperation(this,
                        service, this);
                service.addOperationToFrontOfQueue(collectionOp, this);
                break;
            case ServiceOperation.FEED_ID:
                if (base instanceof FeedMetadata) {
                    FeedMetadata meta = (FeedMetadata) base;
                    LinkedList<FeedData> feedList = meta.getFeeds();
                    // A null or empty feed list only stores 0 on the application; an existing
                    // feeds tab stays in the host.
                    if (feedList == null || feedList.isEmpty()) {
                        ((LorsaviaApplication) getApplication()).setFeedsEnabled(0);
                    } else {
                        // The tab is added only when the stored value is not already 1, so
                        // repeated feed results, or one arriving after onCreate already added the
                        // tab, do not add a second feeds tab.
                        if (((LorsaviaApplication) getApplication()).getFeedsEnabled() != 1) {
                            addFeedsTab();
                        }
                        ((LorsaviaApplication) getApplication()).setFeedsEnabled(1);
                    }
                }
                break;
            case ServiceOperation.COLLECTION_ID:
                Toast.makeText(this, "Devices were cleared.", Toast.LENGTH_SHORT).show();
                break;
            case 11:
                LogWrapper.e(TAG, "The productlist is already being setup in library activity");

                break;
            default:
                break;
        }
    }

    @Override
    public void didFailLoadingImage(String url, WSImageView view) {
        LogWrapper.e(TAG, "loading image operation failed " + url);
    }

    @Override
    public void didFinishLoadingImage(String url, WSImageView view) {
        LogWrapper.d(TAG, "loading image operation succeeded: " + url);
    }

    /**
     * Returns null until serviceConnected has stored the bound service.
     */
    public LorsaviaService getLorsaviaService() {
        return service;
    }

    public void showSearch() {
        // Selects the search tab by the application's search tab index.
        this.getTabHost().setCurrentTab(LorsaviaApplication.SEARCH_TAB_ID);
    }

    /**
     * Each child of the tab widget is cast to RelativeLayout, so every tab indicator must be a
     * RelativeLayout with the icon as child 0 and the label as child 1, as setUpTabButton expects.
     */
    private void setUpTabButtons(TabHost tabHost) {
        TabWidget tabWidget = tabHost.getTabWidget();

        tabWidget.setPadding(0, 0, 0, 0);

        for (int k = 0; k < tabWidget.getChildCount(); k++) {

            RelativeLayout tabBtn = (RelativeLayout) tabWidget.getChildAt(k);

            setUpTabButton(tabBtn);
        }
    }

    @Override
    public boolean onSearchRequested() {
        LorsaviaApplication app = (LorsaviaApplication) getApplicationContext();
        if (app != null) {
            app.setSearchRequested(true);
        }
        ((LorsaviaApplication) getApplication()).setCurrentTabId(LorsaviaApplication.SEARCH_TAB_ID);

        // Only records the request and the search tab index; no tab is switched here.
        return true;
    }

    /**
     * Styles one tab button: a white label when selected and grey 0xFF666666 otherwise, 1 dp under
     * the label, 8 dp above and 2 dp below the icon, and the shared navBarHeight as the button
     * height.
     */
    public void setUpTabButton(RelativeLayout rl) {
        rl.setPadding(0, 0, 0, 0);

        ImageView rlIcon = (ImageView) rl.getChildAt(0);
        TextView rlLabel = (TextView) rl.getChildAt(1);

        if (rl.isSelected()) {
            rlLabel.setTextColor(Color.WHITE);
        } else {
            rlLabel.setTextColor(0xFF666666);
        }

        rlLabel.setPadding(0, 0, 0, pixelUnit); // 1 dp bottom padding
        // Only the first button styled while navBarHeight is still 0 or less computes it, using
        // that button's label text size.
        if (navBarHeight <= 0) {
            calculateNavBarHeight(rlLabel);
        }

        // At density 2.0 this gives 16 px above the icon and 4 px below it.
        rlIcon.setPadding(0, iconPadding, 0, pixelUnit * 2);

        // Every tab button gets the same height, so the bar keeps one height whatever each label
        // measures.
        rl.getLayoutParams().height = navBarHeight;
    }

    /**
     * Calculate navigation bar height once relative to first icon, title and padding.
     */
    public void calculateNavBarHeight(TextView rlLabel) {
        // Sum of the library icon height, the label text size, the 8 dp icon padding and 5 dp; for
        // example a 48 px icon, 28 px text, 16 px padding and pixelUnit 2 give 48 + 28 + 16 + 10 =
        // 102 px.
        navBarHeight = getResources().getDrawable(R.drawable.ic_tab_library).getIntrinsicHeight()
                + (int) rlLabel.getTextSize() + iconPadding + (5 * pixelUnit);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void openBrowser(String url) {
        Intent i = null;

        if (url.startsWith("market://")) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            LogWrapper.i(TAG, "launching market activity");
        }

        if (i == null) {
            i = new Intent(LorsaviaTabActivity.this, BrowserActivity.class);
            LorsaviaApplication app = (LorsaviaApplication) getApplication();
            app.setBrowserUrl(url);
            LogWrapper.i(TAG, "launching browser activity ");
        }

        startActivity(i);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ENTER_CODE_DIALOG_ID:
                return createEnterCodeDialog();
            default:
                return super.onCreateDialog(id);
        }
    }

    // Dialog for entering codes that switch between staging and live or show device info
    private Dialog createEnterCodeDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.enter_code_dialog, null);

        final Activity activity = this;
        // OK behaves in two modes: while live, the trimmed lowercase input is hashed with MD5 and
        // compared with fixed digests to switch to staging, throw a test crash, show a notice or
        // show device details, and anything else gives "Invalid password!"; while staging, OK
        // reverts to live. Either switch starts SplashActivity and finishes this activity. Cancel
        // only closes the dialog.
        return new AlertDialog.Builder(this).setTitle(R.string.enter_code_dialog_title).setView(view)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String resultMessage = null;
                        if (!JSONServiceOperation.isStaging()) {
                            EditText editText = (EditText) view.findViewById(R.id.enter_code_edit);

                            // Trimming and lowercasing make " Code " and "code" hash the same, so
                            // case and surrounding spaces do not matter.
                            String value = editText.getText().toString().trim().toLowerCase();

                            String md5 = StringUtils.getMD5(value);

                            if (md5.equals("ee7a3f1e08a55f9ef2f721b809129f69") ||
                                    md5.equals("ef95ba0ecf33e053dddabdcff54ae88c")) {
                                resultMessage = "Accepted, changed to use staging.";
                                LogWrapper.d(TAG, "Accepted, changing to use staging");
                                JSONServiceOperation.setIsStaging(true);

                                LorsaviaApplication app =
                                        (LorsaviaApplication) getApplication();
                                // The accepted code is stored on the application so
                                // onPrepareDialog fills it in the next time the dialog opens.
                                app.setEnterCodeDialogCode(value);

                                Intent intent = new Intent(activity, SplashActivity.class);
                                startActivity(intent);
                                finish();
                            } else if (md5.equals("275c74140224026380b29b2412d25121") ||
                                    md5.equals("dcaa9fd4f23aaf0c29f540becf35b46f")) {
                                // The exception is thrown from inside the click handler, so it
                                // leaves the listener uncaught.
                                throw new RuntimeException("Test crash");

                            } else if (md5.equals("eb55e0bea721a7ac401312b0322ec30d") ||
                                    md5.equals("e07d6712509aee59c4ad199ffca9c759")) {
                                resultMessage = "ttydevice is no longer supported. Uninstall/reinstall the app instead.";
                            } else if (md5.equals("94a08da1fecbb6e8b46990538c7b50b2")) {
                                StringBuilder sb = new StringBuilder();
                                LorsaviaApplication app = (LorsaviaApplication) getApplication();
                                String version = "";
                                try {
                                    // If the version lookup throws, version stays empty and the
                                    // details show an empty App Version.
                                    version = JSONServiceOperation.getVersion(activity);
                                } catch (Exception e) {

                                }
                                String platform;
                                String platformInfo;
                                if (LorsaviaApplication.isAmazonApp()) {
                                    platform = "Amazon";
                                } else {
                                    platform = "Google";
                                }
                                platformInfo = Build.MANUFACTURER + " " + Build.MODEL + " - " +
                                        Build.VERSION.RELEASE;
                                sb.append("Publication Name : " + LorsaviaApplication
                                        .getPublicationName() +
                                        "\nApp Version : " + version + "\nPush Token : " +
                                        app.getPushToken() + "\nDevice Id : " + app.getDeviceId_2() +
                                        "\nSubscriber Id : " + app.getSubscriberId() + "\nPlatform : "
                                        + platform + "\nPlatform Info : " + platformInfo);
                                // Final copy of the details so the Copy button's listener can read
                                // it.
                                final String deviceInfo = sb.toString();
                                new AlertDialog.Builder(LorsaviaTabActivity.this).setTitle(R.string
                                        .enter_code_dialog_title).setMessage(sb.toString())
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }).setNegativeButton("Copy", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        // The details are put on the clipboard as plain text with
                                        // an empty label.
                                        ClipData clip = ClipData.newPlainText("", deviceInfo);
                                        clipboard.setPrimaryClip(clip);
                                    }
                                }).create().show();
                            } else {
                                resultMessage = "Invalid password!";
                            }
                        } else {
                            resultMessage = "Reverted to using live.";
                            JSONServiceOperation.setIsStaging(false);

                            Intent intent = new Intent(activity, SplashActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        // Only the device-details branch leaves this null, since that branch opens
                        // its own dialog instead of a toast.
                        if (resultMessage != null) {
                            Toast.makeText(activity, resultMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel, null).create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case ENTER_CODE_DIALOG_ID:
                LogWrapper.d(TAG, "show dialog");
                ((EditText) dialog.findViewById(R.id.enter_code_edit))
                        .setText(((LorsaviaApplication) getApplication())
                                .getEnterCodeDialogCode());
                ((EditText) dialog.findViewById(R.id.enter_code_edit))
                        .setEnabled(!JSONServiceOperation.isStaging());

                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                        .setText(JSONServiceOperation.isStaging() ?
                                R.string.enter_code_dialog_go_live : R.string.alert_dialog_ok);

                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    public void switchToOffline() {
        // Selection moves to the hidden issues tab. Any feeds indicator is hidden; its tab stays
        // in the host for switchToOnline to show again.
        getTabWidget().setEnabled(false);
        getTabWidget().setCurrentTab(LorsaviaApplication.NAVIGATOR_TAB_ID);
        // Guarded by the tab count, so without a feeds tab nothing is hidden.
        if (getTabWidget().getTabCount() > LorsaviaApplication.FEEDS_TAB_ID) {
            getTabWidget().getChildTabViewAt(LorsaviaApplication.FEEDS_TAB_ID).setVisibility(View.GONE);
        }
    }

    public void switchToOnline() {
        // The widget stays disabled while serviceConnected queues the feed request and other
        // connect work, then is enabled again.
        getTabWidget().setEnabled(false);
        serviceConnected();
        getTabWidget().setEnabled(true);

        LorsaviaApplication app = (LorsaviaApplication) this.getApplication();
        // The feeds tab is restored only when the application still stores 1 for feeds.
        if (app.getFeedsEnabled() == 1) {
            // Added only when no feeds tab is present, that is with 3 or fewer tabs; a hidden one
            // is shown again.
            if (getTabWidget().getTabCount() <= LorsaviaApplication.FEEDS_TAB_ID) {
                addFeedsTab();
            } else {
                getTabWidget().getChildTabViewAt(LorsaviaApplication.FEEDS_TAB_ID).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Appends the "feeds" tab after the existing tabs, sets every tab indicator including the new
     * one to black and restyles all buttons. Callers in onCreate, didFinishServiceOperation and
     * switchToOnline check the stored value or the tab count first, so the tab is not added twice.
     */
    public void addFeedsTab() {
        Resources res = getResources();

        TabHost tabHost = getTabHost(); // The activity TabHost
        TabHost.TabSpec spec; // Reusable TabSpec for each tab
        Intent intent; // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(getBaseContext(), FeedsActivity.class);

        spec = tabHost.newTabSpec("feeds").setIndicator(getString(R.string.feeds_tab),
                res.getDrawable(R.drawable.ic_tab_feeds)).setContent(intent);
        tabHost.addTab(spec);

        // set tab background to black.
        View tabView = null;
        View[] children = tabHost.getTabWidget().getTouchables().toArray(new View[0]);
        int tabSize = children.length;
        for (int i = 0; i < tabSize; i++) {
            tabView = children[i];
            tabView.setBackgroundColor(Color.BLACK);
        }

        setUpTabButtons(tabHost);

    }

    public AdvertisementView getAdView() {
        return adView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only for configuration changes the activity handles itself; when the saved tab is
        // the library tab, the selected tab's activity is cast to LibraryActivity and its issues
        // are shown again.
        super.onConfigurationChanged(newConfig);
        // Refresh the issues of the library tab when it is the current one
        if (getTabHost() != null
                && ((LorsaviaApplication) getApplication()).getCurrentTabId() == LorsaviaApplication.LIBRARY_TAB_ID) {
            String tabTag = getTabHost().getCurrentTabTag();
            // The cast relies on the selected tab being the library tab, which the check above
            // reads from the application's saved index.
            final LibraryActivity currentActivityInTab = (LibraryActivity) getLocalActivityManager()
                    .getActivity(tabTag);

            currentActivityInTab.showIssues();
        }
    }

    /**
     * True when there is no active network or it is neither connected nor connecting; a connection
     * still being set up counts as online.
     */
    public boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Read only in serviceConnected to decide whether an ad is shown there.
     */
    private boolean showAd = true;

    public void setShowAd(boolean showAd) {
        this.showAd = showAd;
    }

}
