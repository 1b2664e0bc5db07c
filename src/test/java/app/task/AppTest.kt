/*
 * Drives MainActivity through its method-call entry point under Robolectric and checks the app
 * list, the version probe and a scheduled job. The version tests need a v2ray binary at /usr/bin
 * on the host.
 */
package app.task

import android.app.job.JobParameters
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import iran.ip.access.MainActivity
import java.io.*
import java.nio.file.Files
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Reply records the answer, and await idles the main looper until one arrives.
     */
    private fun call(method: String) = Reply().also { activity.onMethodCall(method, it) }.await()

    private fun version(libDir: File): Any? {
        // The version lookup reads its core from nativeLibraryDir, so pointing that at a temporary
        // directory controls what is found.
        activity.applicationInfo.nativeLibraryDir = libDir.path
        return call("getXrayVersion")
    }

    @Test
    fun appListHoldsInstalledAppsWithLabels() {
        val apps = listOf("Alpha", "Beta").map { label ->
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
                packageName = "test.$label"
                // nonLocalizedLabel makes loadLabel return exactly this text.
                applicationInfo = ApplicationInfo().apply { packageName = "test.$label"; nonLocalizedLabel = label }
            })
            mapOf("packageName" to "test.$label", "label" to label)
        }
        // containsAll is used because the list also holds packages that were already installed,
        // such as the test app itself.
        assertTrue((call("getAppList") as List<*>).containsAll(apps))
    }

    @Test
    fun versionIsFirstLineThatCorePrints() {
        val dir = Files.createTempDirectory("lib").toFile()
        // The core must be executable and named libxray.so.
        File("/usr/bin/v2ray").copyTo(File(dir, "libxray.so")).setExecutable(true)
        val expected = Runtime.getRuntime().exec(arrayOf("/usr/bin/v2ray", "-version")).inputStream.bufferedReader().readLine()
        assertEquals(expected, version(dir))
        // Confirms the binary really printed a version line, so the equality compares something
        // meaningful.
        assertTrue(expected.startsWith("V2Ray"))
    }

    @Test
    fun versionWithoutCoreIsNotFound() {
        // An empty directory has no libxray.so, so the lookup finds no core.
        assertEquals("Xray not found", version(Files.createTempDirectory("lib").toFile()))
    }

    @Test
    fun scheduledJobFinishesWithoutReschedule() {
        val service = Robolectric.buildService(JobInfoSchedulerService::class.java).get()
        // Runs kind 17 directly on the service with bare JobParameters, without any scheduler
        // involved.
        TaskRunner(17, service, JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null)).run()
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }
}
