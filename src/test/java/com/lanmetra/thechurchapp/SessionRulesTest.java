/*
 * Checks session rules through AppRunner, each test calling AppRunner.newProcess before it makes
 * its runner. The first test records the sap-launch-count header on every home feed request and
 * follows a permission asked for while the home screen is stopped. The other tests drive
 * AsyncDataUploader, injecting failures through runner.background.failNext. They check what the
 * queue keeps, its copy in the AsyncDataQueue preference, replacement by id, and the failure
 * listener.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The session rules: the launch count the requests carry, a permission asked for while no screen shows, and the
 * upload queue's rules: what a failure keeps, what survives a restart, what replaces what.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        AppRunner.newProcess();
        runner = new AppRunner();
    }

    @Test
    public void eachLaunchIsCountedAndAPermissionAskedWhilePausedIsRequestedOnceAtTheNextStart()
    {
        List<String> counts = new ArrayList<>();
        // Records the header of each home feed request and returns null rather than a response of
        // its own.
        runner.server.route("/feeds/home.xml", (request, server) -> {
            counts.add(request.headers.get("sap-launch-count"));
            return null;
        });
        MainActivity home = runner.launch(null);
        runner.launch(null);
        assertEquals(2, TheChurchApp.getLaunchCount());
        // Two launches send counts 1 and 2, in that order.
        assertEquals(List.of("1", "2"), counts);

        // Paused, no activity can ask: the request waits for the next start, once.
        runner.controllerOf(home).pause().stop();
        // While the home screen is stopped, requestPermission returns false and nothing is asked
        // of the activity.
        assertFalse(TheChurchApp.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        ShadowActivity shadow = shadowOf(home);
        assertNull(shadow.getLastRequestedPermission());
        runner.controllerOf(home).restart().start().resume();
        // The next start asks once, with request code 1 and the location permission first.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        runner.controllerOf(home).pause().stop().restart().start().resume();
        // A further stop and start asks nothing new, so the last request is still the earlier one.
        assertEquals(asked, shadow.getLastRequestedPermission());
    }

    @Test
    public void aFailedUploadWithRetriesLeftIsKeptAcrossARestartAndSentOnTheNextTransmit()
    {
        String url = runner.server.base() + "/uploads/settings";
        // The first send fails with 500. With 2 retries given, the item stays queued with
        // retryCount 1 and is saved to the AsyncDataQueue preference under its id.
        runner.background.failNext(null, 500);
        AsyncDataUploader.upload(url, "{\"v\":1}", "settings-1", 2);
        runner.runUntil(() -> AsyncDataUploader.getInstance().getQueue().size() == 1);
        assertEquals(1, AsyncDataUploader.getInstance().getQueue().get(0).retryCount);
        assertTrue(TheChurchApp.getPreferences().getString("AsyncDataQueue", "").contains("settings-1"));

        // After a new process, the kept item is sent by transmitQueuedItems. The second recorded
        // upload carries the same body, and the queue ends up empty.
        AppRunner.newProcess();
        AsyncDataUploader.transmitQueuedItems();
        runner.runUntil(() -> runner.server.log().contains("POST /uploads/settings 200"));
        assertEquals("{\"v\":1}", runner.background.uploads().get(1).body);
        assertTrue(AsyncDataUploader.getInstance().getQueue().isEmpty());
    }

    @Test
    public void aNewerItemReplacesTheQueuedOneAndAFailureWithoutRetriesGoesToTheListener()
    {
        AsyncDataUploader.QueuedUpload older = new AsyncDataUploader.QueuedUpload("http://h/a", "old", "id", 1);
        // The older item gets timestamp 1, so the newer item with the same id replaces it, leaving
        // one item whose data is new.
        older.timestamp = 1;
        AsyncDataUploader.getInstance().queueItem(older);
        AsyncDataUploader.QueuedUpload newer = new AsyncDataUploader.QueuedUpload("http://h/b", "new", "id", 3);
        AsyncDataUploader.getInstance().queueItem(newer);
        assertEquals(1, AsyncDataUploader.getInstance().getQueue().size());
        assertEquals("new", AsyncDataUploader.getInstance().getQueue().get(0).data);
        AsyncDataUploader.getInstance().getQueue().clear();

        List<byte[]> failed = new ArrayList<>();
        // With zero retries, a 503 failure goes to onQueueItemFailed and the item is not kept in
        // the queue.
        AsyncDataUploader.QueuedUpload once = new AsyncDataUploader.QueuedUpload(runner.server.base() + "/uploads/once", "{}", "once", 0);
        once.listener = new AsyncDataUploader.QueuedUpload.UploadCallback() {
            @Override
            public void onQueueItemComplete(AsyncDataUploader.QueuedUpload upload, byte[] result) { }

            @Override
            public void onQueueItemFailed(AsyncDataUploader.QueuedUpload upload, byte[] result) {
                failed.add(result);
            }
        };
        runner.background.failNext(null, 503);
        once.send();
        runner.runUntil(() -> !failed.isEmpty());
        assertTrue(AsyncDataUploader.getInstance().getQueue().isEmpty());
    }
}
