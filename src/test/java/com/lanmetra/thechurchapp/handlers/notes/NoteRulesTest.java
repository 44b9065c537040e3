/*
 * Checks NoteHandler's JSON handling and NoteDeleteTask's broadcast events without any screen.
 * setUp removes the active network so AsyncDataUploader cannot send, which leaves each upload in
 * its queue for onlyUpload to read. It also registers a receiver that collects every "noteEvent"
 * local broadcast into events. tearDown clears the uploader's queue and transmit data, because
 * that singleton keeps them from one test to the next. Notes are built through
 * NavigationHandler.CreateHandler and parseJson, either from a saved note (EXISTING) or from an
 * unsaved one carrying a create action (NEW).
 */
package com.lanmetra.thechurchapp.handlers.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the notes rest on: the note JSON in and out of NoteHandler (parse, upload payloads, the server's reply), and the
 * delete and update events. Offline, the uploads stay in AsyncDataUploader's queue, where they are read.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteRulesTest
{
    /**
     * A saved note: it has a sapid and an updateUrl and no actions, so it parses with no command
     * and with its actions enabled.
     */
    private static final String EXISTING = "{\"handler\":\"note\",\"url\":\"http://notes.test/n1\",\"contentUrl\":\"http://notes.test/n1/editor\","
            + "\"sapid\":\"n1\",\"updateUrl\":\"http://notes.test/n1\",\"title\":\"Psalms\",\"markdown\":\"Psalm *23*\","
            + "\"createdDate\":\"2026-03-01T10:00:00Z\",\"updatedDate\":\"2026-03-02T10:00:00Z\"}";
    /**
     * An unsaved note: it has no sapid or updateUrl, and its one action carries the create
     * command, the URL to POST to, and the initData that the create upload copies.
     */
    private static final String NEW = "{\"handler\":\"note\",\"url\":\"http://notes.test/new\",\"contentUrl\":\"http://notes.test/new/editor\","
            + "\"actions\":[{\"handler\":\"note\",\"command\":\"create\",\"url\":\"http://notes.test/\",\"initData\":{\"folder\":\"sermons\"}}]}";

    /**
     * Filled on the main looper, so it is read only after that looper is idled.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            events.add(intent);
        }
    };

    @Before
    public void setUp()
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, uploads stay in the queue instead of being sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("noteEvent"));
    }

    @After
    public void tearDown()
    {
        // The uploader is the app's singleton and outlives this test's application.
        AsyncDataUploader.getInstance().getQueue().clear();
        AsyncDataUploader.getInstance().getTransmitData().clear();
    }

    @Test
    public void noteJsonRoundTrip()
    {
        NoteHandler note = parse(EXISTING);
        assertNull(note.command);
        assertTrue(note.actionsEnabled());
        assertEquals("n1", note.sapId);
        // EXISTING's createdDate comes before its updatedDate, so this checks that both dates were
        // parsed.
        assertTrue(note.createdDate.before(note.updatedDate));

        // An edit sends only what changed, as a PATCH to the update URL keyed by the sapid.
        note.uploadEditedData("{\"title\":\"Psalms\",\"markdown\":\"Psalm *121*\"}");
        AsyncDataUploader.QueuedUpload patch = onlyUpload();
        assertEquals("PATCH http://notes.test/n1 n1", patch.method + " " + patch.url + " " + patch.uploadId);
        JsonObject body = new JsonParser().parse(patch.data).getAsJsonObject();
        assertEquals("Psalm *121*", body.get("markdown").getAsString());
        // The title equals the one already parsed, so the PATCH body leaves it out.
        assertFalse(body.has("title"));
        // Cleared so the next onlyUpload sees only the create upload.
        AsyncDataUploader.getInstance().getQueue().clear();

        // A new note is posted to its create action's URL once it has content, with the action's initData.
        NoteHandler created = parse(NEW);
        assertEquals(NoteHandler.COMMAND_CREATE, created.command);
        assertFalse(created.actionsEnabled());
        // An empty title and empty markdown queue nothing for a note that does not exist yet.
        created.uploadEditedData("{\"title\":\"\",\"markdown\":\"\"}");
        assertTrue(AsyncDataUploader.getInstance().getQueue().isEmpty());
        // A title alone is enough content for the POST, and the empty markdown is still sent as an
        // empty string.
        created.uploadEditedData("{\"title\":\"Retreat\",\"markdown\":\"\"}");
        AsyncDataUploader.QueuedUpload post = onlyUpload();
        assertEquals("POST http://notes.test/", post.method + " " + post.url);
        JsonObject posted = new JsonParser().parse(post.data).getAsJsonObject();
        assertEquals("Retreat", posted.get("title").getAsString());
        assertEquals("", posted.get("markdown").getAsString());
        assertEquals("sermons", posted.getAsJsonObject("initData").get("folder").getAsString());

        // The server's {"item":{...}} is read back: a reply that is not one leaves create mode on, a saved note ends it.
        created.onQueueItemComplete(post, "{\"error\":1}".getBytes(StandardCharsets.UTF_8));
        assertEquals(NoteHandler.COMMAND_CREATE, created.command);
        // The reply's item is EXISTING, so the created note takes sapid n1 and leaves create mode.
        created.onQueueItemComplete(post, ("{\"item\":" + EXISTING + "}").getBytes(StandardCharsets.UTF_8));
        assertNull(created.command);
        assertTrue(created.actionsEnabled());
        assertEquals("n1", created.sapId);

        // A note with neither an update URL nor a create action does not parse.
        NoteHandler neither = (NoteHandler) NavigationHandler.CreateHandler("note", "http://notes.test/x");
        // Made from a handler name and URL, then given JSON with only a title, this note fails to
        // parse.
        assertFalse(neither.parseJson("{\"title\":\"Lost\"}"));
    }

    @Test
    public void deleteAndUpdateEvents()
    {
        NoteHandler note = parse(EXISTING);
        // Each method runs through a NoteDeleteTask. The expected list below maps DELETE to a
        // DELETE event, PATCH and POST to UPDATE, and GET to NONE.
        String[] methods = {"DELETE", "PATCH", "POST", "GET"};
        for (String method : methods) {
            AsyncDataUploader.QueuedUpload upload = new AsyncDataUploader.QueuedUpload();
            upload.method = method;
            new NoteDeleteTask(note, upload).process();
        }
        // The local broadcasts are delivered on the main looper, so it is idled before events is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> types = new ArrayList<>();
        for (Intent event : events) {
            types.add(event.getSerializableExtra("noteEventType"));
            // Each event carries this very note instance, not an equal one.
            assertSame(note, event.getParcelableExtra("noteEventNote"));
        }
        assertEquals(List.of(NoteDeleteTask.NoteEventType.DELETE, NoteDeleteTask.NoteEventType.UPDATE,
                NoteDeleteTask.NoteEventType.UPDATE, NoteDeleteTask.NoteEventType.NONE), types);

        // A note emptied after its screen has gone is deleted; a list loaded meanwhile hides its row.
        note.uploadEditedData("{\"title\":\"\",\"markdown\":\"\"}");
        AsyncDataUploader.QueuedUpload delete = onlyUpload();
        // Emptying a saved note turns its upload into a DELETE at its update URL, keyed by sapid
        // n1.
        assertEquals("DELETE http://notes.test/n1 n1", delete.method + " " + delete.url + " " + delete.uploadId);
        NoteListHandler list = (NoteListHandler) NavigationHandler.CreateHandler("notes", "http://notes.test/");
        // The second row's note has n2 in place of n1 throughout, so only the first row matches
        // the queued delete.
        list.parseJson("{\"items\":[" + row("Psalms", EXISTING) + "," + row("Hymns", EXISTING.replace("n1", "n2")) + "]}");
        // True because a row was removed: the row whose note is n1 goes, leaving the one titled
        // Hymns.
        assertTrue(list.removeQueuedDeletions());
        assertEquals(1, list.tableRows.size());
        assertEquals("Hymns", ((TableRow) list.tableRows.get(0)).getName());
    }

    private static NoteHandler parse(String json)
    {
        JsonObject object = new JsonParser().parse(json).getAsJsonObject();
        // The handler is created from the parsed object, then parsed again from the same string,
        // which must succeed.
        NoteHandler note = (NoteHandler) NavigationHandler.CreateHandler(object);
        assertTrue(note.parseJson(json));
        return note;
    }

    private static String row(String title, String handler)
    {
        // A list row whose only action is the given note JSON; the row's own sapid is its title.
        return "{\"title\":\"" + title + "\",\"sapid\":\"" + title + "\",\"actions\":[" + handler + "]}";
    }

    private static AsyncDataUploader.QueuedUpload onlyUpload()
    {
        List<AsyncDataUploader.QueuedUpload> queue = AsyncDataUploader.getInstance().getQueue();
        // Exactly one queued upload is required, so a missing or extra upload fails here.
        assertEquals(1, queue.size());
        return queue.get(0);
    }
}
