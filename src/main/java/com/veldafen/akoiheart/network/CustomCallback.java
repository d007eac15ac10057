/*
 * Callback that receives a success flag and a JSON result when an operation completes.
 */
package com.veldafen.akoiheart.network;

import org.json.JSONObject;

public interface CustomCallback {
    void completionHandler(boolean success, JSONObject resultData);
}
