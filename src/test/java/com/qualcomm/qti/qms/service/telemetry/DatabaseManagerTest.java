/*
 * Checks which stored packets DatabaseManager reports as ready to send, expired, or cleared. It
 * uses one policy for T_1 and keeps the existing policy of HSP2_ROOTING_1. Every test stores
 * packets under package "a.b", and each one starts and ends with Host.newProcess.
 */
package com.qualcomm.qti.qms.service.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Host;
import stubs.HostRunner;

/** Which stored packets are sent, expired or cleared. */
@RunWith(HostRunner.class)
public class DatabaseManagerTest {
    private static final String TYPE = "T_1";
    private final Policy mPolicy = new Policy(60000, 10, 0);
    private DatabaseManager mDb;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        mDb = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        HashMap<String, Policy> policies = new HashMap<>();
        policies.put(TYPE, mPolicy);
        // Passes the policy already stored for HSP2_ROOTING_1 along with T_1, so the update covers
        // both types.
        policies.put("HSP2_ROOTING_1", mDb.getPolicy("HSP2_ROOTING_1"));
        mDb.updatePolicies(policies);
    }

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    @Test
    public void immediateFlagAndExpirySelectPackets() {
        assertTrue(mDb.storeData(new DataParams(TYPE, "a.b", new byte[] {1}, false)));
        assertTrue(mDb.hasDataToSend(TYPE, mPolicy, false));
        // A packet stored without the flag is not returned for the immediate query.
        assertFalse(mDb.hasDataToSend(TYPE, mPolicy, true));
        // With a negative expiry time every stored packet is already expired.
        Policy expired = new Policy(-1000, 10, 0);
        assertFalse(mDb.hasDataToSend(TYPE, expired, false));
        mDb.clearExpiredData(TYPE, expired);
        assertFalse(mDb.hasDataToSend(TYPE, mPolicy, false));
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void packetsAreFoundAndExpiredUnderALocaleWithOtherDigits() {
        mDb.storeData(new DataParams(TYPE, "a.b", new byte[] {1}, false));
        assertTrue(mDb.hasDataToSend(TYPE, mPolicy, false));
        ArrayList<Integer> ids = new ArrayList<>();
        // Packets are grouped by package name, and "a.b" is expected to hold the one stored
        // packet.
        assertEquals(1, mDb.getAggregatedData(TYPE, mPolicy, false, ids).get("a.b").size());
        mDb.clearExpiredData(TYPE, new Policy(-1000, 10, 0));
        assertFalse(mDb.hasDataToSend(TYPE, mPolicy, false));
    }

    @Test
    public void clearingOptionalDataKeepsThirdPartyData() {
        mDb.storeData(new DataParams(TYPE, "a.b", new byte[] {1}, false));
        mDb.storeData(new DataParams("HSP2_ROOTING_1", "a.b", new byte[] {2}, false));
        mDb.clearAllOptionallyCollectedData();
        assertFalse(mDb.hasDataToSend(TYPE, mPolicy, false));
        // The HSP2_ROOTING_1 packet must survive clearAllOptionallyCollectedData.
        assertTrue(mDb.hasDataToSend("HSP2_ROOTING_1", mPolicy, false));
    }
}
