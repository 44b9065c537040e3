/*
 * Downloads a PDF from a URL on a background thread and tells its fragment when the file is ready.
 * loadData starts the thread, which passes the URL and the fixed name TEMP_FILENAME to
 * FileDownloader, then posts a complete or failed message to messageHandler. That handler runs on
 * the main looper, so onDataReady or resetErrorState is called on the UI thread, on the fragment
 * cached by getFragment. resetFragment drops the cache so the next getFragment builds a new
 * fragment.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.FileDownloader;

public class PDFHandler extends NavigationHandler {

	public static final String JSON_VALUE = "pdf";

	private static final String TAG = "PDFHandler";
	/**
	 * Every download uses this one name, and PdfFragment opens the file by the same name in the
	 * downloader's storage directory.
	 */
	public static final String TEMP_FILENAME = "download.pdf";
	
	protected Handler messageHandler = null;
	protected PdfFragment fragment = null;
	
	public PDFHandler() {
		super();
		this.type = HandlerType.PDF;
        Log.i(TAG, "Creating PDF handler");
        this.messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Load either the page content or error message.
                switch (msg.what) {
                    case R.id.FILE_DOWNLOAD_COMPLETE:
                        Log.i(TAG, "Got download complete message");
                        
                        // Messages arriving after resetFragment find no fragment and are dropped.
                        if (fragment != null) {
                            fragment.onDataReady();
                        }
                        break;
                    case R.id.FILE_DOWNLOAD_FAILED:
                        if (fragment != null) {
                            fragment.resetErrorState();
                        }
                        break;
                    default:
                        // Other message codes fall through to the default Handler behavior.
                        super.handleMessage(msg);
                }
            }
        };
        Log.i(TAG, "Message handler created");
	}
	
	@Override
	/**
	 * Get the fragment which corresponds to this handler
	 */
	public HandlerFragment getFragment() {
		if(this.fragment == null) {
			this.fragment = new PdfFragment(this);
		}
		return this.fragment;
	}
	
	@Override
	public boolean loadData(final String url) {
		if(url==null) {
			return false; //nothing to load.
		} else {
			Log.i(TAG,"Loading data from "+url);
	        Thread downloadThread = new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	Log.i(TAG,"Beginning download");
	         
	                if (FileDownloader.download(url, TEMP_FILENAME, null)) {
	                	Log.i(TAG,"Download complete");
	                    messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_COMPLETE);
	                } else {
	                	Log.i(TAG,"Download failed");
	                    messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_FAILED);
	                }
	            }
	        });
	        downloadThread.start();
	        // True means only that the download started; the outcome arrives later as a message.
	        return true; //download started.
		}
	}

	@Override
	public void resetFragment() {
		this.fragment = null;
		
	}
	
}
