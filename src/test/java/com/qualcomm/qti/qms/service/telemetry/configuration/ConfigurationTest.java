/*
 * Boots the service with a debug configuration file and stub servers, runs the scheduled jobs, and
 * checks how each configuration is applied. The checks cover the stored policies, the delay of the
 * next fetch, sections that are left out, a refused fetch, and which hosts a debug configuration
 * URL may name. editDebugConfiguration changes the file, and Host.newProcess makes the next
 * getInstance read it again.
 */
package com.qualcomm.qti.qms.service.telemetry.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;

import com.qualcomm.qti.qms.service.telemetry.DatabaseManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Host;
import stubs.HostRunner;
import stubs.StubServers;

/** The configuration job fetches and applies the configuration; a 403 shuts the policies down. */
@RunWith(HostRunner.class)
public class ConfigurationTest {
    private StubServers mServers;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        mServers = new StubServers(Files.createTempDirectory("reports"));
        mApp = RuntimeEnvironment.getApplication();
        Host.signPackage(mApp);
        Host.writeDebugConfiguration(mApp);
        // The debug file's policies expire at once, so the configuration is fetched.
        editDebugConfiguration("Expires", 1);
    }

    /**
     * Rewrites one top-level key in DebugConfigv2.json; with org.json, a null value removes the
     * key.
     */
    private void editDebugConfiguration(String key, Object value) throws Exception {
        Path file = mApp.getFilesDir().toPath().resolve("DebugConfigv2.json");
        Files.writeString(file, new JSONObject(Files.readString(file)).put(key, value).toString());
    }

    @After
    public void tearDown() throws Exception {
        mServers.stop();
        Host.newProcess();
    }

    /**
     * Three rounds, so jobs scheduled by earlier jobs also run.
     */
    private void start() throws Exception {
        Host.boot(mApp);
        for (int round = 0; round < 3; round++) {
            Host.runPendingJobs(mApp);
        }
    }

    /** How long the pending configuration fetch waits. */
    private long nextFetchLatency() {
        // findFirst().get() throws if no ConfigurationService job is pending.
        return mApp.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(
                        ConfigurationService.class.getName()))
                .findFirst().get().getMinLatencyMillis();
    }

    @Test
    public void fetchedConfigurationIsAppliedAndRescheduled() throws Exception {
        start();
        DatabaseManager db = DatabaseManager.getInstance(mApp);
        // The expected delay of 3600000 ms is one hour.
        assertNotNull(db.getPolicy("APP_USAGE_1_DEBUG"));
        // The next fetch follows the rate limit of the fetched configuration (a day).
        assertTrue(nextFetchLatency() > 3600000);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void expiryHeaderIsReadUnderAnyLocale() throws Exception {
        // 86400000 ms is one day. HTTP dates use English day and month names, so a German default
        // locale must not affect parsing.
        start();
        // The server's Expires header is a day ahead; without it the next fetch is 30 days away.
        assertTrue(nextFetchLatency() <= 86400000);
    }

    @Test
    public void sectionsThatAConfigurationOmitsAreLeftOrCleared() throws Exception {
        ConfigurationManager manager = ConfigurationManager.getInstance(mApp);
        // Read before the edits so it can be compared after reloading.
        String certificateUrl = manager.getSetting(mApp, "cert_url");
        assertNotNull(DatabaseManager.getInstance(mApp).getPolicy("APP_USAGE_1_DEBUG"));
        // An info section without URLs keeps the stored ones.
        editDebugConfiguration("telemetry_info", new JSONObject().put("2.0", new JSONObject()));
        // getInstance is called for its effect of loading the edited file before the policy
        // lookup.
        Host.newProcess();
        assertEquals(certificateUrl,
                ConfigurationManager.getInstance(mApp).getSetting(mApp, "cert_url"));
        // Without policies and info, all policies are deleted.
        editDebugConfiguration("telemetry_info", null);
        // Both edits set null, which removes the two sections.
        editDebugConfiguration("telemetry_policies", null);
        Host.newProcess();
        ConfigurationManager.getInstance(mApp);
        assertNull(DatabaseManager.getInstance(mApp).getPolicy("APP_USAGE_1_DEBUG"));
    }

    @Test
    public void refusedConfigurationShutsPoliciesDown() throws Exception {
        mServers.denyConfiguration();
        start();
        // 64 is the status code expected for the policy after a refused fetch.
        assertEquals(64, DatabaseManager.getInstance(mApp)
                .getTransmissionStatus("APP_USAGE_1_DEBUG").getTransmissionStatusCode());
    }

    @Test
    public void debugUrlIsTakenOnlyFromAllowedHosts() throws Exception {
        editDebugConfiguration("builtin-configuration-url", "http://config.other.example/");
        // A URL on a host that is not allowed is ignored, and the built-in default is returned.
        assertEquals("https://config.qms.example/qms/2/configurations",
                ConfigurationManager.getInstance(mApp).getDefaultConfigurationUrl());
        Host.newProcess();
        // Rewriting the debug file restores its own URL, which points at the stub server.
        Host.writeDebugConfiguration(mApp);
        assertEquals(StubServers.CONFIGURATION_URL,
                ConfigurationManager.getInstance(mApp).getDefaultConfigurationUrl());
    }
}
