/*
 * Holds the cache items parsed from a manifest JSON and derives two views of them: a key index for
 * lookups and a list of local file paths the manifest owns. index must run before indexedItems is
 * read; it folds Image entries with the same key into one item whose imageSet has one spec per
 * entry, while other types are stored by key, later duplicates replacing earlier ones.
 */
package com.lanmetra.util.cache;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CacheManifest {	
	
	private static final String TAG = "CacheManifest";
	
	@Expose
	@SerializedName("items")
	public List<CacheItem> cacheItems;
		
	/**
	 * Not exposed, so it stays null after parsing until index is called.
	 */
	public HashMap<String, CacheItem> indexedItems;
		
	public List<String> createFileList() {
		List<String> fileList = new ArrayList<String>();
		for (CacheItem item : cacheItems) {
			if (item.itemType == CacheItem.CacheItemType.File) {
				String filePath = LocalCache.getFilePathForCacheItem(item);
				fileList.add(filePath);	
			}
			else if (item.itemType == CacheItem.CacheItemType.Image) {
				if (item.imageSet != null) {
					for (ImageSet.ImageSpec spec : item.imageSet) {
						fileList.add(LocalCache.getFilePathForImageUrl(spec.url));
					}
				}
			}			
		}
		return fileList;
	}
	
	public void index() {
		indexedItems = new HashMap<String, CacheItem>();
		for (CacheItem item : cacheItems) {
			if (item.itemType == CacheItem.CacheItemType.Image) {
				CacheItem indexedItem;
				if (indexedItems.containsKey(item.key)) {
					indexedItem = indexedItems.get(item.key);
				}
				else {
					indexedItem = item;
					indexedItem.imageSet = new ImageSet();					
				}
				URL url = null;
				try {
					url = new URL("file://localhost/" + LocalCache.getFilePathForCacheItem(item));
				}
				catch (Exception e) {					
					// Do nothing
				}
				ImageSet.ImageSpec spec = new ImageSet.ImageSpec();
				spec.url = url;
				spec.width = item.imageWidth;
				spec.color = item.color;
				indexedItem.imageSet.add(spec);				
				indexedItems.put(indexedItem.key, indexedItem);
			}
			else {				
				indexedItems.put(item.key, item);
			}
		}
	}
	
	public boolean validate() {
		return validate(null);
	}
	
	public boolean validate(CacheItem.ValidateDelegate delegate) {
		boolean isValid = true;
		for (CacheItem item : cacheItems) {
			if (!item.validate(delegate)) {
				isValid = false;
				// Stopping early means the delegate hears only about items up to and including the
				// first failure.
				break;
			}
		}
		return isValid;
	}	
	

}
