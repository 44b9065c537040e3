/*
 * Keeps an app's downloadable assets in local storage, driven by manifests: a bundled default
 * manifest from the assets folder, an active manifest whose hash is kept in shared preferences,
 * and a pending manifest being brought in. initializePendingManifest either cleans up under an
 * up-to-date active manifest, resumes a stored pending one, or downloads the manifest file.
 * onDownloadComplete then parses it, and downloadPendingManifestItems fetches the items that fail
 * validation, counting outstanding downloads until the last one triggers a final validation and
 * activatePendingManifest. Static lookups search the active manifest, then the default, then a sub
 * app's root instance.
 */
package com.lanmetra.util.cache;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.ResultCallback;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.BitmapUtils;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.cache.CacheItem.CacheItemType;
import com.lanmetra.util.download.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalCache implements NetworkUtil.DownloadCallback {
	
	private enum ManifestStatus {
		NONE,
		SUCCESS,
		FAILED,
		UNKNOWN
	}

	private static final String TAG = "LocalCache";
	
	private static final String DIR = "LocalCache";
	private static final String FILENAME_MANIFEST = "cache.json";
	private static final String FILE_LOCALCACHE_DEFAULT = "defaultCache.json";	
	private static final String FILE_LOCALCACHE_SCHEME = "file";	
	
	/**
	 * Preference keys carry appKey as a suffix, so each app key keeps its own active and pending
	 * manifest hashes.
	 */
	private static final String FORMAT_KEY_LOCALCACHE_HASH_ACTIVE = "localCacheHashActive_%s";
	private static final String FORMAT_KEY_LOCALCACHE_HASH_PENDING = "localCacheHashPending_%s";
	
	private String appKey;
	
	/**
	 * Outstanding item downloads plus one guard that is held while downloadPendingManifestItems is
	 * still queuing.
	 */
	private int pendingDownloads = 0;
	
	private ResultCallback setupDelegate = null;	
	
	private CacheManifest manifestActive;
	private CacheManifest manifestPending;
	private CacheManifest manifestDefault;
	
	/**
	 * Written only when a manifest load ends while app launch is blocked; debugAppendCacheData
	 * shows the message when FAILED.
	 */
	private ManifestStatus manifestStatus = ManifestStatus.NONE;
	private String manifestStatusMessage = null;		
			
	public LocalCache(String appKey) {
		this.appKey = appKey;
		initializeCache();
	}
	
	private String getActiveHashKey() {
		return String.format(FORMAT_KEY_LOCALCACHE_HASH_ACTIVE, appKey);
	}
	
	private String getPendingHashKey() {
		return String.format(FORMAT_KEY_LOCALCACHE_HASH_PENDING, appKey);
	}
	
	/**
	 * Returns the digest as lowercase hex, two characters per byte, so an MD5 gives 32 characters;
	 * returns null if the digest can't be created. Stored hashes are compared against this string,
	 * which is why incoming hashes are lowercased.
	 */
	public static String md5Hash(byte[] bytes) {
		String hash = null;
		byte[] hashBytes;
		try {        
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(bytes);
	        hashBytes = digest.digest();
		}
		catch (Exception e) {
			return hash;
		}
        
        StringBuilder sb = new StringBuilder();
        for (byte b : hashBytes) {
        	sb.append(String.format("%02x", b));
        }
        hash = sb.toString();     
		return hash;
	}
	
	public void setDelegate(ResultCallback delegate) {
		this.setupDelegate = delegate;
	}
	
	public void initializePendingManifest(String pendingManifestUrl, String pendingManifestHash) {
		// Both the URL and the hash are required; if either is missing the call does nothing at
		// all.
		if (!StringUtils2.hasText(pendingManifestUrl) ||
				!StringUtils2.hasText(pendingManifestHash)) {
			return;
		}		
		pendingManifestHash = pendingManifestHash.toLowerCase(); // ensure that the hash is lowercase
		SharedPreferences preferences = TheChurchApp.getPreferences();
		String activeManifestHash = preferences.getString(getActiveHashKey(), null);
		String dir = NetworkUtil.getStorageDirectory(LocalCache.class);
		// Manifest files are named cache.json_<hash>, the same pattern getFilePathForManifest
		// rebuilds from a stored hash key.
		String filePath = String.format("%s/%s_%s", dir, FILENAME_MANIFEST, pendingManifestHash);		
		if (pendingManifestHash.equals(activeManifestHash)) {			
			// The active manifest is already up to date
			if (ApplicationInstance.getInstanceCount() > 0) {
				ApplicationInstance.getCurrentInstance().setBlockAppLaunch(false);

				// clean up files that aren't part of the active manifest
				// only clean up if this is the app release, not AppUtilities, and not a sub app
				if (!ApiManager.isAppUtilityBuild() && !ApplicationInstance.getCurrentInstance().getIsSubApp() && manifestActive != null) {
					// Deletes each file in the storage directory that the active manifest doesn't
					// list; since the hashes match here, filePath names the active manifest file
					// itself, so it is kept.
					File dirFile = new File(dir);
					List<String> manifestFiles = manifestActive.createFileList();				
					manifestFiles.add(filePath);
					for (File file : dirFile.listFiles()) {								
						if (!manifestFiles.contains(file.getPath())) {						
							file.delete();
						}
					}
				}
			}
		}
		else if (pendingManifestHash.equals(preferences.getString(getPendingHashKey(), null))) {
			// The pending manifest was already downloaded, so load it and continue with its items
			this.manifestPending = loadManifest(getPendingHashKey());
			// If the stored pending manifest can't be read, loadManifest has already removed its
			// hash record, so the file is fetched again.
			if (this.manifestPending != null) {
				downloadPendingManifestItems();
			}
			else {
				// The expected hash goes along as the download info, and onDownloadComplete checks
				// it against the MD5 of the saved file.
				NetworkUtil.downloadFile(pendingManifestUrl, pendingManifestHash, this, filePath);
			}
		}
		else {			
			// Else, we must download the manifest
			NetworkUtil.downloadFile(pendingManifestUrl, pendingManifestHash, this, filePath);
		}			
	}
	
	private void downloadPendingManifestItems() {
		// Queue up downloads for all assets in the pending manifest
		if (manifestPending.cacheItems == null) {
			pendingManifestFailed("Pending manifest missing cache items");
		}
		else {
			// All item paths are checked before any download starts, so one item outside the
			// storage directory, e.g. a key holding '../', fails the whole manifest.
			for (CacheItem item : manifestPending.cacheItems) {
				if (item.itemType != CacheItemType.Color && !NetUtil.isOfflineUrl(item.url)
						&& !isInStorageDirectory(getFilePathForCacheItem(item))) {
					pendingManifestFailed(String.format("Invalid cache item path for: %s", item.key));
					return;
				}
			}
			
			// Starting at 1 keeps the counter above zero while downloads are queued, so an early
			// completion can't reach zero; e.g. two stale items raise it to 3, the decrement below
			// leaves 2, and the second completion activates.
			pendingDownloads = 1;			        
			for (CacheItem item : manifestPending.cacheItems) {
				// Only download items whose local file is missing or fails validation
				if (!item.validate()) {
					pendingDownloads++;
					String filePath = getFilePathForCacheItem(item);
					NetworkUtil.downloadFile(item.url, item.hash, this, filePath);
				}
			}
			
			// If all pendingDownloads complete, skipping any actual downloads, we need to go ahead and activate the pending manifest
			// Otherwise, this will be triggered by the done completion handler
			if (pendingDownloads == 1) {
				// With nothing to download the counter is still 1, so activation happens here, and
				// the decrement then brings it to 0.
				activatePendingManifest();
			}
			
			// pendingDownloads will be decremented by the done completion handler
			pendingDownloads--;
		}		       		
	}

	/**
	 * Compares canonical paths, which resolve '..' segments and symbolic links, and requires the
	 * base followed by a separator, so a sibling directory whose name merely starts with the base
	 * name is rejected.
	 */
	private static boolean isInStorageDirectory(String filePath) {
		if (filePath == null) {
			return false;
		}
		try {
			String base = new File(NetworkUtil.getStorageDirectory(LocalCache.class)).getCanonicalPath();
			String path = new File(filePath).getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Promotes the pending hash to active in preferences first, then swaps the in-memory manifests
	 * only if launch is still blocked; otherwise the current active manifest stays in memory and
	 * the new hash is read by initializeCache in a later instance.
	 */
	private void activatePendingManifest() {			
		// Make the active hash key match the pending hash and remove the pending hash key
		SharedPreferences preferences = TheChurchApp.getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		String pendingManifestHash = preferences.getString(getPendingHashKey(), null);
		editor.putString(getActiveHashKey(), pendingManifestHash);
		editor.remove(getPendingHashKey());
		editor.commit();
		
		// Use the new manifest
		ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
		if (instance.getBlockAppLaunch()) {
			instance.setBlockAppLaunch(false);
			this.manifestStatus = ManifestStatus.SUCCESS;
			this.manifestStatusMessage = "Manifest Loaded";
			this.manifestActive = this.manifestPending;
			this.manifestPending = null;		
			// Must run before lookups read indexedItems.
			this.manifestActive.index();
			if (setupDelegate != null) {
				setupDelegate.onResponse(true, manifestStatusMessage);
			}
		}
	}
	
	private void pendingManifestFailed(String message) {
		// Any stored pending hash is left in place, so a later call with the same hash reloads
		// that manifest instead of downloading it again.
		this.manifestPending = null;		
		
		ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
		if (instance.getBlockAppLaunch()) {
			instance.setBlockAppLaunch(false);
			this.manifestStatus = ManifestStatus.FAILED;			
			this.manifestStatusMessage = message;
			if (setupDelegate != null) {
				setupDelegate.onResponse(false, manifestStatusMessage);
			}
		}		
	}	
		
	/**
	 * Adds the stored hashes, or 'none' when absent, and the error message only when the last load
	 * failed.
	 */
	public static void debugAppendCacheData(List<Pair<String, String>> data) {
		LocalCache localCache = ApplicationInstance.getCurrentInstance().getLocalCache();				 
		SharedPreferences preferences = TheChurchApp.getPreferences();				
		data.add(Pair.create("active manifest hash", preferences.getString(localCache.getActiveHashKey(), "none")));
		data.add(Pair.create("pending manifest hash", preferences.getString(localCache.getPendingHashKey(), "none")));
		if (localCache.manifestStatus == ManifestStatus.FAILED) {
			data.add(Pair.create("manifest error", localCache.manifestStatusMessage));
		}
	}
	
	public static String getFilePathForCacheItem(CacheItem item) {
		String path = null;
		if (item != null) {
			// Offline URLs serve as the path directly; other items map to <storage
			// dir>/<key>_<hash>, so a new hash gives a new file name.
			if (NetUtil.isOfflineUrl(item.url)) {
				path = item.url; 
			}
			else {
				path = String.format("%s/%s_%s", NetworkUtil.getStorageDirectory(LocalCache.class), item.key, item.hash);
			}			
		}			
		return path;
	}
	
	public static String getFilePathForImageUrl(URL url) {
		// Removes one leading slash from the URL path, e.g. '/a/b.png' becomes 'a/b.png'.
		return url.getPath().replaceFirst("^\\/", "");
	}
	
	private static String getFilePathForManifest(String hashKey) {		
		String path = null;
		String fileHash = TheChurchApp.getPreferences().getString(hashKey, null);		
		// With no stored hash the name ends in '_null'; opening it then fails, and loadManifest
		// takes the catch path.
		path = String.format("%s/%s_%s", NetworkUtil.getStorageDirectory(LocalCache.class), FILENAME_MANIFEST, fileHash);
		return path;
	}
	
	private CacheManifest loadDefaultManifest() {
		CacheManifest manifest = null;
		try {
			InputStream is = TheChurchApp.getInstance().getAssets().open(String.format("%s/%s", DIR, FILE_LOCALCACHE_DEFAULT));
			manifest = parseManifest(is);		
			is.close();			
		}
		catch (Exception e) {
		}
		return manifest;
	}
	
	private CacheManifest loadManifest(String hashKey) {
		CacheManifest manifest = null;
		String filePath = getFilePathForManifest(hashKey);
		
		if (filePath == null) 
			return manifest;
				
		try {
			InputStream is = new FileInputStream(filePath);
			manifest = parseManifest(is);
			is.close();						
		}
		catch (Exception e) {
			// If this fails, the manifest may be corrupt. Remove the hash record, but don't delete the file
			SharedPreferences preferences = TheChurchApp.getPreferences();
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(hashKey);
			editor.commit();
		}
		return manifest;
	}
	
	private CacheManifest parseManifest(InputStream is) throws IOException {		
		byte[] bytes = new byte[is.available()];
		is.read(bytes, 0, is.available());
		String jsonString = new String(bytes);
		return parseManifest(jsonString);
	}
	
	private CacheManifest parseManifest(String jsonString) {
		CacheManifest manifest = null;
		if (jsonString != null) {
			// Only @Expose fields are read, so imageSet and indexedItems stay unset until index
			// runs.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			manifest = gson.fromJson(jsonString, CacheManifest.class);
		}
		return manifest;
	}
	
	private void initializeCache() {		
		// Load the bundled default manifest; its items live in the assets directory
		manifestDefault = loadDefaultManifest();
		if (manifestDefault != null) {
			// Default item URLs get the assets folder as a prefix, e.g. 'logo.png' becomes
			// 'LocalCache/logo.png', matching where the bundled files sit.
			for (CacheItem item : manifestDefault.cacheItems) {
				item.url = String.format("%s/%s",  DIR, item.url);
			}
			manifestDefault.index();
		}
				
		// Load the active manifest, if one was stored
		this.manifestActive = loadManifest(getActiveHashKey());
		if (this.manifestActive != null) {		
			this.manifestActive.index();			
		}		
	}			
		
	public static CacheItem getCacheImageItem(String key, int width) {
		CacheItem item = null;
		CacheItem cachedItem = getCachedItem(key, CacheItemType.Image);
		if (cachedItem != null && cachedItem.imageSet != null) {
			// The chosen image's path is written into the indexed item's url, so the returned
			// object is the one stored in the index, and each call overwrites that field.
			URL url = cachedItem.imageSet.getOptimalUrl(width, 0, null);
			if (url != null) {
				cachedItem.url = getFilePathForImageUrl(url);
				item = cachedItem;
			}
		}
		return item;
	}
		
	public static InputStream getCacheItemStream(CacheItem item) throws IOException {
		InputStream is = null;			
		if (item != null) {
			// Picks a source by URL form: a plain file path, an offline URL opened from the app
			// assets, or else the key_hash file in storage; a null item gives null.
			if (FileUtil.isFilePath(item.url)) {
				is = new FileInputStream(item.url);								
			}
			else if (NetUtil.isOfflineUrl(item.url)) {
				String path = NetUtil.resolveOfflinePath(item.url);
				is = TheChurchApp.getInstance().getAssets().open(path);
			}
			else {
				String filePath = String.format("%s/%s_%s", NetworkUtil.getStorageDirectory(LocalCache.class), item.key, item.hash);				
				is = new FileInputStream(filePath);								
			}				
		}		
		return is;
	}
	
	public static Bitmap getCachedBitmap(String key, int width) {
		final CacheItem item = getCacheImageItem(key, width);
		// Returns null when no image item matches the key or no image fits the width.
		return item == null ? null : BitmapUtils.decodeBitmap(new BitmapUtils.BitmapStreamProvider() {
			@Override
			public InputStream getBitmapStream() throws IOException {
				return getCacheItemStream(item);
			}						
		}, width);
	}	
	
	public static byte[] getCachedFile(String key) {		
		byte[] bytes = null;		
		CacheItem item = getCachedItem(key, CacheItemType.File);
		try {
			InputStream is = getCacheItemStream(item);
			// A missing file item gives a null stream and so a null result; read errors also leave
			// null or partly filled bytes.
			if (is == null)
				return bytes;

			bytes = new byte[is.available()];
			is.read(bytes, 0, is.available());
			is.close();
		}
		catch (Exception e) {
		}
		return bytes;
	}
	
	public static int getCachedColor(String key) {
		CacheItem item = getCachedItem(key, CacheItemType.Color);
		// A missing color item gives 0, which as an ARGB color int is fully transparent.
		return item == null ? 0 : Color.parseColor(item.color);
	}
	
	private static CacheItem getCachedItem(String key, CacheItemType itemType) {		
		ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
		// Colors and images are looked up under the theming instance, files under the current one.
		if (itemType == CacheItemType.Color || itemType == CacheItemType.Image) {
			instance = ApplicationInstance.getInstanceForTheming();
		}		
		LocalCache localCache = instance.getLocalCache();
		
		CacheItem fileItem = null;
		
		if (localCache.manifestActive != null) {
			fileItem = getCachedItem(key, itemType, localCache.manifestActive.indexedItems);
		}				
		
		// The bundled default manifest is only a fallback for keys the active manifest lacks or
		// holds under another type.
		if (fileItem == null && localCache.manifestDefault != null) {
			fileItem = getCachedItem(key, itemType, localCache.manifestDefault.indexedItems);
		}
		
		// if this is a sub app, check the root instance for assets if we didn't find an item or the root item is global
		if (instance.getIsSubApp()) {						
			CacheManifest rootManifest = ApplicationInstance.getRootInstance().getLocalCache().manifestActive;
            if (rootManifest != null) {
                CacheItem rootCacheItem = getCachedItem(key, itemType, rootManifest.indexedItems);
                if (rootCacheItem != null) {
                    // A global root item replaces even an item the sub app found itself.
                    if (fileItem == null || rootCacheItem.isGlobal) {
                        fileItem = rootCacheItem;
                    }
                }
			}
		}
		
		return fileItem;
	}
		
	private static CacheItem getCachedItem(String key, CacheItemType itemType, HashMap<String, CacheItem> index) {		
		CacheItem cacheItem = null;
		if (index != null && index.containsKey(key)) {
			cacheItem = index.get(key);
			// A key stored under another type counts as a miss, e.g. asking for a Color by a key
			// indexed as File gives null.
			if (cacheItem.itemType != itemType) {
				cacheItem = null;
			}				
		}
		return cacheItem;
	}
	
	@Override
	public void onDownloadFailed(String url, String filePath, Object info) {	
		// Any failed download, manifest or item, ends the whole pending update.
		pendingManifestFailed(String.format("Failed to download: %s", url));
	}			
	
	@Override
	public void onProgressChanged(String url, Object info, long total, long current, long startTime) {
		// pass
	}
	
	@Override
	public boolean shouldBeginDownload(String url, String filePath,	Object info)	{
		return true;
	}		
	
	@Override
	public void onDownloadComplete(byte[] bytes, String url, String filePath, Object info) {											
		String failureInfo = "";
		boolean success = true;			
		String fileHash = null;
						
		// The manifest download is recognised by cache.json in its path; any other path counts as
		// an item download.
		if (StringUtils2.hasText(filePath) && filePath.indexOf(FILENAME_MANIFEST) >= 0) {
			// info carries the expected hash that was passed to downloadFile.
			String expectedHash = (String)info;
			try {											
				InputStream is = new FileInputStream(filePath);
				bytes = new byte[is.available()];
				is.read(bytes, 0, is.available());
				is.close();					
				
				// First verify that hash matches
				fileHash = LocalCache.md5Hash(bytes);						
				String message = String.format("Hash mismatch for cache_manifest[url]. Downloaded file hash:%s != Expected hash:%s", fileHash, expectedHash); 						
				success &= expectedHash.equals(fileHash);
				if (!success) {
					failureInfo = message;
				}
				if (success) {
					String data = new String(bytes);
					manifestPending = parseManifest(data);										
					message = "Missing data in response for cache_manifest[url]";						
					success &= manifestPending != null;
					if (!success) {
						failureInfo = message;
					}
				}	
			}
			catch (Exception e) {
				success = false;
				failureInfo = String.format("Failed to parse response for cache_manifest[url]: %s", e.getMessage());
			}
			
			if (success) {
				SharedPreferences preferences = TheChurchApp.getPreferences();
				SharedPreferences.Editor editor = preferences.edit();
				// The pending hash is stored only once the hash matches and the JSON parses, so a
				// later start can resume from the saved file.
				editor.putString(getPendingHashKey(), expectedHash);
				editor.commit();
								
				downloadPendingManifestItems();
			}
			else {
				pendingManifestFailed(failureInfo);
			}			
		}
		else {
			// Completions that arrive when the counter is already 0 are ignored.
			if (pendingDownloads > 0) {
				pendingDownloads--;
				if (pendingDownloads == 0 && manifestPending != null) {			
					// Last file done, so we are ready to activate the new manifest	
					// First, validate files one last time before using them
					final List<String> validationErrors = new ArrayList<String>();
					// Checks the items again, stopping at the first invalid one, so the error text
					// names at most that one item.
					boolean isValid = manifestPending.validate(new CacheItem.ValidateDelegate() {												
						@Override
						public void onValidateComplete(boolean isValid,
								String message) {							
							if (!isValid) {
								validationErrors.add(message);						
							}								
						}
					});
						
					if (isValid) {
						activatePendingManifest();
					}
					else {
						String message = "Failed to validate pending manifest";
						if (validationErrors.size() > 0) {
							message = String.format("%s:%s", message, TextUtils.join(",", validationErrors));
						}
						pendingManifestFailed(message);
					}
				}
			}
		}						
	}

	public void onDownloadCancelled(String url, String filePath, Object info) {
		// pass		
	}
	
}
