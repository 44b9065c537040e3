/*
 * Runs the note editor page on top of the browser fragment, turning callbacks from the page into
 * toolbar, action bar and menu state and sending edits back to the NoteHandler. Toolbar taps call
 * markdownEditor functions in the page. Callbacks that carry formatting items update button states
 * and schedule a read of the title and markdown five seconds later, restarting that delay on each
 * new callback. The read result returns through the "editedData" bridge method and goes to
 * NoteHandler.uploadEditedData, and onPause runs the same read at once.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.JsManagerCompat;
import com.lanmetra.thechurchapp.handlers.browser.BrowserFragment;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.RichTextToolbar;
import com.lanmetra.widgets.TCAShareActionProvider;

import in.uncod.android.bypass.Bypass;

public class NoteFragment extends BrowserFragment {
	
	// Private Variables
	private Handler refreshHandler = new Handler();
	/**
	 * Created lazily once and then reused, so removeCallbacks can cancel the pending read before
	 * it is posted again.
	 */
	private Runnable refreshRunnable = null;
	/**
	 * Only the handler constructor sets this, so a fragment built with the no-arg constructor has
	 * null here and every use checks for it.
	 */
	private NoteHandler noteHandler = null;
	/**
	 * Copied from the last note callback; while true, scrolling no longer hides the action bar.
	 */
	private boolean inputActive = false;
	
	@Override public int getContentLayout() {
		return R.layout.note;
	}
	
	public NoteFragment() {
	}
	
	public NoteFragment(NavigationHandler handler) {
		super(handler);
		// The handler passed in must be a NoteHandler, or this cast throws ClassCastException.
		noteHandler = (NoteHandler)handler;
	}
	
	@Override protected Class getCallbackClass(Uri callbackUri) {
		if (callbackUri != null && NoteHandler.CALLBACK_SCHEME.equals(callbackUri.getScheme()) && "callback".equals(callbackUri.getHost())) {
			return NoteHandler.CallbackContent.class;
		}
		return super.getCallbackClass(callbackUri);
	}
	
	@Override public void onScrollDirection(boolean directionUp) {
		super.onScrollDirection(directionUp);
		// Do not hide action bar when using the keyboard
		if (!inputActive) {
			FragmentHostActivity activity = (FragmentHostActivity)getActivity();
			activity.setActionBarVisible(directionUp);
		}
	}
	
	@Override protected boolean handleCallbackContent(BrowserHandler.CallbackContent callbackContent) {
		boolean handled = super.handleCallbackContent(callbackContent);
		// The base class handles the callback first, and the note fields are applied only when it
		// succeeded.
		if (handled && callbackContent instanceof NoteHandler.CallbackContent) {
			NoteHandler.CallbackContent richContent = (NoteHandler.CallbackContent)callbackContent;
			// Show/hide formatting toolbar
			ViewUtils.setVisible(findViewInContent(R.id.richTextToolbar), richContent.richFormattingEnabled);
			inputActive = richContent.inputActive; // Maintain reference to input state
			// Re-show action bar to allow access to the keyboard -- it will remain hidden by default
			FragmentHostActivity activity = (FragmentHostActivity)getActivity();
			// This can only show the action bar, never hide it, so the bar is reachable while
			// typing.
			if (inputActive && activity != null && !activity.getSupportActionBar().isShowing()) {
				activity.setActionBarVisible(true);
			}
			
			// Update the rich formatting highlight state
			if (richContent.callbackItems != null && richContent.callbackItems.size() > 0) {
				for (NoteHandler.CallbackItem callbackItem : richContent.callbackItems) {
					// Each setting moves one toolbar button to the state the page reports.
					applySetting(callbackItem.setting);
				}
				// Each batch of items restarts the five-second timer, so the page is read only
				// after callbacks stop arriving.
				reloadClickListener();
				return true;
			} else {
				return false;
			}
		}
		return handled;
	}
	
	@Override public void onDataReady() {
		// Set before the base call, so the base implementation runs with the flag already true.
		titleFetched = true;
		super.onDataReady();
		// Rebuilds the menu so the delete and share entries reflect the data that has just loaded.
		invalidateOptionsMenu();
		
		@SuppressWarnings("deprecation")
		FadingTextView titleView = (FadingTextView)getActivity().findViewById(R.id.actionbar_title);
		// The title view may not exist in the host layout, so it is restyled only when found.
		if (titleView != null) {
			titleView.setTextSize(ViewUtils.getDimensionSize(getActivity(), R.dimen.note_title_text_size));
			titleView.setGravity(Gravity.CENTER);
		}
	}
	
	@Override protected void setupBrowserBar() {
		super.setupBrowserBar();
		RichTextToolbar richTextToolbar = (RichTextToolbar)findViewInContent(R.id.richTextToolbar);
		// Each toolbar button maps to one markdownEditor toggle function in the page.
		richTextToolbar.setDelegate(new RichTextToolbar.RichTextToolbarDelegate() {
			
			@Override public void onButtonClick(int id) {
				String functionCall = null;
				switch (id) {
				case R.id.button_bold:
					functionCall = "markdownEditor.toggleBold()";
					break;
				case R.id.button_italic:
					functionCall = "markdownEditor.toggleItalic()";
					break;
				case R.id.button_numberedlist:
					functionCall = "markdownEditor.toggleNumberedList()";
					break;
				case R.id.button_bulletedlist:
					functionCall = "markdownEditor.toggleBulletedList()";
					break;
				}
				// Ids outside the four known buttons produce no call.
				if (functionCall != null) {
					// A null method name means no bridge method receives the result of the toggle.
					jsManager.evaluate(functionCall, null);
				}
			}
		});
	}
	
	/**
	 * Left empty so the note page never changes the browser bar's navigation buttons.
	 */
	@Override protected void updateNavButtons() {
		// Inapplicable to notes -- don't interact with browser bar
	}
	
	@Override protected String getPageTitle() {
		// Declare note create/edited date as page title
		if (noteHandler != null && noteHandler.createdDate != null && !NoteHandler.COMMAND_CREATE.equals(noteHandler.command)) {
			// Equal created and updated dates choose the "created" format, otherwise the "edited"
			// one; both formats show the updated date.
			int stringResId = noteHandler.createdDate.equals(noteHandler.updatedDate) ? R.string.note_title_format_created : R.string.note_title_format_edited;
			String dateString = FormatUtil.formatDateTime(noteHandler.updatedDate, !ScreenUtils.isTablet());
			Resources resources = TheChurchApp.getInstance().getResources();
			return String.format(resources.getString(stringResId), dateString);
			
		} else {
			return null;
		}
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared before the base call, so it is already false while the base menu is built.
		castEnabled = false; // Disable cast button for notes
		super.onCreateOptionsMenu(menu, inflater);
		// Do not show deleted item button when creating a new item
		if (noteHandler != null && noteHandler.actionsEnabled()) {
			getActivity().getMenuInflater().inflate(R.menu.note_actions_overflow, menu);
			// Hook up deletion handler
			MenuItem menuitem_trash = menu.findItem(R.id.menuitem_delete);
			menuitem_trash.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem menuItem) {
					new AlertDialog.Builder(getActivity()).setMessage(R.string.note_delete_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							// Queues the DELETE upload, then shows a toast and closes the activity
							// without waiting for the server.
							noteHandler.deleteItem();
							Resources resources = getActivity().getResources(); 
							Toast.makeText(getActivity(), resources.getString(R.string.notes_delete_one),Toast.LENGTH_SHORT).show();
							getActivity().finish();
						}
					}).setNegativeButton(R.string.no, null).create().show();
					
					return true;
				}
			});
			// Insert share button
			MenuItem itemShare = menu.findItem(R.id.menuitem_share);
			
			// Share content is built when the menu is created, so it reflects the handler data
			// from the last menu refresh.
			SharingData sharingData = actionsClickListener();
			boolean showActionsIcon = sharingData != null && sharingData.hasContent(); 
			
			if (showActionsIcon) {
				TCAShareActionProvider.setupMenuItem(getActivity(), itemShare, sharingData, null);
			}
			
			// The share item is hidden whenever there is nothing to share.
			itemShare.setVisible(showActionsIcon);
		}
	}
	
	/**
	 * Builds share data from the current title and markdown and returns null when there is no
	 * handler or both are null. For example, title "Sermon" and markdown "Point one" become "#
	 * Sermon\nPoint one". Bypass renders that as a heading and a paragraph, which yields both
	 * plain text and HTML.
	 */
	private SharingData actionsClickListener() {
		SharingData sharingData = null;
		if (noteHandler == null || (noteHandler.currentTitle == null && noteHandler.currentMarkdown == null)) {
			return null;
		}
		
		String markdownText = noteHandler.currentMarkdown;
		String simpleText;
		
		// Prefix title to markdown text
		if (!StringUtils2.isEmpty(noteHandler.currentTitle)) {
			// A null markdown becomes an empty string, so the text does not read "null" after the
			// heading.
			simpleText = String.format("# %s\n%s", noteHandler.currentTitle, markdownText != null ? markdownText : "");
		} else {
			simpleText = markdownText;
		}
		
		// Render the markdown text
		Bypass bypass = new Bypass(getActivity());
		CharSequence formattedText = bypass.markdownToSpannable(simpleText);
		
		// Include markdown text in its flat text form as fallback
		String textToShare = formattedText.toString();
		
		// Add markdown-derived HTML as primary share format
		String htmlToShare = formattedText instanceof Spanned ? Html.toHtml((Spanned)formattedText) : null; 
		
		// The plain text goes first as the fallback and the HTML last as the primary format.
		sharingData = new SharingData(textToShare, null, htmlToShare);
		
		return sharingData;
	}
	
	/**
	 * Exposes one method name, "editedData", which is the name forwardClickListener passes, so its
	 * result comes back to deliverResult.
	 */
	@Override protected JsManagerCompat.JsBridge getJsCallback() {
		return new JsManagerCompat.JsBridge() {
			
			@Override public String[] getMethodNames() {
				return new String[]{"editedData"};
			}
			
			@Override public void deliverResult(String resultString, String methodName) {
				if ("editedData".equals(methodName)) {
					saveEditedData(resultString);
				}
			}
		};
	}
	
	@Override
	public boolean handleBackKey() {
		// Always returns false, so this fragment never consumes the back key itself.
		return false;
	}
	
	/**
	 * Builds a self-invoking script of the form (function(){ var json = { "title" :
	 * markdownEditor.getTitle(), "markdown" : markdownEditor.getMarkdown() }; return
	 * JSON.stringify(json); })(). Its keys match NoteHandler's serialized names, so the result can
	 * be passed to parseJson.
	 */
	private void forwardClickListener() {
		String titleData = String.format("\"%s\" : markdownEditor.getTitle()", "title");
		String markdownData = String.format("\"%s\" : markdownEditor.getMarkdown()", "markdown");
		String functionCall = String.format("(function(){ var json = { %s, %s }; return JSON.stringify(json); })()", titleData, markdownData);
		// The JSON string returns through the "editedData" bridge method and goes to
		// saveEditedData.
		jsManager.evaluate(functionCall, "editedData");
	}
	
	private void applySetting(NoteHandler.Setting setting) {
		int featureId = -1;
		// Settings that are null, NONE or have no value are ignored.
		if (setting == null || setting.featureType == NoteHandler.Setting.FeatureType.NONE || setting.value == null) return;
		
		switch (setting.featureType) {
		case EMPHASIS:
			featureId = R.id.button_italic;
			break;
		case ORDERED_LIST:
			featureId = R.id.button_numberedlist;
			break;
		case STRONG:
			featureId = R.id.button_bold;
			break;
		case UNORDERED_LIST:
			featureId = R.id.button_bulletedlist;
			break;
		}

		// UNKNOWN has no case, so featureId stays -1 and no button changes.
		if (featureId != -1) {
			RichTextToolbar toolbar = (RichTextToolbar)findViewInContent(R.id.richTextToolbar);
			// The Boolean state sent by the page is passed straight to the matching button.
			toolbar.setButtonState(featureId, setting.value);
		}
	}
	
	/**
	 * Re-applies the page title once the saved note has been parsed back from the server.
	 */
	public void refreshContent() {
		applyTitle();
	}
	
	private void saveEditedData(String editedJson) {
		// Without a handler the edited data is dropped.
		if (noteHandler != null) {
			noteHandler.uploadEditedData(editedJson);
		}
	}
	
	/**
	 * Debounces the read of edits: each call cancels the pending run and posts it again 5000 ms
	 * later, so callbacks at 0 s and 3 s lead to one read at 8 s. It runs only on KitKat or later
	 * and only before onDestroyView clears the handler.
	 */
	private void reloadClickListener() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && refreshHandler != null) {
			if (refreshRunnable != null) {
				refreshHandler.removeCallbacks(refreshRunnable); // Cancel existing refresh request
			} else {
				refreshRunnable = new Runnable() {
					@Override public void run() {
						forwardClickListener(); // Commit changes to handler
					}
				};
			}
			refreshHandler.postDelayed(refreshRunnable, 5000);
		}
	}
	
	@Override public void onDestroyView() {
		super.onDestroyView();
		// Cancels any pending read so it cannot run after the view is destroyed.
		if(refreshHandler != null && refreshRunnable != null) {
			refreshHandler.removeCallbacks(refreshRunnable);
		}
		refreshHandler = null;
		refreshRunnable = null;
	}
	
	@Override public void onPause() {
		// Reads the page before the base pause runs, so edits are sent whenever the user leaves
		// the screen.
		forwardClickListener();
		super.onPause();
	}
}
