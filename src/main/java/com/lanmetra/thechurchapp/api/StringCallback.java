/*
 * A single-method callback that receives one string result.
 */
package com.lanmetra.thechurchapp.api;

public interface StringCallback {
        public void onResult(String result);
}
