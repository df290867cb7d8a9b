/*
 * Builds the URLs, headers and payload generator that the telemetry job uses with its cloud
 * gateways, and fetches the token certificate. Settings come from the ConfigurationManager
 * singleton and device identity from ServerLinkUtils. Certificate loading is a conditional GET:
 * the MD5 of the cached certificate goes out as If-None-Match, and an anonymous ServerLink
 * callback then picks the cached, freshly downloaded or embedded asset certificate and reports one
 * result to the job's callbacks. The hardware token check result is kept in two static flags so
 * later calls reuse it.
 */
package com.qualcomm.qti.qms.service.telemetry.utils;

import android.content.Context;
import android.util.Log;

import com.qualcomm.qti.qms.service.telemetry.ServerLink;
import com.qualcomm.qti.qms.service.telemetry.TelemetryJobService;
import com.qualcomm.qti.qms.service.telemetry.TelemetryPayloadGenerator;
import com.qualcomm.qti.qms.service.telemetry.configuration.ConfigurationManager;
import com.qualcomm.qti.qms.token.Token;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class ServiceUtils {
    private static final String LOG_TAG = "TelemetryServiceUtils";
    /**
     * Stored answer of Token.isHardwareTokenSupported; only meaningful once mCheckTokenSupport has
     * been cleared.
     */
    private static boolean mCanCreateTokens = true;
    /**
     * Stays true until the first canCreateTokens call.
     */
    private static boolean mCheckTokenSupport = true;
    /**
     * The doubled %% makes the formatter emit a literal "%7c", the URL-encoded '|', giving
     * "?items=telemetry_info%7c2.0,telemetry_policies%7c2.0,telemetry_policy_map%7c2.0", each item
     * paired with version 2.0.
     */
    private static final String GET_PARAMS = String.format("?items=%s%%7c%s,%s%%7c%s,%s%%7c%s",
            ConfigurationManager.CONFIGURATION_INFO, ConfigurationManager.TELEMETRY_MODULE_VERSION,
            ConfigurationManager.TELEMETRY_POLICIES, ConfigurationManager.TELEMETRY_MODULE_VERSION,
            ConfigurationManager.TELEMETRY_POLICY_MAP, ConfigurationManager.TELEMETRY_MODULE_VERSION);
    /**
     * Passed to ServerLink.send for the certificate request; running past it ends in
     * onTaskTimedOut.
     */
    private static final int TIMEOUT_SECONDS = 120;

    public static final int HTTP_TEMP_REDIRECT = 307;
    public static final int HTTP_PERM_REDIRECT = 308;
    /**
     * Reply expected when the server's copy matches the If-None-Match value of the cached
     * certificate.
     */
    private static final int HTTP_NOT_MODIFIED = 304;

    private static final String CONFIG_API_KEY = "YOUR_CONFIG_API_KEY";
    private static final String CONFIG_API_DEBUG_KEY = "YOUR_CONFIG_API_DEBUG_KEY";

    private static final String REPORT_API_KEY = "YOUR_REPORT_API_KEY";
    private static final String REPORT_API_DEBUG_KEY = "YOUR_REPORT_API_DEBUG_KEY";

    private static final String CERT_API_KEY = "YOUR_CERT_API_KEY";
    private static final String CERT_API_DEBUG_KEY = "YOUR_CERT_API_DEBUG_KEY";

    private static final String API_KEY_HEADER = "x-api-key";
    private static final String MNC_HEADER = "x-mnc";
    private static final String MNC_SIM_HEADER = "x-mnc-sim";
    private static final String MCC_HEADER = "x-mcc";
    private static final String MCC_SIM_HEADER = "x-mcc-sim";
    private static final String OEM_HEADER = "x-oem";
    private static final String COUNTRY_ISO_HEADER = "x-country-iso";
    private static final String COUNTRY_ISO_SIM_HEADER = "x-country-iso-sim";

    /**
     * Substituted for "{api_version}" in the report and configuration URL templates.
     */
    private static final String CLOUD_API_VERSION = "2";

    private static final String CERT_ETAG_HEADER = "ETag";
    private static final String IF_NON_MATCH_HEADER = "If-None-Match";


    /**
     * The first call asks the hardware and clears mCheckTokenSupport; every later call returns
     * that stored answer without asking again.
     */
    public static boolean canCreateTokens(Context context) {
        if (mCheckTokenSupport) {
            mCanCreateTokens = Token.isHardwareTokenSupported(context);
            mCheckTokenSupport = false;
        }
        return mCanCreateTokens;
    }

    public static TelemetryPayloadGenerator getSupportedPayloadGenerator(Context ctx, boolean canGenerateIds, boolean isDebugApiGateway) {
        ConfigurationManager cfgMgr = ServiceUtils.getConfigMgr(ctx);
        TelemetryPayloadGenerator tpg = null;
        boolean canCreateTokens;
        // Token use modes: ALWAYS requires tokens and yields null when the hardware cannot create
        // them, IF_SUPPORTED uses tokens only if supported, NEVER never uses them, and any other
        // value yields null, so callers must handle a null generator.
        switch (cfgMgr.getTokenUseConfiguration(isDebugApiGateway)) {
            case ConfigurationManager.HARDWARE_TOKEN_USE_ALWAYS:
                canCreateTokens = canCreateTokens(ctx);
                if (canCreateTokens) {
                    tpg = new TelemetryPayloadGenerator(true, canGenerateIds);
                } else {
                    Log.e(LOG_TAG,"Cannot generate token data");
                }
                break;
            case ConfigurationManager.HARDWARE_TOKEN_USE_IF_SUPPORTED:
                tpg = new TelemetryPayloadGenerator(canCreateTokens(ctx), canGenerateIds);
                break;
            case ConfigurationManager.HARDWARE_TOKEN_USE_NEVER:
                tpg = new TelemetryPayloadGenerator(false, canGenerateIds);
                break;
            default:
                break;
        }

        return tpg;
    }

    public static String getReportURL(Context context) {
        // A template such as "base/{api_version}/{uuid}" becomes "base/2/<random
        // uuid>?version=2.0"; an empty setting is returned as is, without the query.
        String reportURL = getConfigMgr(context).getSetting(context, ConfigurationManager.PREF_REPORT_URL_KEY);
        if (!reportURL.isEmpty()) {
            reportURL = reportURL.replace("{api_version}", ServiceUtils.CLOUD_API_VERSION)
                    .replace("{uuid}", ServerLinkUtils.getGuid())
                    + "?version=2.0";
            Log.d(LOG_TAG, "report-url: "+reportURL);
        }
        return reportURL;
    }


    public static String getConfigurationURL(Context context, String configurationURL) {
        // Only a caller-supplied template gets its placeholders replaced; the default URL from
        // ConfigurationManager is used unchanged. Either way GET_PARAMS, which begins with '?', is
        // appended directly.
        String finalURL = ((configurationURL != null) && !configurationURL.isEmpty()) ?
                configurationURL
                .replace("{api_version}", ServiceUtils.CLOUD_API_VERSION)
                .replace("{uuid}", ServerLinkUtils.getGuid())
                : getConfigMgr(context).getDefaultConfigurationUrl();
        finalURL = finalURL + GET_PARAMS;
        Log.d(LOG_TAG, "configuration-url: "+finalURL);
        return finalURL;
    }

    private static ConfigurationManager getConfigMgr(Context ctx) {
        return ConfigurationManager.getInstance(ctx);
    }

    public static Map<String, String> generateHeaders(Context ctx, boolean debugApiKey, String url) {
        ConfigurationManager cfgMgr = getConfigMgr(ctx);
        Map<String, String> headers = new HashMap<>();
        // The URL's gateway picks debug or regular keys and the flag picks report or config keys;
        // for example a dev gateway URL with debugApiKey false gets CONFIG_API_DEBUG_KEY.
        headers.put(API_KEY_HEADER, cfgMgr.isDevAPIGateway(url) ? (debugApiKey ? REPORT_API_DEBUG_KEY : CONFIG_API_DEBUG_KEY) : (debugApiKey ? REPORT_API_KEY : CONFIG_API_KEY));

        // ServerLinkUtils maps null to "", so every header key is always set, possibly to an empty
        // value.
        headers.put(OEM_HEADER, ServerLinkUtils.getOem());
        headers.put(MNC_HEADER, ServerLinkUtils.getMnc(ctx));
        headers.put(MNC_SIM_HEADER, ServerLinkUtils.getMncSim(ctx));
        headers.put(MCC_HEADER, ServerLinkUtils.getMcc(ctx));
        headers.put(MCC_SIM_HEADER, ServerLinkUtils.getMccSim(ctx));
        headers.put(COUNTRY_ISO_HEADER, ServerLinkUtils.getCountryIso(ctx));
        headers.put(COUNTRY_ISO_SIM_HEADER, ServerLinkUtils.getCountryIsoSim(ctx));

        return headers;
    }

    /**
     * If the response names a configuration URL, clears the expiry and schedules the job again.
     */
    public static boolean handleBadRequest(Context context, ServerLink.Response response, boolean canCreateToken) {
        // Only the first value of the header is used; canCreateToken decides whether to log, not
        // the returned result.
        String url = "";
        Map<String, List<String>> headers = response.getResponseHeaders();
        if(headers.containsKey("configuration-url")) {
            url = headers.get("configuration-url").get(0);
        }
        if(!(url == null || url.isEmpty())) {
            if(canCreateToken) {
                Log.d(LOG_TAG,"HTTP_BAD_REQUEST : Retry Job");
            }
            ConfigurationManager configMgr = getConfigMgr(context);
            // The expiry setting is deleted before the job is scheduled, so the immediate run does
            // not find the old value.
            configMgr.deleteSetting(context, ConfigurationManager.PREF_EXPIRY_KEY);
            configMgr.scheduleJobNow(context);
            return true;
        }
        else {
            if(canCreateToken) {
                Log.e(LOG_TAG,"HTTP_BAD_REQUEST : No url");
            }
            return false;
        }
    }

    public static void loadTokenCertificate(Context ctx, String certificateURL,
                                     TelemetryJobService.LoadTokenCertRemoteCallbacks callbacks,
                                     boolean debugApiKey) {
        Map<String, String> headers = new HashMap<>();

        // Without a cached certificate the check below adds no If-None-Match, so the request is
        // unconditional.
        byte[] cachedCert = ServerLinkUtils.getCachedCert(ctx);
        String md5ofBytes = FileUtils.getMd5ofBytes(cachedCert);
        if (cachedCert != null && md5ofBytes != null){
            Log.d(LOG_TAG, "Cached Cert available, etag:" + md5ofBytes);
            headers.put(IF_NON_MATCH_HEADER, md5ofBytes);
        }
        // The certificate key depends only on the URL's gateway; debugApiKey is used only in the
        // error message when no local certificate loads.
        headers.put(API_KEY_HEADER, getConfigMgr(ctx).isDevAPIGateway(certificateURL) ? CERT_API_DEBUG_KEY : CERT_API_KEY);
        ServerLink.ResponseCallbacks serverResponseCallback = generateGetCertificateServerResponseCallback(ctx, callbacks, cachedCert, debugApiKey);
        ServerLink.Request request = new ServerLink.Request(certificateURL, "GET", headers, null, true);
        Log.d(LOG_TAG, "certificate-url: "+certificateURL);
        // The outcome arrives through serverResponseCallback, which also holds cachedCert so a 304
        // or error reply can reuse it.
        ServerLink.send(request, serverResponseCallback, TIMEOUT_SECONDS);
    }

    private static ServerLink.ResponseCallbacks generateGetCertificateServerResponseCallback(final Context ctx,
                                                                                             final TelemetryJobService.LoadTokenCertRemoteCallbacks callbacks,
                                                                                             final byte[] cachedCert,
                                                                                             final boolean debugApiKey) {
        return new ServerLink.ResponseCallbacks() {

            /**
             * Called when an exception occurs while downloading the certificate;
             * falls back to the local certificate.
             */
            @Override
            public void onExceptionReceived(Exception e) {
                Log.d(LOG_TAG, "Exception received while downloading the cert:"+e.getMessage());
                provideLocalCertToCallbacks();
            }

            @Override
            public void onTaskTimedOut() {
                // A timeout gets the same embedded-certificate fallback as an exception.
                Log.d(LOG_TAG, "Exception received while downloading the cert: Task Timed out");
                provideLocalCertToCallbacks();
            }

            @Override
            public void onResponseReceived(ServerLink.Response response) {
                int httpResponseCode = response.getReturnCode();
                Log.d(LOG_TAG, "HTTP Response Code for downloading the cert:"+httpResponseCode);
                // Each branch either delivers a certificate and returns or falls through to the
                // embedded fallback, so callbacks get one result per response. For example 404
                // with a cache gives the cached bytes, 404 without gives the embedded asset, and
                // any other code such as 302 gives the embedded asset.
                if (httpResponseCode == HTTP_NOT_MODIFIED) {
                    callbacks.onCertAvailable(cachedCert);
                } else if (httpResponseCode/100 == 4 || httpResponseCode/100 == 5) {
                    // Client or server error: if we have a cached cert use it.
                    if (cachedCert != null) {
                        Log.d(LOG_TAG, "Failed to download the cert, using cached one.");
                        callbacks.onCertAvailable(cachedCert);
                        return;
                    }
                } else if (httpResponseCode == HttpsURLConnection.HTTP_OK) {
                    byte[] responseBodyBytes = response.getResponseBodyBytes();
                    String eTagValue = getETagValue(response);
                    // The && short-circuit means a body whose MD5 differs from the ETag is never
                    // written; a failed write also drops to the embedded certificate.
                    if (doesMd5ETagMatch(responseBodyBytes, eTagValue) && ServerLinkUtils.setCachedCert(ctx, responseBodyBytes)) {
                        Log.d(LOG_TAG, "Received new cert, md5 check passed, saving and using the new cert");
                        callbacks.onCertAvailable(responseBodyBytes);
                        return;
                    }
                }
                // Stops a 304, already answered with cachedCert, from also receiving the embedded
                // certificate.
                if (httpResponseCode == HTTP_NOT_MODIFIED) {
                    return;
                }

                Log.d(LOG_TAG, "Couldn't get new cert, using embedded one");
                provideLocalCertToCallbacks();
            }

            private boolean doesMd5ETagMatch(byte[] downloadedCert, String eTagFromHeaders) {
                // A missing body or missing ETag header counts as a mismatch, which sends the flow
                // to the embedded certificate.
                if (downloadedCert == null || eTagFromHeaders == null) {
                    return false;
                }
                String md5 = FileUtils.getMd5ofBytes(downloadedCert);
                return eTagFromHeaders.equals(md5);
            }

            private String getETagValue(ServerLink.Response response) {
                // Looks the header up by the exact key "ETag" and uses only its first value.
                List<String> list = response.getResponseHeaders().get(CERT_ETAG_HEADER);
                if (list == null) {
                    return null;
                }
                String eTag = list.get(0);
                // Strips a weak-validator prefix and the quotes, so W/"abc" becomes abc and can
                // equal the plain MD5 string.
                if (eTag.startsWith("W/")) {
                    eTag = eTag.substring(2);
                }
                eTag = eTag.replace("\"", "");
                return eTag;
            }

            private void provideLocalCertToCallbacks() {
                // Used after exceptions, timeouts and failed downloads; if the asset cannot be
                // read the job gets onError instead.
                byte[] localCert = loadLocalCert(ctx);
                if (localCert != null) {
                    callbacks.onCertAvailable(localCert);
                } else {
                    callbacks.onError("Error Loading local cert. debugMode:" + debugApiKey);
                }
            }

        };
    }

    /**
     * Loads the embedded production certificate from the assets.
     *
     * @return the certificate bytes, or null if it cannot be read
     */
    private static byte[] loadLocalCert(Context ctx) {
        // Asset bundled with the app and read whole; any IOException, including a missing asset,
        // becomes null.
        final String certFileName = "telem_prod.der";
        try {
            InputStream is = ctx.getAssets().open(certFileName);
            return FileUtils.readBinaryFromInputStream(is);
        } catch (IOException e) {
            return null;
        }
    }
}
