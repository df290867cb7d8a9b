/*
 * Checks PolicyUtils.getPoliciesFromConfig, which pairs a JSON object of named policies with a
 * JSON object mapping data types to policy names and returns the policy for each data type. Tests
 * cover release mode, debug mode and a Parcel round trip.
 */
package com.qualcomm.qti.qms.service.telemetry.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.qualcomm.qti.qms.service.telemetry.CollectionRequest;
import com.qualcomm.qti.qms.service.telemetry.Policy;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.HostRunner;

/** How the configuration's policies are mapped onto data types. */
@RunWith(HostRunner.class)
public class PolicyUtilsTest {
    private static final String POLICIES = "{\"p1\": {\"expiration_time\": 1000, \"rate_limit\": 60,"
            + " \"request_type\": \"INFORMATION\", \"allow_cellular\": true},"
            + " \"p2\": {\"expiration_time\": 5, \"rate_limit\": 6}}";
    /**
     * C_1 names a policy that POLICIES lacks, and B_1_DEBUG is mapped explicitly to p1 rather than
     * to B_1's p2.
     */
    private static final String MAP = "{\"A_1\": \"p1\", \"B_1\": \"p2\", \"B_1_DEBUG\": \"p1\","
            + " \"C_1\": \"missing\"}";

    private static HashMap<String, Policy> parse(boolean debug) throws Exception {
        return PolicyUtils.getPoliciesFromConfig(new JSONObject(POLICIES), new JSONObject(MAP), debug);
    }

    @Test
    public void releaseModeDropsDebugAndUnknownPolicies() throws Exception {
        HashMap<String, Policy> policies = parse(false);
        // Two entries (A_1 and B_1): B_1_DEBUG is left out in release mode, and C_1 is left out
        // because its policy does not exist.
        assertEquals(2, policies.size());
        Policy a = policies.get("A_1");
        assertEquals(1000, a.expirationTime);
        assertEquals(60, a.rateLimit);
        assertEquals(CollectionRequest.RequestType.INFORMATION, a.requestType);
        assertTrue(a.allowCellular);
        // Without a request type the user is asked to opt in.
        assertEquals(CollectionRequest.RequestType.OPTIN, policies.get("B_1").requestType);
        // p2 has no allow_cellular key, so cellular use defaults to false.
        assertFalse(policies.get("B_1").allowCellular);
    }

    @Test
    public void debugModeAddsDebugEndpointsUnlessListed() throws Exception {
        HashMap<String, Policy> policies = parse(true);
        // A_1_DEBUG is not in the map but is derived from A_1, so it takes p1's expiration of
        // 1000.
        assertEquals(1000, policies.get("A_1_DEBUG").expirationTime);
        // B_1_DEBUG is listed on its own, so it keeps its own policy.
        assertEquals(1000, policies.get("B_1_DEBUG").expirationTime);
        // An unknown policy is dropped in debug mode too.
        assertFalse(policies.containsKey("C_1"));
    }

    @Test
    public void policyComesBackFromAParcel() throws Exception {
        Policy policy = parse(false).get("A_1");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(policy, 0);
        // Rewinds to the start so that the read sees the bytes just written.
        parcel.setDataPosition(0);
        assertTrue(policy.isEqual(parcel.readParcelable(Policy.class.getClassLoader()), true));
        parcel.recycle();
    }
}
