package com.lanmetra.thechurchapp.handlers.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The notes from the side menu's "Notes" row, against the stand-in server's note store. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        // A new process: the deletes an earlier test left in transmission name this server's new note ids too.
        AppRunner.newProcess();
        runner = new AppRunner();
        runner.notes.add("Sunday sermon", "Grace *abounds*");
        runner.notes.add("Prayer list", "- Anna");
    }

    @Test
    public void theListShowsTheStoredNotes()
    {
        List<String> texts = AppRunner.texts(openNotes());
        assertTrue(texts.toString(), texts.containsAll(List.of("Sunday sermon", "Grace *abounds*", "Prayer list", "- Anna")));
        // The list came from one GET of /notes.
        assertTrue(runner.server.log().contains("GET /notes 200"));
    }

    @Test
    public void createOpensTheEditorAndASaveReachesTheServerAndTheList()
    {
        Activity list = openNotes();
        list.findViewById(R.id.createNoteButton).performClick();
        Activity note = runner.runUntil(() -> runner.current() instanceof NoteActivity);
        WebView editor = editor(note, "/notes/new/editor");

        save(editor, "{\"title\":\"Retreat\",\"markdown\":\"Bring a *tent*\"}");
        // The third stored note gets the id note-3, and the screen shows a "Created " line once
        // the server's reply is read back.
        runner.runUntil(() -> runner.notes.notes.size() == 3 && AppRunner.texts(note).toString().contains("Created "));
        assertEquals("Bring a *tent*", runner.notes.notes.get("note-3").get("markdown").getAsString());

        // Closing the editor returns to the list, which then shows the new title.
        note.finish();
        runner.runUntil(() -> AppRunner.texts(list).contains("Retreat"));
    }

    @Test
    public void multiSelectDeleteSendsTheDeletesAndRemovesTheRows()
    {
        Activity list = openNotes();
        ListView rows = list.findViewById(android.R.id.list);
        // Long-pressing every visible row selects both notes, as the "2 Selected" title confirms.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            rows.getOnItemLongClickListener().onItemLongClick(rows, row, rows.getPositionForView(row), 0);
        }
        runner.runUntil(() -> AppRunner.texts(list).contains("2 Selected"));

        list.findViewById(R.id.menuitem_delete).performClick();
        // Each selected note is sent as its own DELETE, which the server answers with 204.
        runner.runUntil(() -> runner.server.log().containsAll(List.of("DELETE /notes/note-1 204", "DELETE /notes/note-2 204")));
        assertTrue(runner.notes.notes.isEmpty());
        assertEquals("2 notes deleted", ShadowToast.getTextOfLatestToast());
        // Once the rows are gone, the list shows its empty-list text.
        List<String> texts = AppRunner.texts(runner.runUntil(() -> !AppRunner.texts(list).contains("Prayer list")));
        assertTrue(texts.toString(), texts.contains("No notes yet. Tap NEW to write one.") && !texts.contains("Sunday sermon"));
    }

    @Test
    public void anEditedNoteIsPatchedAndTheUpdateEventReloadsTheList()
    {
        Activity list = openNotes();
        AppRunner.tap(list, "Prayer list");
        Activity note = runner.runUntil(() -> runner.current() instanceof NoteActivity);
        WebView editor = editor(note, "/notes/note-2/editor");

        save(editor, "{\"title\":\"Prayer list\",\"markdown\":\"- Anna\\n- Ben\"}");
        // The edit reaches the server as a POST to the note's URL.
        runner.runUntil(() -> runner.server.log().contains("POST /notes/note-2 200"));
        assertTrue(runner.notes.notes.get("note-2").get("markdown").getAsString().endsWith("Ben"));
        runner.runUntil(() -> AppRunner.texts(list).contains("- Anna\n- Ben"));
        // Two list loads: the first on opening, the second from the update event after the save.
        assertEquals(2, runner.server.log().stream().filter("GET /notes 200"::equals).count());
    }

    /** Launches the app, opens the side menu, taps "Notes" and returns the notes list once its rows show. */
    private Activity openNotes()
    {
        MainActivity home = runner.launch(null);
        AppRunner.tapMenuRow(home, "Notes");
        return runner.runUntil(() -> runner.current() != home && AppRunner.texts(runner.current()).containsAll(List.of("Sunday sermon", "Prayer list")));
    }

    /** Waits until the note screen loads its editor page. */
    private WebView editor(Activity note, String page)
    {
        WebView editor = note.findViewById(R.id.browser_webview);
        runner.runUntil(() -> String.valueOf(shadowOf(editor).getLastLoadedUrl()).endsWith(page));
        return editor;
    }

    /**
     * Does what the editor page's script does on typing and saving: reports the change through a note://callback URL,
     * then, once the app asks for the content after its save delay, answers with the edited title and markdown.
     */
    private void save(WebView editor, String editedData)
    {
        String change = "{\"items\":[{\"setting\":{\"feature\":\"none\",\"value\":false}}],\"richFormattingEnabled\":true,\"inputActive\":true}";
        // The payload is Base64, URL-safe and without line breaks, so it fits in the URL path. The
        // true result means the app handled the URL itself instead of loading it.
        String url = "note://callback/" + Base64.encodeToString(change.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        assertTrue(shadowOf(editor).getWebViewClient().shouldOverrideUrlLoading(editor, url));
        // The app asks for the content only after its save delay. Waiting for that script means
        // the answer goes to the app's content request and not to an earlier callback.
        runner.runUntil(() -> String.valueOf(shadowOf(editor).getLastEvaluatedJavascript()).contains("markdownEditor.getMarkdown()"));
        // Answering the last callback hands the edited JSON to the app as the script's result.
        shadowOf(editor).getLastEvaluatedJavascriptCallback().onReceiveValue(editedData);
    }
}
