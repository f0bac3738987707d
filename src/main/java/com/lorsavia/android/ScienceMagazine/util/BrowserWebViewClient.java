/*
 * Intercepts navigation in an app WebView and turns custom-scheme URLs into native actions:
 * closing the screen, recording cached documents, opening outside browsers, updating the
 * subscriber, answering page-script object and action requests, tracking ad views and clicks,
 * opening documents by app-scheme path, and sharing articles. Matching runs on a lowercased copy
 * of the URL, while the original-case URL supplies values whose case matters, such as link targets
 * and action parameters. Object requests are answered by serializing the result to JSON and firing
 * an API_OBJECT event on the page's window through a javascript: URL. Page-finished and error
 * callbacks clear the loading state of the owning activity, when one was given.
 */
package com.lorsavia.android.ScienceMagazine.util;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.activities.ArticleActivity;
import com.lorsavia.android.ScienceMagazine.activities.LibraryActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.ecommerce.PurchaseHelper;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MediaData;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class BrowserWebViewClient extends WebViewClient {

	private static final String TAG = "BrowserWebViewClient";

	/**
	 * Most prefixes are lowercase so they can be matched against the lowercased URL; this one has
	 * mixed case and is checked only against the original URL, in both its given and its
	 * lowercased form.
	 */
	private final String activeUrlPrefix = "lorsaviaActive://";
	private final String trackingUrlPrefix = "texteritytracking://";
	private final String moduleUrlPrefix = "texteritymodule://";
	/**
	 * This prefix and the ones below extend the module prefix, so they are handled inside the
	 * module branch rather than as separate schemes.
	 */
	private final String externalUrlPrefix = "texteritymodule://external/";
	private final String browserUrlPrefix = "texteritymodule://browser/";
	private final String logUrlPrefix = "texteritylog:";
	private final String requestObjectUrlPrefix = "texteritymodule://requestobject/";
	private final String requestActionUrlPrefix = "texteritymodule://requestaction/";
	private final String apiVersionUrlPrefix = "texteritymodule://apiversion/";

	/**
	 * Null when built by the first two constructors until setDocument is called; it feeds the
	 * cached-id branch, ad titles and the fallback document for sign-in and app-scheme lookups.
	 */
	private DocumentMetadata document;
	protected LorsaviaActivity activity = null;
	String[] documentKeys;
	LorsaviaApplication app;
	/**
	 * The paging values persist across collection requests, so a request that omits one reuses the
	 * last value; both start at 0, which means no trimming.
	 */
	private int firstResult;
	private int maxResults;
	/**
	 * Cleared at the start of every navigation and set only when an interstitial view is tracked
	 * without a tracking id.
	 */
	String pendingAdName = null;

	final CollectionMetadata collection;
	private final String appScheme;

	// api
	private static final String API_VERSION_VALUE = " 0.1";
	public static final String COLLECTION_OBJECT = "WSCollection";
	public static final String API_VERSION_OBJECT = "ApiVersion";
	public static final String DOCUMENT_OBJECT = "WSDocument";
	public static final String PRODUCT_OBJECT = "WSInAppProductList";
	public static final String httpWithoutColon = "http//";
	private String clientApiVersion;

	/**
	 * Reads the collection and app scheme once from the application context; both are final, so
	 * they stay fixed for this client's lifetime.
	 */
	public BrowserWebViewClient() {
		app = ((LorsaviaApplication) LorsaviaApplication.getAppContext());
		collection = app.getCollection();
		appScheme = app.getLorsaviaAppScheme();
		pendingAdName = null;
	}

	public BrowserWebViewClient(LorsaviaActivity activity) {
		this();
		this.activity = activity;
	}

	public BrowserWebViewClient(DocumentMetadata document, String[] documentKeys, LorsaviaActivity activity) {
		this();
		this.document = document;
		this.documentKeys = documentKeys;
		this.activity = activity;
	}

	private static final String SIGN_IN_ACTION = "signin";
	private static final String BUY_ACTION = "buy";

	private final String shareUrlPrefix = "texterityshare";
	
	/**
	 * Defaults to true, so a URL no custom handler claims is opened outside the WebView; when
	 * false the WebView loads it itself.
	 */
	private boolean openUrlsInBrowser = true;

	/**
	 * Returns true when the URL is handled natively and the WebView must not load it, false to let
	 * the load go on; checks run in a fixed order (log, module, tracking, app scheme, share,
	 * tapped link, email, fallback), so the first match wins.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		pendingAdName = null;
		
		// Read up front to tell a tapped link or email address apart from a navigation started by
		// script.
		WebView.HitTestResult hitTestResult = view.getHitTestResult();		
		LogWrapper.d(TAG, "shouldOverrideUrlLoading: " + url);

		// The WebView must be created with a LorsaviaActivity as its context, or this cast throws
		// ClassCastException.
		LorsaviaActivity context = (LorsaviaActivity) view.getContext();

		String urlSimple = url.toLowerCase();
		// Log URLs are written to logcat in lowercased form and consumed.
		if (urlSimple.startsWith(logUrlPrefix)) {
			Log.d(TAG, urlSimple);
			return true;
		}

		if (urlSimple.contains("/" + moduleUrlPrefix)) {
			url = url.substring(urlSimple.indexOf(moduleUrlPrefix));
			urlSimple = urlSimple.substring(urlSimple.indexOf(moduleUrlPrefix));
		}
		
		// Module URLs are always consumed, even when no sub-branch matches; the "/close" and
		// "/cached" suffix checks come first, so any module URL ending that way closes or records
		// regardless of its prefix.
		if (urlSimple.startsWith(moduleUrlPrefix)) {
			if (urlSimple.endsWith("/close")) {
				context.finish();
			} else if (urlSimple.endsWith("/cached")) {
				// Only non-replica documents are recorded as downloaded.
				if (context != null && document != null && document.isNonReplica()) {
					context.getLorsaviaApp().addDownloadedDocumentId(document.getDocumentId());
				}
			} else if (urlSimple.startsWith(browserUrlPrefix)) {
				// The remainder is parsed as a URI and handed to whatever app handles ACTION_VIEW,
				// while the external prefix goes through the activity's own openBrowser.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(browserUrlPrefix.length()))));
			} else if (urlSimple.startsWith(externalUrlPrefix)) {
				context.openBrowser(url.substring(externalUrlPrefix.length()));
			} else if (urlSimple.contains("/requestaction/updatesubscriber")) {
				// Matched with contains, so this runs before the request-action prefix test and a
				// request-action URL for updatesubscriber ends here.
				try {
					Map<String, List<String>> parameters = context.getUrlParameters(url);
					
					// Names come from the original-case URL, so only "sub_id" or "subscriberId"
					// match exactly; the first value wins.
					List<String> subIdParam = parameters.get("sub_id");
					if (subIdParam == null) {
						subIdParam = parameters.get("subscriberId");
					}
					if (subIdParam != null && subIdParam.size() > 0) {
						app.setSubscriberId(subIdParam.get(0));
						app.savePrefs();
						if (context != null) {
							context.fetchCollection();
						}
					}
					List<String> closeParam = parameters.get("close");
					boolean close = false;
					if (closeParam != null && closeParam.size() > 0) {
						// Closes only on the exact string "true"; "True" leaves the screen open.
						close = closeParam.get(0).equals("true");
					}
					if (close && context != null) {
						context.finish();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (urlSimple.startsWith(requestObjectUrlPrefix)) {
				// object request
				try {
					// The object id keeps its case from the original URL, while parameter names
					// come from the lowercased one: ".../requestobject/WSCollection?firstResult=5"
					// yields id "WSCollection" and name "firstresult".
					String urlTrimmed = url.substring(requestObjectUrlPrefix.length());
					Map<String, List<String>> parameters = context.getUrlParameters(urlSimple);
					int end = urlTrimmed.indexOf("?");
					// With no "?" the whole remainder is the id; a "?" at index 0 also keeps the
					// whole string, since end must be greater than 0.
					String objectId = end > 0 ? urlTrimmed.substring(0, end) : urlTrimmed;
					handleRequestObject(objectId, parameters, view);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (urlSimple.startsWith(requestActionUrlPrefix)) {
				// action request
				try {
					String urlTrimmed = url.substring(requestActionUrlPrefix.length());
					// Parsed from the original URL, so names such as productId and isSubscription
					// keep their case for handleRequestAction.
					Map<String, List<String>> parameters = context.getUrlParameters(url);
					int end = urlTrimmed.indexOf("?");
					String actionId = end > 0 ? urlTrimmed.substring(0, end) : urlTrimmed;
					handleRequestAction(actionId, parameters, view);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (urlSimple.startsWith(apiVersionUrlPrefix)) {
				// The version is the rest of the URL as given, and is only logged here.
				clientApiVersion = url.substring(apiVersionUrlPrefix.length());
				LogWrapper.i(TAG, "clientApiVersion: " + clientApiVersion);
			}

			return true;
		}

		else if (urlSimple.startsWith(trackingUrlPrefix)) {
			urlSimple = urlSimple.substring(trackingUrlPrefix.length());

			Map<String, List<String>> parameters = null;
			// Names are matched lowercased; the click link is read from the url as given.
			Map<String, List<String>> linkParameters = null;
			// If parsing fails both maps stay null and nothing is tracked.
			try {
				parameters = context.getUrlParameters(urlSimple);
				linkParameters = context.getUrlParameters(url);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (parameters != null) {

				// With a tracking id the value selects banner click, interstitial click,
				// interstitial view or, for anything else, banner view; without an id only an
				// interstitial view is tracked, by ad name.
				String tracking = parameters.get("tracking").get(0);
				List<String> trackingIdList = parameters.get("trackingid");
				if (trackingIdList != null && trackingIdList.size() > 0) {
					String id = trackingIdList.get(0);
					if (tracking.equalsIgnoreCase("details_banner_click")) {
						String linkUrl = linkParameters.get("click").get(0);
						Tracker.trackClickedAd(Tracker.AdType.INAPP_BANNER, Tracker.AdLocation.CONTENTS, id, linkUrl);
						context.openBrowser(linkUrl);
					} else if (tracking.equalsIgnoreCase("articlefullPageAd_click")) {
						// article interstitial ad
						String linkUrl = linkParameters.get("click").get(0);						
						String title = "";
						if (context != null && document != null) {											
							title = document.getShortTitle();
						}
						Tracker.trackClickedAd(Tracker.AdType.ARTICLE_INTERSTITIAL.value(), title, id, linkUrl);
						context.openBrowser(linkUrl);
					} else if (tracking.equalsIgnoreCase("articleFullPageAd")) {
						// track interstitial view
						String title = "";
						if (context != null && document != null) {
							title = document.getShortTitle();
						}
						Tracker.trackViewedAd(Tracker.AdType.ARTICLE_INTERSTITIAL.value(), title, id, null);
					} else {
						Tracker.trackViewedAd(Tracker.AdType.INAPP_BANNER, Tracker.AdLocation.CONTENTS, id, null);
					}
				} else if (tracking.equalsIgnoreCase("articleFullPageAd")) {
					// track interstitial view
					String adName = parameters.get("name").get(0);
					// Kept so the ad name from this navigation is available until the next
					// navigation resets it.
					pendingAdName = adName;
					String title = "";
					if (context != null && document != null) {
						title = document.getShortTitle();
					}
					LogWrapper.d(TAG, "track interstitial ad viewed");
					Tracker.trackViewedAd(Tracker.AdType.ARTICLE_INTERSTITIAL.value(), title, adName, null);
				}
			}
			// Returning false lets the WebView go on loading the tracking URL after it is
			// recorded.
			return false;
		}

		else if (urlSimple.startsWith(appScheme) || urlSimple.startsWith(appScheme.toLowerCase())) {

			// launch an intent for this url if the application provides one
			boolean loadedIntent = false;
			// This local shadows the field of the same name; both come from the application
			// context.
			LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
			// The application may map the URL to an intent; only when it returns null is the URL
			// treated as a document path.
			Intent intent = app.getIntentForUrl(urlSimple);
			if (intent != null) {
				loadedIntent = true;
				context.startActivity(intent);
			}
			if (!loadedIntent) {
				// look up the document for the url path
				String appId = urlSimple;
				// The whole lowercased URL, scheme included, becomes the lookup id:
				// "<scheme>://doc?x=1" gives "/<scheme>://doc?x=1" and then metadataId
				// "/<scheme>://doc", since the added slash keeps any "?" past index 0.
				if (!appId.startsWith("/")) {
					appId = "/" + appId;
				}
				int end = appId.indexOf('?');
				String metadataId = end > 0 ? appId.substring(0, end) : appId;
				DocumentMetadata nextDoc = app.getDocumentMetadata(metadataId);
				// An unknown path falls back to the document this client was given.
				if (nextDoc == null) {
					nextDoc = document;
				}
								
				// deselect articles in the page
				view.loadUrl("javascript:try {AppSearch.deselectAllArticles(); } catch (err) { } ");

				// Documents with this authentication send the user to the account screen, with the
				// target set as current first; any other document gets a no-access dialog titled
				// with its short title.
				if (AuthenticationHelper.hasUaeAuthentication(nextDoc)) {
					
					if (nextDoc != null) {
						app.setCurrentDocument(nextDoc);
					}
					
					AuthenticationHelper.openAccountActivity(context);

				} else {
					new AlertDialog.Builder(context)
							.setTitle(nextDoc != null ? nextDoc.getShortTitle() : "")
							.setMessage(R.string.no_access_error)
							.setPositiveButton(android.R.string.ok, null).show();
				}
			}
			
			return true;
		}

		else if (urlSimple.startsWith(shareUrlPrefix)) {
			// shared article
			if (context instanceof ArticleActivity) {
				try {
					// Parsed from the lowercased URL with decoding, so the name is "articleid" and
					// the id value arrives lowercased.
					Map<String, List<String>> parameters = context.getUrlParameters(urlSimple, true); //decode 
					String articleId = parameters.get("articleid").get(0);
					if (articleId != null) {
						ArticleActivity articleActivity = (ArticleActivity) context;
						articleActivity.setCurrentArticleId(articleId);
						// The id must be set and matched before shareArticle runs; outside an
						// ArticleActivity the URL is consumed without action.
						articleActivity.findMatchingArticle();
						articleActivity.shareArticle();				
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		else if (hitTestResult != null && (hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
			// link or image link was tapped
			if (url != null) {				
				String targetUrl = url;
				if (targetUrl.startsWith(activeUrlPrefix) || targetUrl.startsWith(activeUrlPrefix.toLowerCase())) {
					targetUrl = targetUrl.substring(activeUrlPrefix.length());  			// lorsaviaActive://
					if (targetUrl.startsWith(httpWithoutColon)) {						// fix url missing colon
						targetUrl = "http://" + targetUrl.substring(httpWithoutColon.length());							
					}
				}
											
				if (context instanceof ArticleActivity) {
					
					ArticleActivity articleActivity = (ArticleActivity) context;
					ArticleData article = articleActivity.getArticle();
					
					// A link whose URL exactly equals one of the article's media URLs opens in the
					// media popup; any other link is tracked and opened outside.
					MediaData mediaData = null;
					if (article.getMedia() != null) {
						for (MediaData media : article.getMedia()) {
							if (media.getUrl().equals(targetUrl)) {
								mediaData = media;						
								break;
							}
						}
					}
					
					LogWrapper.d(TAG, "shouldOverrideUrlLoading: openMediaPlayer " + targetUrl);
					if (mediaData != null) {
						PopupHelper.openURL(context, mediaData);
					} else {
						
						if (context != null && (context instanceof ArticleActivity)) {
							ArticleActivity ac = (ArticleActivity) context;
							if(! ac.isTurnstyle()) {
								Tracker.trackClickedLink(document, targetUrl, null, article.getTitle(), null);
							}
						}						
						
						LogWrapper.d(TAG, "shouldOverrideUrlLoading: openBrowser " + targetUrl);

						// Offline, only a warning is shown and the link is not opened.
						if (context != null && context.isOffline()) {
							context.showOfflineWarning();
						} else {
							// Any URL containing "youtube" goes to an ACTION_VIEW intent so
							// another app can take it; the rest use openBrowser.
							if (targetUrl.contains("youtube")) {
								context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
							} else {
								context.openBrowser(targetUrl);
							}						
						}
					}
					return true;
				
				} else {
					// Outside an article screen, tapped links open in the browser without tracking
					// or media lookup.
					context.openBrowser(targetUrl);
					return true;
				}				
			}		
		} else if (hitTestResult != null && hitTestResult.getType() == WebView.HitTestResult.EMAIL_TYPE) {
			if (context instanceof ArticleActivity) {
				ArticleActivity articleActivity = (ArticleActivity) context;
				ArticleData article = articleActivity.getArticle();				
				if(! articleActivity.isTurnstyle()) { 				
					// Tracking records the lowercased address, while the mail client receives the
					// URL as given.
					Tracker.trackClickedLink(document, urlSimple, null, article.getTitle(), null);
				}
			}						
			
			LogWrapper.d(TAG, "shouldOverrideUrlLoading: openEmailClient " + urlSimple);

			context.openEmailClient(url);
			return true;

		} else if (openUrlsInBrowser) {
			// Fallback for navigations not tapped by the user and not claimed by a custom scheme.
			context.openBrowser(url);
			return true;

		} else {
			// do not handle
			return false;
		}

		// Reached only from the tapped-link branch when url is null.
		return false;
	}

	/**
	 * Actions are matched with contains on the lowercased id, and "buy" is tested first, so an id
	 * containing both words starts a purchase; unmatched ids do nothing.
	 */
	private void handleRequestAction(String actionId, Map<String, List<String>> parameters, WebView view) {
		final String actionName = actionId.toLowerCase();
		
		if (actionName.contains(BUY_ACTION)) {
			// purchase
			LorsaviaActivity context = (LorsaviaActivity) view.getContext();
			
			// productId is required, while isSubscription defaults to false and parseBoolean
			// accepts "true" in any case.
			String productId = parameters.get("productId").get(0);
			boolean isSubscription = false;
			if (parameters.containsKey("isSubscription")) {
				isSubscription = Boolean.parseBoolean(parameters.get("isSubscription").get(0));
			}
			
			// get purchase helper
			PurchaseHelper helper = PurchaseHelper.getInstance();
			helper.initiatePurchase(context, productId, isSubscription);
			
		} else if (actionName.contains(SIGN_IN_ACTION)) {
			LorsaviaActivity context = (LorsaviaActivity) view.getContext();

			String email = parameters.containsKey("email") ? parameters.get("email").get(0) : null;
			String issueUrl = parameters.containsKey("issueUrl") ? parameters.get("issueUrl").get(0) : null;
			LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();

			// The target document is the issueUrl lookup when given, else this client's document,
			// and if that is null the app's current document.
			DocumentMetadata nextDoc = null;
			if (issueUrl != null) {
				nextDoc = app.getDocumentMetadata(issueUrl);
			} else {
				nextDoc = document;
			}			
			if (nextDoc == null) {
				nextDoc = app.getCurrentDocument();
			}
			
			// Without an email the authentication screen opens; with one, sign-in runs directly
			// only from the library screen and nothing happens elsewhere.
			if (email == null) {
				AuthenticationHelper.openAuthenticationIntent(context, nextDoc, false);
			} else if (context instanceof LibraryActivity) {
				LibraryActivity libActivity = (LibraryActivity) context;
				libActivity.signIn(email);
			}
		}	
	}

	/**
	 * objectId is spliced raw into a JavaScript array literal, so callers pass already-quoted
	 * arguments; sendObject passes three quoted strings, and errors in the page are caught and
	 * logged to the console.
	 */
	private void triggerJsEvent(String eventName, String objectId, WebView view) {
		String js = "javascript: try { $(window).trigger('" + eventName + "',[ " + objectId + " ]); } catch (err) { console.log('Error triggering API event: '+err); }";
		LogWrapper.d(TAG, js);
		view.loadUrl(js);
	}

	/**
	 * Sends nothing for null data or when serialization throws.
	 */
	public void sendObject(String objectId, Object data, WebView view) {
		if (data != null) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				String json = mapper.writeValueAsString(data);
				LogWrapper.d(TAG, json);

				// Backslashes are doubled before quotes are escaped so the backslashes added for
				// quotes are not doubled again: the value it's becomes it\'s inside the
				// single-quoted string.
				String prop = "'success', '" + objectId + "' , '" + json.replace("\\", "\\\\").replace("'", "\\'") + "'";
				triggerJsEvent("API_OBJECT", prop, view);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ids must match exactly in case; an unknown id or a null result sends nothing to the page.
	 */
	private void handleRequestObject(String objectId, Map<String, List<String>> parameters, WebView view) {

		LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();

		Object result = null;
		if (objectId.equals(COLLECTION_OBJECT)) {
			CollectionMetadata colMetadata = app.getCollection();
			result = colMetadata;

			if (result != null) {
				// A non-numeric value makes parseInt throw, which the caller's catch swallows, so
				// no reply is sent.
				List<String> fr = parameters.get("firstresult");
				if (fr != null && fr.size() > 0) {
					firstResult = Integer.parseInt(fr.get(0));
				}
				List<String> mr = parameters.get("maxresults");
				if (mr != null && mr.size() > 0) {
					maxResults = Integer.parseInt(mr.get(0));
				}

				// The app's all-documents list is read first; the first request seeds it from the
				// collection.
				List<DocumentMetadata> all = app.getAllDocuments();
				if (all == null) {
					all = colMetadata.getDocuments();
					app.setAllDocuments(all);
				}
				if (all != null) {
					List<DocumentMetadata> filtered = all;

					// trim result
					if (maxResults > 0 && all.size() > firstResult + maxResults) {
						filtered = all.subList(0, firstResult + maxResults);
						colMetadata.setHasMore(true);
					} else {
						colMetadata.setHasMore(false);
					}

					// Access is computed only for listed documents not already authorized, so the
					// check is skipped once a document passes.
					for (DocumentMetadata dm : filtered) {
						if (!dm.isAuthorized()) {
							// lazy init
							dm.setAuthorized(AuthenticationHelper.canAccessDocument(dm));
						}
					}

					// The collection sent to the page carries the trimmed list, while later
					// requests start from the app's all-documents list.
					colMetadata.setDocuments(filtered);
				}
			}

		} else if (objectId.equals(DOCUMENT_OBJECT) && parameters.containsKey("documenturl")) {
			// Parameters come from the lowercased url, as firstresult and maxresults above; the
			// details lookup ignores case.
			DocumentDetails doc = app.getDocumentDetails(parameters.get("documenturl").get(0));
			result = doc;

			// Same lazy access check as for collection documents.
			if (result != null && !doc.isAuthorized()) {
				doc.setAuthorized(AuthenticationHelper.canAccessDocument(doc));
			}

		} else if (objectId.equals(PRODUCT_OBJECT)) {
			// get purchase helper
			PurchaseHelper helper = PurchaseHelper.getInstance();
			result = helper.getProductMetadata();
			
		} else if (objectId.equals(API_VERSION_OBJECT)) {
			// Sent as a JSON string with its leading space intact.
			result = API_VERSION_VALUE;
		}
		
		
		if (result != null) {
			sendObject(objectId, result, view);
		}
	}

	public DocumentMetadata getDocument() {
		return document;
	}

	public void setDocument(DocumentMetadata document) {
		this.document = document;
	}

	/**
	 * Clears the activity's loading state before its callback; nothing happens when no activity
	 * was given.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (activity != null) {
			activity.setLoading(false);			
			activity.pageFinishedCallback(view, url);
		}
	}

	/**
	 * Clears loading the same way as a finished page, then reports the failing URL to the
	 * activity.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (activity != null) {
			activity.setLoading(false);
			activity.pageReceivedErrorCallback(view, failingUrl);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	public boolean isOpenUrlsInBrowser() {
		return openUrlsInBrowser;
	}

	/**
	 * Affects only the fallback branch of shouldOverrideUrlLoading; custom schemes, tapped links
	 * and emails are handled either way.
	 */
	public void setOpenUrlsInBrowser(boolean openUrlsInBrowser) {
		this.openUrlsInBrowser = openUrlsInBrowser;
	}
	
}
