/*
 * Shows the Bible text in a JavaScript-enabled WebView and turns the page's custom-URL navigations
 * into BibleHandler updates. onCreateView sets up the WebView and flags a reload, and onDataReady
 * loads the content URL while the flag is set. When a page finishes, a script calls the page's
 * bookTitle function and navigates to a "fcbhbible:newchapter:" URL. That navigation is
 * intercepted, updates the handler and pushes the new title to a StringCallback activity while the
 * fragment is visible. "fcbhbible:playlist:" URLs are turned into an audio navigation to a
 * playlist URL for the current chapter.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmetra.thechurchapp.api.StringCallback;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.AppResources.R;

public class BibleWebFragment extends HandlerFragment {
	/**
	 * Placeholders are language, version, book and chapter; "en", "v1", "GEN", "3" give
	 * ".../bible/auto/en/v1/GEN/3".
	 */
	private static String AUTO_CONTENT_URL = "http://bible.content.example/bible/auto/%s/%s/%s/%s";
	/**
	 * It already carries a query, so extra parameters are joined with "&".
	 */
	private static String PLAYLIST_URL_FORMAT = "http://bible.content.example/bible/playlist/%s/%s/%s.xml?playlist=true";
	private static String NEW_CHAPTER_PREFIX = "fcbhbible:newchapter:";
	private static String PLAYLIST_PREFIX = "fcbhbible:playlist:";
	/**
	 * The book goes into a double-quoted JavaScript string and the chapter follows a colon. Book
	 * "GEN" and chapter "3" produce a navigation to "fcbhbible:newchapter:" + bookTitle("GEN") +
	 * ":3".
	 */
	private static String UPDATE_TITLE_SCRIPT = "javascript:document.location = 'fcbhbible:newchapter:' + bookTitle(\"%s\") + ':%s'";
	
	/**
	 * Starts false, so no title is pushed until a visibility change reports the fragment as shown.
	 */
	private boolean isVisibleToUser = false;
	protected BibleHandler bibleHandler;
	
	private WebView webView;
	
	public BibleWebFragment() {
		super();
	}
	
	public BibleWebFragment(BibleHandler handler) {
		super(handler);
		this.bibleHandler = handler;
	}
	
	/**
	 * Returning true stops the WebView from loading the custom scheme itself; any other URL
	 * returns false and loads normally.
	 */
	private Boolean onLocationChanged(String url) {
		boolean handled = false;
		
		Log.d("BibleActivity", "WebView location changed to " + url);
		if(url.startsWith(NEW_CHAPTER_PREFIX)) {
			handleNewChapter(url);
			handled = true;
		}else if(url.startsWith(PLAYLIST_PREFIX)) {
			handlePlaylist(url);
			handled = true;
		}
		
		return handled;
	}
	
	private void setupWebView() {
		webView = (WebView) findViewInContent(R.id.bible_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(createWebViewClient());		
	}
	
	private void handleNewChapter(String url) {
		bibleHandler.UpdateFromChapter(url);
		updateActivityTitle();
	}
	
	private WebViewClient createWebViewClient() {
		final BibleWebFragment webFragment = this;
		return new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("BibleActivity", "createNewWebViewClient::onPageFinished: " + url);
				webFragment.updateWebTitle();
				webFragment.showContent();
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				webFragment.resetErrorState();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation the page starts passes through here, including the one made by
				// the title script.
				return webFragment.onLocationChanged(url);
			}
		};	
	}
	
	private void handlePlaylist(String url) {
		bibleHandler.UpdateFromPlaylist(url);
		
		String playlistUrl = String.format(BibleHandler.withContentHost(PLAYLIST_URL_FORMAT), bibleHandler.language, bibleHandler.version, bibleHandler.book);
		if(bibleHandler.parameters != null && !bibleHandler.parameters.equals("")) {
			playlistUrl = playlistUrl + "&" + bibleHandler.parameters;
		}
		Log.d("BibleActivity", "Playlist url: " + playlistUrl);
		
		// The chapter is converted to a zero-based index, so chapter "3" navigates to "audio 2".
		// Chapter "0" gives -1 and no navigation. Integer.parseInt throws if chapter is null or
		// not numeric.
		int chapter = Integer.parseInt(bibleHandler.chapter) - 1;
		if(chapter >= 0) {
			NavigationHandler.navigate("audio " + chapter, playlistUrl, getActivity());
		}
	}
	
	private void updateActivityTitle() {
		if(getActivity() instanceof StringCallback) {
			// Title updates are skipped while hidden, so a background fragment can't overwrite the
			// visible screen's title.
			if(isVisibleToUser) {
				Log.d("BibleActivity", "Changing Bible Title to: " + bibleHandler.getDisplayName());
				((StringCallback)getActivity()).onResult(bibleHandler.getDisplayName());
			}
		}
	}
	
	private void updateWebTitle() {
		String updateTitleScript = String.format(UPDATE_TITLE_SCRIPT, bibleHandler.book, bibleHandler.chapter);
		Log.d("BibleActivity", "updateTitle: " + updateTitleScript);
		// A "javascript:" URL runs the script in the current page instead of loading a new
		// document.
		webView.loadUrl(updateTitleScript);
	}
	
	@Override
	public int getContentLayout() {
		return R.layout.bible;
	}

	@Override
	public void onUserVisibilityChanged(boolean isVisibleToUser) {
		super.onUserVisibilityChanged(isVisibleToUser);
		this.isVisibleToUser = isVisibleToUser;
		// Becoming visible pushes the current title, including chapter changes that arrived while
		// hidden.
		updateActivityTitle();
	}

	@Override
	public void onDataReady() {
		Log.i("BibleFragment", "initializeContent()");
		updateActivityTitle();
		
		if(bibleHandler.shouldReloadBibleText) {
			// The flag is cleared before loading, so a later onDataReady doesn't reload the same
			// chapter unless something sets it again.
			bibleHandler.shouldReloadBibleText = false;
			showLoading();
			try {
				String fullUrl = String.format(BibleHandler.withContentHost(AUTO_CONTENT_URL), bibleHandler.language, bibleHandler.version, bibleHandler.book, bibleHandler.chapter);
				Log.d("BibleFragment", "Bible: " + bibleHandler.toString());
				Log.d("BibleFragment", "Bible Content Url: " + fullUrl);
				webView.loadUrl(fullUrl);
			}catch(Exception ex) {
				// A failure while building or loading the URL goes to the same resetErrorState
				// path as a WebView load error.
				resetErrorState();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		applyTheme(getDisplayOptions());
		// Assigns webView, which onDataReady and updateWebTitle use.
		setupWebView();
		if(bibleHandler != null) {
			// Each new view gets the flag set, so the text is loaded even when the handler's
			// selection hasn't changed.
			bibleHandler.shouldReloadBibleText = true;
		}
		
		return rootView;
	}
}
