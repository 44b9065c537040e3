package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.Logger;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpTask;

import java.util.List;
import java.util.Map;

/**
 * A list of the Bible picker (books or chapters). It fetches its own list from getUrl(), because
 * the picker's host activity is started with this fragment and no handler to load.
 */
public abstract class BibleListFragment<T> extends ListHandlerFragment {
	private static final String TAG = "BibleListFragment";
	
	protected BibleHandler bibleHandler;
	protected List<T> items;

	public BibleListFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public BibleListFragment(NavigationHandler handler) {
		super(handler);
		this.bibleHandler = (BibleHandler) handler;
	}
	
	protected abstract BibleListAdapter<T> createAdapter(ListHandlerFragment listHandlerFragment, List<T> data, BibleHandler bibleHandler);
	
	protected abstract String getUrl();
	
	protected abstract BibleListParser<T> createDataParser();
	
	private void showItems() {
		setAdapter(createAdapter(this, items, bibleHandler));
		showContent();
	}
	
	private void onListDownloaded(String json) {
		try {
			items = createDataParser().parse(json);
		} catch (Exception e) {
			Logger.debug(TAG, "Unable to parse the list " + getUrl() + ": " + e);
			resetErrorState();
			return;
		}
		showItems();
	}
	
	private void loadItems() {
		final String url = getUrl();
		Logger.debug(TAG, "Loading " + url);
		showLoading();
		new HttpTask(new HttpCallback() {
			@Override
			public void onResponse(byte[] responseData, int statusCode, Map<String, String> headers) {
				// A response that arrives after the fragment has left its activity is dropped.
				if (getActivity() == null) {
					return;
				}
				if (!NetworkUtil.isErrorStatus(statusCode) && responseData != null) {
					onListDownloaded(new String(responseData));
				} else {
					onFailure((Exception) null);
				}
			}
			
			@Override
			public void onFailure(Exception e) {
				Logger.debug(TAG, "Unable to load the list " + url + ": " + e);
				resetErrorState();
			}
		}).request(url, null, null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// The fragment is retained, so a rebuilt view shows the list already loaded.
		if (items != null) {
			showItems();
		} else if (bibleHandler != null) {
			loadItems();
		}
		return rootView;
	}
}
