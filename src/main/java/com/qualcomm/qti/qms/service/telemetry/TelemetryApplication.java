/*
 * Application subclass that holds, in memory only, the latest per-data-type callback JSON map
 * handed over after a successful upload; it is null until first set and is replaced whole on each
 * set.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.app.Application;

import java.util.HashMap;

import org.json.JSONObject;

/*
* TelemetryApplication holds the latest encoded data
* that is generated on behalf of a client.
* */
public class TelemetryApplication extends Application {
    private HashMap<String, JSONObject> callbackData = null;

    public HashMap<String, JSONObject> getCallbackData() {
        return callbackData;
    }

    public void setCallbackData(HashMap<String, JSONObject> callbackData) {
        this.callbackData = callbackData;
    }
}
