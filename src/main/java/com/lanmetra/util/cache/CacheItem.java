/*
 * Describes one cached asset read from a manifest (a color, a file or an image) and checks whether
 * its local copy can be used. validate gets the item's path from LocalCache, then accepts colors
 * outright, rejects missing files, skips the check when no hash is given, and otherwise compares
 * the MD5 of the file bytes with the stored hash. An optional delegate gets one call with the
 * outcome and a message in every branch.
 */
package com.lanmetra.util.cache;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.StringUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class CacheItem {
	
	public enum CacheItemType {
		@SerializedName("color") Color,
		@SerializedName("file") File,
		@SerializedName("image") Image			
	}
	
	public interface ValidateDelegate 
	{
		void onValidateComplete(boolean isValid, String message);
	}
	
	@Expose
	@SerializedName("type")
	public CacheItemType itemType;
	
	@Expose 
	@SerializedName("assetKey")
	public String key;
	
	@Expose
	public String url;
	
	@Expose
	public String hash;
	
	@Expose 
	@SerializedName("width")
	public int imageWidth;
	
	@Expose
	public String color;
	
	/**
	 * Not exposed, so Gson leaves it null; CacheManifest.index fills it by grouping image entries
	 * that share a key.
	 */
	public ImageSet imageSet;	
	
	@Expose
	public boolean isGlobal;
	
	/**
	 * Runs the same checks without reporting any messages.
	 */
	public boolean validate() {
		return validate(null);
	}
	
	public boolean validate(ValidateDelegate delegate) {		
		boolean isValid = true;		
		if (itemType == CacheItemType.Color) {		
			// Colors are always considered valid (there is no file) 
			if (delegate != null) {
				delegate.onValidateComplete(true, "Found Color");
			}
		}
		else if (itemType == CacheItemType.File || itemType == CacheItemType.Image) {
			String filePath = LocalCache.getFilePathForCacheItem(this);
			if (!new File(filePath).exists()) {
				// File doesn't exist
				isValid = false;
				if (delegate != null) {
					delegate.onValidateComplete(false, String.format("File does not exist at: %s", filePath));
				}
			} else if (!StringUtils2.hasText(hash)) {
				// A hash that is null or empty indicates that we shouldn't validate the file
				if (delegate != null) {
					delegate.onValidateComplete(true, String.format("Empty hash for: %s", filePath));
				}
			}
			else {
				// Compare file hash to expected hash				
				String fileHash = null;												
				try {
					InputStream is = new FileInputStream(filePath);
					byte[] bytes = new byte[is.available()];
					is.read(bytes, 0, is.available());
					is.close();
					fileHash = LocalCache.md5Hash(bytes);
				}
				catch (Exception e) { 
					// Do nothing
				}
				
				// A read failure leaves fileHash null, which counts as a mismatch, so an item with
				// a non-empty hash is then invalid.
				if (fileHash == null || !fileHash.equals(hash)) {
					isValid = false;
				}
				
				if (delegate != null) {
					String message;
					if (isValid) {
						message = String.format("Hash matches for: %s", filePath);
					}
					else {
						message = String.format("Hash mismatch for: %s. Downloaded file hash:%s != Expected hash:%s", 
								filePath, fileHash, hash);						
					}
					delegate.onValidateComplete(isValid, message);
				}						
			}
		} else {
			// A null itemType also ends up here, since it matches none of the branches above.
			isValid = false;
			if (delegate != null) {
				delegate.onValidateComplete(false, "Unknown item type");
			}
		}
		return isValid;
	}

	

}
