package com.melvarex.utils;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvarex.host.Device;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Crash report: an uncaught exception goes through ACRA (initialised by the application) to its sender service,
 * run as the OS would, and ACRASender posts it to the stub server's sendCrashLog.php.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** ACRA ends the crashed process with System.exit; here the thread that would end it waits for good instead. */
    private static class ProcessEnd extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            while (true) {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    // Still waiting: the process only ends with the test run.
                }
            }
        }
    }

    @Test
    public void anUncaughtExceptionIsPostedToTheCrashLogService() throws Exception {
        Device device = new Device();
        device.launch();
        Application application = RuntimeEnvironment.getApplication();
        if (ReflectionHelpers.getStaticField(ACRA.class, "mApplication") != application) {
            // Robolectric keeps ACRA's statics from an earlier test's application; a new process starts it afresh.
            ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
            ReflectionHelpers.setStaticField(ACRA.class, "configProxy", null);
            ReflectionHelpers.setStaticField(ACRA.class, "errorReporterSingleton", null);
            ACRA.init(application);
        }
        String marker = "crash-" + System.nanoTime();
        System.setSecurityManager(new ProcessEnd());
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException(marker);
            });
            crashing.start();
            crashing.join(10000);
            File received = null;
            for (int i = 0; i < 100 && received == null; i++) {
                device.settle(300);
                received = receivedReport(marker);
            }
            assertTrue("no crash report received", received != null);
            String report = new String(Files.readAllBytes(received.toPath()), "UTF-8");
            assertTrue(report, report.contains("buildType: RELEASE") && report.contains("packageName: com.melvarex.iledelareunion")
                    && report.contains("platform: Android") && report.contains("IllegalStateException: " + marker));
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** ACRA deletes a report once send returns: by then the server has it. */
    @Test
    public void sendReturnsOnlyOnceTheReportIsPosted() throws Exception {
        new Device().launch();
        String marker = "posted-" + System.nanoTime();
        CrashReportData report = new CrashReportData();
        report.put(ReportField.PACKAGE_NAME, "com.melvarex.iledelareunion");
        report.put(ReportField.ANDROID_VERSION, "15");
        report.put(ReportField.APP_VERSION_NAME, "1.0");
        report.put(ReportField.APP_VERSION_CODE, "1");
        report.put(ReportField.PHONE_MODEL, "robolectric");
        report.put(ReportField.STACK_TRACE, "IllegalStateException: " + marker);
        new ACRASender().send(RuntimeEnvironment.getApplication(), report);
        assertTrue("the report was not on the server when send returned", receivedReport(marker) != null);
    }

    /** The report the stub server received with this marker, or null. */
    private static File receivedReport(String marker) throws Exception {
        File[] reports = new File("target/stub-server/received/crash").listFiles();
        for (File report : reports == null ? new File[0] : reports) {
            if (new String(Files.readAllBytes(report.toPath()), "UTF-8").contains(marker)) return report;
        }
        return null;
    }
}
