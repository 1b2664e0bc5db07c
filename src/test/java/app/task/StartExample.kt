/*
 * Runs both method calls against a real activity and prints each answer, using the host's v2ray
 * binary as the core in the same way AppTest does.
 */
package app.task

import iran.ip.access.MainActivity
import java.io.*
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val libDir = Files.createTempDirectory("lib").toFile()
        File("/usr/bin/v2ray").copyTo(File(libDir, "libxray.so")).setExecutable(true)
        // Points the core lookup at the temporary directory that holds the copied binary.
        activity.applicationInfo.nativeLibraryDir = libDir.path
        println("running as ${activity.packageName}")
        for (method in listOf("getAppList", "getXrayVersion")) {
            println("$method -> ${Reply().also { activity.onMethodCall(method, it) }.await()}")
        }
    }
}
