/*
 * Builds a default weekly heartbeat policy and turns a policy into a periodic JobScheduler job
 * that runs HeartbeatService. startHeartbeat first looks up the pending job under the fixed job ID
 * and rebuilds a Policy from that job's flex, interval and network type. If that matches the
 * requested policy, nothing changes. Otherwise the policy is written to the database under
 * HEARTBEAT_DATA_TYPE and the job is scheduled again under the same ID, which replaces any pending
 * one. The job always requires charging and, unless the policy allows cellular, an unmetered
 * network.
 */
package com.qualcomm.qti.qms.service.telemetry.heartbeat;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.qualcomm.qti.qms.service.telemetry.CollectionRequest;
import com.qualcomm.qti.qms.service.telemetry.DatabaseManager;
import com.qualcomm.qti.qms.service.telemetry.Policy;

import java.util.concurrent.TimeUnit;

/**
 * This class handles all interactions with the telemetry heartbeat.
 */
public class HeartbeatManager
{
    // The periodic interval of the Heartbeat job: 1 week.
    private static final long PERIODIC_INTERVAL = TimeUnit.DAYS.toMillis(7);
    /**
     * One-day flex window; with the seven-day interval the job may run anywhere in the last day of
     * each period.
     */
    private static final long PERIODIC_FLEX = TimeUnit.DAYS.toMillis(1);

    /**
     * The lookup in startHeartbeat and the scheduled job share this ID, so a new schedule replaces
     * the pending heartbeat instead of adding a second job.
     */
    private static final int HEARTBEAT_JOB_ID = -321;

    private static final String LOG_TAG = "TelemetryHeartbeatManager";
    /**
     * The database stores the heartbeat policy under this key. HeartbeatService uses the same key
     * for the transmission status, the collection permission check and the QDMA instance.
     */
    public static final String HEARTBEAT_DATA_TYPE = "HSP3_TEL_HEARTBEAT_1";

    /**
     * Generates a policy representing the default settings of the Heartbeat.
     *
     * @return The default Heartbeat policy.
     */
    public Policy getDefaultHeartbeatPolicy()
    {
        // Passes the one-day flex and seven-day interval constants, a zero third value, the OPTIN
        // request type and two false flags.
        return new Policy(PERIODIC_FLEX,
                PERIODIC_INTERVAL,
                0L,
                CollectionRequest.RequestType.OPTIN,
                false,
                false);
    }

    /**
     * Starts the job heartbeat with a default policy.
     *
     * @param context   The context used as the basis to schedule the heartbeat and the database
     *                  manager.
     */
    public void startDefaultHeartbeat(Context context)
    {
        startHeartbeat(context, getDefaultHeartbeatPolicy());
    }

    /**
     * Starts or updates the heartbeat of a given policy. If the policy is identical to the
     * currently pending job, it ignores the call.
     *
     * @param context           The context used as the basis to schedule the heartbeat and the
     *                          database manager.
     * @param policyToSchedule  The policy to schedule the heartbeat with.
     */
    public void startHeartbeat(Context context,
                               Policy policyToSchedule)
    {
        // If null, we won't have enough information to continue.
        if(policyToSchedule == null)
        {
            Log.e(LOG_TAG, "Policy is null, cannot determine heartbeat configuration.");
            return;
        }

        // If our scheduler is null, we need to log an error and stop.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if(scheduler == null)
        {
            Log.e(LOG_TAG, "Scheduler is null, no way to schedule heartbeat.");
            return;
        }

        // If we find an active heartbeat job already, and it's policy is no different from the
        // new one, we can exit early.
        JobInfo pendingHeartbeatJob = scheduler.getPendingJob(HEARTBEAT_JOB_ID);
        if(pendingHeartbeatJob != null)
        {
            Log.d(LOG_TAG, "Found a currently pending job.");
            // Only NETWORK_TYPE_ANY reads back as cellular allowed. The unmetered requirement set
            // further down reads back as false, so the rebuilt policy mirrors what was scheduled.
            boolean allowCellular = pendingHeartbeatJob.getNetworkType() == JobInfo.NETWORK_TYPE_ANY;

            // The current heartbeat policy has no expiration time, so we drop it when checking
            // for equality too.
            Policy currentJobPolicy = new Policy(pendingHeartbeatJob.getFlexMillis(),
                    pendingHeartbeatJob.getIntervalMillis(),
                    0L,
                    false,
                    allowCellular);

            // Check if the policies are the same and act accordingly.
            if(policyToSchedule.isEqual(currentJobPolicy, false))
            {
                Log.d(LOG_TAG, "No change in the policy so the heartbeat won't change, exiting.");
                return;
            }
        }

        // Write the policy information to the database.
        DatabaseManager dbMgr = DatabaseManager.getInstance(context);
        SQLiteDatabase db = dbMgr.getWritableDatabase();
        // If no policy is stored yet, this is the first schedule and the row is created. Otherwise
        // the existing row is overwritten with the new values before the job is rebuilt.
        if(dbMgr.getPolicy(HEARTBEAT_DATA_TYPE) == null)
        {
            // Init.
            dbMgr.initPolicy(db, HEARTBEAT_DATA_TYPE, policyToSchedule);
        }
        else
        {
            // Update.
            dbMgr.updatePolicy(db, HEARTBEAT_DATA_TYPE, policyToSchedule);
        }

        ComponentName componentName = new ComponentName(context, HeartbeatService.class);

        JobInfo.Builder builder = new JobInfo.Builder(HEARTBEAT_JOB_ID, componentName);
        // setPeriodic takes the interval first and the flex second, so rateLimit becomes the
        // period and expirationTime becomes the flex window.
        builder.setPeriodic(policyToSchedule.rateLimit, policyToSchedule.expirationTime);
        builder.setRequiredNetworkType(policyToSchedule.allowCellular ? JobInfo.NETWORK_TYPE_ANY
                : JobInfo.NETWORK_TYPE_UNMETERED);
        // Charging is required whatever the policy says, so a device that is never charged never
        // runs the heartbeat.
        builder.setRequiresCharging(true);

        // Schedule the job.
        int scheduleRet = scheduler.schedule(builder.build());
        // The JobScheduler result (RESULT_SUCCESS or RESULT_FAILURE) is only logged and is not
        // passed back to the caller.
        Log.d(LOG_TAG, "The heartbeat was scheduled with the result: " + scheduleRet);
    }
}
