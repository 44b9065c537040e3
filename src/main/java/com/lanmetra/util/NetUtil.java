package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class NetUtil
{
	/**
	 * Serialized names let Gson read and write the lowercase values "any", "offline" and "online".
	 */
	public enum ConnectionMode {
		@SerializedName("any") Any,
		@SerializedName("offline") Offline,
		@SerializedName("online") Online}
	
	public static boolean isOfflineUrl(String url)
	{
		boolean isOffline = false;
		try
		{ 
	        URI uri = new URI(url);
	        // paths starting with a slash are not treated as offline files
	        isOffline = !url.startsWith("/") && (!uri.isAbsolute() || "file".equals(uri.getScheme()) || "android.resource".equals(uri.getScheme()));
		}
		catch (Exception ex) {
			Log.d("NetUtil", "Error checking for offline URL: " + url);
			ex.printStackTrace();
		}
        return isOffline;
	}
	
	public static boolean isOnline()
	{
		boolean isOnline = false;
		 ConnectivityManager cm = (ConnectivityManager) TheChurchApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		 if (cm != null)
		 {
			 NetworkInfo ni = cm.getActiveNetworkInfo();
			 // Connected means the active network is up, not that any particular host is
			 // reachable.
			 isOnline = (ni != null && ni.isConnected());
		 }
		 
		 return isOnline;
	}
	
	/**
	 * Returns null when url is not offline or when the asset can't be opened; the failure is only
	 * logged.
	 */
	public static AssetFileDescriptor openOfflineFileDescriptor(Context ctx, String url)
	{
		AssetFileDescriptor fd = null;
		if (isOfflineUrl(url))
			try { fd = ctx.getAssets().openFd(resolveOfflinePath(url)); }
			catch (Exception ex) { Log.d("NetUtil","Error getting file descriptor for offline file: " + ex.toString()); }
		
		return fd;
	}
	
	public static Uri getAssetUri(String uriStr)
	{
		 uriStr = resolveOfflinePath(uriStr);
			
		 URL url = toUrl(uriStr);
		 
		 Uri uri = Uri.parse(url == null ? uriStr : url.toString().replaceFirst("localhost", "/android_asset"));

		return uri;
	}
	
	public static URL toUrl(String str)
	{
		URL url = null;
		try
		{
			if (NetUtil.isOfflineUrl(str))
				url = fileUrl(str);
			else
				url = new URL( str );
		}
		catch (Exception ex)
			{ Log.e("NetUtil", ex.toString()); ex.printStackTrace(); }
		
		return url;
	}
	
	private static URL fileUrl(String relativeFilePath) throws MalformedURLException, URISyntaxException
	{
		return new URI("file://localhost/").resolve(relativeFilePath).toURL();
	}
	
	private static String prefixAssetPath(String relativeFilePath)
	{
		if (!relativeFilePath.contains(""))
			relativeFilePath = String.format("%s/%s", "", relativeFilePath);
		
		return relativeFilePath;
	}
	
	public static String resolveOfflinePath(String relativeFilePath)
	{
		// Input that is not offline is returned unchanged.
		if (NetUtil.isOfflineUrl(relativeFilePath))
		{
			relativeFilePath = toUrl(relativeFilePath).getPath().replaceFirst("^\\/", ""); // strip off leading path slash
			if (!isAssetPresent(relativeFilePath))
				relativeFilePath = prefixAssetPath(relativeFilePath);
		}
		
		return relativeFilePath;
	}
	
	public static URL parseUrl(String str)
	{
		URL url = null;
		
		if (str != null)
		{
			try {
				// This fails for strings without a protocol and leaves url null for the fallback
				// below.
				url = new URL( str );
			}
            catch (Exception ex) { }
			
			// it's possible they didn't include a protocol, which is OK
			if (url == null || !StringUtils2.notEmpty(url.getProtocol()))
			{
				try {
					// check to see if this is a relative path to an offline file
					if (isAssetPresent(resolveOfflinePath(str)))
						url = fileUrl(str);
					else
			    	// oh well, just put http:// on it, and hope for the best
					    url = new URL( String.format("http://%s", str) );
				}
	            catch (Exception ex) { }
			}
		}
        
        return url;
	}
	
	public static String urlToStringOr(URL url, String otherwise)
	{
		return (url != null ? url.toString() : otherwise);
	}
	
	public static Uri normalizeUri(Uri uri)
	{
		if (uri != null && (uri.getScheme() == null || "".equals(uri.getScheme()))) {
			String offlinePath = resolveOfflinePath(uri.toString());
			if (false == isAssetPresent(offlinePath)) {
                uri = Uri.parse(String.format("http://%s", uri.toString()));
            }
	 	}
		return uri;
	}
	
	public static boolean isAssetPresent(String path)
	{
		boolean assetPresent = false;
		
		try{
			// An asset is present when it opens and reports more than zero available bytes, so an
			// empty asset counts as absent, as does any exception.
			InputStream stream = TheChurchApp.getInstance().getAssets().open(path);
			int size = stream.available();
			stream.close();
			if (size > 0) {
				assetPresent = true;
            }
		} catch(Exception e){
		}
		
		if (!assetPresent) {
			Log.d("NetUtil", "...Attempted to open the file but couldn't so it's most likely not an offline file");
		}
		
		return assetPresent;
	}
	
	public static ConnectionMode getConnectionMode()
	{
		// Returns only Online or Offline, never Any.
		return NetUtil.isOnline() ? ConnectionMode.Online : ConnectionMode.Offline;
	}
	
	
	public static boolean isConnectedViaFastNetwork()
	{
		 boolean isOnline = false;
		 ConnectivityManager cm = (ConnectivityManager) TheChurchApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		 if (cm != null)
		 {
			 NetworkInfo ni = cm.getActiveNetworkInfo();
			 if (ni != null && ni.isConnected())
			 { 
				 // Wi-Fi always counts as fast. Mobile counts only for the second group of
				 // subtypes (EHRPD through UMTS); the first group, unlisted subtypes and every
				 // other network type leave false.
				 switch (ni.getType()) {
				     case ConnectivityManager.TYPE_WIFI:
				         isOnline = true; break;
				     case ConnectivityManager.TYPE_MOBILE:
				    	   switch (ni.getSubtype()) {
				    	   		case TelephonyManager.NETWORK_TYPE_1xRTT:
				    	   		case TelephonyManager.NETWORK_TYPE_CDMA:
				    	   		case TelephonyManager.NETWORK_TYPE_EDGE:
				    	   		case TelephonyManager.NETWORK_TYPE_EVDO_0:
				    	   		case TelephonyManager.NETWORK_TYPE_GPRS:
				    	   		case TelephonyManager.NETWORK_TYPE_IDEN:
				    	   		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
									 break;	
				    	   		case TelephonyManager.NETWORK_TYPE_EHRPD:
				    	   		case TelephonyManager.NETWORK_TYPE_EVDO_A:
								case TelephonyManager.NETWORK_TYPE_EVDO_B:
								case TelephonyManager.NETWORK_TYPE_HSDPA:
								case TelephonyManager.NETWORK_TYPE_HSPA:
								case TelephonyManager.NETWORK_TYPE_HSPAP:
								case TelephonyManager.NETWORK_TYPE_HSUPA:
								case TelephonyManager.NETWORK_TYPE_LTE:
				    	   		case TelephonyManager.NETWORK_TYPE_UMTS:
									 isOnline = true; break;
				    	   }
				    	   
				    	   break;
				     default:
				         break;
				 }
			 }
		 }
		 
		 return isOnline;
	}
	
	public static String getNetworkDescription()
	{
		String networkDescriptor = "unknown";
		
		ConnectivityManager cm = (ConnectivityManager) TheChurchApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo ni = cm.getActiveNetworkInfo();
            // Gives "unknown" without a ConnectivityManager, "none" without an active network, and
            // otherwise the type name and state, such as "WIFI CONNECTED".
            networkDescriptor = ni == null ? "none" : ni.getTypeName() + " " + ni.getState().toString();
        }
		
		return networkDescriptor;
	}
}
