/*
 * Runs the scheduled configuration fetch. On start it skips the download if stored policies are
 * still valid and no forced update is pending; otherwise it sends a GET to the configuration URL
 * through ServerLink and keeps the job open. The response callbacks end the job. Exceptions,
 * timeouts and 4xx/5xx replies ask JobScheduler to retry, and other replies pass the body and an
 * expiry time to ConfigurationManager.update. A 403 also shuts down all policies and moves the
 * stored expiry far ahead.
 */
package com.qualcomm.qti.qms.service.telemetry.configuration;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.qualcomm.qti.qms.service.telemetry.DatabaseManager;
import com.qualcomm.qti.qms.service.telemetry.ServerLink;
import com.qualcomm.qti.qms.service.telemetry.utils.ServiceUtils;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ConfigurationService extends JobService {

    private static final String LOG_TAG = "TelemetryConfigurationService";
    // Configuration Retrieval timeout in Seconds
    private static final int TIMEOUT_SECONDS = 120;

    private ConfigurationManager mConfigurationManager;
    private DatabaseManager mDatabaseManager;

    private static final String CONFIGURATION_EXPIRY_HEADER = "Expires";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(LOG_TAG, "Starting configuration job.");
        // These fields are set here because the asynchronous callbacks read them later.
        mConfigurationManager = ConfigurationManager.getInstance(this);
        mDatabaseManager = DatabaseManager.getInstance(this);
        if (mConfigurationManager.isUpdateMandatory()) {
            // Forced update, ignore the current expiry
            Log.d(LOG_TAG, "Updating configuration regardless of expiry.");
        } else if (mConfigurationManager.hasValidPolicies(getApplicationContext())) {
            Log.d(LOG_TAG, "Already have valid policies, exiting.");
            // Queues the next fetch for the expiry time before the job ends.
            mConfigurationManager.scheduleJobOnExpiry(this);
            return false;      // No work is currently outstanding.
        }

        String prefUrl = mConfigurationManager.getSetting(
          getApplicationContext(),
          ConfigurationManager.PREF_CONFIGURATION_URL_KEY
        );
        // The stored configuration-url preference, which may be empty, goes to ServiceUtils to
        // choose the final URL.
        final String url = ServiceUtils.getConfigurationURL(this, prefUrl);
        final ServerLink.ResponseCallbacks responseCallbacks =
          generateConfigurationResponseCallbacks(params);
        Map<String, String> headers = ServiceUtils.generateHeaders(this, false, url);
        ServerLink.Request request =
          new ServerLink.Request(url, "GET", headers, null);
        ServerLink.send(request, responseCallbacks, TIMEOUT_SECONDS);

        // Returning true keeps the job running until a callback calls jobFinished.
        return true; // We have work to do.
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // If the system stops the job before a reply arrives, returning true asks for it to be
        // rescheduled.
        return true; // Reschedule the job
    }

    private ServerLink.ResponseCallbacks generateConfigurationResponseCallbacks(
      final JobParameters params) {
        return new ServerLink.ResponseCallbacks() {
            // Parses the first Expires header value as an HTTP-style date; a missing header or an
            // unparsable value gives now plus 30 days. For example, a reply at 12:00 with no
            // header expires at 12:00 thirty days later.
            private Long getExpiryHeader(final ServerLink.Response response) {
                final long thirtyDays = TimeUnit.DAYS.toMillis(30);
                final Date then = new Date(System.currentTimeMillis() + thirtyDays);
                final List<String> headerList =
                  response.getResponseHeaders().get(CONFIGURATION_EXPIRY_HEADER);
                if (null != headerList) {
                    final String expireTimeString = headerList.get(0);
                    final SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                      Locale.US);
                    try {
                        return f.parse(expireTimeString).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                return then.getTime();
            }

            @Override
            public void onExceptionReceived(final Exception ex) {
                Log.d(LOG_TAG, "Configuration GET exception received. Error: "
                  + ex.getMessage());
                ConfigurationService.this.jobFinished(params, true);
            }

            @Override
            public void onTaskTimedOut() {
                Log.d(LOG_TAG, "Configuration GET exception received. Error: Task timed out");
                ConfigurationService.this.jobFinished(params, true);
            }

            @Override
            public void onResponseReceived(final ServerLink.Response response) {
                // Check if error code, if so, reschedule. If success, issue policies.
                int returnCode = response.getReturnCode();
                // Integer division groups codes by hundreds: 404/100 is 4 and 503/100 is 5, while
                // 1xx to 3xx codes take the success path.
                if (returnCode / 100 == 4 || returnCode / 100 == 5) {
                    // rescheduled
                    Log.e(LOG_TAG, "Failed to get configuration, return code: " + returnCode);
                    if (returnCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        // Policies stop, and the far-future expiry makes hasValidPolicies true.
                        // The retry requested below then exits early unless an update is forced.
                        mDatabaseManager.shutdownAllPolicies();
                        // Access denied: bump the expiry time far into the future
                        long newExpiry = System.currentTimeMillis() + 314496000000L;
                        mConfigurationManager.saveSetting(ConfigurationService.this.getApplicationContext(),
                          ConfigurationManager.PREF_EXPIRY_KEY, newExpiry);
                    }
                    ConfigurationService.this.jobFinished(params, true);
                } else {
                    mConfigurationManager.update(ConfigurationService.this.getApplicationContext(),
                      response.getResponseBody(),
                      getExpiryHeader(response));
                    // Passing false asks for no retry, since update has already scheduled the next
                    // fetch.
                    ConfigurationService.this.jobFinished(params, false);
                }
            }
        };
    }

};
