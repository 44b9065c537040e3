package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;

/**
 * Tells the note lists about a change to a note: a local "noteEvent" broadcast carrying the event
 * type ("noteEventType") and the note ("noteEventNote"). A DELETE upload is a DELETE event, a POST
 * or PATCH an UPDATE, anything else NONE.
 */
public class NoteDeleteTask extends AsyncTask<Void, Void, Void> {

	public enum NoteEventType {
		NONE, DELETE, UPDATE
	}

	private final NoteHandler noteHandler;
	private final AsyncDataUploader.QueuedUpload upload;

	public NoteDeleteTask(NoteHandler noteHandler, AsyncDataUploader.QueuedUpload upload) {
		this.noteHandler = noteHandler;
		this.upload = upload;
	}

	/**
	 * Sends the broadcast at once, on the calling thread.
	 */
	public void process() {
		NoteEventType eventType = NoteEventType.NONE;
		if (upload != null) {
			if ("DELETE".equals(upload.method)) {
				eventType = NoteEventType.DELETE;
			} else if ("POST".equals(upload.method) || "PATCH".equals(upload.method)) {
				eventType = NoteEventType.UPDATE;
			}
		}

		Intent intent = new Intent("noteEvent");
		intent.putExtra("noteEventType", eventType);
		intent.putExtra("noteEventNote", (Parcelable) noteHandler);
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).sendBroadcast(intent);
	}

	@Override
	protected Void doInBackground(Void... params) {
		process();
		return null;
	}
}
