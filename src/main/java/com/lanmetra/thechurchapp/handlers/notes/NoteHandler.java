package com.lanmetra.thechurchapp.handlers.notes;

import android.net.Uri;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.StringUtils2;

import java.util.Date;
import java.util.List;

public class NoteHandler extends BrowserHandler implements AsyncDataUploader.QueuedUpload.UploadCallback {
	
	public static final String CALLBACK_SCHEME = "note";
	public static class CallbackContent extends BrowserHandler.CallbackContent {
		@Expose
		@SerializedName("items") public List<CallbackItem> callbackItems;
		@Expose public Boolean richFormattingEnabled;
		@Expose public Boolean inputActive;
	}
	public static class CallbackItem {
		@Expose public Setting setting;
	}
	public static class Setting {
		@Expose
		@SerializedName("feature") public FeatureType featureType;
		@Expose public Boolean value;
		
		public enum FeatureType {
			@SerializedName("none") NONE,
			@SerializedName("em") EMPHASIS,
			@SerializedName("strong") STRONG,
			@SerializedName("ol") ORDERED_LIST,
			@SerializedName("ul") UNORDERED_LIST,
			@SerializedName("unknown") UNKNOWN
		}
	}
	
	// Command and JSON keys
	public static final String COMMAND_CREATE = "create";
	public static final String JSON_KEY_MARKDOWN = "markdown";
	public static final String JSON_KEY_TITLE = "title";
	
	// Private Constants
	private static final String TAG = "NoteHandler";
	
	public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.HandlerCreator();
	
	// JSON
	@Expose
	@SerializedName("markdown") public String currentMarkdown;
	@Expose
	@SerializedName("title") public String currentTitle;
	@Expose public Date createdDate;
	@Expose public Date updatedDate;
	@Expose
	@SerializedName("sapid") public String sapId;
	@Expose
	@SerializedName("updateUrl") private Uri updateUri;
	@Expose protected List<ActionHandler> actions;
	
	// Runtime
	public Uri createUri;
	
	/**
	 * After the base parse, any "create" action for this handler supplies createUri and initData,
	 * and the last match wins. An updateUri marks an existing note and clears command. Otherwise a
	 * createUri puts the handler in create mode. With neither, the parse reports failure.
	 */
	@Override public boolean parseJson(String json) {
		boolean parseSuccess = super.parseJson(json);
		if (parseSuccess) {
			if (actions != null) {
				for (ActionHandler action : actions) {
					if (getHandlerName().equals(action.getHandlerName()) && COMMAND_CREATE.equals(action.command)) {
						createUri = action.getFeedUri();
						initData = action.initData;
					}
				}
			}
			
			// updateUri is checked first, so a note carrying both URIs is treated as existing, not
			// new.
			if (StringUtils2.hasValue(updateUri)) {
				command = null;
			} else if (StringUtils2.hasValue(createUri)) {
				command = COMMAND_CREATE;
			} else {
				parseSuccess = false;
			}
		}
		return parseSuccess;
	}
	
	/**
	 * Delete and share are offered only for a saved note: never in create mode, and only once an
	 * update URI exists.
	 */
	public boolean actionsEnabled() {
		return !COMMAND_CREATE.equals(command) && StringUtils2.hasValue(updateUri);
	}
	
	@Override public Class<?> getTargetActivityClass() {
		return NoteActivity.class;
	}
	
	@Override public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new NoteFragment(this);
		}
		return fragment;
	}
	
	@Override public void resetFragment() {
		fragment = null;
	}
	
	/**
	 * Re-parses the editor's JSON into this handler, then compares title and markdown with their
	 * values from before the parse. Only changed fields are copied to the payload, so unchanged
	 * ones stay null there.
	 */
	public void uploadEditedData(String newJson) {
		String oldTitle = currentTitle;
		String oldMarkdown = currentMarkdown;

		parseJson(newJson);

		NoteHandler payloadHandler = new NoteHandler();

		boolean titleChanged = !FormatUtil.equalsNullSafe(oldTitle, currentTitle);
		if (titleChanged) {
			payloadHandler.currentTitle = currentTitle;
		}

		boolean markdownChanged = !FormatUtil.equalsNullSafe(oldMarkdown, currentMarkdown);
		if (markdownChanged) {
			payloadHandler.currentMarkdown = currentMarkdown;
		}

		// hasAnyData looks at the new content. anyDataChanged looks at the payload, which has a
		// non-null field only where a value differed.
		boolean hasAnyData = !StringUtils.isEmpty(currentTitle) || !StringUtils.isEmpty(currentMarkdown);
		boolean anyDataChanged = payloadHandler.currentTitle != null || payloadHandler.currentMarkdown != null;

		// In create mode nothing is posted until the title or markdown is non-empty.
		if (COMMAND_CREATE.equals(command)) {
			if (hasAnyData) {
				createItemWithPayload();

			}
		} else {
			// An emptied note is deleted only when its screen is gone or finishing. While the
			// editor is still open, emptying it is sent as an ordinary change.
			if (!hasAnyData && (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing())) {
				deleteItem();

			} else if (anyDataChanged) {
				updateItemWithPayload(payloadHandler);
			}
		}
	}
	
	/**
	 * Shared upload settings: auth provider, this handler as callback, 3 retries, and a body from
	 * the given handler's JSON, or none when it is null, as for a delete.
	 */
	private AsyncDataUploader.QueuedUpload templateQueueItem(NoteHandler noteHandler) {
		AsyncDataUploader.QueuedUpload newItem = new AsyncDataUploader.QueuedUpload();
		newItem.authProviderId = this.authProviderId;
		newItem.data = noteHandler != null ? noteHandler.toJson() : null;
		newItem.listener = this;
		newItem.retryCount = 3;
		return newItem;
	}
	
	/**
	 * Nothing is queued without a create URI. Null title or markdown become "" on this handler
	 * before copying, so the new note is sent with both fields set.
	 */
	private void createItemWithPayload() {
		if (createUri != null) {
			if (currentTitle == null) currentTitle = "";
			if (currentMarkdown == null) currentMarkdown = "";
			NoteHandler noteHandler = new NoteHandler();
			noteHandler.initData = this.initData;
			noteHandler.currentTitle = this.currentTitle;
			noteHandler.currentMarkdown = this.currentMarkdown;
			AsyncDataUploader.QueuedUpload newItem = templateQueueItem(noteHandler);
			newItem.method = "POST";
			// Keyed by the constant tag rather than sapId, which is only filled in once the server
			// response is parsed.
			newItem.uploadId = TAG;
			newItem.url = createUri.toString();
			
			AsyncDataUploader.getInstance().queueItem(newItem);
			AsyncDataUploader.transmitQueuedItems();
		}
	}
	
	private void updateItemWithPayload(NoteHandler noteHandler) {
		AsyncDataUploader.QueuedUpload newItem = templateQueueItem(noteHandler);
		newItem.method = "PATCH";
		newItem.uploadId = sapId;
		newItem.url = updateUri != null ? updateUri.toString() : null;
		AsyncDataUploader.getInstance().queueItem(newItem);
		AsyncDataUploader.transmitQueuedItems();
	}
	
	/**
	 * Does nothing without an update URI, so a note that was never saved cannot be deleted. The
	 * sapId key is what NoteListHandler matches to hide rows pending deletion.
	 */
	public void deleteItem() {
		if (updateUri != null) {
			AsyncDataUploader.QueuedUpload newItem = templateQueueItem(null);
			newItem.url = updateUri.toString();
			newItem.method = "DELETE";
			newItem.uploadId = sapId;
			
			AsyncDataUploader.getInstance().queueItem(newItem);
			AsyncDataUploader.transmitQueuedItems();
		}
	}
	
	@Override public void onQueueItemFailed(AsyncDataUploader.QueuedUpload item, byte[] result) {
	}
	
	/**
	 * A non-empty response must be a JSON object whose "item" member holds the saved note; it is
	 * re-parsed into this handler. Any parse error, including a missing "item", returns early and
	 * leaves command and the screen untouched.
	 */
	@Override public void onQueueItemComplete(AsyncDataUploader.QueuedUpload item, byte[] result) {
		new NoteDeleteTask(this, item).process();
		if (result != null && result.length > 0) {
			try { // Update handler data from server response
				String resultJson = new String(result);
				JsonObject resultObject = new JsonParser().parse(resultJson).getAsJsonObject();
				String itemJson = resultObject.get("item").toString();
				this.parseJson(itemJson);
			} catch(Exception e) {
				// Failed to parse JSON -- ignore it
				return;
			}
			
			// Once a created note has been parsed back from the server, clearing command lets
			// actionsEnabled and the page title treat it as saved.
			if (COMMAND_CREATE.equals(command)) {
				command = null; // Transfer NoteHandler out of create-mode
			}

			// Only a visible fragment is refreshed; otherwise the new data is shown when the
			// fragment next loads.
			if (fragment != null && fragment.isVisible()) {
				NoteFragment noteFragment = (NoteFragment)fragment;
				noteFragment.refreshContent();

				// Refresh the options menu for the saved note
				noteFragment.invalidateOptionsMenu();
			}
		}
	}
}
