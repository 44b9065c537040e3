/*
 * Sends JSON uploads over HTTP and keeps any that cannot be sent yet in a queue, stored as JSON in
 * shared preferences, for a later retry. An upload goes out right away when online; when offline
 * it is queued, but only if it has an upload id. A failed request either goes back to the queue
 * through retryOrFail while retries remain, or is reported to its listener. An auth error
 * registers a broadcast receiver, asks the auth provider to log in and requeues the item; a
 * successful FINISHED auth event then flushes the queue through transmitQueuedItems. Only @Expose
 * fields are persisted, so restored items have no listener and a fresh authAttempted flag.
 */
package com.lanmetra.thechurchapp.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpOptions;
import com.lanmetra.util.http.HttpTask;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates upload of data asynchronously. A failed upload is persisted to storage for retry.
 */
public class AsyncDataUploader {

    /**
     * Shared preferences key under which saveQueue writes the queue JSON and loadQueue reads it
     * back.
     */
    private static final String ASYNC_DATA_QUEUE = "AsyncDataQueue";
    
    /**
     * Created lazily by getInstance; the constructor restores the persisted queue.
     */
    private static AsyncDataUploader instance = null;
    
    /**
     * Pending uploads. queueItem merges into an existing entry with the same uploadId rather than
     * adding a second one.
     */
    private ArrayList<QueuedUpload> queue;
    /**
     * Requests in flight, keyed by uploadId. send puts an entry before the task runs, and each
     * callback removes it first thing.
     */
    private HashMap<String, QueuedUpload> transmitData;
    
    public static class QueuedUpload {
        public interface UploadCallback {
            void onQueueItemComplete(QueuedUpload upload, byte[] result);
            void onQueueItemFailed(QueuedUpload upload, byte[] result);
        }
        
        @Expose
        public String authProviderId;
        @Expose
        public String url;
        @Expose
        public String method;
        @Expose
        public String data;
        @Expose
        public String uploadId;
        @Expose
        public int retryCount;
        /**
         * Not exposed, so it resets to false when the queue is reloaded. Within one object it
         * limits re-authentication to a single try.
         */
        private boolean authAttempted;
        
        @Expose
        public long timestamp;
        
        /**
         * Not persisted, so items restored from storage report neither success nor final failure.
         */
        public UploadCallback listener;
        
        public QueuedUpload() {};
        
        /**
         * sapId becomes uploadId, the key used for merging and for in-flight tracking. With a null
         * id the item is never queued or retried.
         */
        public QueuedUpload(String url, String data, String sapId, int retryCount) {
            this.url = url;
            method = "POST";
            this.data = data;
            uploadId = sapId;
            this.retryCount = retryCount;
            timestamp = System.currentTimeMillis();
        }
        
        /**
         * Runs only once per object, and only if authProviderId resolves to a provider; otherwise
         * nothing happens and no listener is called. retryCount is raised here and lowered again
         * in retryOrFail, so the auth retry costs nothing: a count of 0 becomes 1, retryOrFail
         * sees 1 > 0, sets it back to 0 and queues the item.
         */
        private void authenticateAndRetry(List<String> providerIds) {
            if (!authAttempted) {
                authAttempted = true;
                AuthProvider provider = ApplicationInstance.getCurrentInstance().getAuthManager().getProvider(authProviderId);
                
                if (provider != null) {
                    // Registered before login so that the FINISHED broadcast reaching
                    // AUTH_PROVIDER_RECEIVER triggers the queue flush.
                    AsyncDataUploader.getInstance().registerAuthReceiver();
                    
                    //re-authenticate with the provider when a session token exists
                    if (ApplicationInstance.getCurrentInstance().getAppUser().getSapToken() != null) {
                        provider.login(null, providerIds, false);
                    }
                    
                    //increase retry count so this upload won't be categorized as a fail
                    retryCount++;
                    
                    //requeue the upload so it can be sent after authentication
                    retryOrFail(null);
                }
            }
        }
        
        /**
         * Nothing is sent, and no callback fires, unless there is a body or the method is DELETE.
         */
        public void send() {          
            if (data != null || "DELETE".equals(method)) {
                //create the http task and send it
                HttpOptions options = new HttpOptions();
                options.contentType = "application/json";
                options.method = method;
                options.body = data != null ? data.getBytes() : null;
                
                AuthProvider provider = ApplicationInstance.getCurrentInstance().getAuthManager().getProvider(authProviderId);
                if (provider != null) {
                    // Adds the provider's authorization only when the id resolves to a provider.
                    options.authorization = provider.getAuthorization();
                }
                
                HttpCallback callback = new HttpCallback() {
                    @Override
                    public void onResponse(byte[] data, int status, Map<String, String> headers) {
                        //Remove this item from transmitData collection
                        AsyncDataUploader.getInstance().getTransmitData().remove(uploadId);                        
                        
                        // Auth errors on items tied to a provider go to re-authentication; every
                        // other error status uses the normal retry path.
                        if (NetworkUtil.isErrorStatus(status)) {
                            if (NetworkUtil.isAuthError(status) && authProviderId != null) {
                                // A comma-separated header such as "a,b" becomes ["a","b"]. A
                                // missing or empty header leaves the list null for login.
                                String ids = FormatUtil.getMapValueIgnoreCase("sap_login_provider_ids", headers);
                                List<String> providerIds = null;
                                if (StringUtils2.isNotEmpty(ids)) providerIds = Arrays.asList(ids.split(","));
                                
                                authenticateAndRetry(providerIds);
                            } else {
                                retryOrFail(data);
                            }
                        } else if (listener != null) {
                            listener.onQueueItemComplete(QueuedUpload.this, data);
                        }
                    }
                    
                    @Override
                    public void onError(Exception e) {
                        //Remove this item from transmitData collection
                        AsyncDataUploader.getInstance().getTransmitData().remove(uploadId);
                        retryOrFail(null);
                    }
                };
                                
                //Track this item in the transmitData collection while its request is in flight
                AsyncDataUploader.getInstance().getTransmitData().put(uploadId, this);
                
                // The callbacks fire once the task completes, after the item is already tracked in
                // transmitData.
                HttpTask task = new HttpTask(callback);
                task.execute(url, null, options);
            }
        }
        
        /**
         * With retryCount 2, the first failure queues the item with 1, the second queues it with
         * 0, and the third reports failure. Items without an uploadId skip straight to the
         * listener.
         */
        public void retryOrFail(byte[] data) {          
            if (uploadId != null && retryCount > 0) {
                retryCount--;
                AsyncDataUploader.getInstance().queueItem(this);
            } else if (listener != null) {
                listener.onQueueItemFailed(this, data);
            }
        }
    }
    
    /**
     * loadQueue leaves queue null when nothing is stored, because Gson returns null for null
     * input. The next line covers that case.
     */
    private AsyncDataUploader() {
        loadQueue();
        
        if (queue == null) queue = new ArrayList<QueuedUpload>();
        
        this.transmitData = new HashMap<String, QueuedUpload>();
    }
    
    public static AsyncDataUploader getInstance() {
        if (instance == null) instance = new AsyncDataUploader();
        return instance;
    }
    
    private void loadQueue() {
        String json = TheChurchApp.getPreferences().getString(ASYNC_DATA_QUEUE, null);
        
        // A TypeToken keeps the generic element type, so Gson builds QueuedUpload objects rather
        // than maps.
        Type type = new TypeToken<ArrayList<QueuedUpload>>() {}.getType();
        GsonBuilder gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
        
        this.queue = gson.create().fromJson(json, type);
    }
    
    private void registerAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(AUTH_PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
    }
    
    /**
     * commit writes synchronously, so the stored queue matches memory once this returns.
     */
    private void saveQueue() {
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(queue);
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putString(ASYNC_DATA_QUEUE, json);
        editor.commit();
    }
    
    /**
     * Does nothing while offline, leaving the queue intact. Otherwise it sends every item, then
     * clears and saves the queue right away. Failures re-enter later through retryOrFail and
     * queueItem, once the responses arrive.
     */
    public static void transmitQueuedItems() {
        if (NetUtil.isOnline()) {
            ArrayList<QueuedUpload> queue = getInstance().queue;
            
            for (QueuedUpload upload : queue) {
                upload.send();
            }
            
            queue.clear();
            getInstance().saveQueue();
        }
    }
    
    private void unregisterAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(AUTH_PROVIDER_RECEIVER);
    }
    
    /**
     * A null url is dropped silently.
     */
    public static void upload(String url, String data, String sapId, int retryCount) {
        if (url != null) {
            final QueuedUpload item = new QueuedUpload(url, data, sapId, retryCount);
            AsyncDataUploader.getInstance().uploadItem(item);
        }
    }
    
    /**
     * When online, removes the newest queued entry with the same id if it is older than this item,
     * since this item supersedes it, and then sends. When offline, it queues the item only if it
     * has an id.
     */
    private void uploadItem(QueuedUpload item) {        
        if (NetUtil.isOnline()) {
            //Iterate over the queue backwards and remove an older item with the same upload id in favor of the most recent item
            for (int i = queue.size() - 1; i >= 0; i--) {
                QueuedUpload storedItem = queue.get(i);
                if (storedItem.uploadId.equals(item.uploadId) && storedItem.timestamp < item.timestamp) {
                    queue.remove(i);
                    break;
                }
            }
            
            //Send the item
            item.send();
        } else if (item.uploadId != null) {
            queueItem(item);
        }
    }

    /**
     * Reacts only to FINISHED events. It unregisters on both success and failure, so every auth
     * attempt registers again, and it flushes the queue only on success.
     */
    private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AuthProvider.EventType eventType = (AuthProvider.EventType) intent.getSerializableExtra("eventType");
            
            if (eventType == AuthProvider.EventType.FINISHED) {
                unregisterAuthReceiver();
                
                if (intent.getBooleanExtra("success", false)) {
                    AsyncDataUploader.getInstance();
                    AsyncDataUploader.transmitQueuedItems();
                }
            }
        }         
    };
    
    public ArrayList<QueuedUpload> getQueue() {
        return this.queue;
    }
    
    public HashMap<String, QueuedUpload> getTransmitData() {
        return this.transmitData;
    }
    
    /**
     * A queued entry with the same id takes this item's url, data, retryCount and timestamp only
     * if it is older. If the stored timestamp is equal or newer, the incoming item is discarded.
     * The queue is saved in every case.
     */
    public void queueItem(QueuedUpload item) {
        //replace older item with newer enqueued redundant item with same ID
        boolean replaceExisting = false;
        for (QueuedUpload itemInQueue : queue) {
            if (itemInQueue.uploadId.equals(item.uploadId)) {
                replaceExisting = true;
                if (itemInQueue.timestamp < item.timestamp) {
                    itemInQueue.url = item.url;
                    itemInQueue.data = item.data;
                    itemInQueue.retryCount = item.retryCount;
                    itemInQueue.timestamp = item.timestamp;
                }
                break;
            }
        }
        if (!replaceExisting) queue.add(item);
        saveQueue();
    }
}
