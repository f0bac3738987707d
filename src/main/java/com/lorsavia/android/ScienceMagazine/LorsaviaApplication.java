/*
 * Holds the process-wide state of the reader app: the loaded collection and current document, page
 * and folio position, advertisements, text size, subscriber and tracking data, and caches of
 * document details. onCreate measures the display, sets the debug flags and reads the session
 * timeout. savePrefs and restorePrefs move most persisted fields to and from one SharedPreferences
 * file, and several setters call savePrefs at once so their changes survive restarts. getSession
 * manages tracking sessions: it starts a new id after the inactivity timeout and records activity
 * on every call. Push payloads go through sendNotification, getIntentForNotification and
 * getIntentForUrl, which turn an app-scheme URL into an intent for the library, the in-app browser
 * or a document screen, and fall back to the splash screen.
 */
package com.lorsavia.android.ScienceMagazine;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.lorsavia.android.ScienceMagazine.activities.BrowserActivity;
import com.lorsavia.android.ScienceMagazine.activities.LibraryActivity;
import com.lorsavia.android.ScienceMagazine.activities.SplashActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaTabActivity;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.util.ExceptionHandler;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.StringUtils;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Registered as the Application, so one instance lives for the whole process. Other code reaches
 * it through getAppContext() and a cast, as sendNotification does.
 */
public class LorsaviaApplication extends Application {
  
  private static final String TAG = "LorsaviaApplication";
  /**
   * Set first thing in onCreate. Static helpers such as isAmazonApp, getMixpanel and
   * getPublicationName read it, and isAmazonApp returns false while it is still null.
   */
  private static Context appContext;
  
  /**
   * Tab identifiers. currentTabId holds one of them, or -1 before any tab has been set.
   */
  public static final int NAVIGATOR_TAB_ID = 0;
  public static final int LIBRARY_TAB_ID = 1;
  public static final int SEARCH_TAB_ID = 2;
  public static final int FEEDS_TAB_ID = 3;
  
  /**
   * Name of the one SharedPreferences file used by savePrefs, restorePrefs, the message display
   * counters and getPreferenceEditor.
   */
  public static final String PREFS_NAME = "TtyPrefs";
  private static final String TEXT_SIZE_KEY = "textSize";
  private static final String ENTER_CODE_KEY = "enterCodeDialogCode";
  private static final String RFA_END_KEY = "rfaEnd";
  private static final String SUB_VAL_TIME_KEY = "subValTime";
  private static final String SUBID_KEY = "subid";
  private static final String EMAIL_KEY = "emailAddress";
  private static final String DEVICE_ID_KEY = "deviceid";
  private static final String SALT_KEY = "NaCl";
  private static final String MESSAGE_DISPLAYED_KEY = "message_displayed";
  private static final String DOWNLOADED_DOCS_KEY = "downloaded_docs";
  private static final String VIEWED_DOCS_KEY = "viewed_docs";
  private static final String TRACKING_SESSION_KEY = "trackingSession";
  private static final String TRACKING_SESSION_FIRST_KEY = "trackingSessionFirst";
  private static final String TRACKING_LAST_ACTIVE_KEY = "trackingLastActive";
  
  CollectionMetadata collection;
  DocumentMetadata currentDocument;
  private boolean searchRequested;
  private LorsaviaTabActivity tabActivity;
  /**
   * Starts at -1 until a caller stores a value; this class only stores and returns it.
   */
  private int feedsEnabled = -1;
  private int currentDocumentIndex;
  
  // advertisement related info
  List<AdvertisementMetadata> advertisements;
  private float advertisementScaleFactor;
  private boolean advertisementInitialized = false;
  private String currentFeedTitle;

  /**
   * Index into textSizes. 2 selects NORMAL, which is also the default restorePrefs uses when
   * nothing is stored.
   */
  private int textSizeIndex = 2;
  private String enterCodeDialogCode;

  /**
   * Ordered from smallest to largest, so setTextSizeLarger and setTextSizeSmaller move one step by
   * changing the index, kept within 0..4.
   */
  private final String[] textSizes = {"SMALLEST", "SMALLER",  "NORMAL", "LARGER", "LARGEST"};
  
  private String subscriberId;
  private String emailAddress;
  private String salt;
  private String deviceId;
  private String pushToken;
  private String amazonUserId;
  
  /** Maximum session inactivity in milliseconds */
  private long sessionMaxInactive;
  /**
   * Tracking session id of the form millis-dash-8 random characters. getSession creates it and
   * savePrefs persists it.
   */
  private String session;
  private int sessionCount;
  private List<String> sessionShortTitles;
  /**
   * First session id ever saved. savePrefs writes it only while the key is absent, so it stays
   * fixed across later sessions.
   */
  private String firstSession;
  private long sessionLastActive;
  
  private String[] articleIds;
  
  private String appUrlPrefix;
  private List<DocumentMetadata> allDocuments;
  
  /** remember whether the login state has changed */
  private boolean loginStateChange = false;
  
  private LorsaviaActivity requestingAuthorizationActivity;
  
  private Date refUrlAccessEndDate;
  
  private MessageData messageData;
  /**
   * Static and shared by all callers. onCreate seeds it from the density bucket, and getWindowSize
   * and getStatusBarHeight overwrite it with a measured value.
   */
  private static int statusBarHeight;  
  private static final int statusBarHeightLdpi = 19;
  private static final int statusBarHeightMdpi = 25;
  private static final int statusBarHeightHdpi = 38;
  
  private static boolean tablet;  
  private static final String browserUrlKey = "extBrowserUrl";
  private String browserUrl;
  
  private boolean largeScreen;
  /** Rotating index of the next advertisement to deliver */
  private int advertisementIndex = 0;
  
  /**
   * Weak references, so a registered DocumentDetails can be garbage-collected once nothing else
   * holds it. Lookups skip cleared entries but never remove them from the list.
   */
  List<WeakReference<DocumentDetails>> documentDetailsRefs;
  
  private int scrollPosition;
  private long subscriptionValidationTime;
  private long subscriptionValidationFrequency;
  
  // remember which documents have been downloaded/viewed
  HashSet<Integer> downloadedDocIds;
  /**
   * Like downloadedDocIds above, stored by savePrefs as a comma-separated list such as 12,40, and
   * rebuilt by restorePrefs. Null until the first id is added or restored.
   */
  HashSet<Integer> viewedDocIds;
  
  int currentTabId = -1;
  int currentPage = 0;
  DocumentMetadata goBackToDocument;
  int goBackToPage = 0;
  
  // current page list
  private List<PageMetadata> pageList = null;
  
  String currentFolio = null;
  
  private NotificationChannel notificationChannel;
  public static final String NOTIFICATION_MESSAGE = "notification_msg";
  public static final int NOTIFICATION_ID = 1;
  private boolean googleRestoreRequested = false;
  /**
   * Kept as the raw string and parsed on each read by getBpaAccessTimeout.
   */
  private String bpaAccessTimeout = null;

  @Override
  public void onCreate() {
    super.onCreate();
    
    // Must be set before isDebuggable below, which reads resources through appContext.
    appContext = getApplicationContext();
    
    ExceptionHandler.register(appContext);
    
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    manager.getDefaultDisplay().getMetrics(metrics);
    
    //set the height of the status bar
    switch (metrics.densityDpi)
    {
      // Only the low, medium and high density buckets have their own estimate; every other density
      // falls back to the medium value. This is only a starting value until getStatusBarHeight
      // measures the real one.
      case DisplayMetrics.DENSITY_LOW:
        statusBarHeight = statusBarHeightLdpi;
        break;
      case DisplayMetrics.DENSITY_MEDIUM:
        statusBarHeight = statusBarHeightMdpi;
        break;
      case DisplayMetrics.DENSITY_HIGH:
        statusBarHeight = statusBarHeightHdpi;
        break;
      default:
        statusBarHeight = statusBarHeightMdpi;
    }

    // Compares raw pixels, not dp. A 1080x1920 screen gives a minimum of 1080 >= 600, so
    // largeScreen is true. getAdvertisement uses this flag to choose which ad size to look for.
    largeScreen = Math.min(metrics.widthPixels, metrics.heightPixels) >= 600;
    
    // get tablet flag based on screen size (diagonal)
    float widthInches = metrics.widthPixels / metrics.xdpi;
    float heightInches = metrics.heightPixels / metrics.ydpi;
    // Diagonal in inches from the physical dpi. Example: 1080x1920 at 400 dpi on both axes gives
    // 2.7 and 4.8 inches, and sqrt(7.29 + 23.04) ≈ 5.5, so tablet stays false. Only a diagonal
    // above 6.9 sets it.
    double screenInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
    tablet = screenInches > 6.9;
    //enable debugging of web-view if appropriate
    boolean isDebuggable =  isDebuggable();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDebuggable) { 
      try {
        // Called through reflection on KitKat and later. Any failure is only printed, so startup
        // continues without web-content debugging.
        Method method = WebView.class.getMethod("setWebContentsDebuggingEnabled", new Class[]{ boolean.class });
        method.invoke(null, true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // LogWrapper's debug output follows the same decision as web-view debugging.
    LogWrapper.isDebug = isDebuggable;
    
    // The sessionTimeout resource is read as minutes and converted to milliseconds: 20 gives 60 ×
    // 20 × 1000 = 1,200,000 ms. A non-numeric value falls back to 30 minutes (1,800,000 ms).
    try
    {
      // time out in ms
      sessionMaxInactive = 60 * Long.parseLong(appContext.getString(R.string.sessionTimeout)) * 1000;
    }
    catch (NumberFormatException e)
    {
      // default of 30 minutes
      sessionMaxInactive = 30 * 60 * 1000;
    }
    LogWrapper.w(TAG,"sessionMaxInactive (sec) " + sessionMaxInactive);
    
    // A prefix of the form app_url plus "://", which getDocumentMetadata strips from incoming
    // URLs.
    appUrlPrefix = appContext.getString(R.string.app_url) + "://";
  }
  
  /**
   * True when the package is built debuggable, or when the showDebugStatements resource equals
   * "true" in any case. The resource can only turn debugging on, never off.
   */
  public boolean isDebuggable()
  {
    boolean isDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    String showDebugStatements = appContext.getString(R.string.showDebugStatements);
    
    if ("true".equalsIgnoreCase(showDebugStatements))
    {
      isDebuggable = true;
    }
    
    return isDebuggable;
  }
  
  /**
   * Returns a new editor on each call. The caller must commit or apply it for changes to take
   * effect.
   */
  public SharedPreferences.Editor getPreferenceEditor() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
  }

  /**
   * Writes the in-memory state and ends with commit(), which blocks until the write finishes. Null
   * string fields go through putString with null, which removes that key. The two id sets and the
   * ref-URL end date are written only when present, so otherwise an earlier stored value stays in
   * place.
   */
  public void savePrefs() {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    Editor ed = prefs.edit();
    ed.putInt(TEXT_SIZE_KEY, textSizeIndex);
    ed.putString(ENTER_CODE_KEY, enterCodeDialogCode);
    if (refUrlAccessEndDate != null)
    {
      // Stored as the millisecond time in a string; restorePrefs parses it back with
      // Long.parseLong.
      ed.putString(RFA_END_KEY, String.valueOf(refUrlAccessEndDate.getTime()));
    }
    ed.putString(SUBID_KEY, subscriberId);
    ed.putString(EMAIL_KEY, emailAddress);
    ed.putString(SALT_KEY, salt);
    ed.putString(DEVICE_ID_KEY, deviceId);
    ed.putLong(SUB_VAL_TIME_KEY, subscriptionValidationTime);
    
    // save ids of downloaded/viewed docs
    if (downloadedDocIds != null)
    {
      StringBuilder ids = new StringBuilder();
      for (Integer id : downloadedDocIds)
      {
        // Each id is followed by a comma, so the set {3, 7} is saved as 3,7, in set order.
        // String.split in restorePrefs drops the trailing empty piece.
        ids.append(id).append(",");
      }
      ed.putString(DOWNLOADED_DOCS_KEY, ids.toString());
    }
    if (viewedDocIds != null)
    {
      StringBuilder ids = new StringBuilder();
      for (Integer id : viewedDocIds)
      {
        ids.append(id).append(",");
      }
      ed.putString(VIEWED_DOCS_KEY, ids.toString());
    }
    ed.putString(browserUrlKey, getBrowserUrl());
    ed.putString(TRACKING_SESSION_KEY, session);
    // The first-session key is written once and never overwritten. This is what lets
    // isFirstTimeUser tell the first session apart from later ones.
    if (!prefs.contains(TRACKING_SESSION_FIRST_KEY))
    {
      ed.putString(TRACKING_SESSION_FIRST_KEY, session);
    }
    ed.putLong(TRACKING_LAST_ACTIVE_KEY, sessionLastActive);
    ed.commit();
  }

  /**
   * Overwrites the in-memory fields with the stored values: text size, code, subscriber, email,
   * salt, device id, browser URL and session ids. getSubscriberId calls it whenever subscriberId
   * is null, so that call also resets these other fields to what was last saved.
   */
  public void restorePrefs() {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    textSizeIndex = prefs.getInt(TEXT_SIZE_KEY, 2);
    enterCodeDialogCode = prefs.getString(ENTER_CODE_KEY, "");
    String rfaEndString = prefs.getString(RFA_END_KEY, null);
    if (rfaEndString != null)
    {
      try
      {
        // A stored value that is not a number is printed and ignored, and refUrlAccessEndDate
        // keeps its current value.
        refUrlAccessEndDate = new Date (Long.parseLong(rfaEndString));
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
      }
    }
    subscriptionValidationTime = prefs.getLong(SUB_VAL_TIME_KEY, 0);
    subscriberId = prefs.getString(SUBID_KEY, null);
    emailAddress = prefs.getString(EMAIL_KEY, null);
    salt = prefs.getString(SALT_KEY, null);
    deviceId = prefs.getString(DEVICE_ID_KEY, null);
    
    // restore ids of downloaded/viewed docs
    String idsStr = prefs.getString(DOWNLOADED_DOCS_KEY, null);
    if (idsStr != null)
    {
      // Each restore replaces the set with a new one built from the stored list, so 3,7, becomes
      // {3, 7}.
      downloadedDocIds = new HashSet<>();
      String[] split = idsStr.split(",");
      for (String id : split)
      {
        downloadedDocIds.add(Integer.parseInt(id));
      }
    }
    idsStr = prefs.getString(VIEWED_DOCS_KEY, null);
    if (idsStr != null)
    {
      viewedDocIds = new HashSet<>();
      String[] split = idsStr.split(",");
      for (String id : split)
      {
        viewedDocIds.add(Integer.parseInt(id));
      }
    }
    setBrowserUrl(prefs.getString(browserUrlKey, null));
    setSession(prefs.getString(TRACKING_SESSION_KEY, null));
    setFirstSession(prefs.getString(TRACKING_SESSION_FIRST_KEY, null));
    // Last-active time only moves forward. The stored time is used only when it is later than the
    // in-memory one, so restoring after getSession has run in this process does not roll activity
    // back and expire the session.
    Long sessionLastActive = prefs.getLong(TRACKING_LAST_ACTIVE_KEY, 0);
    Long currentSessionLastActive = getSessionLastActive();
    if (sessionLastActive > currentSessionLastActive)
    {
      setSessionLastActive(sessionLastActive);
    }
  }

  /**
   * Reads, increments and writes the per-message key MESSAGE_DISPLAYED_KEY + msgId, so id 7 uses
   * message_displayed7. A message never shown starts at 0 and becomes 1.
   */
  public void incrementMessageDisplayCount(int msgId) {
    
    int displayCount = getMessageDisplayCount(msgId);
    
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    Editor ed = prefs.edit();
    ed.putInt(MESSAGE_DISPLAYED_KEY + msgId, ++displayCount);
    ed.commit();
  }

  public int getMessageDisplayCount(int msgId) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    return prefs.getInt(MESSAGE_DISPLAYED_KEY + msgId, 0);
  }
  
  /**
   * Static, so it returns true at most once per process: the first call to
   * shouldDisplayMessageDialog returns true and every later call returns false.
   */
  private static boolean messageDialogPending = true;
  public boolean shouldDisplayMessageDialog() 
  {
    if (messageDialogPending) 
    {
      messageDialogPending = false;
      return true;
    }
    return false;
  }

  public CollectionMetadata getCollection() {
    return collection;
  }

  public void setCollection(CollectionMetadata collection) {
    this.collection = collection;
  }
  
  /**
   * When no document is selected yet, picks the collection's first document and prefers a
   * registered DocumentDetails with the same document id. The choice is kept as the current
   * document, so later calls return the same object.
   */
  public DocumentMetadata getCurrentDocument() {
    if (currentDocument == null && collection != null)
    {
      // Set a default document
      List<DocumentMetadata> docs = collection.getDocuments();
      if (docs != null)
      {
        // favor details item if it exists
        if (getDocumentDetails(docs.get(0)) != null)
        {
          currentDocument = getDocumentDetails(docs.get(0));
        }
        else
        {
          currentDocument = docs.get(0);
        }
      }
    }
    return currentDocument;
  }

  
  /**
   * Returns the current document itself when it already is a DocumentDetails, otherwise the
   * registered details with the same document id, or null. Unlike getCurrentDocument, it does not
   * pick a default.
   */
  public DocumentDetails getCurrentDocumentDetails()
  {
    if (currentDocument instanceof DocumentDetails)
    {
      return (DocumentDetails) currentDocument;
    }
    else if (currentDocument != null)
    {
      return getDocumentDetails(currentDocument);
    }
    return null;
  }
  
  public void setCurrentDocument(DocumentMetadata currentDocument) {
    if (currentDocument != null)
    {
      LogWrapper.d(TAG,"setCurrentDocument: " + currentDocument.getUrl());
    }
    this.currentDocument = currentDocument;
  }
  
  public int getCurrentTabId() {
    return currentTabId;
  }

  public void setCurrentTabId(int currentTabId) {
    this.currentTabId = currentTabId;
  }

  public int getCurrentPage() {
    return currentPage;
  }

  public void setCurrentPage(int currentPage) {
    this.currentPage = currentPage;
  }

  public String getCurrentFolio() {
    return currentFolio;
  }

  public void setCurrentFolio(String currentFolio) {
    this.currentFolio = currentFolio;
  }

  public List<AdvertisementMetadata> getAdvertisements() {
    return advertisements;
  }

  /**
   * Set the list of advertisements for this publication. Note that only
   * non-null lists are accepted
   * 
   * @param advertisements a list of advertisements
   */
  public void setAdvertisements(List<AdvertisementMetadata> advertisements) {
    // A null list is ignored, so the previous advertisements stay in place.
    if (advertisements != null)
    {
      this.advertisements = advertisements;
    }
  }
  
  /**
   * Round-robin. advertisementIndex keeps growing across calls and is taken modulo the list size,
   * so each call resumes after the last ad checked. Example with 3 ads and index 4: it tries 1, 2,
   * 0; if ad 1 matches, the index becomes 5 and the next call starts at ad 2. After one full pass
   * with no match it returns null. Synchronized so concurrent callers do not share an index step.
   */
  public synchronized AdvertisementMetadata getAdvertisement()
  {
    if (advertisements != null)
    {  
      // Small screens look for this type. Large screens switch to a portrait or landscape type
      // based on the current orientation.
      String deviceType = "iphone";
      
      if (largeScreen) {        
        Configuration con = getResources().getConfiguration();        
        deviceType = con.orientation == Configuration.ORIENTATION_PORTRAIT ? "ipad" : "ipad-landscape";
      }
      
      int numAdvertisements = advertisements.size();
      
      // iterate and find an ad that matches the device type
      for (int i = 0; i < numAdvertisements; i++)
      {
        AdvertisementMetadata advertisement = advertisements.get(advertisementIndex++ % numAdvertisements); 
        String adType = advertisement.getSize();
        // On small screens an ad with an empty size also matches. On large screens only an exact,
        // case-insensitive type match counts.
        if (deviceType.equalsIgnoreCase(adType) || !largeScreen && StringUtils.isEmpty(adType))
        {
          return advertisement;
        }
      }
    }
    return null;
  }
  
  public String getCurrentFeedTitle() {
    return currentFeedTitle;
  }

  public void setCurrentFeedTitle(String currentFeedTitle) {
    this.currentFeedTitle = currentFeedTitle;
  }

  public boolean isAdvertisementInitialized() {
    return advertisementInitialized;
  }

  public void setAdvertisementInitialized(boolean advertisementInitialized) {
    this.advertisementInitialized = advertisementInitialized;
  }
  
  public void setTabActivity(LorsaviaTabActivity tabActivity)
  {
    this.tabActivity = tabActivity;
  }
  
  public LorsaviaTabActivity getTabActivity()
  {
    return tabActivity;
  }
  
  public int getFeedsEnabled() {
    return feedsEnabled;
  }

  public void setFeedsEnabled(int feedsEnabled) {
    this.feedsEnabled = feedsEnabled;
  }
  
  public int getCurrentDocumentIndex() {
    return currentDocumentIndex;
  }

  public void setCurrentDocumentIndex(int currentDocumentIndex) {
    this.currentDocumentIndex = currentDocumentIndex;
  }

  public void setAdvertisementScaleFactor(float scaleFactor)
  {
    this.advertisementScaleFactor = scaleFactor;
  }
  
  public float getAdvertisementScaleFactor()
  {
    return advertisementScaleFactor;
  }
  
  private boolean searchEntireCollection = false;
  public boolean isSearchEntireCollection() {
    return searchEntireCollection;
  }

  public void setSearchEntireCollection(boolean searchEntireCollection) {
    this.searchEntireCollection = searchEntireCollection;
  }
  
  /**
   * A negative index yields an empty string. Otherwise the index has to stay within 0..4, which
   * setTextSize and the step methods keep.
   */
  public String getTextSize() {
    if (textSizeIndex < 0)
      return "";
    
    return textSizes[textSizeIndex];
  }

  /**
   * Matching is exact, so unknown names, null and names in a different case leave the current size
   * unchanged.
   */
  public void setTextSize(String textSize) {
    for (int i = 0; i < textSizes.length; i++)
    {
      if (textSizes[i].equals(textSize))
      {
        textSizeIndex = i;
        break;
      }
    }
  }
  
  public void setTextSizeLarger() {
    // The change is tracked even when the size is already LARGEST and the index does not move.
    Tracker.trackTextSize(true);
    if (textSizeIndex < textSizes.length - 1)
    {
      textSizeIndex++;
    }
  }
  
  public void setTextSizeSmaller() {
    // Tracked even when the size is already SMALLEST and the index does not move.
    Tracker.trackTextSize(false);
    if (textSizeIndex > 0)
    {
      textSizeIndex--;
    }
  }

  public void setEnterCodeDialogCode(String enterCodeDialogCode) {
    this.enterCodeDialogCode = enterCodeDialogCode;
  }
  
  public String getEnterCodeDialogCode() {
    return enterCodeDialogCode;
  }
  
  public String getBrowserUrl() {
    return browserUrl;
  }
  
  public void setBrowserUrl(String browserUrl) {
    this.browserUrl = browserUrl;
  }
  
  public List<PageMetadata> getPageList()
  {
    return pageList;
  }
  
  public void setPageList(List<PageMetadata> pages)
  {
    this.pageList = pages;
  }

  public static Context getAppContext()
  {
    return appContext;
  }
  
  /**
   * Saves all preferences right away so the end date survives restarts.
   */
  public void setRefUrlAccessEndDate(Date refUrlAccessEndDate)
  {
    this.refUrlAccessEndDate = refUrlAccessEndDate;
    savePrefs();
  }

  public Date getRefUrlAccessEndDate()
  {
    return refUrlAccessEndDate;
  }
  
  /**
   * A null id is ignored. Preferences are saved and tracking super properties re-registered only
   * when the id actually changes, so setting the same id again writes nothing.
   */
  public void setSubscriberId(String id)
  {
    if (id != null)
    {
      boolean idChanged = subscriberId == null || !id.equals(subscriberId);
      subscriberId = id;
      if (idChanged)
      {
        savePrefs();
        Tracker.registerSuperProperties();
      }
    }
  }
  
  public String getSubscriberId()
  {
    // Falls back to stored preferences. restorePrefs reloads every persisted field, not only the
    // id.
    if (subscriberId == null)
    {
      restorePrefs();
    }
    return subscriberId;
  }
  
  public void setEmailAddress(String emailAddress)
  {
    this.emailAddress = emailAddress;
  }
  
  public String getEmailAddress()
  {
    return emailAddress;
  }
  
  public void setSalt(String salt)
  {
    this.salt = salt;
  }
  
  public String getSalt()
  {
    return salt;
  }
  
  public MessageData getMessageData()
  {
    return messageData;
  }
  
  public void setMessageData(MessageData messageData)
  {
    this.messageData = messageData;
  }
  
  /**
   * Measures the top of the activity's visible display frame and stores it in the shared static.
   * If measuring throws, it returns the earlier value, either the density estimate or an older
   * measurement.
   */
  public static int getStatusBarHeight(Activity activity)
  {
    try
    {
      Rect windowRect = getWindowSize(activity);
      
      statusBarHeight = windowRect.top;
    }
    catch (Exception e) {
      e.printStackTrace();
    }           
    
    return statusBarHeight;
  }
  
  /**
   * Also updates statusBarHeight, so a call to either method refreshes the shared value.
   */
  public static Rect getWindowSize(Activity activity)
  {
    Rect windowRect = new Rect();
    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);
    statusBarHeight = windowRect.top;
    return windowRect;
  }

  public String getDeviceId_2() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }
  
  public String getPushToken()
  {
    return pushToken;
  }
  
  public void setPushToken(String pushToken)
  {
    this.pushToken = pushToken;
  }
  
  
  /**
   * Returns -1 when no timeout was set. A set value must be a decimal integer string, because it
   * is parsed with Integer.parseInt on every call.
   */
  public Integer getBpaAccessTimeout()
  {
    if (bpaAccessTimeout == null)
    {
      return -1;
    }
    else{
      return Integer.parseInt(bpaAccessTimeout);
    }
  }
  
  public void setBpaAccessTimeout(String sSubscriptionTimeout)
  {
    this.bpaAccessTimeout = sSubscriptionTimeout;
  }

  /**
   * Receive a period in milliseconds to determine if subscription validation should occur
   * @param frequency
   */
  public void setSubscriptionValidationFrequency(long frequency)
  {
    LogWrapper.d(TAG,"setSubscriptionValidationFrequency: " + frequency);
    subscriptionValidationFrequency = frequency;
  }
  
  /**
   * A frequency of zero means it was never configured, so validation is skipped. Otherwise it
   * compares the elapsed time with the frequency. Example: with a frequency of 86,400,000 ms (one
   * day) and a validation time of 0 from fresh preferences, it returns true.
   */
  public boolean subscriptionNeedsValidation()
  {
    if (subscriptionValidationFrequency == 0)
    {
      LogWrapper.w(TAG,"subscriptionNeedsValidation: frequency is not set, returning false");
      return false;
    }
    
    long now = new Date().getTime();
    LogWrapper.d(TAG,"subscriptionNeedsValidation: " + now + " - " + subscriptionValidationTime + " >" + subscriptionValidationFrequency);
    return (now - subscriptionValidationTime > subscriptionValidationFrequency);
  }
  
  /**
   * Changes memory only; the time reaches storage on the next savePrefs.
   */
  public void resetSubscriptionValidationTime()
  {
    subscriptionValidationTime = new Date().getTime();
    LogWrapper.d(TAG,"resetSubscriptionValidationTime: " + subscriptionValidationTime);
  }
  

  public String getAmazonUserId()
  {
    return amazonUserId;
  }
  
  public void setAmazonUserId(String amazonUserId)
  {
    this.amazonUserId = amazonUserId;
  }
  
  /**
   * Returns false before onCreate has set appContext, or when the licensing resource equals the
   * first string checked. Otherwise it returns true only if the marketplace resource matches the
   * second string, ignoring case.
   */
  public static boolean isAmazonApp()
  {
    if (appContext == null)
    {
      return false;
    }
    else if (appContext.getString(R.string.licensing).equalsIgnoreCase("google"))
    {
      return false;
    }
    else {
      String marketPlace = appContext.getString(R.string.marketplace);
      return marketPlace != null && marketPlace.equalsIgnoreCase("amazon"); 
    }
  }
  
  /**
   * For each document, copies its authorized flag to the first live DocumentDetails with the same
   * URL, compared exactly and case-sensitively. Documents without registered details are skipped.
   */
  public void updateAuthorizedInDocumentDetails(List<DocumentMetadata> documents)
  {
    if (documents == null || documentDetailsRefs == null)
    {
      return;
    }
    for (DocumentMetadata docMeta : documents)
    {
      for (WeakReference<DocumentDetails> weakRef : documentDetailsRefs)
      {
        if (weakRef.get() != null)
        {
          DocumentDetails existing = weakRef.get();
          if (existing.getUrl().equals(docMeta.getUrl()))
          {
            existing.setAuthorized(docMeta.isAuthorized());
            break;
          }
        }
      }
    }    
  }
  
  /**
   * Registers details weakly, without duplicates by exact URL among live entries. A new entry
   * whose URL is already present is dropped and the existing object stays.
   */
  public void addDocumentDetails(DocumentDetails newEntry)
  {
    if (newEntry == null)
    {
      return;
    }
    if (documentDetailsRefs == null)
    {
      documentDetailsRefs = new ArrayList<>();
    }
    LogWrapper.d(TAG,"addDocumentDetails adding " + newEntry.getUrl());
    for (WeakReference<DocumentDetails> weakRef : documentDetailsRefs)
    {
      if (weakRef.get() != null)
      {
        DocumentDetails existing = weakRef.get();
        if (existing.getUrl().equals(newEntry.getUrl()))
        {
          return;
        }
      }
    }
    WeakReference<DocumentDetails> weakRef = new WeakReference<>(newEntry);
    documentDetailsRefs.add(weakRef);
  }
  
  /**
   * Looks up details by document id. When nothing has been registered yet, it returns null before
   * the instanceof check, even when the argument already is a DocumentDetails.
   */
  public DocumentDetails getDocumentDetails(DocumentMetadata metadata)
  {
    if (documentDetailsRefs == null)
    {
      return null;
    }
    if (metadata instanceof DocumentDetails)
    {
      return (DocumentDetails) metadata;
    }
    for (WeakReference<DocumentDetails> weakRef : documentDetailsRefs)
    {
      if (weakRef.get() != null)
      {
        DocumentDetails existing = weakRef.get();
        if (existing.getDocumentId() == metadata.getDocumentId())
        {
          return existing;
        }
      }
    }
    return null;
  }
  
  /**
   * Matches URLs among live entries ignoring case, unlike addDocumentDetails, which compares
   * exactly. A null URL returns null.
   */
  public DocumentDetails getDocumentDetails(String url)
  {
    if (url == null)
    {
      return null;
    }
    if (documentDetailsRefs == null)
    {
      documentDetailsRefs = new ArrayList<>();
    }
    for (WeakReference<DocumentDetails> weakRef : documentDetailsRefs)
    {
      if (weakRef.get() != null)
      {
        DocumentDetails existing = weakRef.get();
        if (existing.getUrl().equalsIgnoreCase(url))
        {
          return existing;
        }
      }
    }
    return null;
  }

  public DocumentMetadata getDocumentMetadata(String url)
  {
    // detect and repair URLs that begin with the app's URL scheme
    if (url != null && collection != null)
    {
      // remove the trailing slash if on
      if (url.endsWith("/")) {
        url = url.substring(0, url.length() - 1);
      }
      
      if (url.contains(appUrlPrefix))
      {
        // Everything up to and including the prefix is removed, so any text before the scheme is
        // discarded too.
        url = "/" + url.substring(url.indexOf(appUrlPrefix) + appUrlPrefix.length(), url.length());
      }
      List<DocumentMetadata> docs = collection.getDocuments();
      for (DocumentMetadata doc : docs)
      {
        String docUrl = doc.getUrl();
        
        if (docUrl.endsWith("/")) {
          docUrl = docUrl.substring(0, docUrl.length() - 1);
        }
        
        if (docUrl.equalsIgnoreCase(url)) 
        {
          return doc;
        }
      }
    }
    return null;
  }

  public int getScrollPosition() {
    return scrollPosition;
  }

  public void setScrollPosition(int scrollPosition) {
    this.scrollPosition = scrollPosition;
  }

  public boolean isLoginStateChange() {
    return loginStateChange;
  }

  public void setLoginStateChange(boolean loginStateChange) {
    this.loginStateChange = loginStateChange;
  }

  public LorsaviaActivity getRequestingAuthorizationActivity() {
    return requestingAuthorizationActivity;
  }
  
  public void setRequestingAuthorizationActivity(LorsaviaActivity requestingAuthorizationActivity) {
    this.requestingAuthorizationActivity = requestingAuthorizationActivity;
  }
  
  public DocumentMetadata getGoBackToDocument()
  {
    return this.goBackToDocument;
  }

  public void setGoBackToDocument(DocumentMetadata goBackToDocument)
  {
    this.goBackToDocument = goBackToDocument;
  }
    
  public int getGoBackToPage()
  {
    return this.goBackToPage;
  }

  public void setGoBackToPage(int goBackToPage)
  {
    this.goBackToPage = goBackToPage;
  }
  
  /**
   * Saves all preferences after each addition. Adding an id that is already present leaves the set
   * unchanged but still saves.
   */
  public void addDownloadedDocumentId(int documentId) {    
    if (downloadedDocIds == null)
    {
      downloadedDocIds = new HashSet<>();
    }
    downloadedDocIds.add(documentId);
    savePrefs();
  }

  public boolean isDocumentDownloaded(int documentId) {    
    return downloadedDocIds != null && downloadedDocIds.contains(documentId);
  }

  /**
   * Reads the currentDocument field directly, so no default document is picked and a current
   * document must already be set. Its id is recorded and saved at once.
   */
  public void setCurrentDocumentViewed() {
    if (viewedDocIds == null)
    {
      viewedDocIds = new HashSet<>();
    }
    viewedDocIds.add(currentDocument.getDocumentId());
    savePrefs();
  }

  public boolean isCurrentDocumentViewed() {
    return viewedDocIds != null && viewedDocIds.contains(currentDocument.getDocumentId());
  }
  
  public boolean isSearchRequested()
  {
    LogWrapper.d(TAG,"isSearchRequested: " + searchRequested);
    return searchRequested;
  }
  
  public void setSearchRequested(boolean searchRequestedParam)
  {
    LogWrapper.d(TAG,"setSearchRequested: " + searchRequestedParam);
    this.searchRequested = searchRequestedParam;
  }
  
  private boolean purchaseStateChange = false;
  public boolean isPurchaseStateChange() {
    return purchaseStateChange;
  }

  public void setPurchaseStateChange(boolean purchaseStateChange) {
    this.purchaseStateChange = purchaseStateChange;
  }

  public boolean isGoogleRestoreRequested()
  {
    return googleRestoreRequested;
  }
  
  public void setGoogleRestoreRequested(boolean googleRestoreRequested)
  {
    this.googleRestoreRequested = googleRestoreRequested;
  }
  
  public static boolean isTablet() {
    return tablet;
  }
  
  public String getLorsaviaAppScheme() {
    return collection != null ? "lorsavia" + collection.getCollection().replace("_", "") + "://" : "";
  }
  
  
  
  /**
   * Copies only the two keys the map version reads; other bundle entries are not passed on.
   */
  public void sendNotification(Bundle pushMessage) {
    Map<String, String> payload = new HashMap<>();
    payload.put("default", pushMessage.getString("default"));
    payload.put("custom_push_url", pushMessage.getString("custom_push_url"));
    sendNotification(payload);
  }
  /**
   * Given a map containing the notification payload, show the notification to the user
   * 
   * @param pushMessage
   */
  @SuppressWarnings("deprecation")
  public void sendNotification(Map<String,String> pushMessage) {
    
    // The default message resource is used only when the payload has no "default" text.
    String notificationText = getString(R.string.new_issue_default_message);
    String customMessage = pushMessage.get("default");
    if (customMessage != null)
    {
      notificationText = customMessage;
    }
    
    String customPushUrl = pushMessage.get("custom_push_url");
        
    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The cast works because getAppContext returns the application context, which is this
    // Application instance.
    LorsaviaApplication lorsaviaApplication = (LorsaviaApplication) LorsaviaApplication.getAppContext();
    
    CollectionMetadata collection = lorsaviaApplication.getCollection();
    String headline = "";
    if (collection != null) {
      headline = collection.getTitle();
    } 
    
    Intent notificationIntent = lorsaviaApplication.getIntentForNotification(customPushUrl);
    // The text travels as an extra so the screen that opens can show it;
    // getAndClearNotificationMsg reads it and blanks it.
    notificationIntent.putExtra(NOTIFICATION_MESSAGE, notificationText);
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Request code 0 with FLAG_UPDATE_CURRENT means a later notification replaces the extras of
    // the earlier pending intent. The fixed NOTIFICATION_ID below replaces the earlier
    // notification itself, so only one is shown at a time.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.push_icon)
        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.icon))
        .setContentTitle(headline)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
        .setContentText(notificationText)
        .setAutoCancel(true);
    
    // From Android 8 a channel is required, and getNotificationChannel creates it on first use.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setChannelId(getNotificationChannel().getId());
    }
    builder.setContentIntent(pendingIntent);
    mNotifyMgr.notify(NOTIFICATION_ID, builder.build());
  }
  
  /**
   * Creates the intent to start for a custom push URL. If the input pushUrl is null
   * or does not resolve to a screen, an intent is generated that opens the app
   * using the default experience.
   * @param pushUrl
   * @return Intent
   */
  public Intent getIntentForNotification(String pushUrl) {
    // A resolved intent gets flags that bring an existing instance of the target screen to the top
    // instead of stacking a new one. The fallback is the launcher intent for the splash screen,
    // used for a null URL or for any URL that getIntentForUrl cannot resolve.
    Intent notificationIntent = null;
    if (pushUrl != null) {
      notificationIntent = getIntentForUrl(pushUrl);
    } 
    
    if (notificationIntent != null) {
      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    } else {
      notificationIntent = new Intent(appContext, SplashActivity.class);
      notificationIntent.setAction(Intent.ACTION_MAIN);
      notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    return notificationIntent;
  }
  
  /**
   * Chooses the screen from query parameters in priority order. articleid opens that article. A
   * non-replica issue with articles and neither pg nor folio opens the article list. pg opens the
   * replica at that page, folio opens the replica at that folio, and otherwise the replica opens
   * with page -1. Example: ?pg=5 sets currentPage to 5. If parsing the parameters throws, all
   * three values stay null and the later branches decide.
   */
  private Intent buildIntentForDocument(String url, LorsaviaActivity lorsaviaActivity, DocumentMetadata documentMetadata) {
    Intent intent = null;
    String articleId = null;
    String page = null;
    String folio = null;
    try {
      Map<String,List<String>> parameters = lorsaviaActivity.getUrlParameters(url, true);
      if (parameters.containsKey("articleid")) {
        articleId = parameters.get("articleid").get(0);
      }
      if (parameters.containsKey("pg")) {
        page = parameters.get("pg").get(0);
      }
      if (parameters.containsKey("folio")) {
        folio = parameters.get("folio").get(0);
      }
    } 
    catch (Exception e) {
      e.printStackTrace();
    }
    
    if (documentMetadata != null) {
      // Stored before the branch so that the current document matches the intent that is returned.
      setCurrentDocument(documentMetadata);
    }
    
    if (articleId != null) {
      // articleId overrides the page
      intent = lorsaviaActivity.getArticleActivityIntent(articleId, false, articleIds, null);
    } 
    else if (documentMetadata.isNonReplica() && documentMetadata.isHasArticles() && page == null && folio == null) { 
      setCurrentPage(-1);
      intent = lorsaviaActivity.getArticleListIntent(documentMetadata);      
    } 
    else if (page != null) {      
      // pg must be a decimal integer for Integer.parseInt.
      setCurrentPage(Integer.parseInt(page));
      intent = lorsaviaActivity.getReplicaActivityIntent(documentMetadata);
    } 
    else if (folio != null) {      
      setCurrentFolio(folio);
      intent = lorsaviaActivity.getReplicaActivityIntent(documentMetadata);
    } 
    else {      
      setCurrentPage(-1);
      intent = lorsaviaActivity.getReplicaActivityIntent(documentMetadata);
    }
    return intent;
  }
  
  /**
   * Maps a scheme URL to an intent. A URL starting with library opens the library. external/
   * followed by a URL stores that URL for the browser screen and opens it. Any other path is
   * looked up as a document. Returns null when the document is unknown or not accessible, or when
   * there is no tab activity, and getIntentForNotification then falls back to the splash screen.
   */
  public Intent getIntentForUrl(String str) {
    Intent notificationIntent = null; 
    Context context = getApplicationContext();
    
    // The URL (all but an external target) is lowercased before matching, so query values passed on to
    // buildIntentForDocument are lowercase too. The scheme is removed by length alone, which
    // assumes the string begins with getLorsaviaAppScheme().
    //remove the scheme
    str = str.substring(getLorsaviaAppScheme().length());
    // the external URL keeps its case
    String externalStr = str;
    str = str.toLowerCase();
    
    if (str.startsWith("http//")) {
      str = "http://" + str.substring("http//".length());
    }
    
    if (str.startsWith("library")) {
      notificationIntent = new Intent(context, LibraryActivity.class);
    } 
    else if (str.startsWith("external/")) {
      // Taken from the copy that was not lowercased, so the browser receives the URL in its
      // original case.
      String url = externalStr.substring("external/".length());
      setBrowserUrl(url);
      notificationIntent = new Intent(context, BrowserActivity.class);
    }
    else {
      String path = str;
      if (!str.startsWith("/")) {
        path = "/" + str;
      }
      // The query is cut off only for the lookup; the full string with its query still goes to
      // buildIntentForDocument for parameter parsing. Example: issues/3?pg=5 is looked up as
      // /issues/3, and its parameters come from issues/3?pg=5.
      String cleanStr = path;
      if (path.indexOf('?') > 0) {
        cleanStr = path.substring(0, path.indexOf('?'));
      }     
      
      DocumentMetadata dmeta = getDocumentMetadata(cleanStr);
      if (dmeta != null && AuthenticationHelper.canAccessDocument(dmeta)) {
        
        //need to call the tabactivity's current activity if we get to this point
        if (this.getTabActivity() != null) {
          // The tab's current activity builds the intents for the document screens.
          LorsaviaActivity currentTab = (LorsaviaActivity) this.getTabActivity().getCurrentActivity();
          notificationIntent = buildIntentForDocument(str, currentTab, dmeta);
        }
      }
    }
    return notificationIntent;
  }
  
  
  /**
   * Reads the token from resources on each call and asks MixpanelAPI.getInstance for the instance
   * that matches this context and token.
   */
  public static MixpanelAPI getMixpanel() {
    Context context = getAppContext();
    String mixpanelToken = context.getString(R.string.mixpanelToken);
    LogWrapper.d(TAG, "Mixpanel Token " + mixpanelToken);
    return MixpanelAPI.getInstance(context, mixpanelToken);
  }
  
  public static String getPublicationName()
  {
    String publicationName = getAppContext().getString(R.string.publicationName);
    LogWrapper.d(TAG, "publicationName :" + publicationName);
    return publicationName;
  }

  /**
   * Every call counts as activity. The elapsed time is measured against the previous last-active
   * time, then last-active is set to now. Example with a 30-minute timeout: last active 31 minutes
   * ago gives 1,860,000 > 1,800,000, so a new id is made, the session count and seen titles are
   * reset, and preferences are saved.
   */
  public String getSession()
  {
    long now = new Date().getTime();
    long timeSinceActive = now - getSessionLastActive();
    
    // Synchronized so two callers cannot both create a new id; the elapsed time is computed before
    // the lock.
    synchronized (this) {
      //create a new session id when the current one expires or we do not have one
      if (session == null || timeSinceActive > sessionMaxInactive) {
        session = new Date().getTime() + "-" + StringUtils.generateRandomString(8);
        sessionCount = 0; //session needs to be reset when we get a new session
        sessionShortTitles = new ArrayList<>();
        savePrefs();
      }
    }
    
    setSessionLastActive(new Date().getTime());

    return session;
  }

  /**
   * Calls getSession, which may start a new session and always records activity. Returns true when
   * the URL does not contain sessionId= followed by the current id, for example after the session
   * has expired.
   */
  public boolean isWebViewReloadNeeded(String url)
  {
    if (url == null) {
      return false;
    }
    if(url.indexOf("sessionId=" + getSession()) < 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Pre-increments, so the first call after a new session returns 1.
   */
  public int getIncrementedSessionCount()
  {
    return ++sessionCount;
  }
  
  public int getSessionCount()
  {
    return sessionCount;
  }
  
  /**
   * Return whether the current session contains viewed the currently selected issue. If this is the first
   * viewing, the indicated short title is added to the list.
   * 
   * @param updateList update our internal list
   * @return whether we have seen this short title before in the current session
   */
  public boolean sessionContainsCurrentIssue(boolean updateList)
  {
    // Calling getCurrentDocument here may pick a default document as a side effect.
    if (getCurrentDocument() == null || getCurrentDocument().getShortTitle() == null)
    {
      return false;
    }
    String shortTitle = getCurrentDocument().getShortTitle();
    if (sessionShortTitles == null)
    {
      sessionShortTitles = new ArrayList<>();
    }
    
    if (sessionShortTitles.contains(shortTitle))
    {
      return true;
    }
    else
    {
      if (updateList)
      {
        this.sessionShortTitles.add(shortTitle);
      }
      return false;
    }
  }
  
  public void setSession(String session)
  {
    this.session = session;
  }
  
  public void setFirstSession(String firstSession)
  {
    this.firstSession = firstSession;
  }
  
  /**
   * True when there is no session, when no first session has been stored, or while the current
   * session is still the first one saved.
   */
  public boolean isFirstTimeUser() {
    return session == null || firstSession == null || session.equals(firstSession);
  }
  
  public void setSessionLastActive (Long lastActive) {
    this.sessionLastActive = lastActive;
  }
  
  public Long getSessionLastActive()
  {
    return sessionLastActive;
  }
  
  /**
   * Blanks the extra on the intent itself, so a second read returns an empty string instead of the
   * message. Returns null when the intent or its extras are missing.
   */
  public String getAndClearNotificationMsg(Intent intent) {
    String notificationMsg = null;
    
    if (intent != null && intent.getExtras() != null) {
      notificationMsg = intent.getExtras().getString(NOTIFICATION_MESSAGE);
      intent.putExtra(NOTIFICATION_MESSAGE, "");  
    } 
    return notificationMsg;
  }
  
  public String[] getArticleIds() {
    return articleIds;
  }

  public void setArticleIds(String[] articleIds) {
    this.articleIds = articleIds;
  }

  /**
   * MultiDex is installed right after the base context is attached, which happens before onCreate
   * runs.
   */
  @Override
  protected void attachBaseContext(Context base) {
  super.attachBaseContext(base);
    MultiDex.install(base); 
 }
  
  public List<DocumentMetadata> getAllDocuments() {
    return allDocuments;
  }

  /**
   * The stored list is replaced only when none is stored yet or the new list is strictly larger.
   * Example: with 10 documents stored, a new list of 8 or of 10 is ignored. A null list never
   * replaces a stored one.
   */
  public void setAllDocuments(List<DocumentMetadata> allDocuments) {
    
    if (this.allDocuments == null || allDocuments != null && allDocuments.size() > this.allDocuments.size()) {
      this.allDocuments = allDocuments;  
    }
  }
  
  
  private boolean uaeLoginAttempt = false;
  
  public void setUaeLoginAttempt(boolean isUaeLoginAttempt) {
    this.uaeLoginAttempt = isUaeLoginAttempt;
  }
  
  public boolean isUaeLoginAttempt() {
    return uaeLoginAttempt;
  }
  
  /**
   * Returns null below Android 8. Otherwise it creates the channel on the first call and caches
   * it.
   */
  @RequiresApi(api = Build.VERSION_CODES.O)
  public NotificationChannel getNotificationChannel() {
    
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return null;
    }
    
    if (notificationChannel == null) {
      createNotificationChannel();
    }
    
    return notificationChannel;
  }
  
  @RequiresApi(api = Build.VERSION_CODES.O)
  private void createNotificationChannel() {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel uses default importance, and its id, name and description come from string
      // resources.
      int importance = NotificationManager.IMPORTANCE_DEFAULT;

      String channelId = getString(R.string.channelId);
      CharSequence name = getString(R.string.channelName);
      String description = getString(R.string.channelDescription);

      NotificationChannel channel = new NotificationChannel(channelId, name, importance);
      channel.setDescription(description);

      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
      // Cached so that later notifications reuse this channel and its id.
      notificationChannel = channel;
    }
  }
}
