/*
 * Stand-in for the parts of the Android host that Robolectric leaves out: JobScheduler running
 * the scheduled jobs, the debug configuration file that points the app at StubServers, and the
 * app's signing certificate (stubs/server/certificate.pem), which a device's package manager has.
 */
package stubs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public final class Host {
    private Host() {
    }

    /** Writes DebugConfigv2.json, the stand-in configuration with its debug URL, to files/. */
    public static void writeDebugConfiguration(Context context) throws Exception {
        JSONObject config = new JSONObject(
                Files.readString(Paths.get("stubs/server/configuration.json")));
        config.put("builtin-configuration-url", StubServers.CONFIGURATION_URL);
        Path file = context.getFilesDir().toPath().resolve("DebugConfigv2.json");
        Files.writeString(file, config.toString());
    }

    /** Sends BOOT_COMPLETED to the app, as the system does after start-up, and lets it settle. */
    public static void boot(Context context) throws InterruptedException {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(context.getPackageName()));
        settle();
    }

    /**
     * Drops the app's singletons, as a new process would: Robolectric gives each test a new app
     * and data directory but keeps static fields.
     */
    public static void newProcess() throws Exception {
        for (String name : new String[] {
                "com.qualcomm.qti.qms.service.telemetry.DatabaseManager",
                "com.qualcomm.qti.qms.service.telemetry.configuration.ConfigurationManager"}) {
            java.lang.reflect.Field instance = Class.forName(name).getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Gives the app's package its signing certificate, as an installed package has. */
    public static void signPackage(Context context) throws Exception {
        String pem = Files.readString(Paths.get("stubs/server/certificate.pem"));
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        PackageInfo info = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] {new Signature(der)};
    }

    /**
     * Runs every pending job once, as JobScheduler would when its constraints are met, and lets
     * the requests and callbacks that they start finish.
     */
    public static void runPendingJobs(Context context) throws Exception {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!job.isPeriodic()) {
                scheduler.cancel(job.getId());
            }
            Class<? extends JobService> cls = Class.forName(job.getService().getClassName())
                    .asSubclass(JobService.class);
            JobService service = Robolectric.buildService(cls).create().get();
            service.onStartJob(jobParameters(job.getId()));
            settle();
        }
    }

    /**
     * Lets background requests finish and runs what they post to the main thread; the app's
     * clock moves on with the real one, so delayed messages (timeouts) come due.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** The parameters that JobScheduler hands a job when it starts it. */
    public static JobParameters jobParameters(int jobId) throws Exception {
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            if (types.length > 3 && types[2] == int.class) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == int.class ? (Object) 0 : types[i] == boolean.class
                            ? (Object) false : types[i] == long.class ? (Object) 0L : null;
                }
                args[2] = jobId;
                c.setAccessible(true);
                return (JobParameters) c.newInstance(args);
            }
        }
        throw new IllegalStateException("no JobParameters constructor");
    }
}
