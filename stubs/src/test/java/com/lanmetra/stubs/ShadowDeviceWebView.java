package com.lanmetra.stubs;

import android.webkit.WebView;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView engine where Robolectric's shadow differs from it: a "javascript:" URL runs its
 * script in the page shown and leaves that page's URL as it is, where the shadow would record the script as the page.
 * Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView
{
    private String lastJavascript;

    /** The script of the last "javascript:" URL the page was given. */
    public String getLastJavascript()
    {
        return lastJavascript;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders)
    {
        if (url == null || !url.startsWith("javascript:")) {
            super.loadUrl(url, additionalHttpHeaders);
        } else {
            lastJavascript = url;
        }
    }
}
