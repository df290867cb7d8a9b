/*
 * Reacts to two system broadcasts. On boot-completed it starts a heartbeat, then registers a
 * default-network callback. The heartbeat uses the stored policy named HSP3_TEL_HEARTBEAT_1 when
 * the database has one, and a default heartbeat otherwise. On locale change it re-caches the
 * privacy statement. The network callback forces a configuration update each time a default
 * network becomes available, so configuration refresh on network change only begins once a boot
 * event has been handled. Intents with no action, or with any other action, end without effect.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.qualcomm.qti.qms.service.telemetry.configuration.ConfigurationManager;
import com.qualcomm.qti.qms.service.telemetry.heartbeat.HeartbeatManager;

public class SystemEventReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "TelemetrySystemEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action would make the string switch below throw a NullPointerException, so it is
        // rejected first.
        if (intent.getAction() == null) {
            Log.e(LOG_TAG, "Received intent is missing its action, exiting.");
            return;
        }
        switch(intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
                processBootEvent(context);
                break;
            case Intent.ACTION_LOCALE_CHANGED:
                processLocaleEvent(context);
                break;
        }
    }
    
    /**
     * Boot event is used to schedule the heartbeat and register for network events.
     */
    private void processBootEvent(Context context) {
        Log.d(LOG_TAG, "Boot-up completed event received.");
        HeartbeatManager heartbeatManager = new HeartbeatManager();
        // A null result means no policy of that name is stored, which selects the default
        // heartbeat path.
        Policy defPolicy = DatabaseManager.getInstance(context)
                .getPolicy(HeartbeatManager.HEARTBEAT_DATA_TYPE);
        if(defPolicy != null) {
            Log.d(LOG_TAG, "Scheduling heartbeat with policy from db.");
            heartbeatManager.startHeartbeat(context, defPolicy);
        } else {
            Log.d(LOG_TAG, "Scheduling default heartbeat.");
            heartbeatManager.startDefaultHeartbeat(context);
        }
        // The callback object is not kept in any field, so nothing in this class can later
        // unregister it.
        registerNetworkCallback(context);
    }

    /**
     * Locale event is used to re-cache the privacy statement.
     */
    private void processLocaleEvent(Context context) {
        new CollectionPermissionManager(context).cachePrivacyStatement();
    }

    /**
     * Register for network's default callback, to update service's settings when a new network
     * becomes available.
     */
    private void registerNetworkCallback(Context context) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            Log.e(LOG_TAG, "Connectivity manager is null, cannot register for network events.");
            return;
        }
        Log.d(LOG_TAG, "Registering for network callbacks.");
        // Registering a default-network callback also reports the current default network, if one
        // exists, so a configuration update can run right after boot.
        connectivityManager.registerDefaultNetworkCallback(generateNetworkCallback(context));
    }

    private ConnectivityManager.NetworkCallback generateNetworkCallback(Context context) {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(LOG_TAG, "A new network is available, updating configuration...");
                ConfigurationManager.getInstance(context).forceConfigurationUpdate(context);
            }
        };
    }
}
