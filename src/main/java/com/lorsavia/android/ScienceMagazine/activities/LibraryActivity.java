/*
 * Shows the magazine's issue library, either as a native grid of issue tiles or as an HTML5 store
 * page in a WebView, and drives sign-in and in-app purchases for Amazon and Google Play builds.
 * Once the bound service connects, the activity queues the collection request and, when in-app
 * purchases apply, the product list request; the results come back through
 * didFinishServiceOperation or didFailServiceOperation, keyed by operation id. A received
 * collection is copied into the application object, and its store URL decides between the grid and
 * the store page, with gridView left null while the store is showing. onPause saves the scroll
 * position and cancels pending requests, and onResume requests missing data again and refreshes
 * whichever view is active. The public update*Button methods set a tile's buttons from a
 * document's authorization and from the available products.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.messaging.development.ADMManifest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.adapters.IssueAdapter;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.ecommerce.AmazonPurchaseObserver;
import com.lorsavia.android.ScienceMagazine.ecommerce.PurchaseHelper;
import com.lorsavia.android.ScienceMagazine.notification.adm.AdmHelper;
import com.lorsavia.android.ScienceMagazine.notification.fcm.FirebaseInstanceIdServiceImpl;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSMessagesOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSSubscriberOperation;
import com.lorsavia.android.ScienceMagazine.util.BrowserWebChromeClient;
import com.lorsavia.android.ScienceMagazine.util.CachingWebViewClient;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.StringUtils;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.android.ScienceMagazine.widgets.AdvertisementView;
import com.lorsavia.android.ScienceMagazine.widgets.ImageGallery;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductData;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.MessageMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

public class LibraryActivity extends LorsaviaActivity implements ServiceDelegate, ImageGallery.ImageGalleryDelegate
{
	private static final String logTag = "LibraryActivity";
	/**
	 * Null while the store WebView is the active layout; loadStore clears it, and other methods
	 * test it to decide whether to refresh the grid or push data into the page.
	 */
	private GridView gridView;
	/**
	 * The current root layout, replaced through switchRootLayout when switching between the
	 * library, offline and store layouts.
	 */
	private View rootView;
	private DisplayMetrics displayMetrics;
	/**
	 * One fifth of the screen width in pixels, for example 1080 px wide gives (int)(1080 * 0.2) =
	 * 216.
	 */
	private int itemWidth;
	/**
	 * Null means no collection has been received yet, which makes serviceConnected and onResume
	 * request it.
	 */
	private CollectionMetadata collection;
	private CachingWebViewClient webViewClient;
	/**
	 * The store URL last loaded, compared in loadStore to choose between pushing the collection
	 * into the page and reloading it.
	 */
	private String lastStoreUrl;
	private final PurchaseHelper purchaseHelper = PurchaseHelper.getInstance();
	/**
	 * Assigned in every Amazon build, even when ADM is unavailable, because the collection handler
	 * reads its registration id.
	 */
	private AdmHelper admHelper;
	
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);
		rootView = findViewById(R.id.library_root_layout);
		// The root view of the library layout is the GridView itself, so the same view is kept
		// under both fields.
		gridView = (GridView)rootView;

		displayMetrics = getResources().getDisplayMetrics();
		itemWidth = (int)(displayMetrics.widthPixels * 0.2);
		
		// Binding leads to serviceConnected, which starts the first requests.
		doBindService();
		
		// this code is only active for Amazon Apps
		if (LorsaviaApplication.isAmazonApp())
		{
			Log.i(logTag, "This is a Amazon App - Instantiating adm.");
			admHelper = AdmHelper.getInstance();
		
			// check adm available, check/start setup
			if (admHelper.checkAdmAvailable())
			{
				Log.i(logTag, "adm available - checking manifest and starting setup.");
				// The manifest is checked before setup, and only when ADM reports that it is
				// available.
				ADMManifest.checkManifestAuthoredProperly(this);
				admHelper.setup(this);	
			}
			else
			{
				Log.i(logTag, "ADM not available.");
			}
		}
	}

	// -----------------------------------------------------------------------
	// public methods
	// -----------------------------------------------------------------------

	@Override
	public void serviceConnected()
	{
		if (lorsaviaService != null)
		{
			// request the collection if necessary
			if (collection == null)
			{
				requestCollection();
			}
		}
		
		// request the product list if in-app purchases are supported
		if (AuthenticationHelper.hasInAppPurchaseAuthentication(collection, true))
		{
			// The response is handled in didFinishServiceOperation under the case marked as the
			// in-app product list.
			purchaseHelper.requestProductList(lorsaviaService, this, getBaseContext());
			purchaseHelper.setBaseDelegate(this);
			if (LorsaviaApplication.isAmazonApp() && amazonObserver != null)
			{
				// The observer may have been built in onStart with a service reference taken
				// before the binding existed, so it is handed the connected one here.
				amazonObserver.setLorsaviaService(lorsaviaService);
			}
			else
			{
				// initialize google play helper
				purchaseHelper.getGooglePlayHelper();
			}
		}
		// The loading indicator stays on until a finish or fail callback resets it.
		setLoading(true);
	}
	
	private void requestCollection()
	{
		WSCollectionOperation wsColOp = WSCollectionOperation.createCollectionOperation(getBaseContext(), lorsaviaService, this);
		// The collection goes to the front so it runs before anything already queued, while the
		// messages request is appended behind it and only when the app wants a message dialog.
		lorsaviaService.addOperationToFrontOfQueue(wsColOp, this);
		if (getLorsaviaApp().shouldDisplayMessageDialog())
		{
			WSMessagesOperation wsMsgOp = WSMessagesOperation.createMessagesOperation(getBaseContext(), lorsaviaService, this);
			lorsaviaService.addOperationToQueue(wsMsgOp, this);
		}
	}

	@Override
	public void didFailServiceOperation(WSBase data, int operationId)
	{
		String message = data.getMessage();
		LogWrapper.e(logTag, message + " : " + operationId);
		
		switch (operationId)
		{
			case ServiceOperation.COLLECTION_ID:
				// check for cached data
				WSCollectionOperation wsOperation = WSCollectionOperation.createCollectionOperation(getBaseContext(), lorsaviaService, this);
				// A collection read from the cache is routed through the normal success path with
				// the same operation id, and the early return leaves setLoading to that path.
				final CollectionMetadata cmd = wsOperation.getDataFromCache();
				
				if (cmd != null)
				{
					didFinishServiceOperation(cmd, operationId);
					return;
				}
				else if (isOffline())
				{
					// switch to offline home menu
					rootView = switchRootLayout(rootView, R.layout.offline);
					// With no cache and no connection, the offline layout is shown, and the
					// listener restores the library grid and requests the collection again once
					// the connection returns.
					final LorsaviaTabActivity tabActivity = getLorsaviaApp().getTabActivity();
					tabActivity.switchToOffline();
					
					registerConnectivityReceiver(new ConnectivityListener()
					{
						@Override
						public void onOnline()
						{
							rootView = switchRootLayout(rootView, R.layout.library);
							gridView = (GridView)rootView;
							setLoading(true);
							requestCollection();
							tabActivity.switchToOnline();
						}
						
						@Override
						public void onOffline()
						{
							tabActivity.switchToOffline();
						}
					});
				}
				break;
				
			default:
				break;
		}
		// Reached for every failure except a collection that was served from the cache.
		setLoading(false);
	}

	@Override
	public void didFinishServiceOperation(WSBase data, int operationId)
	{
		// Only the purchase case keeps the indicator on, because it starts another collection
		// request.
		boolean loading = false;
		if (data != null)
		{
			switch (operationId)
			{
				case ServiceOperation.SUBSCRIBER_ID:
				{
					handleSubscriberResponse(data);
					break;
				}
				
				case ServiceOperation.MESSAGES_ID:
				{
					LogWrapper.d(logTag, "received messages");
					if (data instanceof MessageMetadata)
					{
						List<MessageData> messages = ((MessageMetadata)data).getMessages();
						LorsaviaApplication lorsaviaApp = getLorsaviaApp();
						// Stops at the first message whose stored display count is below its
						// allowed views; for example, a message allowed 3 views that has been
						// counted twice is stored and counted a third time, and after that it is
						// skipped.
						for (MessageData md : messages)
						{
							int md_views = md.getNumberViews();
							int md_id = md.getMessageId();
							int counted_views = lorsaviaApp.getMessageDisplayCount(md_id);
							if (counted_views < md_views)
							{
								// found a message to be shown that has not been shown enough times
								if (lorsaviaApp.getMessageData() == null)
								{
									lorsaviaApp.setMessageData(md);
									lorsaviaApp.incrementMessageDisplayCount(md_id);
								}
								showDialog(MESSAGE_DIALOG_ID);
								break;
							}
						}
					}
					break;
				}

				case ServiceOperation.COLLECTION_ID:
					if (data instanceof CollectionMetadata)
					{
						// A payload of another type leaves the previously held collection in
						// place.
						collection = (CollectionMetadata)data;
					}

					if (collection != null)
					{
						showIssues();
					}
					
					if (LorsaviaApplication.isAmazonApp())
					{
						// check if observer and productlist are available, then
						// request info from Amazon
						if (amazonObserver != null && purchaseHelper.hasProductList())
						{
							amazonObserver.initiatePurchaseUpdate();
						}
	
						// send the ADM registration id to the backend if we have one
						String registrationId = admHelper.getRegistrationId();
						// The ADM registration id is sent only when it is non-empty.
						if (registrationId != null && !registrationId.equals(""))
						{
							admHelper.sendRegistrationIdToBackend();						
						}
					}
					else // Google Play
					{
						String subscriberId = getLorsaviaApp().getSubscriberId();
						if (subscriberId != null) // if we are signed in
						{
							// request restore
							if (purchaseHelper.hasProductList())
							{
								// The restore flag is set in onResume when the subscription needs
								// validation and is cleared right after, so each flag gives at
								// most one restore, and only for a signed-in user once the product
								// list is present.
								if (getLorsaviaApp().isGoogleRestoreRequested())
								{
									LogWrapper.d(logTag, "restore products");
									purchaseHelper.restoreGoogleProducts(this);
									getLorsaviaApp().setGoogleRestoreRequested(false);
								}
							}
							
							// Registers the Firebase token with the server for signed-in
							// subscribers on each collection load.
							FirebaseInstanceIdServiceImpl.sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken(), this);
						}
					}
				break;
					
				case 11: // in-app product list
					if (data instanceof InAppProductsMetadata)
					{
						purchaseHelper.setProductMetadata((InAppProductsMetadata)data);
						purchaseHelper.setProductList(((InAppProductsMetadata)data).getDocumentData());
						// The delegate is set again with the stored list, so later purchase
						// callbacks reach this activity.
						purchaseHelper.setBaseDelegate(this);

						if (gridView != null)
						{
							updateGridView();
						}
						else if (webView != null && webViewClient != null)
						{
							// On the store page, the product list is passed to the page as the
							// object named WSInAppProductList.
							webViewClient.sendObject("WSInAppProductList", data, webView);
						}
						
						// on Amazon with observer and collection available
						// initiate amazon purchase update
						if (LorsaviaApplication.isAmazonApp() && amazonObserver != null && collection != null)
						{
							amazonObserver.initiatePurchaseUpdate();
						}
						else
						{
							// productlist fetched -> request googleplay inventory
							LogWrapper.d(logTag, "fetched productlist - now refreshing inventory");
							// Runs in Google Play builds and also in Amazon builds when the
							// observer or the collection is missing, and only if a Google Play
							// helper exists.
							if (purchaseHelper.getGooglePlayHelper() != null)
							{
								purchaseHelper.initiateGooglePlayInventory(this);
							}
						}
					}
					else
					{
						LogWrapper.e(logTag, "Payload is not InAppProductsMetadata!");
					}
					break;
					
				case 12: // in-app purchase
					if (data instanceof SubscriberMetadata)
					{
						SubscriberMetadata wsPurchaseData = (SubscriberMetadata)data;
						String text = "Got call for purchase_id " + wsPurchaseData.getStatus() + wsPurchaseData.getMessage();
						LogWrapper.d(logTag, text);
					}
					else
					{
						LogWrapper.e(logTag, "Payload is not SubscriberMetadata!");
					}
					loading = true;
					// The collection is reloaded after a purchase so the tiles or the store
					// reflect the new access.
					requestCollection();
					break;
					
				case ServiceOperation.DOCUMENT_ID:
					if (data instanceof DocumentDetails)
					{
						DocumentDetails documentInfo = (DocumentDetails)data;
						((LorsaviaApplication)getApplicationContext()).addDocumentDetails(documentInfo);
						// the tiles show their buttons once the details are known
						if (gridView != null)
						{
							updateGridView();
						}
						// Unlike the product list case, this is not an else branch, so both the
						// grid and the page can be refreshed.
						if (webView != null && webViewClient != null)
						{
							webViewClient.sendObject("WSDocument", data, webView);
						}
					}
					break;
			}
		}
			
		setLoading(loading);
	}

	private void handleSubscriberResponse(WSBase data)
	{
		if (data instanceof SubscriberMetadata)
		{
			SubscriberMetadata metadata = (SubscriberMetadata)data;
			String status = metadata.getStatus();
			// On failure, a message that contains deviceLimitReached shows the device limit
			// dialog, a response with no existing subscriber counts as wrong credentials, and
			// anything else shows the generic error.
			if (! status.equals("success"))
			{
				String msg = metadata.getMessage();

				// when login did not succeed it could be invalid credentials OR device limit reached
				// if msg contains 'deviceLimitReached' we show the corresponding popup, otherwise
				// we show the login failed or error popup
				if (msg.contains("deviceLimitReached"))
				{
					// configurable popup too many devices
					showDeviceLimitDialog();
				}
				else if (! metadata.foundExistingSubscriber())
				{
					showLoginFailed();
				}
				else
				{
					showErrorDialog();					
				}
			}
			else
			{
				// After a successful login the id is stored and the collection is reloaded, so
				// access rights reflect the signed-in state; payloads of other types are ignored.
				saveSubscriberId(metadata);
				requestCollection();
			}
		}
	}
	
	public void showLoginFailed()
	{
		// Each dialog method posts its work with runOnUiThread, so it can be called from any
		// thread.
		final String emailAddress = ((LorsaviaApplication)getApplication()).getEmailAddress();
		Tracker.trackSignInAttempt(false);
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				setLoading(false);				
				String message = getString(R.string.login_failed);
				// The login_failed string is formatted with the stored e-mail address and shown as
				// HTML.
				message = String.format(message, emailAddress);
				
		        AlertDialog alert = new AlertDialog.Builder(LibraryActivity.this)
		        .setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		              	// Opens the collection's manage-account URL, or the contact-us URL with
		              	// parameters when getFirstValid does not pick the first one.
		              	String targetUrl = StringUtils.getFirstValid(getLorsaviaApp().getCollection().getManageAccountUrl(), getContactUsUrlWithParams());				
		              	openBrowser(targetUrl);
		            }
		        })
		        .setNegativeButton(R.string.close, null)
		        .setIcon(R.drawable.icon)
		        .setMessage(Html.fromHtml(message))
		        .create();
				
		        alert.show();
			}
		});
	}
	
	public void showErrorDialog()
	{
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				setLoading(false);
				String message = LibraryActivity.this.getString(R.string.login_unavailable);
		        AlertDialog alert = new AlertDialog.Builder(LibraryActivity.this)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		              	// Confirming this dialog closes the library activity.
		              	LibraryActivity.this.finish();
		            }
		        })
		        .setIcon(R.drawable.icon)
		        .setMessage(message)
		        .create();
		        alert.show();
			}
		});
	}

	public void showDeviceLimitDialog()
	{
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				setLoading(false);
				String message = LibraryActivity.this.getString(R.string.device_limit_reached);
		        AlertDialog alert = new AlertDialog.Builder(LibraryActivity.this)
		        .setPositiveButton(android.R.string.ok, null)
		        .setNegativeButton(R.string.help, new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		              	String targetUrl = StringUtils.getFirstValid(getLorsaviaApp().getCollection().getManageAccountUrl(), getContactUsUrlWithParams());				
		              	openBrowser(targetUrl);
		            }
		        })
		        .setIcon(R.drawable.icon)
		        .setMessage(Html.fromHtml(message))
		        .create();
		        alert.show();
			}
		});
	}

	public void showSuccessfulLogin()
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.login_toast,
				(ViewGroup)findViewById(R.id.login_toast_root));

		// Unlike the dialogs, this is not posted to the UI thread, so callers must already be on
		// it.
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	private void saveSubscriberId(SubscriberMetadata metadata)
	{
		LorsaviaApplication tevApp = (LorsaviaApplication)getApplication();
		// A response without a subscriber id keeps the stored one, but the preferences are saved
		// either way.
		if (metadata.getSubscriberId() != null)
		{
			tevApp.setSubscriberId(metadata.getSubscriberId());
		}
		tevApp.savePrefs();
	}

	public void showIssues()
	{
		if (collection == null) return;

		// store collection in app-level object: a reloaded one carries the new access
		getLorsaviaApp().setCollection(collection);
		
		getLorsaviaApp().setBpaAccessTimeout(collection.getBpaAccessTimeout());
		getLorsaviaApp().setSubscriptionValidationFrequency(collection.getSubscriptionValidationFrequency());

		Tracker.trackIssuesView();
		
		// The connectivity receiver is registered once; later calls find it set and keep it.
		if (connectivityReceiver == null)
		{
			// register for connectivity updates
			final LorsaviaTabActivity tabActivity = getLorsaviaApp().getTabActivity();
			registerConnectivityReceiver(new ConnectivityListener()
			{
				@Override
				public void onOnline()
				{
					setLoading(true);
					requestCollection();
					tabActivity.switchToOnline();
				}
				
				@Override
				public void onOffline()
				{
					tabActivity.switchToOffline();
				}
			});
		}
		
		String storeUrl = collection.getStoreUrl();
		// A collection with a store URL is shown as the HTML5 store, and any other collection is
		// shown as the native grid.
		if (storeUrl != null)
		{
			loadStore();
		}
		else
		{
			populateIssueGrid();
		}
	}
	
	private void populateIssueGrid()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Physical width in inches chooses the column count: 1080 px at 420 xdpi is about 2.57 in,
		// giving 2 columns, and 1600 px at 213 xdpi is about 7.5 in, giving 4.
		float inchesWidth = metrics.widthPixels/metrics.xdpi;
		int nrOfColumns;
		if (inchesWidth >= 5)
		{
			nrOfColumns = 4;
		}
		else if (inchesWidth >= 3)
		{
			nrOfColumns = 3;
		}
		else
		{
			nrOfColumns = 2;
		}
		DocumentDetails latestDetails = getLorsaviaApp().getCollection().getLatestDocumentDetails();
		IssueAdapter adapter = new IssueAdapter(collection, this, lorsaviaService, nrOfColumns, latestDetails.getCoverSize());
		// After the store page was shown gridView is null, so the library layout is inflated again
		// before the adapter is attached.
		if (gridView == null)
		{
			LogWrapper.d(logTag, "View is not ready, calling setContentView and trying again.");
			setContentView(R.layout.library);
			gridView = (GridView)findViewById(R.id.library_root_layout);
		}
		gridView.setNumColumns(nrOfColumns);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setAdapter(adapter);
		LogWrapper.d(logTag, "Scrolling to " + getLorsaviaApp().getScrollPosition());
		// Restores the position that onPause stored.
		gridView.setSelection(getLorsaviaApp().getScrollPosition());
	}
	
	private void loadStore()
	{
		// load the store using the given URL
		String url = collection.getStoreUrl();
		LorsaviaApplication tevApp = (LorsaviaApplication)getApplication();
		
		// set the document auth for documents not yet authorized
		List<DocumentMetadata> docs = collection.getDocuments();
		// Documents not yet authorized get their authorization computed locally, so the collection
		// later passed to the page carries it.
		for (DocumentMetadata document : docs)
		{
			if (! document.isAuthorized())
			{
				document.setAuthorized(AuthenticationHelper.canAccessDocument(document));
			}
		}
		
		if (tevApp.getSubscriberId() != null)
		{
			// Parameters are appended with an ampersand, which assumes the store URL already has a
			// query string; for example, a URL ending in ?x=1 with subscriber 42 gains
			// &subscriberId=42, then &version=, &platform=android and &app=true.
			url += "&subscriberId=" + tevApp.getSubscriberId();
		}
		
		if (url.indexOf("version=") < 0)
		{
			try
			{
				url += "&version=" + JSONServiceOperation.getVersion(getBaseContext());
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// If the package version cannot be read, the URL is used without the version
				// parameter.
				e.printStackTrace();
			}
		}
		
		if (url.indexOf("platform=android") < 0)
		{
			url += "&platform=android";
		}
		
		// add app indicator
		url += "&app=true";
		
		// The store layout and its clients are set up only when leaving the grid or when no
		// WebView exists yet, and gridView is cleared to mark the store as active.
		if (gridView != null || webView == null)
		{
			rootView = switchRootLayout(rootView, R.layout.store);
			gridView = null;
			webView = (WebView)findViewById(R.id.webview_store);
			webViewClient = new CachingWebViewClient(null, null, this);
			webView.setWebViewClient(webViewClient);
			webView.setWebChromeClient(new BrowserWebChromeClient(logTag));
			configureWebviewCache(webView);
		}
		
		// The same URL with no login attempt or login change pushes the collection into the loaded
		// page as WSCollection instead of reloading it.
		if (lastStoreUrl != null && lastStoreUrl.equals(url) && !tevApp.isUaeLoginAttempt() && ! tevApp.isLoginStateChange())
		{
			webViewClient.sendObject("WSCollection", collection, webView);
		}
		else
		{
			lastStoreUrl = url;
			if (tevApp.isUaeLoginAttempt())
			{
				// The suffix makes the next comparison with the plain URL fail, so the following
				// call reloads the page again.
				lastStoreUrl += "&reloadMe=true";
			}
			LogWrapper.i(logTag, "Load URL " + url);
			setLoading(true);
			// While offline, a cached copy of the page is loaded when one exists; otherwise the
			// URL is loaded normally.
			if (isOffline() && webViewClient.getCacheFile(url) != null)
			{
				webViewClient.loadFromCache(url, webView);
			}
			else
			{
				webView.loadUrl(url);
			}
		}
		webView.setVisibility(WebView.VISIBLE);
	}
	
	public void updateGridView()
	{
		// refresh view
		// will trigger getView in ListAdapter
		// will refresh the button state depending also on
		// state of info received from productlist
		gridView.invalidateViews();
	}
	
	public void updateHtml5Store()
	{
		if (webView != null && webViewClient != null)
		{
			// Sends the application's collection, which may be newer than this activity's field.
			CollectionMetadata wsColMetadata = ((LorsaviaApplication)getApplicationContext()).getCollection();
			webViewClient.sendObject("WSCollection", wsColMetadata, webView);
		}		
	}

	@Override
	protected void onDestroy()
	{
		// A fresh activity therefore requests the collection again.
		collection = null;
		View view = findViewById(R.id.library_root_layout);
		if (view != null)
		{
			view.destroyDrawingCache();
		}
		
		if (!LorsaviaApplication.isAmazonApp())
		{
			// Only Google Play builds dispose of the helper here; Amazon builds keep their
			// observer.
			purchaseHelper.disposeGooglePlayHelper();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (gridView != null)
		{
			int startIndex = gridView.getFirstVisiblePosition();
			int endIndex = gridView.getLastVisiblePosition();
			int scrollTo = 0;
			// Stores the middle visible row, for example first 4 and last 11 gives (4 + 11) / 2 =
			// 7, but stores 0 when the first row is visible, so the grid returns to the top.
			if (startIndex != 0)
			{
				scrollTo = (startIndex + endIndex) / 2;
			}
			
			LogWrapper.d(logTag, "onPause: setting scrollToPosition: (" + startIndex + "+" + endIndex + ")/2=" + scrollTo);
			getLorsaviaApp().setScrollPosition(scrollTo);
		}
		
		if (lorsaviaService != null)
		{
			// Pending requests for this delegate are cancelled, so no results are delivered for
			// this activity while it is paused.
			lorsaviaService.cancelRequests(this);
		}
	}

	/**
	 * Created once per activity, in onStart, and only in Amazon builds.
	 */
	private AmazonPurchaseObserver amazonObserver;
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// register the Amazon purchase observer
		if (LorsaviaApplication.isAmazonApp())
		{
			if (amazonObserver == null)
			{
				amazonObserver = new AmazonPurchaseObserver(this, lorsaviaService);
			}
			// The listener is registered again on every start, using the application context.
			PurchasingService.registerListener(getApplicationContext(), amazonObserver);
		}
	}
	
	@Override
	public boolean didTapImage(MotionEvent e)
	{
		LorsaviaApplication tevApp = (LorsaviaApplication)getApplicationContext();
		if (tevApp == null) return false;

		// The current page is set to -1, and then the article list opens for the document that the
		// application holds as current.
		tevApp.setCurrentPage(-1);
		DocumentMetadata doc = tevApp.getCurrentDocument();
		openArticleList(doc);
		
		return true;
	}

	// search the entire collection when online, otherwise show the offline dialog
	@Override
	public boolean onSearchRequested()
	{
		LogWrapper.d(logTag, "onSearchRequested");
		if (!isOffline())
		{
			LorsaviaApplication tevApp = (LorsaviaApplication)getApplicationContext();
			if (tevApp != null)
			{
				tevApp.setSearchEntireCollection(true);
			}
			return super.onSearchRequested();
		}
		else
		{
			showSearchOfflineDialog();
		}
		// When offline, the dialog handles the request, and returning true reports it as handled.
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Tracker.trackLibraryScreen();
		// The collection is requested only when the service is bound and no collection is held
		// yet.
		if (lorsaviaService != null && LibraryActivity.this.collection == null && isServiceBound())
		{
			// re-fetching library
			requestCollection();
		}
		
		LorsaviaApplication tevApp = getLorsaviaApp();
		DocumentMetadata document = tevApp.getCurrentDocument();
		// Details are requested whenever the current document is not already a DocumentDetails
		// object; their response then refreshes the tiles through the DOCUMENT_ID case.
		if (! (document instanceof DocumentDetails))
		{
			// request docinfo
			requestDocumentDetails(document);
		}

		if (document != null)
		{
			if (gridView != null)
			{
				updateGridView();
			}
			else
			{
				updateHtml5Store();
			}
		}

		// flag a restore if the subscription needs validation
		if (getLorsaviaApp().subscriptionNeedsValidation())
		{
			// set flag for google purchase state change
			getLorsaviaApp().setGoogleRestoreRequested(true);
			getLorsaviaApp().setPurchaseStateChange(true);
			LogWrapper.d(logTag, "Subscription needs validation -calling restore");
		}
		else
		{
			LogWrapper.d(logTag, " subscription does not need validation yet - NOT calling restore on resume");
		}

		if (getLorsaviaApp().isLoginStateChange() || getLorsaviaApp().isPurchaseStateChange())
		{
			// collection has been changed - likely login state
			if (collection != null)
			{
				// showIssues runs before the UAE flag is cleared below, so loadStore still sees it
				// and reloads the page.
				showIssues();
			}
			// Both flags are cleared even when no collection is held yet.
			tevApp.setLoginStateChange(false);
			tevApp.setPurchaseStateChange(false);
		}

		if (getLorsaviaApp().isUaeLoginAttempt())
		{
			// after an web login attempt the document might have changed authorization state
			tevApp.setUaeLoginAttempt(false);
		}

		AdvertisementView advertisement = getLorsaviaApp().getTabActivity().getAdView();
		if (advertisement != null)
		{
			advertisement.setAdLocation(Tracker.AdLocation.LIBRARY.value());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		DocumentMetadata document = getLorsaviaApp().getCurrentDocument();
		// Because && binds tighter than ||, the menu is shown when the document is non-null with
		// subscription-management authentication, or when in-app purchase authentication is true
		// for the document.
		if (document != null && AuthenticationHelper.hasSubMgmtAuthentication(document)
				|| AuthenticationHelper.hasInAppPurchaseAuthentication(document))
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.account_menu, menu);
			return true;
		}
		// Returning false shows no options menu.
		return false;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if (item.getItemId() == R.id.account)
		{
			AuthenticationHelper.openAccountActivity(this);
			return true;
		}
		
		return false;
	}

    public void updateSubscribeButton(Context context, Button button, DocumentDetails details)
	{
    	boolean showButton;
    	
    	// if authorized, hide button
    	if (AuthenticationHelper.canAccessDocument(details))
    	{
			showButton = false;
		}
		else
		{
			// user is not authorized, show button unless in-app purchase
			// authentication is used and no subscription product is available
			showButton = true;
			if (AuthenticationHelper.hasInAppPurchaseAuthentication(details)
					&& purchaseHelper.getProductId(details, "subscription") == null)
			{
				showButton = false;
			}
		}
		
    	if (showButton)
    	{
			button.setVisibility(View.VISIBLE);
			if (AuthenticationHelper.hasInAppPurchaseAuthentication(details)
					|| AuthenticationHelper.hasSubMgmtAuthentication(details))
			{
				button.setText(R.string.subscribe_button);
			}
			else // sign in now
			{
				button.setText(R.string.sign_in_button);
			}
			button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_background_blue));
		}
		else
		{
			// GONE removes the button from the layout, whereas the buy button below uses INVISIBLE
			// and keeps its space.
			button.setVisibility(View.GONE);
		}
	}

	public void updateBuyButton(Context context, Button button, DocumentDetails details)
	{
		// A tile without a buy button is skipped.
		if (button == null)
		{
			return;
		}
		// if authorized, hide button
		if (AuthenticationHelper.canAccessDocument(details))
		{
			button.setVisibility(View.INVISIBLE);
		}
		else // not authorized
		{
			// user is not authorized 
			if (AuthenticationHelper.hasInAppPurchaseAuthentication(details))
			{
				// check if single issue purchase is possible
				if (purchaseHelper.getProductId(details,
								"single_issue") != null)
				{
					button.setVisibility(View.VISIBLE);
					button.setText(R.string.buy_button_buy);
					button.setBackgroundDrawable(context.getResources()
							.getDrawable(R.drawable.button_background_blue));
				}
				else
				{
					LogWrapper.w(logTag,
							"no single issue product available for this document");
					button.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				button.setVisibility(View.INVISIBLE);
			}
		}

	}

	public void updatePreviewButton(Context context, Button button, DocumentDetails details)
	{
		// An authorized user gets a blue read button, and any other user gets a grey preview
		// button.
		if (AuthenticationHelper.canAccessDocument(details))
		{
			button.setText(R.string.buy_button_read);
			button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_background_blue));
		}
		else
		{
			// only display preview if not authorized
			button.setText(R.string.preview_button);
			button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_background_grey));				
		}
	}

	public void openInAppPurchase(DocumentMetadata documentMetadata, String productType)
	{
		((LorsaviaApplication)getApplication()).setCurrentDocument(documentMetadata);
		if (productType != null && productType.equals("single_issue"))
		{
			String productId = purchaseHelper.getProductId(getLorsaviaApp().getCurrentDocument(), "single_issue");
			if (LorsaviaApplication.isAmazonApp())
			{
				purchaseHelper.initiateAmazonPurchase(productId);
			}
			else
			{
				LogWrapper.d(logTag, "Requesting purchase for " + productType);		
				purchaseHelper.initiatePurchase(this, documentMetadata, "single_issue");
			}
		}
		else
		{
			// request purchase for subscription
			startActivity(new Intent(this, InAppPurchaseActivity.class));
			LogWrapper.i(logTag, "launched inapppurchase activity for productType " + productType);
		}
	}
	
	public void openInAppPurchase(String productId, boolean isSubscription)
	{
		String purchaseType;
		if (isSubscription)
		{
			purchaseType = "subscription";
		}
		else
		{
			purchaseType = "single_issue";
		}

		PurchaseHelper purchaseHelper = PurchaseHelper.getInstance();
		// Resolves the product id to its document through the product's document URL, then
		// delegates to the overload that takes a document and a product type.
		InAppProductData data = purchaseHelper.getProductForId(productId);
		LorsaviaApplication lorsaviaApp = (LorsaviaApplication)getApplication();
		String documentUrl = data.getDocumentUrl();
		DocumentMetadata documentMetadata = lorsaviaApp.getDocumentMetadata(documentUrl);

		openInAppPurchase(documentMetadata, purchaseType);
	}

	public void setAppDocumentFromIndex(CollectionMetadata wsCollection, int index)
	{
		List<DocumentMetadata> documents = wsCollection.getDocuments();

		// A missing document list or an index at or past the end leaves the current document
		// unchanged.
		if (documents == null || index >= documents.size()) return;
		
		DocumentMetadata doc = documents.get(index);
		if (doc != null)
		{
			// check if we have a DocumentDetails object in the list
			DocumentDetails docDetails = getLorsaviaApp().getDocumentDetails(doc);
			// Cached details are preferred, so the tile's button state can use them; the plain
			// metadata is used only when none are cached.
			if (docDetails == null)
			{
				getLorsaviaApp().setCurrentDocument(doc);
			}
			else
			{
				getLorsaviaApp().setCurrentDocument(docDetails);
			}

			getLorsaviaApp().setCurrentDocumentIndex(index);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogWrapper.d(logTag, "onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);
		super.onActivityResult(requestCode, resultCode, data);

		// for GooglePlay only
		if (!LorsaviaApplication.isAmazonApp())
		{
			// pass on the activity result to the helper for handling
			purchaseHelper.getGooglePlayHelper().handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void signIn(String emailAddress)
	{
		setLoading(true);
		if (lorsaviaService != null)
		{
			// do login
			WSSubscriberOperation wsSubOp = WSSubscriberOperation.createSubscriberOperation(this, lorsaviaService, this, emailAddress, null);
			// Placed at the front of the queue so the login runs before queued requests; the
			// response is handled by handleSubscriberResponse.
			lorsaviaService.addOperationToFrontOfQueue(wsSubOp, this);
		}
		// after the request is built: building it restores the stored preferences, e-mail included
		((LorsaviaApplication)getApplication()).setEmailAddress(emailAddress);
	}

	/**
	 * The gallery gesture callbacks require no action on the library screen.
	 */
	@Override
	public void onDrag()
	{
	}

	@Override
	public void onMatrixChange()
	{
	}

	@Override
	public void onZoomIn()
	{
	}

	@Override
	public void onZoomOut()
	{
	}
}
