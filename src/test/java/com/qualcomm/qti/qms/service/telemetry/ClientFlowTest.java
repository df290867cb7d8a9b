/*
 * Runs the whole client path on the host. The test binds TelemetryServiceManager, gets the service
 * for one telemetry id, sends packets, runs the pending jobs, and then checks for report files
 * from the stub servers and the stored transmission status. The other tests cover job ordering, a
 * refused caller, and a type with no policy.
 */
package com.qualcomm.qti.qms.service.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import stubs.Host;
import stubs.HostRunner;
import stubs.StubServers;

/** A client app binds the service, sends data, and the upload job sends it to the report server. */
@RunWith(HostRunner.class)
public class ClientFlowTest {
    /**
     * Started with the reports directory; the tests count the files the stub server writes there.
     */
    private StubServers mServers;
    private Path mReports;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        mReports = Files.createTempDirectory("reports");
        mServers = new StubServers(mReports);
        Application app = RuntimeEnvironment.getApplication();
        Host.signPackage(app);
        // Collection is marked as notified and preferred so that sendData passes its approval
        // check.
        Host.writeDebugConfiguration(app);
        // The user has been told of INFORMATION level collection.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(CollectionPermissionManager.NOTIFIED_REQUEST_LEVEL_SP_KEY,
                        CollectionRequest.RequestType.INFORMATION.getValue())
                .putBoolean(CollectionPermissionManager.COLLECTION_PREFERENCE_SP_KEY, true)
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the servers before the process reset so that no later test reaches them.
        mServers.stop();
        Host.newProcess();
    }

    /**
     * Gives null when the manager refuses the caller, which callerOfAnotherSignerGetsNoService
     * relies on.
     */
    private ITelemetryService bind() throws Exception {
        TelemetryServiceManager manager = Robolectric.setupService(TelemetryServiceManager.class);
        ITelemetryServiceManager binder = ITelemetryServiceManager.Stub.asInterface(
                manager.onBind(new Intent(RuntimeEnvironment.getApplication(),
                        TelemetryServiceManager.class)));
        // Runs the jobs queued while the service started before asking for the client service.
        Host.runPendingJobs(RuntimeEnvironment.getApplication());
        return binder.getTelemetryService("client-1", new TelemetryError());
    }

    /** A bound client sends the packets; the upload job delivers them and records status 16. */
    private void assertSentDataIsUploaded(byte[]... packets) throws Exception {
        // All packets go to APP_USAGE_1 with the last flag set to true.
        ITelemetryService service = bind();
        assertNotNull(service);
        TelemetryError err = new TelemetryError();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        for (byte[] packet : packets) {
            assertTrue(service.sendData(new DataParams("APP_USAGE_1", pkg, packet, true), err));
        }

        // Runs the upload jobs that the sends scheduled.
        Host.runPendingJobs(RuntimeEnvironment.getApplication());

        File[] reports = mReports.toFile().listFiles();
        assertTrue("a report reached the server", reports.length > 0);
        TransmissionStatus status = service.getTransmissionStatus("APP_USAGE_1", err);
        // 16 is the status code that the test expects after a successful upload.
        assertEquals(16, status.getTransmissionStatusCode());
    }

    @Test
    public void sentDataIsUploadedAndStatusRecorded() throws Exception {
        assertSentDataIsUploaded(new byte[] {1, 2}, new byte[] {3, 4});
    }

    @Test
    public void withCertificateServerDownTheEmbeddedCertificateIsUsed() throws Exception {
        // With the certificate server down, the upload must still reach the report server.
        mServers.stopCertificates();
        assertSentDataIsUploaded(new byte[] {5});
    }

    @Test
    public void oneJobServiceSendsAnImmediatePacketThenAScheduledOne() throws Exception {
        ITelemetryService service = bind();
        TelemetryError err = new TelemetryError();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        assertTrue(service.sendData(new DataParams("APP_USAGE_1", pkg, new byte[] {1}, true), err));
        assertTrue(service.sendData(new DataParams("APP_USAGE_1", pkg, new byte[] {2}, false), err));
        // A baseline count, so that earlier reports do not affect the final check.
        int reports = mReports.toFile().listFiles().length;
        // The same service instance runs the immediate job first, then the scheduled one.
        TelemetryJobService jobs = Robolectric.buildService(TelemetryJobService.class).create().get();
        // The outer loop runs the immediate pass first, picking jobs with zero minimum latency,
        // and then the delayed pass.
        JobScheduler scheduler =
                RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (boolean immediate : new boolean[] {true, false}) {
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getService().getClassName().equals(TelemetryJobService.class.getName())
                        && (job.getMinLatencyMillis() == 0) == immediate) {
                    jobs.onStartJob(Host.jobParameters(job.getId()));
                    Host.settle();
                }
            }
        }
        // Each job is expected to produce exactly one report.
        assertEquals(reports + 2, mReports.toFile().listFiles().length);
    }

    @Test
    public void callerOfAnotherSignerGetsNoService() throws Exception {
        // An application uid that does not belong to the signed test package.
        ShadowBinder.setCallingUid(Process.FIRST_APPLICATION_UID + 4242);
        assertNull(bind());
    }

    @Test
    public void dataTypeWithoutPolicyIsRefused() throws Exception {
        ITelemetryService service = bind();
        TelemetryError err = new TelemetryError();
        // NO_SUCH_TYPE has no policy, so sendData stops at its first check, and the approval check
        // is never reached.
        assertTrue(!service.sendData(new DataParams("NO_SUCH_TYPE", "a.b", new byte[] {1}, false), err));
        assertEquals(TelemetryError.POLICY_NOT_INITIALIZED, err.err);
    }
}
