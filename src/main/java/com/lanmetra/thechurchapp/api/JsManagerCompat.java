/*
 * Runs JavaScript in a WebView and returns results to a JsBridge by method name. On API 19 and
 * above, evaluateJavascript delivers the value straight to the bridge. Below that, the constructor
 * installs one JavaScript interface object per bridge method name; evaluate wraps the code as
 * methodName.onResult(code), and the interface forwards the JSON to the bridge.
 */
package com.lanmetra.thechurchapp.api;

import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.StringUtils2;

public class JsManagerCompat {
	private WebView wv = null;
	private JsBridge bridge = null;
	/**
	 * Used only below API 19. evaluate sets an entry to true, and onResult then sets it to whether
	 * a non-null result arrived.
	 */
	boolean[] called = null;
	String methods[] = null;
	
	public interface JsBridge {
		public String[] getMethodNames();
		public void deliverResult(String json, String methodName);		
	}
	
	// Handles results of Interface based calls
	public abstract class Interface {
	    /**
	     * Below API 19 this annotation is what lets page script reach onResult through the
	     * injected object.
	     */
	    @JavascriptInterface
	    public abstract void onResult(final String json);
	};
	
	public JsManagerCompat(WebView wv, JsBridge bridge) {
		this.wv = wv;
		this.bridge = bridge;
		
		if (wv != null && bridge != null) {
			methods = this.bridge.getMethodNames();
			
			// For pre-KitKat, interfaces must be installed
			if (Build.VERSION.SDK_INT < 19 && methods != null) {
				called = new boolean[methods.length];
				
				for (int i=0; i<methods.length; i++) {
					final String method = methods[i];
					final int idx = i;
					wv.addJavascriptInterface(new Interface() {
						@Override
						public void onResult(final String json) {
							bridge.deliverResult(json, methods[idx]);
							// Record whether a result was delivered
					        called[idx] = json != null;
						}						
					}, method);
				}
			}
		}
	}

	
	/**
	 * Returns -1 for an unknown name or when the bridge supplied no names.
	 */
	private int indexOfMethod(String methodName) {
		int idx = -1;
		
		if (methods != null) {
			for (int i=0; i<methods.length; i++) {
				if (FormatUtil.equalsNullSafe(methods[i], methodName)) {
					idx = i;
					break;
				}
			}
		}
		
		return idx;
	}

	/**
	 * On API 19 and above, a known method name wraps the code in JSON.parse, and any name receives
	 * the callback result. Below API 19, an unknown name runs the code bare with no result
	 * delivered.
	 */
	public void evaluate(String javascriptCode, String methodName) {
		if (wv != null && javascriptCode != null) {
			final int idx = indexOfMethod(methodName);
			if (Build.VERSION.SDK_INT >= 19) {
				// Must parse the JSON to a JavaScript object
				if (idx != -1) {
					javascriptCode = String.format("JSON.parse(%s)", javascriptCode);
				}
				final String resultMethod = methodName;
				wv.evaluateJavascript(javascriptCode, new ValueCallback() {
					@Override
					public void onReceiveValue(Object json) {
						if (bridge != null) {
							bridge.deliverResult((String) json, resultMethod);
						}
					}
				});
			} else {				
				// Mark the method as invoked
				if (called != null && idx != -1) called[idx] = true;
				
				// An unregistered name has no installed interface, so it is cleared and the script
				// runs without the onResult wrapper.
				methodName = idx != -1 ? methodName : null; 
				
				String script = StringUtils2.isNullOrEmpty(methodName) ? javascriptCode : 
					String.format("%s.onResult(%s)", methodName, javascriptCode);

				wv.loadUrl(String.format("javascript:%s;", script));
			}
		}
	}
}
