/*
 * Callback that receives a string result, an exception, or a success flag with payload.
 */
package com.lanmetra.thechurchapp.api;

public interface ResultCallback {
	public void onSuccess(String result);
    public void onError(Exception e);
    public void onResponse(boolean success, String object);
}
