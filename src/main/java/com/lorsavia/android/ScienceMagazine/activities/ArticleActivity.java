package com.lorsavia.android.ScienceMagazine.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSArticleOperation;
import com.lorsavia.android.ScienceMagazine.util.AuditsHelper;
import com.lorsavia.android.ScienceMagazine.util.BrowserWebChromeClient;
import com.lorsavia.android.ScienceMagazine.util.BrowserWebViewClient;
import com.lorsavia.android.ScienceMagazine.util.CachingWebViewClient;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.StringUtils;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.android.ScienceMagazine.widgets.AdvertisementView;
import com.lorsavia.android.ScienceMagazine.widgets.ArticleView;
import com.lorsavia.android.ScienceMagazine.widgets.TextActivesButton;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

/**
 * Display the text of an article in a web browser.
 */
public class ArticleActivity extends SecureActivity implements ServiceDelegate, TextActivesButton.TextActivesDelegate
{
	private static final String TAG = "ArticleActivity";

	/**
	 * Intent extra key for the id of the currently selected article.
	 */
	public static final String ARTICLE_ID = "currentArticleId";

	/**
	 * Intent extra key for the list of article ids in the current context.
	 */
	public static final String ARTICLE_IDS = "articleIdList";
	
	public static final String DOCUMENT_IDS = "documentIdList";

	public static final String ISFEED = "isFeed";
	
	
	/** Context list of articles */
	String[] articleIds;

	/** Current article ID or null */
	String articleId;

	/** Current document of the article or feed we are viewing */
	private DocumentMetadata document;

	/** Current pages for the article */
	private List<PageMetadata> pages;

	/** The article index counter, showing 5 of 8, e.g. */
	private TextView counterView;
	
	/** Top menu with the page, text size, share and save buttons */
	private LinearLayout textMenu;
	
	/** Current article list */
	private LinkedList<ArticleData> articles;
	private int articleIndex;
	
	/** Current article, may be null */
	ArticleData article;
	
	/** Article audits */
	private AuditsHelper auditsHelper;

	/** Advertisements. */
	private AdvertisementView adView = null;

	LorsaviaApplication app = null;
	
	/** Is the current context a feed (as opposed to a specific issue)? */
	private boolean feedMode = false;
	
	/** Was the article displayed offline? */
	private Boolean wasOffline = null;
	
	/** Web chrome client, to capture Javascript console messages */
	private WebChromeClient chromeClient = new BrowserWebChromeClient(TAG);

	/** Does the WebView content need to be updated? */
	boolean reloadPending = true;

	/** Document IDs for each article */
	int[] documentIds;
	
	/** Current collection */
	private CollectionMetadata collection;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
        // Get the intent from the extras
		Bundle extras = getIntent().getExtras();
		
		// getExtras returns null for an intent without extras, so this activity must be started
		// with extras set.
		feedMode = extras.getBoolean(ISFEED);
		articleIds = extras.getStringArray(ARTICLE_IDS);
		documentIds = extras.getIntArray(DOCUMENT_IDS);
		String viewArticleId = extras.getString(ARTICLE_ID);
		// Must come after articleIds is read, because it looks up the index of the id in that
		// array.
		setCurrentArticleId(viewArticleId);

		// The views, including adView, must exist before the service binds, because
		// serviceConnected uses them.
		init();
		
		doBindService();
    }

	@Override
	public void onPause()
	{
		super.onPause();

		Tracker.stopTimer();
		
		textMenu.setVisibility(View.GONE);
	}
	
	/** Initialize the Activity. */
	protected void init()
	{
		setContentView(R.layout.article);
		
		// On first creation no articles are loaded yet, so this only matches after a previous
		// service result; an article matched here is shown in the new view at the end of init.
		findMatchingArticle();
		
		// Get current document
		app = (LorsaviaApplication)getApplication();
		
		if (document == null)
		{
			// The document for the article's own index is preferred, and the application's current
			// document is the fallback.
			document = getDocumentByArticleIndex(articleIndex);
			if (document == null)
			{
				document = app.getCurrentDocument();
			}
		}
		
		webView = (ArticleView)findViewById(R.id.article_view);
		counterView = (TextView)findViewById(R.id.article_counter);
		adView = (AdvertisementView)findViewById(R.id.ad_switcher);
		if (adView != null)
		{
			if (isTurnstyle())
			{
				// Skip ads for Turnstyle book
				adView.setVisibility(View.GONE);
			}
			else
			{
				adView.initAdvertisementView(Tracker.AdLocation.ARTICLE.value(), getLorsaviaService(), getApplicationContext());
			}
		}
		textMenu = (LinearLayout)findViewById(R.id.article_text_menu);

		/** Pool & Cache article content through the WebView. */
		if (isTurnstyle())
		{
			// The article view is hidden and webView is pointed at the generic web view. Every
			// later webView call for Turnstyle content goes to that view.
			webView.setVisibility(View.GONE);
			
			webView = (WebView)findViewById(R.id.web_view);
			
			findViewById(R.id.article_nextprev).setVisibility(View.GONE);
			setupCachingWebView();
		}

		/** Text based article rendering. */
		else
		{
			// Use the browser WebViewClient for the article text.
			webView.setWebViewClient(new BrowserWebViewClient());
			
			findViewById(R.id.web_view).setVisibility(View.GONE);
			
			textMenu.setBackgroundColor(Color.BLACK);
			
			View menuEntry;
			TextView title;
			String titleStr;
			ImageView icon;
			
			// Page
			menuEntry = textMenu.findViewById(R.id.menu_page_button);
			title = (TextView)menuEntry.findViewById(R.id.title);
			titleStr = getResources().getString(R.string.page_button);
			icon = (ImageView)menuEntry.findViewById(R.id.icon);
			
			if(!feedMode) {
				menuEntry.setVisibility(View.VISIBLE);
			
				title.setText(titleStr);
				icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				icon.setImageResource(R.drawable.page);
	
				menuEntry.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						((TextActivesButton.TextActivesDelegate)v.getContext()).launchTextOrPageView();
					}
				});
			} else {
				menuEntry.setVisibility(View.GONE);
				// To avoid taps on the invisible button to pass through
				// to article area, add an empty click listener
				// and sink the click.
				menuEntry.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Sink the click on the invisible button.
					}
				});
			}

			// Smaller
			menuEntry = textMenu.findViewById(R.id.menu_smaller_button);
			title = (TextView)menuEntry.findViewById(R.id.title);
			titleStr = getResources().getString(R.string.text_small);
			title.setText(titleStr);
			icon = (ImageView)menuEntry.findViewById(R.id.icon);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			icon.setImageResource(R.drawable.text_small);

			menuEntry.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					LorsaviaApplication lorsaviaApp = (LorsaviaApplication)v.getContext().getApplicationContext();
					lorsaviaApp.setTextSizeSmaller();

					// The size is stored in the application, so it carries over to the next
					// article. valueOf throws IllegalArgumentException unless getTextSize returns
					// a TextSize constant name.
					webView.getSettings().setTextSize(WebSettings.TextSize.valueOf(lorsaviaApp.getTextSize()));
				}
			});
			
			// Larger
			menuEntry = textMenu.findViewById(R.id.menu_larger_button);
			title = (TextView)menuEntry.findViewById(R.id.title);
			titleStr = getResources().getString(R.string.text_large);
			title.setText(titleStr);
			icon = (ImageView)menuEntry.findViewById(R.id.icon);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			icon.setImageResource(R.drawable.text_large);

			menuEntry.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					LorsaviaApplication lorsaviaApp = (LorsaviaApplication)v.getContext().getApplicationContext();
					lorsaviaApp.setTextSizeLarger();

					webView.getSettings().setTextSize(WebSettings.TextSize.valueOf(lorsaviaApp.getTextSize()));
				}
			});

			
			// Share
			menuEntry = textMenu.findViewById(R.id.menu_share_button);
			title = (TextView)menuEntry.findViewById(R.id.title);
			titleStr = getResources().getString(R.string.share_button);
			icon = (ImageView)menuEntry.findViewById(R.id.icon);

			// Cached in the field and also used by getDocumentByArticleIndex, so the collection is
			// fetched from the application only once.
			if(collection == null) {
				collection = app.getCollection();
			}
			
			if(!feedMode && collection != null && collection.isMobileAppSharingEnabled()) {
				menuEntry.setVisibility(View.VISIBLE);
				title.setText(titleStr);
				icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				icon.setImageResource(R.drawable.share);
	
				menuEntry.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						shareArticle();
					}
				});
			}
			else {
				menuEntry.setVisibility(View.GONE);
				// To avoid taps on the invisible button to pass through
				// to article area, add an empty click listener
				// and sink the click.
				menuEntry.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Sink the click on the invisible button.
					}
				});
			}

			// Save
			menuEntry = textMenu.findViewById(R.id.menu_save_button);
			title = (TextView)menuEntry.findViewById(R.id.title);
			titleStr = getResources().getString(R.string.save_button);
			icon = (ImageView)menuEntry.findViewById(R.id.icon);

			if(!feedMode) {
				title.setText(titleStr);
				icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				icon.setImageResource(R.drawable.save);

				menuEntry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// If opening or saving throws SQLException, id stays 0 and showSaveDialog
						// still runs with 0.
						long id = 0;
						
						// Persist the saved article to the SQLite database
						try
						{
							getDb().open();
							
							id = getDb().saveArticle(
									article.getArticleId(),
									article.getImageUrl(),
									article.getFirstPageNumber(),
									article.getTitle(),
									document.getShortTitle(),
									article.getTeaser(),
									document.getDocumentId());
							
							getDb().close();
							
							Tracker.trackBookmarkedArticle(document,
							        article.getFirstPageNumber() + "",
							        article.getTitle());
						}
						catch (SQLException e)
						{
							LogWrapper.d(TAG, "Failed in opening visited.db");
							getDb().close();
						}

						showSaveDialog(id);
					}
				});
			} else {
				// In feed mode the save click is ignored. The button's visibility is not changed
				// here.
				menuEntry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
					}
				});
			}

			ImageButton left = (ImageButton)findViewById(R.id.article_left_arrow);
			left.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showPreviousArticle();
				}
			});
			// Disabled at the ends of the list. Because init runs again on each move, these states
			// are recomputed for the new index.
			left.setEnabled(getPreviousArticleId() != null);
	
			ImageButton right = (ImageButton)findViewById(R.id.article_right_arrow);
			right.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showNextArticle();
				}
			});
			right.setEnabled(getNextArticleId() != null);
		}
		
		// loadArticle keeps an article it already holds, so one matched above is displayed here.
		if (article != null)
		{
			displayArticle();
		}
	}

	public boolean isTurnstyle()
	{
        return super.isTurnstyle(document);
	}

	private void setupCachingWebView()
	{
		// Setup the custom caching WebViewClient, WebChromeClient and WebView
		webView.setWebViewClient(new CachingWebViewClient(document, null, this));
		webView.setWebChromeClient(new BrowserWebChromeClient(TAG));
		configureWebviewCache(webView);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		LogWrapper.d(TAG, "onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + intent);
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onResume()
	{
	    super.onResume();

		if (isServiceBound())
		{
			// When the application flags the current URL for reload, the article already held is
			// displayed again. Otherwise loadArticle refetches only if the id or offline state
			// changed.
			if (((LorsaviaApplication)getApplication()).isWebViewReloadNeeded(this.url))
			{
				reloadPending = true;
				displayArticle();
			}
			else
			{
			    loadArticle();
			}
		}

		counterView.setText(getCurrentArticleCounter(getString(R.string.of)));
	}

    @Override
	protected void onStart()
    {
    	super.onStart();
    	
    	if (feedMode)
    		Tracker.trackFeedArticleScreen();
    	else
    		Tracker.trackArticleViewScreen();

    	Tracker.restartEvents(getClass());
    }
	
	@Override
	protected void onStop()
	{
	    Tracker.stopTimer();
	    
	    // The helper is created again in serviceConnected, which displayArticle relies on for
	    // audits.
	    if (auditsHelper != null)
			auditsHelper.close();

	    super.onStop();
	}

	@Override
	public void serviceConnected()
	{
		if (isServiceBound())
		{
			auditsHelper = new AuditsHelper(this, lorsaviaService);
			loadArticle();
			
			if (adView != null && !isTurnstyle())
			{
				adView.showAdvertisement(getLorsaviaService(), getApplicationContext());
			}

		}
	}
	
	/**
	 * Handle a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Load the article.
	 */
	private synchronized void loadArticle()
	{
	    if (isServiceBound())
		{
			DocumentMetadata currentDocument = getLorsaviaApp().getCurrentDocument();
			DocumentMetadata byArticleIdDocument = getDocumentByArticleIndex(articleIndex);
			
			if (byArticleIdDocument != null)
			{
					currentDocument = byArticleIdDocument; 
			}

			if (feedMode || AuthenticationHelper.canAccessDocument(currentDocument))
			{
				String viewArticleId = getCurrentArticleId();
				if (viewArticleId == null && articleId != null) {
					viewArticleId = articleId;
				}
				if (viewArticleId == null)
					return;

				// Only reload if the article or the offline state changed.
				if (viewArticleId.equals(articleId) && article != null
					&& (wasOffline == null || wasOffline.booleanValue() == isOffline()))
				{
					return;
				}
				
				setLoading(true);
				reloadPending = true;
				articleId = viewArticleId;
				if (currentDocument != null)
				{
    				if (document == null || !currentDocument.equals(document))
    				{
    					document = currentDocument;
    				}
				}
				
				WSArticleOperation op;
				
				// For Turnstyle the request carries no article id, so the content is fetched for
				// the document. The article is selected afterwards by the JavaScript call in
				// pageFinishedCallback.
				if (isTurnstyle()) {
					op = WSArticleOperation.createArticleContentOperation(
							getBaseContext(),
							lorsaviaService, 
							this, 
							document, 
							null,
							feedMode);
				} else {
					op = WSArticleOperation.createArticleContentOperation(
							getBaseContext(),
							lorsaviaService, 
							this, 
							document, 
							articleId,
							feedMode);
				}
				
				// Without a service the loading indicator is cleared, so it is not left on.
				if (lorsaviaService != null)
					lorsaviaService.addOperationToFrontOfQueue(op, this);
				else
					setLoading(false);
			} else
			{
    			// Access is denied here, so loading stops and a login for that document is shown.
    			setLoading(false);
    			createLogin(currentDocument);
			}
		}
	}
	
	public void showNextArticle()
	{
		String viewArticleId = getNextArticleId();
		Tracker.trackArticleAdvance(true);
		if (viewArticleId != null)
		{
			setCurrentArticleId(viewArticleId);
			
			// Runs init again so the arrows and the document are refreshed for the new index. The
			// document field is only looked up when null, so it keeps its old value until
			// loadArticle replaces it with the document for the new index.
			init();
			loadArticle();
			
			if (adView != null && !isTurnstyle())
			{
				adView.showAdvertisement(getLorsaviaService(), getApplicationContext());
			}

		}
	}
	
	public void showPreviousArticle()
	{
		String viewArticleId = getPreviousArticleId();
		Tracker.trackArticleAdvance(false);
		if (viewArticleId != null)
		{
			setCurrentArticleId(viewArticleId);
			
			init();
			loadArticle();
			
			if (adView != null && !isTurnstyle())
			{
				adView.showAdvertisement(getLorsaviaService(), getApplicationContext());
			}

		}
	}
	
	@Override
	public void didFailServiceOperation(WSBase payload, int operationType)
	{
		LogWrapper.e(TAG, payload.getMessage() + " : " + operationType);
		
		setLoading(false);

		// automatically show offline dialog
		if (isOffline())
		{
			showOfflineDialog();
		}
		else
		{
			// clear the webview
			String html = "<html><body>"
				+"<div style=\"text-align:center;padding-top:50px;font-size:15px;text-weight:bold;\">"
				+getResources().getString(R.string.article_unavailable)
				+"</body></html>";
		    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		    webView.scrollTo(0, 0);
		}
	}
	
	@Override
	public void didFinishServiceOperation(WSBase payload, int operationType)
	{
		if (payload != null && operationType == ServiceOperation.ARTICLE_ID)
		{
			setLoading(false);
			
			if (payload instanceof ArticlesMetadata)
			{
				ArticlesMetadata articlesMetadata = (ArticlesMetadata)payload;
				articles = articlesMetadata.getArticles();
				findMatchingArticle();
				if (article == null)
				{
					// This is the fallback when the requested id is not among the returned
					// articles. An empty list leaves article null, so nothing is displayed.
					article = articlesMetadata.getArticles().peekFirst();
				}
			}
			else
			{
				LogWrapper.e(TAG, "Payload is not ArticlesMetadata!");
			}
			
			if (article != null)
			{
				displayArticle();
			}
		}
	}
	
	/**
	 * The first article with a matching id wins. When nothing matches, or either value is null,
	 * article keeps whatever it held before.
	 */
	public void findMatchingArticle() {
		if (articleId != null && articles != null) {
			for (ArticleData articleData : articles)
			{
				if (articleData.getArticleId().equals(articleId))
				{
					article = articleData;
					break;
				}
			}
		}
	}
	
	private void displayArticle()
	{
		if (feedMode)
			Tracker.trackFeedArticleView(((LorsaviaApplication)getApplication()).getCurrentFeedTitle(),
					                     article.getTitle());
		else
			Tracker.trackArticleView(document, article.getTitle());

		if (!feedMode) {
			auditsHelper.sendAudit(document, isOffline());
		}

		LorsaviaApplication lorsaviaApp = (LorsaviaApplication)getApplication();
		DocumentMetadata byIdDocument = getDocumentByArticleIndex(articleIndex);
		if (byIdDocument != null)
		{
			lorsaviaApp.setCurrentDocument(byIdDocument);
		}
		else
		{
			lorsaviaApp.getCurrentDocument();
		}
		
		// Query parameters are appended with "&", so the paged article URL must already contain a
		// "?". For example, "...?x=1" becomes
		// "...?x=1&articleId=42&platform=android&sessionId=...".
		if (isTurnstyle() && article.getPagedArticleUrl() != null)
		{
		    setLoading(true);
	        url = article.getPagedArticleUrl();
            
	        if (article != null)
	        {
	            url += "&articleId=" + article.getArticleId();
	        }
	        if (lorsaviaApp.getSubscriberId() != null)
	        {
	            // Add the subscriberId to the URL for Turnstyle
	            url += "&subscriberId=" + lorsaviaApp.getSubscriberId();
	        }
	        
	        // The version and platform parameters are added only when absent, so they are never
	        // duplicated if the server already put them in the URL.
	        if (url.indexOf("version=") < 0)
	        {
	            try
	            {
	                String version = JSONServiceOperation.getVersion(getBaseContext());
	                url += "&version=" + version;
	            }
	            catch (PackageManager.NameNotFoundException e)
	            {
	                e.printStackTrace();
	            }
	        }

	        if (url.indexOf("platform=android") < 0)
	        {
	            url += "&platform=android";
	        }
            
            url += "&sessionId=" + lorsaviaApp.getSession();
            // The URL carries the session count read before getIncrementedSessionCount is called
            // below.
            url += "&sessionCount=" + lorsaviaApp.getSessionCount();
            
            // Audit session count
            lorsaviaApp.getIncrementedSessionCount();
            // The query with false runs before the call with true, so the URL reflects the state
            // prior to that call.
            url += "&sessionIssue=" + (lorsaviaApp.sessionContainsCurrentIssue(false) ? "1" : "0");
    
            // Audit last session issue
            lorsaviaApp.sessionContainsCurrentIssue(true);

			// Recorded so loadArticle can tell whether the offline state changed since this URL
			// was built.
			wasOffline = isOffline();
			
			// On Turnstyle devices, specify offline to Turnstyle
			if (wasOffline)
			{
				url += "&offline=true";
			}

			// Registered only once per activity. The listener keeps its own copy of the offline
			// state and calls loadArticle only on a real transition, not on repeated events of the
			// same kind.
			if (connectivityReceiver == null)
			{
				registerConnectivityReceiver(new LorsaviaActivity.ConnectivityListener() {
					boolean offline = isOffline();
					
					@Override
					public void onOnline()
					{
						// Device is now online. If reader was previously offline, reload the article.
						if (offline)
						{
							offline = false;
							loadArticle();
						}
					}
					
					@Override
					public void onOffline()
					{
						// Device has gone offline. If reader was previously online, reload the article.
						if (!offline)
						{
							offline = true;
							loadArticle();
						}
					}
				});
			}

	        // Log without the session and subscriber parameters
	        LogWrapper.i(TAG, "ARTICLE URL: " + article.getPagedArticleUrl());
	        webView.loadUrl(url);
		}
		else
		{
		
			// Load the article body, or the unavailable message, at 0x0 offset
			String txt = article.getArticleBody();
			// A null body is replaced by the unavailable message, and the offline style is only
			// applied to real bodies.
			txt = ((txt == null) ? getResources().getString(R.string.article_unavailable) : injectOfflineStyle(txt));
			
			txt = StringUtils.fixCharEncoding(txt);
			
	        // Set WebView properties
			WebSettings.TextSize sizeVal = WebSettings.TextSize.valueOf(lorsaviaApp.getTextSize());
			webView.getSettings().setTextSize(sizeVal);
			webView.getSettings().setJavaScriptEnabled(true);
			BrowserWebViewClient client = new BrowserWebViewClient();
			client.setDocument(document); // the issue its link events name
			webView.setWebViewClient(client);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			
			webView.setWebChromeClient(chromeClient);
			
			webView.scrollTo(0, 0);
			
			webView.loadDataWithBaseURL(null, txt, "text/html", "UTF-8", null);
	
			counterView.setText(getCurrentArticleCounter(getString(R.string.of)));
		}
		
		// Keep track of the page for the purposes of restoring position in issue
   		lorsaviaApp.setCurrentPage(article.getFirstPageNumber());
		
		// Update the visitedlinks list to display selected links
		// in a visually unique way.
		try
		{
			getDb().open();
			getDb().insertVisitedLink(article.getCmsId());
			getDb().close();
		}
		catch (SQLException e)
		{
			LogWrapper.d(TAG, "Failed in opening visited.db");
			getDb().close();
		}
	}

	public void openInBrowser(String url)
	{
        // Launch external browser
        String newUrl = url.replace("app=true", "app=false");
        newUrl += "&articleId=" + articleId;
        Uri launchUri = Uri.parse(newUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, launchUri);
        startActivity(intent);
	}
	
	/**
	 * Inject "offline" style block to <head> of article when offline.
	 */
	private String injectOfflineStyle(String txt)
	{
		// The offline stylesheet is only injected while offline. Online bodies pass through
		// unchanged.
		if (!isOffline())
			return txt;
		
		// Read the offline stylesheet
		InputStream data = getResources().openRawResource(R.raw.article_offline);
		
		InputStreamReader isr = new InputStreamReader(data);
		char[] buf = new char[1024];
		StringBuffer sb = new StringBuffer();
		int n;
		try
		{
			// read returns -1 at end of stream, so the loop stops there. The stylesheet is copied
			// in 1024-char chunks.
			while ((n = isr.read(buf)) > 0)
			{
				sb.append(buf, 0, n);
			}
			isr.close();
		}
		catch (IOException e)
		{
			LogWrapper.e(TAG, "Exception loading css: " + e.toString());
		}
		
		// A tag at position 0 is treated as absent, because the check is index > 0. When neither
		// "</head>" nor "<body" is found, the text is returned without the style.
		int index = txt.indexOf("</head>");
		if (index > 0)
		{
			txt = txt.substring(0, index)
				+ "<style type=\"text/css\">\n"
				+ sb.toString()
				+ "\n</style>\n"
				+ txt.substring(index);
		}
		else
		{
			index = txt.indexOf("<body");
			if (index > 0)
			{
				// Add <head></head> section before body tag
				txt = txt.substring(0, index)
				+ "<head>\n"
				+ "<style type=\"text/css\">\n"
				+ sb.toString()
				+ "\n</style>\n"
				+ "</head>\n"
				+ txt.substring(index);
			}
		}

		return txt;
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		// Closing the options menu also hides the custom text menu, keeping the two in step.
		closeTopMenu();
		super.onOptionsMenuClosed(menu);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        return true;
	}

    @Override
    protected void userWasAuthenticated()
    {
        // Do nothing
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		toggleTopMenuVisibility();
		
		// Returning false keeps the system options menu from showing, so the menu key only toggles
		// the custom text menu. onCreateOptionsMenu returns true so that this method is reached at
		// all.
		return false;
	}
	
	/**
	 * Toggle the visibility of the top menu.
	 */
	public void toggleTopMenuVisibility()
	{
		// The text menu is never toggled for Turnstyle content or before a document is known.
		if (document != null && !isTurnstyle()) {
			if (textMenu.getVisibility() == View.VISIBLE) {
				textMenu.setVisibility(View.GONE);
			} else {
				textMenu.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void closeTopMenu()
	{
		textMenu.setVisibility(View.GONE);
	}
	
	/**
	 * Show the issue in PAGE view
	 */
	@Override
	public void launchTextOrPageView()
	{
		Tracker.trackTextPageButton(false);
		
    	// Save the current page position
		if (article != null && article.getFirstPageNumber() > 0)
		{
	    	((LorsaviaApplication)getApplication()).setCurrentPage(article.getFirstPageNumber());
		}
		
        Intent i = new Intent(this, ReplicaActivity.class);

		i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(i);
	}
	
	@Override
	public void onBackPressed()
	{
		Tracker.stopTimer();
		
		super.onBackPressed();
	}

	@Override
	public boolean onSearchRequested()
	{
		if (feedMode)
			return false;
		
		LogWrapper.d(TAG, "onSearchRequested");

		// Online search is limited to the single issue by default. Offline, a dialog is shown
		// instead and the search is refused.
		if (!isOffline())
		{
			// Search single issue only by default
			LorsaviaApplication app = (LorsaviaApplication)getApplicationContext();
			if (app != null)
			{
				app.setSearchEntireCollection(false);
			}

			return super.onSearchRequested();
		}
		else
		{
			showSearchOfflineDialog();
		}
		
		return false;
	}

	public String getCurrentArticleId()
	{
		// articleIndex starts at 0, so the first listed id is used until a matching id is found.
		if (articleIds != null && articleIds.length > articleIndex)
		{
			return articleIds[articleIndex];
		}

		return null;
	}
	
	public void setCurrentArticleId(String viewArticleId)
	{
		// The id is also written back into the intent extras, so anything that rereads the intent
		// gets the current article and not the one first launched.
		getIntent().putExtra(ARTICLE_ID, viewArticleId);
		articleId = viewArticleId;
		
		if (articleIds == null)
		{
			return;
		}
		
		// When viewArticleId is not in the list, articleIndex keeps its previous value. The
		// counter, the arrows and the document lookup then still refer to the old position.
		for (int i = 0; i < articleIds.length; i++) 
		{
			if (articleIds[i].equals(viewArticleId))
			{
				articleIndex = i;
				break;
			}
		}
		
		// Force a reload if the article ID changes.
		if ((article != null) && !article.getArticleId().equals(viewArticleId))
		{
		    article = null;
		}
	}
	
	public String getNextArticleId()
	{
		if (articleIds == null)
		{
			return null;
		}
		
		// Null at the last entry. For example, with 8 ids and index 7 there is no next article.
		if (articleIndex >= articleIds.length - 1)
		{
			return null;
		}
		
		return articleIds[articleIndex + 1];
	}
	
	public String getPreviousArticleId()
	{
		if (articleIds == null)
		{
			return null;
		}
		
		if (articleIndex <= 0)
		{
			return null;
		}
		
		return articleIds[articleIndex - 1];
	}
	
	public String getCurrentArticleCounter(String textOf)
	{
		if (articleIds == null)
		{
			return "";
		}
		
		String strOf = (textOf == null || textOf == "") ? getResources().getString(R.string.of) : textOf;
		
		// The index is zero-based, so index 4 of 8 ids shows "5 of 8".
		return (articleIndex + 1) + " " + strOf + " " + articleIds.length;
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
		Bundle extras = intent.getExtras();
		
		feedMode = extras.getBoolean(ISFEED);
		articleIds = extras.getStringArray(ARTICLE_IDS);
		documentIds = extras.getIntArray(DOCUMENT_IDS);
		String viewArticleId = extras.getString(ARTICLE_ID);
		setCurrentArticleId(viewArticleId);
	}
	
	@Override
	public void pageFinishedCallback(WebView view, String url)
	{
		if (!reloadPending || article == null || article.getPagedArticleUrl() == null)
		    return;
		
        // Runs the selection script at most once per reload: reloadPending is cleared here, and
        // only pages whose URL contains the paged article URL count. A later load of that same
        // page will not call loadArticle again until reloadPending is set.
        if (url.contains(article.getPagedArticleUrl()))
        {
            // Reset articleId in the paged content
            view.loadUrl("javascript:try { LorsaviaArticleApp.loadArticle('" + articleId + "'); } catch (err) { }");
            reloadPending = false;
        }
	}

	@Override
	public void pageReceivedErrorCallback(WebView view, String failingUrl)
	{
		// When WebView picks up that the page can't be viewed,
		// show the offline dialog.
		if (url != null && failingUrl != null && url.equals(failingUrl))
		{
			// The offline dialog appears only when the failing URL is exactly the current URL and
			// is not paged article content.
			if (!url.contains("PagedArticle"))
			{
				showOfflineDialog();
			}
		}
	}
	
	/**
	 * Return the document for the specified article index, or null.
	 */
	protected DocumentMetadata getDocumentByArticleIndex(int articleIndex)
    {
	    // documentIds runs parallel to articleIds by index. Feed mode never maps an article to a
	    // document, and an out-of-range index yields null rather than throwing.
	    if (feedMode || documentIds == null || articleIndex >= documentIds.length || articleIndex < 0)
		{
	    	// Cannot find correct document
		    return null;
		}
	    
	    // Retrieve the correct documentId
	    int documentId = documentIds[articleIndex];
	    
	    // Find the document metadata for that documentId
	    if (collection == null) {
	    	collection = app.getCollection();
	    }

	    if (collection != null) {
	    	List<DocumentMetadata> documents = collection.getDocuments();
	    	// Linear search in which the first document with the id wins. No match returns null,
	    	// and callers then fall back to the application's current document.
	    	for (DocumentMetadata documentMetadata : documents)
		    	if (documentMetadata.getDocumentId() == documentId)
		    		return documentMetadata;
        }
	    
	    return null;
    }

	public ArticleData getArticle()
	{
		return article;
	}

	public void setArticle(ArticleData article)
	{
		this.article = article;
	}
	
	public void shareArticle() {
		if (article != null) {
			displayChooser(article);

			Tracker.trackShareScreen();
			Tracker.trackSharedUrl( document, null, article.getTitle(), "Android - Unknown", article.getShareUrl() );
		}
	}
}
