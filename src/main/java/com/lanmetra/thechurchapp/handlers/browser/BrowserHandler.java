package com.lanmetra.thechurchapp.handlers.browser;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppUtil;

import java.util.List;

/**
 * Shows a web page in the app's browser screen, or outside the app when its style or type is
 * external. The page is the content URI, else the handler's URL. With a content URI, the URL is a
 * feed that fills the handler first (as for notes).
 */
public class BrowserHandler extends NavigationHandler {

    public enum BrowserStyle {
        Internal,
        External
    }

    @Expose
    @SerializedName("contentUrl")
    public Uri contentUri = null;

    public boolean showBrowserControls = false;

    public BrowserStyle style = BrowserStyle.Internal;

    protected HandlerFragment fragment = null;

    public BrowserHandler() {
        super();
        this.type = HandlerType.InternalBrowser;
    }

    public Uri getContentUri() {
        return contentUri != null ? contentUri : feedUri;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new BrowserFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    /**
     * A page without a feed of its own is ready at once; the fragment loads the page itself.
     */
    @Override
    public boolean loadData() {
        if (contentUri != null && feedUri != null) {
            return super.loadData();
        }

        if (dataState != DataState.DOWNLOAD_COMPLETE) {
            dataState = DataState.DOWNLOAD_COMPLETE;
            if (fragment != null && fragment.getView() != null) {
                fragment.onDataReady();
            }
        }
        return true;
    }

    @Override
    public void navigate(Context context, int errorMessageResourceId, int flags) {
        if (type == HandlerType.ExternalBrowser || style == BrowserStyle.External) {
            Uri page = getContentUri();
            if (page != null) {
                AppUtil.openUrlString(context, page.toString());
            } else {
                AppUtil.showToast(context, context.getString(errorMessageResourceId));
            }
        } else {
            super.navigate(context, errorMessageResourceId, flags);
        }
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        String content = in.readString();
        contentUri = content != null ? Uri.parse(content) : null;
        showBrowserControls = in.readByte() == 1;
        style = BrowserStyle.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(contentUri != null ? contentUri.toString() : null);
        out.writeByte((byte) (showBrowserControls ? 1 : 0));
        out.writeString(style.name());
    }

    // =======================================
    // callbacks a page asks for through browser://callback/<base64url JSON>
    // =======================================

    /**
     * The requests of one callback URL, e.g.
     * {"requests":[{"id":"CURRENT_LOCATION","method":"GET","callback":{"name":"app.onLoc","args":[{"name":"LAT"},{"name":"LNG"},{"name":"ERROR"}]}}]}
     */
    public static class CallbackContent {
        public List<RequestItem> requests;
    }

    public static class RequestItem {
        public enum RequestId {
            CURRENT_LOCATION
        }

        public enum MethodType {
            GET
        }

        public RequestId id;
        public MethodType method;
        public Callback callback;
    }

    /**
     * The page's function to call with the answer, and the arguments it takes, in order.
     */
    public static class Callback {
        public String name;
        public List<CallbackArg> args;
    }

    public static class CallbackArg {
        public enum ArgName {
            LAT,
            LNG,
            ERROR
        }

        public ArgName name;
    }
}
