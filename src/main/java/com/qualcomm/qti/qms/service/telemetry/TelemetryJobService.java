/*
 * Runs a scheduled upload job. The job id is mapped through the database to a data type, and its
 * _NOW and _DEBUG suffixes turn on immediate transmission and debug logging. For that type it
 * clears expired data, checks policies and URLs, loads a token certificate asynchronously,
 * aggregates stored records into one payload and PUTs it to the report URL. Response callbacks
 * drive the rest. HTTP 200 deletes the sent records, publishes callback data, records status and
 * loops back to doDataSend until no data remains; redirects resend; errors record a failure status
 * and finish the job.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.util.Log;

import co.nstant.in.cbor.model.Map;

import com.qualcomm.qti.qms.qdma.QDMA;
import com.qualcomm.qti.qms.service.telemetry.configuration.ConfigurationManager;
import com.qualcomm.qti.qms.service.telemetry.utils.AndroidTargetInfo;
import com.qualcomm.qti.qms.service.telemetry.utils.FileUtils;
import com.qualcomm.qti.qms.service.telemetry.utils.ServiceUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TelemetryJobService extends JobService {

    private static final String LOG_TAG    = "TelemetryJobService";

    /**
     * Passed to ServerLink.send as the request timeout; when it expires, onTaskTimedOut is called.
     */
    private static final int TIMEOUT_SECONDS = 120;

    private boolean useQDMA         = false;             // This is not enabled

    /**
     * Both flags are set in onStartJob from the data-type suffix and read by every later step of
     * the same job, including the asynchronous callbacks.
     */
    private boolean                    mIsDebugMode;
    private boolean                    mTransmitImmediately = false;
    private final DatabaseManager      mDatabaseManager = DatabaseManager.getInstance(this);

    private ConfigurationManager       mConfigurationManager = null;
    /**
     * Only assigned in onStartJob when useQDMA is set; sendData reads it under the same flag.
     */
    private QDMA                       QDMAMgr;

    /**
     * Starts the job that will attempt to send data stored on local database.
     */
    @Override
    public boolean onStartJob(JobParameters params) {

        int jobId = params.getJobId();
        String dataType;

        mConfigurationManager = ConfigurationManager.getInstance(this);
        // The job id is the key for the stored data type; an unknown id ends the job without
        // rescheduling.
        dataType = mDatabaseManager.getDataTypeById(jobId);

        if(dataType == null) {
            Log.e(LOG_TAG, "Invalid jobId: " + jobId);
            return false;
        }

        // replace strips every occurrence of _NOW, not only the suffix. Example: A_DEBUG_NOW
        // becomes A_DEBUG with immediate transmission on, and the check below then sees _DEBUG.
        mTransmitImmediately = dataType.endsWith(DatabaseManager.TRANSMIT_NOW_POSTFIX);
        if(mTransmitImmediately) {
            dataType = dataType.replace(DatabaseManager.TRANSMIT_NOW_POSTFIX, "");
        }

        // The _DEBUG suffix stays in dataType, so the debug variant looks up its own policy and
        // data.
        mIsDebugMode = dataType.endsWith(DatabaseManager.DEBUG_MODE_POSTFIX);

        if (mIsDebugMode) {
            Log.d(LOG_TAG, "TelemetryJobService started.");
            Log.e(LOG_TAG, "Cleartext Permitted " + NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted());
        }

        if(useQDMA) {
            QDMAMgr = QDMA.startInstance(dataType);
        }

        // Returning true tells the scheduler the work goes on asynchronously; the job ends only
        // when a later step calls jobFinished.
        doDataSend(params, dataType);
        return true;
    }

    /**
     * Retrieves data from the local storage and starts the
     * process of sending it to the server.
     */
    private void doDataSend(JobParameters params, String dataType) {
        // Read again on each loop from commandAndControl, so each batch uses the policy stored at
        // that moment.
        Policy policy = mDatabaseManager.getPolicy(dataType);
        if (policy == null) {
            Log.e(LOG_TAG, "No valid policy for " + dataType);
            jobFinished(params, false);
            return;
        }

        // First clear any expired data, then check if any data is available
        mDatabaseManager.clearExpiredData(dataType, policy);

        // Because expired rows were just cleared, a type whose only rows had expired finishes here
        // without sending. The transmit-immediately flag is passed on to decide what counts as
        // ready.
        if(!mDatabaseManager.hasDataToSend(dataType, policy, mTransmitImmediately)) {
            Log.d(LOG_TAG, "No data for " + dataType + ". Transmit Immediately set to: " + mTransmitImmediately);
            jobFinished(params, false);
            return;
        }

        // Do not continue without valid policies; schedule a configuration update and finish
        if(!mConfigurationManager.hasValidPolicies(this)) {
            // A configuration job is scheduled before finishing with reschedule true, so this job
            // retries after policies can be fetched.
            mConfigurationManager.scheduleJobNow(this);
            String errLog = "Missing policy, rescheduling job for " + dataType;
            logAndFinishOnError(params, errLog, dataType, true);
            return;
        }

        final String certURL = mConfigurationManager.getSetting(this, ConfigurationManager.PREF_CERTIFICATE_URL_KEY);
        final String reportURL = ServiceUtils.getReportURL(this);

        // Missing URLs end the job without rescheduling, but a failure status is still recorded.
        if(reportURL.isEmpty() || certURL.isEmpty()) {
            String errLog = "SUSPENDED - No valid DataUrl";
            logAndFinishOnError(params, errLog, dataType, false);
            return;
        }

        if(mIsDebugMode) {
            Log.d(LOG_TAG, "report-url: " + reportURL);
            Log.d(LOG_TAG,"certificate-url: " + certURL);
        }
        // Certificate loading is asynchronous; the job continues in onCertAvailable or ends in
        // onError with reschedule.
        ServiceUtils.loadTokenCertificate(this, certURL,
                generateLoadCertCallbacks(params, reportURL, dataType), mIsDebugMode);
    }

    /**
     * Receives the result of loadTokenCertificate: the certificate bytes on success or a message
     * on failure.
     */
    public interface LoadTokenCertRemoteCallbacks {
        void onCertAvailable(byte[] certificate);
        void onError(String errorMsg);
    }

    private LoadTokenCertRemoteCallbacks generateLoadCertCallbacks(final JobParameters params,
                                                                   final String reportURL,
                                                                   final String dataType) {
        return new LoadTokenCertRemoteCallbacks() {
            @Override
            public void onCertAvailable(byte[] certificate) {
                aggregateDataAndSubmit(params, reportURL, dataType, certificate);
            }

            @Override
            public void onError(String errorMsg) {
                String errLog = "Error loading any token cert, errorMsg:" + errorMsg;
                logAndFinishOnError(params, errLog, dataType, true);
            }
        };
    }

    /**
     * Aggregates all data relative to the specific dateType and sends it to
     * the matching server.
     */
    private void aggregateDataAndSubmit(JobParameters params, String reportURL,
                                            String dataType, byte[] certificate) {
        // Create a list of data that need to be deleted after successful send operation
        Policy policy = mDatabaseManager.getPolicy(dataType);
        HashMap<String, ArrayList<byte[]>> encodedData;
        // Filled by getAggregatedData as an output parameter with the database ids of the
        // aggregated rows; these are deleted only after an HTTP 200.
        List<Integer> deleteCandidates = new LinkedList<>();

        encodedData =
                mDatabaseManager.getAggregatedData(dataType, policy, mTransmitImmediately, deleteCandidates);

        if(encodedData == null) {
            jobFinished(params, false);
            return;
        }

        // Wrapping the map under dataType gives the two-level shape that flattenHashMap and the
        // token loop below both walk.
        HashMap<String, HashMap<String, ArrayList<byte[]>>> aggregatedData = new HashMap<>();
        aggregatedData.put(dataType, encodedData);
        ArrayList<byte[]>  data = flattenHashMap(aggregatedData);

        Map systemInfo = AndroidTargetInfo.buildSystemInfo(this);

        int tlen = 0;
        byte[] payload = null;
        // A null generator or a null payload ends the job with reschedule true. tlen is compared
        // with the delete candidates below, so it is treated as the count of records placed in the
        // payload.
        TelemetryPayloadGenerator generator = ServiceUtils.getSupportedPayloadGenerator(this, false, mIsDebugMode);

        if(generator != null) {
            tlen = generator.generate(this, certificate, data, dataType, systemInfo);
            payload = generator.getPayload();
        }

        if (payload == null) {
            jobFinished(params, true);
            return;
        } else if(tlen == 0) {
            Log.d(LOG_TAG, "Unhandled errors: dlen " + deleteCandidates.size() + " tlen " + tlen + " Sz : " + payload.length);
            jobFinished(params, true);
            return;
        }
        // Debug jobs keep a copy of the exact bytes about to be sent.
        if(mIsDebugMode) FileUtils.saveFile(getApplicationContext(), "DebugReport.txt", payload);

        // Create data structures for saving callback data
        HashMap<String, JSONObject> callbackData = new HashMap<>();
        // With token creation available, each inner data type gets its own token, built with that
        // type's stored certificate over only its records. The tokens go into one JSON object
        // keyed by type, and a null token leaves its key out.
        if(ServiceUtils.canCreateTokens(this)) {
            JSONObject jsonData = new JSONObject();
            for(String dType: aggregatedData.get(dataType).keySet()) {
                data = aggregatedData.get(dataType).get(dType);
                byte[] cert = mDatabaseManager.getCertificate(dType);
                TelemetryPayloadGenerator tokenGenerator = new TelemetryPayloadGenerator(true, true);
                tokenGenerator.generate(this, cert, data, dataType, systemInfo);
                JSONObject tokenData = tokenGenerator.getJsonPayload();
                if (tokenData != null) {
                    try {
                        jsonData.put(dType, tokenData);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            }
            callbackData.put(dataType, jsonData);
        } else {
            // Without token creation, placeholder values are published only in debug mode with
            // token configuration HARDWARE_TOKEN_USE_NEVER; otherwise callbackData stays empty.
            int tokenConfig = mConfigurationManager.getTokenUseConfiguration(mIsDebugMode);
            if (mIsDebugMode && tokenConfig == ConfigurationManager.HARDWARE_TOKEN_USE_NEVER) {
                JSONObject jsonData = new JSONObject();
                for(String dType: aggregatedData.get(dataType).keySet()) {
                    try {
                        jsonData.put(dType, "callback_data");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
                callbackData.put(dataType, jsonData);
            }
        }

        // Adjust the deleteCandidates list size to only consider the aggregated data that was actually sent
        int aggregatedDataSize = deleteCandidates.size();
        // Keeps the last tlen ids. Example: 10 candidates and tlen 7 gives subList(3, 10),
        // positions 3 to 9. When tlen is at least the candidate count, the whole list is kept.
        if(aggregatedDataSize > tlen) {
            deleteCandidates = deleteCandidates.subList(aggregatedDataSize - tlen, aggregatedDataSize);
        }

        SendJobContextData sendJobContext = new SendJobContextData();
        sendJobContext.clientCallbackMap = callbackData;
        sendJobContext.packetIds         = deleteCandidates;

        if (mIsDebugMode) {
            Log.d(LOG_TAG, "payload: dlen " + deleteCandidates.size() + " tlen " + tlen + " Sz : " + payload.length);
        }
        sendData(params, reportURL, dataType, payload, sendJobContext);
    }

    /**
     * Helper class to store data to pass to callbacks on a sendData call.
     */
    private class SendJobContextData {
        /**
         * Carries the callback JSON to publish and the database ids to delete once the server
         * answers HTTP 200.
         */
        HashMap<String, JSONObject> clientCallbackMap = null;
        List<Integer>               packetIds = null;
    }

    /**
     * Convenience method to convert a dirty HashMap map into a clean List.
     * Used to flatten the Map and transform it in a simple list of messages.
     */
    private ArrayList<byte[]> flattenHashMap(HashMap<String, HashMap<String, ArrayList<byte[]>>> aggregatedData) {
        // Order follows HashMap iteration, so records from different inner types are joined in no
        // defined order.
        ArrayList<byte[]> data = new ArrayList<>();
        for(HashMap<String, ArrayList<byte[]>> i:aggregatedData.values()) {
            for(ArrayList<byte[]> j:i.values()) {
                data.addAll(j);
            }
        }
        return data;
    }

    private void sendData(final JobParameters params, final String reportURL, final String dataType,
                            final byte[] payload, final SendJobContextData sendJobContext) {
        int QDMAReturnCode;

        // Try uploading the data via QDMA, if appropriate flags are set; otherwise send through QMS
        try {
            // When useQDMA is on, a nonzero return code ends the send here; a zero code or any
            // exception falls through to the PUT request.
            if(useQDMA) {
                QDMAReturnCode = QDMAMgr.uploadData(payload);

                if (QDMAReturnCode != 0) {
                    return;
                }
            }
            Log.e(LOG_TAG, "QDMA failed, send data through QMS");
            sendPutRequest(params, reportURL, dataType, payload, sendJobContext);
        } catch (Exception e) {
            Log.e(LOG_TAG, "QDMA failed, send data through QMS");
            sendPutRequest(params, reportURL, dataType, payload, sendJobContext);
        }
    }

    /**
     * Sends a PUT request using the ServerLink class.
     */
    private void sendPutRequest(JobParameters params, String reportURL, String dataType,
                            byte[] payload, SendJobContextData sendJobContext) {
        ServerLink.ResponseCallbacks responseCallbacks = generateSendDataCallbacks(params, dataType,
                reportURL, payload, sendJobContext);

        // Headers are rebuilt for each request, redirects included, from the URL being called.
        java.util.Map<String, String> headers = ServiceUtils.generateHeaders(this, true, reportURL);

        // The callbacks capture the payload and context, so a redirect can resend the same bytes
        // without aggregating again.
        ServerLink.send(new ServerLink.Request(reportURL, "PUT", headers, payload), responseCallbacks, TIMEOUT_SECONDS);
    }

    private ServerLink.ResponseCallbacks generateSendDataCallbacks(final JobParameters params,
                                                                   final String dataType,
                                                                   final String reportURL,
                                                                   final byte[] payload,
                                                                   final SendJobContextData jobData) {
        return new ServerLink.ResponseCallbacks() {
            @Override
            public void onExceptionReceived(Exception e) {
                String errLog = "Request failed: " + e.getMessage();
                logAndFinishOnError(params, errLog, dataType, true);
            }

            @Override
            public void onTaskTimedOut() {
                String errLog = "Request failed: Task timed out ";
                logAndFinishOnError(params, errLog, dataType, true);
            }

            @Override
            public void onResponseReceived(ServerLink.Response response) {
                commandAndControl(response, params, dataType, reportURL, payload, jobData);
            }
        };
    }

    private void commandAndControl(ServerLink.Response response, JobParameters params,
                                   String dataType, String reportURL, byte[] payload,
                                   SendJobContextData jobData) {
        switch (response.getReturnCode()) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                // If handleBadRequest reports the error as handled, the job is rescheduled without
                // a failure status; otherwise it ends for good with failure recorded.
                if (ServiceUtils.handleBadRequest(this, response, mIsDebugMode)) {
                    jobFinished(params, true);
                    break;
                }
                String errLog = "Terminating job after receiving HTTP_BAD_REQUEST.";
                logAndFinishOnError(params, errLog, dataType, false);
                break;
            // 307 and 308 keep the method and body, so the same payload is PUT to the first
            // Location header value. A redirect back to the current URL reschedules instead of
            // looping.
            case ServiceUtils.HTTP_TEMP_REDIRECT:
            case ServiceUtils.HTTP_PERM_REDIRECT:
                if(mIsDebugMode) Log.d(LOG_TAG,"HTTP_REDIRECT " + response.getReturnCode());
                List<String> newLocation = response.getResponseHeaders().get("Location");
                String redirectLocation = newLocation.get(0);
                if(reportURL.equals(redirectLocation)) {
                    // Redirected to the same URL: finish and let the job be rescheduled
                    jobFinished(params, true);
                } else {
                    sendPutRequest(params, redirectLocation, dataType, payload, jobData);
                }
                break;
            case HttpURLConnection.HTTP_OK:
                if(mIsDebugMode) {
                    Log.d(LOG_TAG,"PUT response: HTTP_OK " + response.getReturnCode());
                    Log.d(LOG_TAG,"PacketIds : " + TextUtils.join(", ", jobData.packetIds ));
                }
                // Delete the sent data from the database
                mDatabaseManager.clearDataById(jobData.packetIds);

                // Callback data is published only when the application is a TelemetryApplication.
                // The broadcast action is the package name plus .DATA_GENERATED and carries no
                // extras; the data itself sits on the application object.
                if(getApplication() instanceof TelemetryApplication) {
                    final TelemetryApplication telemetryApp = (TelemetryApplication) getApplication();
                    telemetryApp.setCallbackData(jobData.clientCallbackMap);
                    String action = String.format("%s.%s", getPackageName(),
                            TelemetryServiceManager.ACTION_DATA_GENERATED);
                    sendBroadcast(new Intent(action));
                }

                // STATUS_COMPLETED is recorded on success here and STATUS_FAILURE on failure in
                // logAndFinishOnError, each with the current time.
                mDatabaseManager.updateTransmissionStatus(dataType, TransmissionStatus.STATUS_COMPLETED, System.currentTimeMillis());

                // Loops to send the next batch, so the job finishes only when doDataSend finds no
                // data or an error ends it.
                doDataSend(params, dataType);
                break;

            default:
                // Any other code, including other 2xx and 3xx codes, records failure and
                // reschedules.
                errLog = "HTTP_SERVER_ERROR " + response.getReturnCode();
                logAndFinishOnError(params, errLog, dataType, true);
                break;
        }
    }

    /**
     * Prints an error and marks the JobService as finished.
     */
    private void logAndFinishOnError(JobParameters params, String errLog, String dataType, boolean reschedule) {
        // The message is logged only in debug mode, but the failure status is stored every time.
        if(mIsDebugMode) Log.e(LOG_TAG, errLog);

        mDatabaseManager.updateTransmissionStatus(dataType, TransmissionStatus.STATUS_FAILURE, System.currentTimeMillis());
        jobFinished(params, reschedule);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again if it is stopped before
        // jobFinished.
        return true;
    }

}
