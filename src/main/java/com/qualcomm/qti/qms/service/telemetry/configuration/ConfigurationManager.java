/*
 * Keeps the telemetry configuration. It schedules ConfigurationService jobs through JobScheduler,
 * applies a fetched configuration JSON to the policy database, and stores the expiry, endpoint
 * URLs and a policy hash in one private SharedPreferences file. ConfigurationService calls
 * hasValidPolicies, scheduleJobOnExpiry and update; update stores the new expiry, applies the
 * configuration and schedules the next fetch. Every job uses the same job ID, so scheduling again
 * replaces a pending fetch. A debug mode, entered through addDebugConfiguration from a local JSON
 * file, changes the default configuration URL and the hardware token choice; the force-update flag
 * and last-schedule time are static and shared.
 */
package com.qualcomm.qti.qms.service.telemetry.configuration;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.qualcomm.qti.qms.service.telemetry.CollectionPermissionManager;
import com.qualcomm.qti.qms.service.telemetry.DatabaseManager;
import com.qualcomm.qti.qms.service.telemetry.Policy;
import com.qualcomm.qti.qms.service.telemetry.heartbeat.HeartbeatManager;
import com.qualcomm.qti.qms.service.telemetry.utils.FileUtils;
import com.qualcomm.qti.qms.service.telemetry.utils.PolicyUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationManager {

    private static final String TAG = ConfigurationManager.class.getSimpleName();
    /**
     * Created lazily by createInstance, whose first run also schedules an immediate configuration
     * job.
     */
    private static ConfigurationManager sInstance;

    // Telemetry modules.
    public final static String TELEMETRY_MODULE_VERSION = "2.0";

    // Preference Keys
    public static final String PREF_EXPIRY_KEY = "expiry";
    /**
     * setupWorkingUrls writes these from the configuration's telemetry_info section;
     * ConfigurationService reads PREF_CONFIGURATION_URL_KEY back to pick the fetch URL.
     */
    public static final String PREF_CONFIGURATION_URL_KEY = "config_url";
    public static final String PREF_REPORT_URL_KEY = "report_url";
    public static final String PREF_CERTIFICATE_URL_KEY = "cert_url";

    // Tokens Configuration
    public final static int HARDWARE_TOKEN_USE_ALWAYS = 1;
    /**
     * getTokenUseConfiguration returns one of these three values, and IF_SUPPORTED is its default.
     */
    public final static int HARDWARE_TOKEN_USE_IF_SUPPORTED = 2;
    public static final int HARDWARE_TOKEN_USE_NEVER = 3;

    // Configuration one-pager JSON top-level keys
    public static final String CONFIGURATION_INFO = "telemetry_info";
    /**
     * Each of these sections is itself keyed by TELEMETRY_MODULE_VERSION, and
     * applyNewConfiguration reads only that version's sub-object.
     */
    public static final String TELEMETRY_POLICIES = "telemetry_policies";
    public static final String TELEMETRY_POLICY_MAP = "telemetry_policy_map";

    // Job Scheduler tag
    private static final int GET_CONFIGURATION_JOB_ID = -123;

    // Key for policy pair stored in preferences
    private static final String PREFERENCE_FILE = "telemetry_prefs";
    /**
     * Holds the policies hash and the policy map hash joined by an underscore, so an unchanged
     * configuration is not applied again.
     */
    private static final String PREF_POLICIES_HASH_KEY = "cfg_hash";

    // Configuration update default backoff time
    private static final long DEFAULT_BACKOFF_INTERVAL = TimeUnit.MINUTES.toMillis(30);

    // Minimum job schedule latency
    private static final long MINIMUM_JOB_DELAY = TimeUnit.HOURS.toMillis(1);

    // Jobs
    private static long mLastScheduled = 0L;
    // Update
    private static boolean mForceConfigUpdate = false;
    // Debug configuration URL; empty when not in debug configuration mode
    private String mDefaultDebugConfigUrl = "";

    private ConfigurationManager() {
        // Singleton
    }

    /**
     * The first call has a side effect: creating the instance queues an immediate fetch job.
     */
    public static ConfigurationManager getInstance(Context context) {
        if (null == sInstance) {
            return createInstance(context);
        }
        return sInstance;
    }

    private static ConfigurationManager createInstance(Context context) {
        if (null == sInstance) {
            // Note: We assume file directory is OK.
            context.getFilesDir();

            sInstance = new ConfigurationManager();
            // addDebugConfiguration schedules the fetch itself when a debug file is applied.
            if (!sInstance.addDebugConfiguration(context)) {
                sInstance.scheduleJobNow(context);
            }
        }

        return sInstance;
    }

    /**
     * Tell the configuration manager to ignore its expiration times to fetch
     *   a new configuration. This will not clear the current policies, but
     *   will ensure the policies will be updated.
     *
     * @param context Android-provided context
     */
    public void forceConfigurationUpdate(final Context context) {
        // ConfigurationService reads this static flag through isUpdateMandatory to skip its expiry
        // check; only update clears it, after a configuration parses.
        mForceConfigUpdate = true;
        scheduleJobNow(context);
    }

    boolean isUpdateMandatory() {
        return mForceConfigUpdate;
    }

    /**
     * Schedules the fetch with no delay but requires some network. Failed runs retry with
     * exponential backoff starting at 30 minutes. mLastScheduled is recorded so update can
     * throttle the next run.
     */
    public void scheduleJobNow(final Context context) {
        final JobScheduler scheduler = (JobScheduler)
          context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            Log.e(TAG, "Scheduler is null, no way to " +
              "schedule configuration job.");
            return;
        }

        final JobInfo info = new JobInfo.Builder(GET_CONFIGURATION_JOB_ID,
          new ComponentName(context, ConfigurationService.class))
          .setBackoffCriteria(DEFAULT_BACKOFF_INTERVAL, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
          // Note: The following line requires android.permission.ACCESS_NETWORK_STATE
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();

        mLastScheduled = System.currentTimeMillis();
        scheduler.schedule(info);
    }

    /**
     * Same job as scheduleJobNow, but with a minimum latency; a zero or negative delay falls back
     * to immediate scheduling.
     */
    private void scheduleJobLater(final Context context, final long delay) {
        if (delay <= 0) {
            scheduleJobNow(context);
            return;
        }
        final JobScheduler scheduler = (JobScheduler)
          context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            Log.e(TAG, "Scheduler is null, no way to " +
              "schedule configuration job.");
            return;
        }

        final JobInfo info = new JobInfo.Builder(GET_CONFIGURATION_JOB_ID,
          new ComponentName(context, ConfigurationService.class))
          .setBackoffCriteria(DEFAULT_BACKOFF_INTERVAL, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
          .setMinimumLatency(delay)
          // Note: The following line requires android.permission.ACCESS_NETWORK_STATE
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();

        mLastScheduled = System.currentTimeMillis();
        scheduler.schedule(info);
    }

    /**
     * Returns the milliseconds left until expiry, or -1 once expiry is now or past; for example,
     * an expiry 5000 ms ahead gives 5000.
     */
    private long getLatencyForJob(final long expiry) {
        final Date date_expiry = new Date(expiry);
        final Date now = new Date();

        if (now.before(date_expiry)) {
            return (date_expiry.getTime() - now.getTime());
        }

        // Already expired
        return -1;
    }


    /**
     * Queues the next fetch for the moment the stored expiry passes; with no stored expiry (-1) or
     * a non-positive one, nothing is scheduled.
     */
    void scheduleJobOnExpiry(final Context context) {
        final long expiry = getExpirySetting(context);
        if (0 >= expiry) {
            return; // parameter sanity check
        }

        final long delay = getLatencyForJob(expiry);
        // -1 means the expiry has already passed, so the fetch runs now.
        if (-1 == delay) {
            scheduleJobNow(context);
        } else {
            scheduleJobLater(context, delay);
        }
    }

    /**
     * Update our dynamic backend endpoints to the ones in the configuration,
     *   if they're present
     *
     * @param context current context
     * @param configuration the JSONObject to fetch values from
     */
    private void setupWorkingUrls(final Context context, final JSONObject configuration) {
        String url = configuration.optString("configuration-url");
        if (!url.isEmpty()) {
            saveSetting(context, PREF_CONFIGURATION_URL_KEY, url);
        }
        url = configuration.optString("report-url");
        if (!url.isEmpty()) {
            saveSetting(context, PREF_REPORT_URL_KEY, url);
        }
        url = configuration.optString("certificate-url");
        if (!url.isEmpty()) {
            saveSetting(context, PREF_CERTIFICATE_URL_KEY, url);
        }
    }

    /**
     * True for URLs starting with the dev- HTTPS prefix or with the loopback address over HTTP.
     */
    public boolean isDevAPIGateway(final String url) {
        return url.startsWith("https://dev-") || url.startsWith("http://127.0.0.1");
    }

    /**
     * Reads DebugConfigv2.json from the app's files directory, accepts its debug URL if allowed,
     * applies its policies with forceDebugMode set, stores a fresh expiry and fetches at once.
     * Returns true straight away if debug mode is already on. Returns false for a missing
     * directory, an empty file or bad JSON.
     */
    public boolean addDebugConfiguration(final Context context) {
        if (isDebugConfigurationMode()) {
            return true;
        }

        if (null == context.getFilesDir()) {
            return false;
        }
        if (!context.getFilesDir().exists()) {
            Log.d(TAG, "Debug File does not exist");
            return false;
        }

        String configuration = FileUtils.readAppDataFile(context, "DebugConfigv2.json");
        if (configuration.isEmpty()) {
            Log.d(TAG, "config file is empty");
            return false;
        }
        long debugConfigExpires = -1;
        try {
            JSONObject configJson = new JSONObject(configuration);
            // Expires is a duration in milliseconds added to the current time, and 36 hours is
            // used when it is absent; for example, 3600000 makes the policies expire one hour from
            // now.
            debugConfigExpires = configJson.optLong("Expires", -1);
            if (debugConfigExpires == -1) {
                debugConfigExpires = TimeUnit.HOURS.toMillis(36);
            }
            String debugUrl = configJson.optString("builtin-configuration-url");
            if (debugUrl != null && !debugUrl.isEmpty()) {
                setDebugConfigUrl(debugUrl);
            }
            // Without a stored hash, applyNewConfiguration treats the file's policies as changed
            // and always writes them.
            deleteSetting(context, PREF_POLICIES_HASH_KEY);
            if (!applyNewConfiguration(context, configuration, true)) {
                Log.e(TAG, "Failed to apply new configuration.");
            }
            // Drops any earlier expiry so the one counted from now takes its place.
            deleteSetting(context, PREF_EXPIRY_KEY);
            if (debugConfigExpires != -1) {
                Date policyExpiry = new Date(System.currentTimeMillis() + debugConfigExpires);
                Log.d(TAG, "DebugPolicyExpiry : " + policyExpiry.toString() + " " + debugConfigExpires);
                saveSetting(context, PREF_EXPIRY_KEY, policyExpiry.getTime());
            }
        } catch (JSONException e) {
            Log.d(TAG, "Exception parsing dc file");
            e.printStackTrace();
            return false;
        }
        Log.d(TAG, "Schedule configuration update job for debug");
        // Once a debug URL is accepted, getDefaultConfigurationUrl returns it for this fetch.
        scheduleJobNow(context);
        return true;
    }

    /**
     * Takes the version-keyed policies, policy map and info sections, strips status and expires,
     * then hashes what remains. Policies are written only when no hash is stored or the new hash
     * differs; if policies or map is absent, all policies are deleted. Endpoint URLs are refreshed
     * on every call that has an info section, and false is returned only on a JSON parse error.
     */
    private boolean applyNewConfiguration(
      final Context context, final String configurationString, final boolean forceDebugMode) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        try {
            JSONObject configuration = new JSONObject(configurationString);
            JSONObject policies = optVersionSection(configuration, TELEMETRY_POLICIES);
            JSONObject policyMap = optVersionSection(configuration, TELEMETRY_POLICY_MAP);
            JSONObject generalInfo = optVersionSection(configuration, CONFIGURATION_INFO);
            // These fields are removed before hashing, so they have no effect on the hash.
            for (String key : new String[]{"status", "expires"}) {
                if (null != policies) {
                    policies.remove(key);
                }
                if (null != policyMap) {
                    policyMap.remove(key);
                }
                if (null != generalInfo) {
                    generalInfo.remove(key);
                }
            }

            String oldHash = getSetting(context, PREF_POLICIES_HASH_KEY);
            String newHash = "";
            if (null != policies) {
                // With both sections present the hash is sha(policies) + "_" + sha(map); with only
                // the map it is "_" + sha(map).
                newHash += FileUtils.getSha256ofBytes(policies.toString().getBytes());
            }
            // Separator between the policies hash and the policy map hash
            newHash += "_";
            if (null != policyMap) {
                newHash += FileUtils.getSha256ofBytes(policyMap.toString().getBytes());
            }

            if (oldHash.isEmpty() || !oldHash.equals(newHash)) {
                if (null != policies && null != policyMap) {
                    if (!applyPolicies(context, db, policies, policyMap, forceDebugMode)) {
                        Log.e(TAG, "Failed to apply policies.");
                    }
                } else {
                    // Remove them all, if an empty configuration was issued
                    db.deleteAllPolicies();
                }
                // Saved even when applyPolicies reports failure, so the same configuration is not
                // applied again until it changes or the hash is cleared.
                saveSetting(context, PREF_POLICIES_HASH_KEY, newHash);
            }

            if (null != generalInfo) {
                setupWorkingUrls(context, generalInfo);
            }
        } catch (JSONException e) {
            Log.d(TAG, "Exception parsing c file");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The module-version object inside one top-level section, or null when either is absent.
     */
    private static JSONObject optVersionSection(final JSONObject configuration, final String name) {
        JSONObject section = configuration.optJSONObject(name);
        return (null == section) ? null : section.optJSONObject(TELEMETRY_MODULE_VERSION);
    }

    /**
     * Turns the JSON into Policy objects through PolicyUtils and writes them to the database,
     * first starting the heartbeat when that exact policy key exists. Returns false only for null
     * inputs; a null result from PolicyUtils leaves the database as it is and still returns true.
     */
    private boolean applyPolicies(Context context, final DatabaseManager db,
      JSONObject policies, JSONObject policyMap, final boolean forceDebugMode) {
        if (null == policies || null == policyMap) {
            // Cannot apply nothing
            return false;
        }
        HashMap<String, Policy> processedPolicies =
          PolicyUtils.getPoliciesFromConfig(policies, policyMap, forceDebugMode);
        if (null != processedPolicies) {
            // Start heartbeat if heartbeat policy exists
            if (processedPolicies.containsKey(HeartbeatManager.HEARTBEAT_DATA_TYPE)) {
                new HeartbeatManager().startHeartbeat(
                  context, processedPolicies.get(HeartbeatManager.HEARTBEAT_DATA_TYPE));
            }

            db.updatePolicies(processedPolicies);
        }
        return true;
    }

    /**
     * Check if debug configuration fetch method is to be used
     *
     * @return true if the debug server is to be used
     */
    private boolean isDebugConfigurationMode() {
        // Debug mode stays on once setDebugConfigUrl has accepted a URL; nothing here clears it.
        return !mDefaultDebugConfigUrl.isEmpty();
    }

    public String getDefaultConfigurationUrl() {
        if (isDebugConfigurationMode()) {
            return mDefaultDebugConfigUrl;
        } else {
            return "https://config.qms.example/qms/2/configurations";
        }
    }

    /**
     * URLs outside the two allowed prefixes are ignored, and debug mode is left as it was.
     */
    private void setDebugConfigUrl(String url) {
        // Only known dev and local URLs are accepted
        if (url.startsWith("https://dev-config.qms.example") ||
          url.startsWith("http://127.0.0.1:4808")) {
            mDefaultDebugConfigUrl = url;
        }
    }

    /**
     * In debug mode, or when forced, the debug URL's prefix picks the value: the dev server gives
     * IF_SUPPORTED, one local port NEVER and another ALWAYS. Anything else, including a forced
     * call with no debug URL, gets IF_SUPPORTED.
     */
    public int getTokenUseConfiguration(final boolean forced_debug_value) {
        if (forced_debug_value || isDebugConfigurationMode()) {
            // Check server configs, and return debug Hardware Token usage for configs
            if (mDefaultDebugConfigUrl.startsWith("https://dev-config.qms.example")) {
                return HARDWARE_TOKEN_USE_IF_SUPPORTED;
            }
            // For local debugging only
            else if (mDefaultDebugConfigUrl.startsWith("http://127.0.0.1:48080")) {
                return HARDWARE_TOKEN_USE_NEVER;
            } else if (mDefaultDebugConfigUrl.startsWith("http://127.0.0.1:48081")) {
                return HARDWARE_TOKEN_USE_ALWAYS;
            }
        }

        return HARDWARE_TOKEN_USE_IF_SUPPORTED;
    }

    /**
     * Delete a shared preferences setting. If the setting is not found, no-op.
     *
     * @param context current context
     * @param key setting name
     */
    public void deleteSetting(final Context context, final String key) {
        final SharedPreferences prefs =
          context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

        if (prefs.contains(key)) {
            prefs.edit().remove(key).apply();
        }
    }

    /**
     * Only String and Long values are stored; any other type leaves the editor empty. apply
     * updates memory at once and writes to disk in the background.
     */
    void saveSetting(final Context context, final String key, final Object value) {
        final SharedPreferences prefs =
          context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        if (value.getClass() == String.class) {
            editor.putString(key, (String) value);
        } else if (value.getClass() == Long.class) {
            editor.putLong(key, (Long) value);
        }

        editor.apply();
    }

    /**
     * An absent key gives an empty string, which applyNewConfiguration takes to mean that no hash
     * is stored.
     */
    public String getSetting(final Context context, final String key) {
        final SharedPreferences prefs =
          context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

        if (prefs.contains(key)) {
            return prefs.getString(key, "");
        }
        return "";
    }

    /**
     * Returns -1 when no expiry is stored; callers treat any value of zero or less as no valid
     * expiry.
     */
    private long getExpirySetting(Context context) {
        final SharedPreferences prefs =
          context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

        if (prefs.contains(PREF_EXPIRY_KEY)) {
            return prefs.getLong(PREF_EXPIRY_KEY, -1);
        }
        return -1;
    }

    /**
     * Policies count as valid while a positive expiry is stored and the current time is not past
     * it.
     */
    public boolean hasValidPolicies(Context context) {
        long expiry = getExpirySetting(context);
        if (0 >= expiry) {
            // Treat error expiration as expired
            Log.d(TAG, "configuration expired " + expiry);
            return false;
        }
        final Date expiryDate = new Date(expiry);
        final Date now = new Date();
        if (now.compareTo(expiryDate) > 0) {
            Log.d(TAG, "configuration expired: " + now.toString() + " vs " +
            expiryDate.toString());
            return false;
        }
        return true;
    }

    /**
     * Runs after a successful fetch, with the response body and its expiry time. The next fetch is
     * set for that expiry. If the expiry has already passed and a job was scheduled less than an
     * hour ago, the wait is one hour instead; for example, with the expiry passed and the last
     * schedule 10 minutes ago, the next job runs 60 minutes later.
     */
    void update(final Context context, final String newConfig, final long expiryDate) {
        final long now = System.currentTimeMillis();
        long nextJobDelay = getLatencyForJob(expiryDate);

        if ((-1 == nextJobDelay) && (0 < mLastScheduled) && ((now - mLastScheduled) < MINIMUM_JOB_DELAY)) {
            // Hold off for a while
            nextJobDelay = MINIMUM_JOB_DELAY;
        }

        // The new expiry is saved afterwards even if applying fails, so a bad configuration is not
        // fetched again before that expiry.
        deleteSetting(context, PREF_EXPIRY_KEY);

        if (!applyNewConfiguration(context, newConfig, isDebugConfigurationMode())) {
            Log.e(TAG, "Failed to apply new configuration.");
        } else {
            // Permissions are re-evaluated and the force flag cleared only when the configuration
            // parsed.
            new CollectionPermissionManager(context).onConfigurationChange();
            mForceConfigUpdate = false;
        }

        saveSetting(context, PREF_EXPIRY_KEY, expiryDate);

        if (isDebugConfigurationMode()) {
            Log.d(TAG, "Reschedule job after " + nextJobDelay + " ms");
        }
        // A delay still at -1 (expired but not throttled) makes scheduleJobLater schedule the job
        // immediately.
        scheduleJobLater(context, nextJobDelay);
    }

}
