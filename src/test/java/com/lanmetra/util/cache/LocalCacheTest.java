/*
 * Checks how LocalCache handles the server's cache manifest while the app starts. Each item is
 * stored under the class's storage folder as its key, an underscore and the MD5 of its content. A
 * file whose name and content match is kept, a mismatched one is fetched again, and every fetch
 * must finish before the home feed is requested. A manifest that fails its hash check sends the
 * blocked launch to ErrorActivity, and a pending manifest hash recorded in preferences without its
 * file forces the manifest to be downloaded again.
 */
package com.lanmetra.util.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.lanmetra.stubs.ApiServer;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.ErrorActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.download.NetworkUtil;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The setup's cache manifest, its items checked by hash, and the launch it blocks. */
@RunWith(RobolectricTestRunner.class)
public class LocalCacheTest
{
    /**
     * A fresh runner, with its own stub server, is made before each test.
     */
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        runner = new AppRunner();
    }

    @Test
    public void aManifestDownloadsItsItemsKeepsValidFilesAndRefetchesAWrongHashBeforeTheLaunch() throws Exception
    {
        // The server's own copies of the items are the expected contents.
        byte[] kebab = runner.server.file("/cache/kebab_menu.json").getBytes(StandardCharsets.UTF_8);
        byte[] sideMenu = runner.server.file("/cache/side_menu.json").getBytes(StandardCharsets.UTF_8);
        // The kebab file has the name for its true hash and the matching content, so it should be
        // kept without a fetch.
        File kept = item("kebab_menu", kebab);
        Files.write(kept.toPath(), kebab);
        // The side menu file has the right name but different bytes, so the check must read the
        // content, not just the name.
        File wrong = item("side_menu", sideMenu);
        Files.write(wrong.toPath(), "{\"items\": []}".getBytes(StandardCharsets.UTF_8));

        runner.launch(null);
        List<String> log = runner.server.log();
        assertFalse(log.toString(), log.contains("GET /cache/kebab_menu.json 200"));
        // The mismatched file is rewritten at the same path with the server's bytes.
        assertArrayEquals(sideMenu, Files.readAllBytes(wrong.toPath()));
        // If the home feed was never requested, the index is -1 and every check below fails.
        int home = log.indexOf("GET /feeds/home.xml 200");
        for (String asset : List.of("side_menu.json", "app_shortcuts.json", "menu_branding.png", "shortcut_sermons.png", "shortcut_events.png")) {
            int fetched = log.indexOf("GET /cache/" + asset + " 200");
            // The fetch must appear in the log (index 0 or more) and come before the home feed
            // request.
            assertTrue(log.toString(), fetched >= 0 && fetched < home);
        }
        assertArrayEquals(sideMenu, LocalCache.getCachedFile("side_menu"));
    }

    @Test
    public void aManifestThatFailsItsHashEndsTheBlockedLaunchOnTheErrorScreen()
    {
        // The original cache route is kept so the other items are served as usual.
        ApiServer.Route cache = runner.server.routeFor("/cache/");
        runner.server.route("/cache/", (request, server) -> {
            ApiServer.Response response = cache.handle(request, server);
            // A trailing space changes the manifest's bytes, so it no longer passes its hash
            // check.
            return request.path.equals("/cache/manifest.json") ? new ApiServer.Response(200, response.body + " ") : response;
        });
        // Starts from SplashActivity and waits only for ErrorActivity to appear.
        runner.start(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        runner.runUntil(() -> runner.current() instanceof ErrorActivity);
        // After the bad manifest, no item is fetched.
        assertFalse(runner.server.log().contains("GET /cache/side_menu.json 200"));
    }

    /** A pending manifest recorded as downloaded, whose file is gone, is downloaded again and its items fetched. */
    @Test
    public void aPendingManifestWhoseFileIsGoneIsDownloadedAgain() throws Exception
    {
        byte[] manifest;
        // The manifest is read straight from the server, so nothing is written to the cache
        // folder.
        try (InputStream in = new URL(runner.server.base() + "/cache/manifest.json").openStream()) {
            manifest = in.readAllBytes();
        }
        // commit() stores the pending hash before the launch, while the manifest file itself is
        // absent.
        TheChurchApp.getPreferences().edit().putString("localCacheHashPending_YOUR_APP_KEY", LocalCache.md5Hash(manifest)).commit();

        runner.launch(null);
        assertArrayEquals(runner.server.file("/cache/side_menu.json").getBytes(StandardCharsets.UTF_8), LocalCache.getCachedFile("side_menu"));
    }

    /** Where LocalCache keeps the item with the key whose content hashes as the bytes. */
    private static File item(String key, byte[] content)
    {
        // For example, key "side_menu" maps to "side_menu_" followed by the MD5 hex of the
        // content.
        return new File(NetworkUtil.getStorageDirectory(LocalCache.class), key + "_" + LocalCache.md5Hash(content));
    }
}
