/*
 * Shows a PDF's download progress and, once PDFHandler reports the file ready, offers a button
 * that opens it in an external viewer. onDataReady hides the downloading view and shows the launch
 * button. The button's listener builds a content URI for the downloaded file through a
 * FileProvider and starts an ACTION_VIEW intent with read permission granted.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FileDownloader;

import java.io.File;

public class PdfFragment extends HandlerFragment {
	
	public PdfFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public PdfFragment(PDFHandler handler) {
		super(handler);
	}
	
	/**
	 * Creates View.OnClickListener which lets the user launch the PDF.
	 */
	private View.OnClickListener createLaunchListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				File dir = FileDownloader.getStorageDir();
				PDFHandler pdfHandler = (PDFHandler) handler;
				File targetFile = new File(dir, pdfHandler.TEMP_FILENAME);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Read permission lets the receiving viewer open the content URI.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				// The authority is a fixed prefix plus ".provider" and must match a FileProvider
				// declared with that authority, or getUriForFile throws.
				String provider = String.format("%s.provider", "com.lanmetra.thechurchapp.s_7NXQJS");
				Uri fileURI = FileProvider.getUriForFile(PdfFragment.this.getActivity(), provider, targetFile);
				
				intent.setDataAndType(fileURI, "application/pdf");
				
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Show appropriate error
					AppUtil.showToast(getActivity(), getString(R.string.error_cannot_handle_pdf));
					Log.e("PDFActivity", e.toString(), e);
					// When no app can show PDFs, the user is told and the host activity is closed.
					getActivity().finish();
				}
			}
		};
		return listener;
	}
	
	
	@Override
	public int getContentLayout() {
		return R.layout.pdf;
	}
	
	@Override
    public void onDataReady() {
        
		// The title shows the feed URI.
		this.setActivityTitle(this.handler.getFeedUri().toString());
		// With no view yet, only the title is updated.
		if (getView() != null) {
            getView().findViewById(R.id.pdf_downloading).setVisibility(View.GONE);
            Button launchButton = (Button) getView().findViewById(R.id.pdf_launch); 
            launchButton.setVisibility(View.VISIBLE);
            // The listener is attached only once the download has been reported complete.
            launchButton.setOnClickListener(createLaunchListener());
            
            this.showContent();
        }
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        // Opaque light grey background behind the layout.
        view.setBackgroundColor(Color.parseColor("#ffD9D9D9"));
        
        return view;
    }
	
}
