/*
 * Builds the per-endpoint policy table in two passes over configuration JSON. The first pass turns
 * each named policy definition into a Policy. The second maps each endpoint key to the Policy its
 * value names, dropping names that were not defined. In debug mode each endpoint also gets a
 * "_DEBUG" alias, while outside debug mode every key ending in "_DEBUG" is dropped.
 */
package com.qualcomm.qti.qms.service.telemetry.utils;

import android.util.Log;

import com.qualcomm.qti.qms.service.telemetry.CollectionRequest;
import com.qualcomm.qti.qms.service.telemetry.DatabaseManager;
import com.qualcomm.qti.qms.service.telemetry.Policy;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class PolicyUtils {

    private static final String TAG = "PolicyUtils";


    public static HashMap<String, Policy> getPoliciesFromConfig(JSONObject policiesJO,
                                                                JSONObject endpointPolicies, boolean isDebug) {
        // Null input gives null, while a parse error returns the map built so far. The second pass
        // uses only non-throwing lookups, so an error can arise only in the first pass, and the
        // returned map is then empty.
        if (policiesJO == null || endpointPolicies == null) {
            return null;
        }

        HashMap<String, Policy> endpointPoliciesMap = new HashMap<>();

        try {
            HashMap<String, Policy> policyNameMap = new HashMap<>();
            Iterator<String> iterator = policiesJO.keys();

            while (iterator.hasNext()) {
                String policyName = iterator.next();
                if (policyName.isEmpty()) {
                    continue;
                }

                // Values that are not JSON objects are skipped. expiration_time and rate_limit are
                // required and throw JSONException when absent, which ends the whole parse.
                JSONObject policyJO = policiesJO.optJSONObject(policyName);

                if (policyJO != null) {
                    long expiryLimit = policyJO.getLong("expiration_time");
                    long rateLimit = policyJO.getLong("rate_limit");
                    long extraFlag = policyJO.optLong("extra_flag", 0L);
                    boolean isDebugMode = false;
                    boolean allowCellularPing = false;
                    // A missing or non-boolean allow_cellular means cellular pings are disallowed.
                    try {
                        allowCellularPing = policyJO.getBoolean("allow_cellular");
                    } catch (Exception e) {
                        allowCellularPing = false;
                    }
                    CollectionRequest.RequestType reqType;
                    // A missing request_type, or any exception from the name lookup, defaults the
                    // request type to OPTIN.
                    try {
                        String reqTypeStr = policyJO.getString("request_type");
                        reqType = CollectionRequest.getRequestTypeForName(reqTypeStr, true);
                    } catch (Exception e) {
                        reqType = CollectionRequest.RequestType.OPTIN;
                    }

                    policyNameMap.put(policyName,
                            new Policy(
                                    expiryLimit,
                                    rateLimit,
                                    extraFlag,
                                    reqType,
                                    isDebugMode,
                                    allowCellularPing));
                }
            }

            iterator = endpointPolicies.keys();

            while (iterator.hasNext()) {
                String policy = iterator.next();

                if (!isDebug && policy.endsWith(DatabaseManager.DEBUG_MODE_POSTFIX)) {
                    continue;
                }

                String policyName = endpointPolicies.optString(policy, "");

                if (policyName.isEmpty()) {
                    continue;
                }

                if (policyNameMap.containsKey(policyName)) {
                    // Endpoints naming the same policy share one Policy instance, so any state
                    // held in it is shared between them.
                    endpointPoliciesMap.put(policy, policyNameMap.get(policyName));

                    if (isDebug) {
                        String debugEndpoint = policy + DatabaseManager.DEBUG_MODE_POSTFIX;

                        // An explicit "_DEBUG" entry wins over the generated alias regardless of
                        // key order. With {"up":"p1","up_DEBUG":"p2"} in debug mode and p2
                        // defined, up_DEBUG maps to p2's Policy; with only "up" present, it maps
                        // to p1's.
                        if (!endpointPolicies.has(debugEndpoint)) {
                            endpointPoliciesMap.put(debugEndpoint, policyNameMap.get(policyName));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON");
            e.printStackTrace();
        }

        return endpointPoliciesMap;
    }
}
