/*
 * Drives the app through Host and StubServers. setUp gives each test a fresh report directory,
 * clears the app's singletons, installs the signing certificate and writes the debug configuration
 * that points the app at the local servers. The boot test sends BOOT_COMPLETED, runs scheduled
 * jobs until an upload appears, then unwraps two layers of CBOR to reach the token's content. The
 * storage test calls the system-info builder directly. The QDMA test sets a private flag on a
 * fresh HeartbeatService so that its heartbeat lands in the QDMA directory rather than on the
 * report server.
 */
package com.qualcomm.qti.qms.service.telemetry.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SinglePrecisionFloat;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.qualcomm.qti.qms.service.telemetry.utils.AndroidTargetInfo;
import com.qualcomm.qti.qms.token.Token;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import stubs.Host;
import stubs.HostRunner;
import stubs.StubServers;

/** BOOT_COMPLETED schedules the heartbeat, whose token-signed payload reaches the report server. */
@RunWith(HostRunner.class)
public class HeartbeatTest {
    private StubServers mServers;
    private Path mReports;

    @Before
    public void setUp() throws Exception {
        // A new directory per test means listFiles counts only this test's uploads.
        mReports = Files.createTempDirectory("reports");
        mServers = new StubServers(mReports);
        Application app = RuntimeEnvironment.getApplication();
        // Static singletons outlive Robolectric's per-test app, so they are dropped before the new
        // app's certificate and configuration are set up.
        Host.newProcess();
        Host.signPackage(app);
        Host.writeDebugConfiguration(app);
    }

    @After
    public void tearDown() throws Exception {
        // The servers bind fixed ports (48082, 48083 and 443), so they must be closed before the
        // next test's setUp binds them again.
        mServers.stop();
        Host.newProcess();
    }

    /**
     * Casts the item to a CBOR Map and looks up a text key. A missing key gives null, so a chained
     * lookup on an absent level fails with a NullPointerException.
     */
    private static DataItem get(DataItem map, String key) {
        return ((Map) map).get(new UnicodeString(key));
    }

    @Test
    public void bootSendsHeartbeatWithDeviceInfoInToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Token.isHardwareTokenSupported(app));
        Host.boot(app);
        File[] reports = new File[0];
        // Runs up to three rounds, since jobs may schedule further jobs, and stops at the first
        // round that leaves a report file.
        for (int round = 0; round < 3 && reports.length == 0; round++) {
            Host.runPendingJobs(app);
            reports = mReports.toFile().listFiles();
        }
        assertTrue("a heartbeat reached the server", reports.length > 0);
        // The upload's first top-level item is an array of tokens. Each token is a byte string
        // that is itself CBOR, so it is decoded a second time.
        Array tokens = (Array) CborDecoder.decode(Files.readAllBytes(reports[0].toPath())).get(0);
        byte[] token = ((ByteString) tokens.getDataItems().get(0)).getBytes();
        DataItem content = CborDecoder.decode(token).get(0);

        DataItem base = get(content, "HSP1_BASE");
        assertEquals("2.0", ((UnicodeString) get(base, "c_version")).getString());
        DataItem device = get(get(base, "system"), "device");
        assertEquals(Build.VERSION.SDK_INT,
                ((UnsignedInteger) get(device, "android_api_version")).getValue().intValue());
        assertEquals(Build.MODEL, ((UnicodeString) get(device, "device_model")).getString());

        // The heartbeat packets sit under the data-type key; the first one is the build-version
        // text as bytes.
        Array packets = (Array) get(content, HeartbeatManager.HEARTBEAT_DATA_TYPE);
        assertEquals(new ByteString("Telemetry build version: 1".getBytes()),
                packets.getDataItems().get(0));
    }

    /**
     * The German locale writes decimals with a comma, so the value must come out as a float that
     * is independent of locale. 3014082 × 4096 = 12,345,679,872 bytes, and dividing by 10^9 gives
     * 12.35, which shows that decimal gigabytes are used rather than 2^30.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void freeStorageIsInGigabytesUnderAnyLocale() {
        // 3014082 blocks of 4096 bytes are 12.35 GB.
        ShadowStatFs.registerStats(
                Environment.getExternalStorageDirectory(), 4000000, 3014082, 3014082);
        DataItem system = get(
                AndroidTargetInfo.buildSystemInfo(RuntimeEnvironment.getApplication()), "system");
        DataItem free = get(get(system, "storage"), "free");
        assertEquals(12.35f, ((SinglePrecisionFloat) free).getValue(), 0.001f);
    }

    @Test
    public void withQdmaEnabledHeartbeatGoesToQdmaAgent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        // Two job rounds let the app fetch its configuration and send its first heartbeat, so the
        // baseline counts below are taken after that traffic.
        Host.runPendingJobs(app);
        Host.runPendingJobs(app);
        File qdma = new File(System.getProperty("qdma.stub.dir"));
        // Deletes earlier QDMA deliveries so that exactly one file there means this job's
        // heartbeat.
        for (File old : qdma.listFiles()) {
            old.delete();
        }
        int reports = mReports.toFile().listFiles().length;

        HeartbeatService service = Robolectric.buildService(HeartbeatService.class).create().get();
        // Reflection sets the private flag on this instance before onStartJob; renaming the field
        // makes getDeclaredField throw NoSuchFieldException.
        Field useQdma = HeartbeatService.class.getDeclaredField("useQDMA");
        useQdma.setAccessible(true);
        useQdma.set(service, true);
        service.onStartJob(Host.jobParameters(1));
        // Waits about one second (20 × 50 ms) so that the background send finishes before the
        // directories are counted.
        Host.settle();

        assertEquals(1, qdma.listFiles().length);
        assertEquals("not also sent to the report server", reports, mReports.toFile().listFiles().length);
    }
}
