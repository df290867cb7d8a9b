/*
 * A bound Android service that hands out one telemetry service object per id through its binder,
 * and forwards data-generated broadcasts to those objects. getTelemetryService first checks the
 * caller, then returns the cached ITelemetryServiceImpl for the id or creates one that uses the
 * shared DatabaseManager. The map is locked on itself because binder calls and the broadcast
 * receiver can run on different threads. onCreate registers the receiver and loads the
 * configuration manager, and onDestroy unregisters the receiver.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.qualcomm.qti.qms.service.telemetry.configuration.ConfigurationManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TelemetryServiceManager extends Service {

    public static final String ACTION_DATA_GENERATED = "DATA_GENERATED";

    private static final String TAG = "TelemetryServiceManager";

    /**
     * Keyed by telemetry id, so every caller asking for the same id gets the same instance. Guard
     * every access with synchronized on this map.
     */
    private final HashMap<String, ITelemetryServiceImpl> mTelemetryServices =
            new HashMap<String, ITelemetryServiceImpl>();

    private BroadcastReceiver mReceiver;

    /* Bind the stub API to the interface */
    private final ITelemetryServiceManager.Stub mBinder = new ITelemetryServiceManager.Stub() {

        private final DatabaseManager mDatabaseManager =
                DatabaseManager.getInstance(TelemetryServiceManager.this);

        // Accepts any policy and reports success without reading its arguments; updatePolicy below
        // does the same.
        @Override
        public boolean initPolicy(String tId, Policy tPolicy, TelemetryError tErr)
                throws RemoteException {
            return true;
        }

        @Override
        public boolean updatePolicy(String tId, Policy tPolicy, TelemetryError tErr)
                throws RemoteException {
            return true;
        }

        /**
         * Match signatures of calling and service packages to allow access. Or
         * just allow, if its a system call
         */
        private boolean isAccessAllowed(PackageManager pm) {
            int serviceUid = Process.myUid();
            int callerUid = Binder.getCallingUid();
            // checkSignatures compares the signing certificates of the packages behind the two
            // uids.
            boolean sameSign = pm.checkSignatures(serviceUid, callerUid) == PackageManager.SIGNATURE_MATCH;
            return sameSign || callerUid == Process.SYSTEM_UID;
        }

        @Override
        public ITelemetryService getTelemetryService(String tId, TelemetryError tErr)
                throws RemoteException {
            // A denied caller gets null, and tErr.err is set to CALLER_UNAUTHORIZED.
            if (!isAccessAllowed(getPackageManager())) {
                tErr.err = TelemetryError.CALLER_UNAUTHORIZED;
                return null;
            }
            synchronized (mTelemetryServices) {
                ITelemetryServiceImpl service;
                if (mTelemetryServices.containsKey(tId)) {
                    service = mTelemetryServices.get(tId);
                }
                else {
                    service = new ITelemetryServiceImpl(tId, mDatabaseManager,
                            TelemetryServiceManager.this);
                    mTelemetryServices.put(tId, service);
                }
                return service;
            }
        };
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the service runs inside another application class there is no callback
                // data, so nothing is forwarded.
                if (!(getApplication() instanceof TelemetryApplication)) {
                    Log.e(TAG, "Running as a bundled service");
                    return;
                }
                TelemetryApplication app = (TelemetryApplication) getApplication();
                HashMap<String, JSONObject> callbackData = app.getCallbackData();
                synchronized (mTelemetryServices) {
                    for (Map.Entry<String, ITelemetryServiceImpl> e : mTelemetryServices.entrySet()) {
                        e.getValue().broadCastCallbacks(callbackData);
                    }
                }
            }
        };
        // The action is prefixed with the package name, so package "a.b" listens for
        // "a.b.DATA_GENERATED".
        registerReceiver(mReceiver, new IntentFilter(String.format("%s.%s", getPackageName(),
                ACTION_DATA_GENERATED)));

        // Load the configuration manager
        ConfigurationManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Without it the receiver would outlive the
        // service.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
