/*
 * Runs the scheduled heartbeat: it checks that sending is allowed, loads a token certificate
 * asynchronously, builds a CBOR-based payload and uploads it. onStartJob returns false when a
 * check fails. It returns true once the certificate load has started; from then on the certificate
 * callback, generateHeartbeat, sendHeartbeat and the server response callbacks carry the run to
 * its end by calling jobFinished. onStopJob sets the shared stopJob flag, and each callback checks
 * it first, so no further work or jobFinished call follows a system stop. Uploads go through QDMA
 * only when useQDMA is set; otherwise, or when QDMA fails, the payload is sent as a PUT to the
 * report server.
 */
package com.qualcomm.qti.qms.service.telemetry.heartbeat;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;

import com.qualcomm.qti.qms.qdma.QDMA;
import com.qualcomm.qti.qms.service.telemetry.CollectionPermissionManager;
import com.qualcomm.qti.qms.service.telemetry.DatabaseManager;
import com.qualcomm.qti.qms.service.telemetry.ServerLink;
import com.qualcomm.qti.qms.service.telemetry.TelemetryJobService;
import com.qualcomm.qti.qms.service.telemetry.TelemetryPayloadGenerator;
import com.qualcomm.qti.qms.service.telemetry.TransmissionStatus;
import com.qualcomm.qti.qms.service.telemetry.configuration.ConfigurationManager;
import com.qualcomm.qti.qms.service.telemetry.utils.AndroidTargetInfo;
import com.qualcomm.qti.qms.service.telemetry.utils.ServiceUtils;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the handling to obtain and generate the telemetry heartbeat.
 */
public class HeartbeatService extends JobService
{
    private static final String LOG_TAG = "TelemetryHeartbeatService";
    /**
     * ServerLink.send uses this as the limit for one upload request; when it runs out,
     * onTaskTimedOut ends the job.
     */
    private static final int TIMEOUT_SECONDS = 120;

    /**
     * onStopJob sets this flag, onStartJob clears it for a new run, and the asynchronous callbacks
     * read it, returning early once it is true.
     */
    private volatile boolean stopJob = false;

    //QDMA manager
    private QDMA QDMAMgr = null;
    /**
     * This flag gates both the creation of QDMAMgr in onStartJob and the QDMA upload attempt in
     * sendHeartbeat. While it is false, sendHeartbeat goes straight to the server upload and
     * QDMAMgr stays null.
     */
    private boolean useQDMA = false;

    /**
     * Initiates this service. Checks if we have all required information to generate the
     * heartbeat. Pulls the token from our link and builds the information we want to send
     * upstream.
     *
     * @param parameters    The parameters for this scheduled job.
     *
     * @return true if the service is ready to function, otherwise false.
     */
    @Override
    public boolean onStartJob(JobParameters parameters)
    {
        stopJob = false;
        // If we've gotten the SHUTDOWN code (64), we should not operate at all.
        DatabaseManager dbMgr = DatabaseManager.getInstance(this);
        if(dbMgr.getTransmissionStatus(HeartbeatManager.HEARTBEAT_DATA_TYPE).transmissionStatusCode == TransmissionStatus.STATUS_SHUTDOWN)
        {
            Log.d(LOG_TAG, "Heartbeat transmission status is SHUTDOWN, exiting.");
            // Returning false tells JobScheduler that no work is still running, so this path needs
            // no jobFinished call.
            return false;
        }

        // Make sure we know the certificate URL & related settings. If not, we can request them.
        ConfigurationManager configManager = ConfigurationManager.getInstance(this);
        if(!configManager.hasValidPolicies(this))
        {
            Log.d(LOG_TAG, "Missing configuration, starting a configuration job...");

            // Schedule the configuration job.
            configManager.scheduleJobNow(this);

            // Finish the job, but don't reschedule it yet.
            return false;
        }

        // If we're not allowed to collect, don't do anything.
        CollectionPermissionManager privMgr = new CollectionPermissionManager(this);
        if(!privMgr.isCollectionOfDataApproved(HeartbeatManager.HEARTBEAT_DATA_TYPE))
        {
            Log.d(LOG_TAG, "Collection of heartbeat is not allowed, exiting.");
            return false;
        }

        // Get and load the token certificate, the callback will continue the process on success.
        String tokenCertURL = configManager.getSetting(this, ConfigurationManager.PREF_CERTIFICATE_URL_KEY);
        // An empty cert_url setting leaves no source for the token certificate, so the run ends
        // before any payload is built.
        if(tokenCertURL.isEmpty())
        {
            // No certificate URL.
            Log.e(LOG_TAG, "Certificate URL is empty, exiting.");
            return false;
        }
        if (useQDMA)
        {
            // The instance is started before the certificate load so it already exists when
            // sendHeartbeat runs from the callback.
            QDMAMgr = QDMA.startInstance(HeartbeatManager.HEARTBEAT_DATA_TYPE);
        }
        // The certificate arrives asynchronously through the callback from
        // generateLoadCertCallback, which continues with payload generation and upload.
        ServiceUtils.loadTokenCertificate(this,
                tokenCertURL,
                generateLoadCertCallback(parameters),
                false);

        // We started!
        return true;
    }

    /**
     * This function can be used to trigger a stop of the heartbeat process.
     *
     * @param parameters    Unused.
     *
     * @return false if the job is finished, true otherwise.
     */
    @Override
    public boolean onStopJob(JobParameters parameters)
    {
        Log.d(LOG_TAG, "onStopJob called, setting stopJob to abort heartbeat.");

        // Only the flag is set here. Callbacks already in flight see it and return without calling
        // jobFinished.
        stopJob = true;

        // Returning false asks JobScheduler not to reschedule this stopped run.
        return false;
    }

    /**
     * The callbacks capture parameters so they can end the job. Each path that isn't a stop either
     * hands off to sendHeartbeat or calls jobFinished.
     */
    private TelemetryJobService.LoadTokenCertRemoteCallbacks generateLoadCertCallback(final JobParameters parameters)
    {
        return new TelemetryJobService.LoadTokenCertRemoteCallbacks()
        {
            @Override
            public void onCertAvailable(byte[] rawCertBytes)
            {
                // If we've been asked to stop, we need to stop now.
                if(stopJob)
                {
                    return;
                }

                // Generate the payload.
                Log.d(LOG_TAG, "Loaded token certificate successfully. Generating and sending " +
                        "payload...");
                // A null result covers both a missing payload generator and a null or empty
                // generated payload.
                byte[] heartbeatBytes = generateHeartbeat(parameters, rawCertBytes);
                if(heartbeatBytes == null)
                {
                    Log.e(LOG_TAG, "Failed to generate heartbeat.");
                    jobFinished(parameters, false);
                    return;
                }

                // Send the heartbeat. Set the URL to null as we want the "default" server.
                sendHeartbeat(parameters, heartbeatBytes, null);
            }

            @Override
            public void onError(String errMsg)
            {
                // If we've been asked to stop, we need to stop now.
                if(stopJob)
                {
                    return;
                }

                // Append any error response we get to the error message.
                Log.e(LOG_TAG, "Error loading any token cert, rescheduling. Error message:"
                        + errMsg);
                // Passing false as wantsReschedule means this run is not retried with backoff; the
                // heartbeat waits for its next periodic run.
                jobFinished(parameters, false);
            }
        };
    }

    /**
     * Encodes a fixed build version string as one CBOR byte string and passes it, as the only
     * runtime entry, to the payload generator along with the certificate and the system-info map.
     * Returns the generated bytes, or null on failure.
     */
    private byte[] generateHeartbeat(JobParameters parameters,
                                     byte[] certBytes)
    {
        // Create our basic data fields.
        ByteString buildByteStr = new ByteString("Telemetry build version: 1".getBytes());
        ByteArrayOutputStream buildByteOS = new ByteArrayOutputStream();
        ArrayList<byte[]> runtimeData = new ArrayList<>();
        // A CBOR map of device system information, passed to the generator below as its last
        // argument.
        Map systemInfo = AndroidTargetInfo.buildSystemInfo(this);

        // Get the payload generator we will be using.
        TelemetryPayloadGenerator generator =
                ServiceUtils.getSupportedPayloadGenerator(this, false, false);
        if(generator == null)
        {
            Log.e(LOG_TAG, "Failed to get payload generator.");
            jobFinished(parameters, false);
            return null;
        }

        // Convert the build String into bytes we can pass on.
        Log.d(LOG_TAG, "Telemetry build version: 1");
        CborEncoder encoder = new CborEncoder(buildByteOS);
        try
        {
            encoder.encode(buildByteStr);
        }
        catch (CborException e)
        {
            // An encoding failure is only logged. The runtime entry then holds whatever bytes
            // reached the stream, possibly none.
            Log.d(LOG_TAG, "Failed to encode version as CBOR with error: " + e.getMessage());
        }
        runtimeData.add(buildByteOS.toByteArray());

        // Generate the payload.
        generator.generate(this,
                certBytes,
                runtimeData,
                HeartbeatManager.HEARTBEAT_DATA_TYPE,
                systemInfo);
        // The return value of generate is not used; the payload is read back from the generator
        // with getPayload.
        byte[] generatedPayload = generator.getPayload();

        // Make sure everything went well.
        if(generatedPayload == null || generatedPayload.length == 0)
        {
            Log.e(LOG_TAG, "Failed to generate payload.");
            jobFinished(parameters, false);
            return null;
        }

        return generatedPayload;
    }

    /**
     * Generates the headers needed to make the heartbeat request. Generates the proper callbacks.
     * Makes the request.
     *
     * @param parameters    The parameters from our Job Scheduler.
     * @param rawHeartbeat  The raw heartbeat, in bytes.
     * @param redirectURL   The URL to send to, or null/empty for the default report URL.
     */
    private void sendHeartbeatQMS(JobParameters parameters,
                                  byte[] rawHeartbeat,
                                  String redirectURL)
    {
        // If the redirect URL is empty, revert back to our default.
        if(redirectURL == null || redirectURL.isEmpty())
        {
            // Determine the report URL and put together everything we need for our request.
            redirectURL = ServiceUtils.getReportURL(this);
        }

        // Headers are built for the URL actually used, so a redirected send gets headers for the
        // new destination.
        java.util.Map<String, String> headers = ServiceUtils.generateHeaders(this, true, redirectURL);

        // Generate the proper callback and make the link request.
        ServerLink.ResponseCallbacks callbacks =
                generateHeartbeatServerResponseCallbacks(parameters,
                        redirectURL,
                        rawHeartbeat);

        // Send.
        ServerLink.send(new ServerLink.Request(redirectURL,
                        "PUT",
                        headers,
                        rawHeartbeat),
                callbacks,
                TIMEOUT_SECONDS);
    }

    /**
     * Sends the heartbeat via telemetry link or Qdma
     *
     * @param parameters The parameters from our Job Scheduler.
     * @param heartBeatBytes The heartbeat data that needs to be uploaded
     * @param redirectURL The qms server URL for upload
     */
    private void sendHeartbeat(JobParameters parameters, byte[] heartBeatBytes, String redirectURL)
    {
        try
        {
            // Because of short-circuit evaluation, QDMAMgr is never touched while useQDMA is
            // false. When it is true, an uploadData result of 0 counts as a failed upload and
            // falls back to the server.
            if(!useQDMA || QDMAMgr.uploadData(heartBeatBytes) == 0)
            {
                Log.e(LOG_TAG, "QDMA upload failed, send heartbeat data through QMS");
                //send through QMS
                sendHeartbeatQMS(parameters, heartBeatBytes, redirectURL);
            }
        }
        catch(Exception e)
        {
            // An exception thrown by the QDMA upload also falls back to the server upload with the
            // same bytes and URL.
            Log.e(LOG_TAG, "QDMA failed, send heartbeat data through QMS");
            // send through QMS
            sendHeartbeatQMS(parameters, heartBeatBytes, redirectURL);
        }
    }

    /**
     * The callbacks hold the job parameters, the URL just used and the payload, so a redirect can
     * resend the same bytes and compare the new Location with the last URL.
     */
    private ServerLink.ResponseCallbacks generateHeartbeatServerResponseCallbacks(
                    final JobParameters parameters,
                    final String lastAttemptedURL,
                    final byte[] rawDataBytes)
    {
        return new ServerLink.ResponseCallbacks()
        {
            @Override
            public void onExceptionReceived(Exception e)
            {
                // If we've been asked to stop, we need to stop now.
                if(stopJob)
                {
                    return;
                }

                Log.e(LOG_TAG, "Exception received while POSTing heartbeat. Error message: "
                        + e.getMessage());
                // A request exception ends the run without a backoff retry, the same as a timeout.
                jobFinished(parameters, false);
            }

            @Override
            public void onTaskTimedOut()
            {
                // If we've been asked to stop, we need to stop now.
                if(stopJob)
                {
                    return;
                }

                Log.e(LOG_TAG, "Exception received while POSTing heartbeat. Error message: " +
                        "Task timed out");
                jobFinished(parameters, false);
            }

            @Override
            public void onResponseReceived(ServerLink.Response response)
            {
                // If we've been asked to stop, we need to stop now.
                if(stopJob)
                {
                    return;
                }

                processServerResponse(parameters, response, lastAttemptedURL, rawDataBytes);
            }
        };
    }

    /**
     * Maps the HTTP status to the end of the run. 200 finishes the job, and 400 finishes it after
     * handleBadRequest processes the response. 307 and 308 follow the Location header. Any other
     * code is logged and finishes the job.
     */
    private void processServerResponse(JobParameters parameters,
                                       ServerLink.Response response,
                                       String lastAttemptedURL,
                                       byte[] rawDataBytes)
    {
        switch (response.getReturnCode())
        {
            case HttpURLConnection.HTTP_OK: // Nothing more to do.
                Log.d(LOG_TAG, String.format("Successfully PUT heartbeat, received " +
                        "HTTP_OK %d", HttpURLConnection.HTTP_OK));
                jobFinished(parameters, false);
                break;

            case HttpURLConnection.HTTP_BAD_REQUEST:
                ServiceUtils.handleBadRequest(this, response, false);
                jobFinished(parameters, false);
                break;

            case ServiceUtils.HTTP_TEMP_REDIRECT:
            case ServiceUtils.HTTP_PERM_REDIRECT:
            {
                Log.d(LOG_TAG, "HTTP_REDIRECT " + response.getReturnCode());
                // The first value of the Location header is taken as the new destination.
                String newURL = response.getResponseHeaders().get("Location").get(0);

                // If the server suggests using the same destination, just finish. No need to save
                // any new values.
                if(lastAttemptedURL.equals(newURL))
                {
                    // Example: a PUT to URL A returns 307 with Location A. Resending would repeat
                    // the same request, so the job ends instead.
                    jobFinished(parameters, false);
                    break;
                }

                // A different Location, say B after a PUT to A, restarts sendHeartbeat with B, and
                // the new callbacks record B as the last URL. A chain of redirects therefore stops
                // once the server points back to the URL just tried.
                sendHeartbeat(parameters, rawDataBytes, newURL);
                break;
            }

            // All other error codes.
            default:
                // Server errors and any other unhandled status end the run without a retry.
                Log.e(LOG_TAG, "HTTP_SERVER_ERROR " + response.getReturnCode());
                jobFinished(parameters, false);
                break;
        }
    }
}
