/*
 * Serves one telemetry id. sendData checks that the data type has a policy and that its collection
 * is approved, stores the packet, marks the type as sent by this client, and then schedules an
 * upload job. Any failure stops it at that step with its own error code, and nothing later runs.
 * broadCastCallbacks and getCallbackData share mCallbackData and touch it only while holding its
 * monitor.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

/*
 * The telemetry service of one telemetry id. Data is stored through the shared DatabaseManager and
 * a TelemetryJobService run is scheduled under the data type's row id (its _NOW row for urgent
 * data); callback data published after an upload is kept for the data types this client sent.
 */
public class ITelemetryServiceImpl extends ITelemetryService.Stub {

    private static final String TAG = "ITelemetryServiceImpl";

    /**
     * Used only in the log line of broadCastCallbacks.
     */
    private final String mTelemetryId;
    private final DatabaseManager mDatabaseManager;
    private final Context mContext;
    /**
     * A key with a null value marks a type this client sent that has no callback yet;
     * getCallbackData treats that the same as a missing key.
     */
    private final HashMap<String, JSONObject> mCallbackData = new HashMap<>();

    public ITelemetryServiceImpl(String tId, DatabaseManager databaseManager, Context context) {
        mTelemetryId = tId;
        mDatabaseManager = databaseManager;
        mContext = context;
    }

    @Override
    public boolean sendData(DataParams dp, TelemetryError errorOut) {
        // The policy check comes first, so an unknown type fails with POLICY_NOT_INITIALIZED
        // before approval is checked or anything is stored.
        Policy policy = mDatabaseManager.getPolicy(dp.dataType);
        if (policy == null) {
            errorOut.err = TelemetryError.POLICY_NOT_INITIALIZED;
            return false;
        }
        // A new CollectionPermissionManager is built on each call, so approval is checked again
        // for every packet.
        if (!new CollectionPermissionManager(mContext).isCollectionOfDataApproved(dp.dataType)) {
            Log.d(TAG, "Collection of " + dp.dataType + " is not approved");
            errorOut.err = TelemetryError.CALLER_UNAUTHORIZED;
            return false;
        }
        if (!mDatabaseManager.storeData(dp)) {
            errorOut.err = TelemetryError.INTERNAL_ERROR;
            return false;
        }
        // The type is added only if it is absent, so a later send does not erase a callback that
        // was already published.
        synchronized (mCallbackData) {
            if (!mCallbackData.containsKey(dp.dataType)) {
                mCallbackData.put(dp.dataType, null);
            }
        }
        // Scheduling comes after storeData succeeds, so the job has the packet to find.
        scheduleUpload(dp.dataType, policy, dp.transmitImmediately);
        return true;
    }

    /* A pending upload of the data type is kept, so its rate limit holds. */
    private void scheduleUpload(String dataType, Policy policy, boolean now) {
        // The job id is the database id of the type, or of its TRANSMIT_NOW_POSTFIX entry for
        // urgent data, so urgent and regular uploads of one type are separate jobs.
        int jobId = mDatabaseManager.getDataTypeId(
                now ? dataType + DatabaseManager.TRANSMIT_NOW_POSTFIX : dataType);
        JobScheduler scheduler =
                (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A negative id or a missing scheduler skips scheduling but keeps the stored packet. If a
        // job with this id is still pending, it is kept unchanged; a second regular packet inside
        // the wait rides on the first job.
        if (jobId < 0 || scheduler == null || scheduler.getPendingJob(jobId) != null) {
            return;
        }
        // allowCellular permits any network; otherwise the job waits for an unmetered one.
        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(mContext, TelemetryJobService.class))
                .setRequiredNetworkType(policy.allowCellular
                        ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED);
        // Urgent jobs get no minimum latency. Regular jobs wait at least rateLimit, taken in
        // milliseconds by setMinimumLatency, so 60000 gives one minute.
        if (!now) {
            builder.setMinimumLatency(policy.rateLimit);
        }
        scheduler.schedule(builder.build());
    }

    @Override
    public boolean setCertificate(String packageName, byte[] certificate,
            TelemetryError errorOut) {
        // On failure the reason is ERROR_SETTING_CERT and false is returned to the caller.
        boolean result = mDatabaseManager.setCertificate(packageName, certificate);
        if (!result) {
            errorOut.err = TelemetryError.ERROR_SETTING_CERT;
        }
        return result;
    }

    @Override
    public TransmissionStatus getTransmissionStatus(String dataType, TelemetryError errorOut) {
        // errorOut is not set here; a null status from the database reaches the client as null.
        return mDatabaseManager.getTransmissionStatus(dataType);
    }

    @Override
    public String getCallbackData(String dataType, TelemetryError errorOut) {
        synchronized (mCallbackData) {
            JSONObject data = mCallbackData.get(dataType);
            // Covers both a type never sent and a sent type with no callback yet.
            if (data == null) {
                errorOut.err = TelemetryError.CALLBACK_NOT_FOUND;
                return null;
            }
            return data.toString();
        }
    }

    /* Keeps each published entry of a data type that this client has sent. */
    void broadCastCallbacks(HashMap<String, JSONObject> callbackData) {
        // A null map is ignored.
        if (callbackData == null) {
            return;
        }
        synchronized (mCallbackData) {
            for (String dataType : callbackData.keySet()) {
                // Only types already registered by sendData on this instance are updated; entries
                // for other types are dropped.
                if (mCallbackData.containsKey(dataType)) {
                    Log.d(TAG, "Callback data of " + dataType + " for " + mTelemetryId);
                    mCallbackData.put(dataType, callbackData.get(dataType));
                }
            }
        }
    }
}
