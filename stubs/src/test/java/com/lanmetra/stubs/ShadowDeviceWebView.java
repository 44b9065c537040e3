package com.lanmetra.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's WebView engine where Robolectric's shadow differs from it: a "javascript:" URL runs its
 * script in the page shown and leaves that page's URL as it is, where the shadow would record the script as the page;
 * a page loaded is reported to the view's clients as loaded (started, progress, finished), and the view takes the frame
 * its parent lays it out in, as the engine does.
 * Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView
{
    @RealObject
    private WebView view;
    private String lastJavascript;

    public ShadowDeviceWebView()
    {
        performSuccessfulPageLoadClientCallbacks();
    }

    /** The script of the last "javascript:" URL the page was given. */
    public String getLastJavascript()
    {
        return lastJavascript;
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom)
    {
        return reflector(ViewFrame.class, view).setFrame(left, top, right, bottom);
    }

    /** The view's own setFrame, which the engine calls back into. */
    @ForType(View.class)
    interface ViewFrame
    {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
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
