/*
 * The start: Android's part for the app under Robolectric. The app is created from its own
 * manifest, the stand-in servers come up on this machine, BOOT_COMPLETED is sent, and the jobs
 * that the app schedules are run a few rounds as JobScheduler would. The app logs to the console.
 * Run with: mvn -q test -Dtest=AppHost
 */
package stubs;

import android.app.Application;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        StubServers servers = new StubServers(Paths.get("target/reports"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Host.signPackage(app);
            Host.writeDebugConfiguration(app);
            Host.boot(app);
            for (int round = 0; round < 3; round++) {
                Host.runPendingJobs(app);
            }
        } finally {
            servers.stop();
        }
    }
}
