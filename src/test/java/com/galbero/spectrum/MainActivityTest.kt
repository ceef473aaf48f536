/*
 * Checks MainActivity end to end through App: what a fresh start shows and binds, what the local
 * web server on port 9897 serves, the hidden address label, and the answers and pushes of several
 * bridge handlers. JUnit builds a new test instance for each test, so each test gets its own App
 * from the field below, and @After closes it.
 */
package com.galbero.spectrum

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = App()

    @After
    fun close() = app.close()

    @Test
    fun startShowsSplashLoadsPageAndBindsServices() {
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.splash_view).visibility)
        assertEquals(
            "http://localhost:9897/html/index.html?draw-native=true&restore-method=recall&inject-range=true",
            shadowOf(app.webView).lastLoadedUrl
        )
        // The first service started must be the spectrum service; the aidlInterface check below
        // shows it is bound as well.
        val started = shadowOf(app.application).nextStartedService
        assertEquals("com.galbero.spectrum.service.SpectrumService", started.component?.className)
        assertNotNull(app.activity.aidlInterface)
        assertEquals("com.galbero.spectrum", app.watchdog.packageName)
        // Being bound is not enough: the activity must also have unlocked the watchdog and given
        // it a listener.
        assertTrue(!app.watchdog.locked && app.watchdog.listener != null)
        app.activity.onBackPressedDispatcher.onBackPressed()
        // Back is swallowed and the activity keeps running.
        assertFalse(app.activity.isFinishing)
    }

    private fun get(path: String): Triple<Int, String?, String> {
        val connection = URL("http://localhost:9897$path").openConnection() as HttpURLConnection
        val code = connection.responseCode
        // HttpURLConnection throws from inputStream on error codes, so the body of a 404 is read
        // from errorStream.
        val body = (if (code == 200) connection.inputStream else connection.errorStream).reader().readText()
        return Triple(code, connection.contentType, body)
    }

    @Test
    fun webServerServesAssetsResourcesPreviewsAndWasm() {
        val page = get("/html/index.html")
        assertEquals(200, page.first)
        assertEquals("text/html", page.second)
        assertTrue(page.third.contains("onAppReady"))

        // Written at the absolute path that the server maps /resource/ requests to.
        val resource = File("/galbero/resource/test-resource.txt")
        resource.parentFile.mkdirs()
        resource.writeText("resource")
        val folder = Files.createTempDirectory("preview").toFile()
        File(folder, "module.wasm").writeText("wasm")
        try {
            assertEquals(Triple(200, "text/plain", "resource"), get("/resource/test-resource.txt"))
            val preview = app.call("getImageFile", """{"path":"${folder.absolutePath}/module.wasm"}""")!!
            // The preview path from getImageFile is refused until the folder holding the file is a
            // mounted removable volume; after that the file is served with the wasm type.
            assertEquals(404, get(preview).first)
            app.mountUsbVolume(folder)
            assertEquals(Triple(200, "application/wasm", "wasm"), get(preview))
        } finally {
            resource.delete()
            folder.deleteRecursively()
        }
        assertEquals(404, get("/html/missing.html").first)
        assertEquals(404, get("/resource/missing.txt").first)
    }

    @Test
    fun ipLabelShowsOnSixthLogoTapAndReadsAgainOnTap() {
        val label = app.activity.findViewById<TextView>(R.id.lbl_ip)
        val logo = app.activity.findViewById<View>(R.id.iv_logo)
        // Five taps leave the label hidden; the sixth shows it.
        repeat(5) { logo.performClick() }
        assertEquals(View.GONE, label.visibility)
        logo.performClick()
        assertEquals(View.VISIBLE, label.visibility)
        // The label is cleared first, so the tap's fresh read of the address can be seen.
        label.text = ""
        label.performClick()
        assertEquals(app.activity.getNetworkAddress(), label.text.toString())
    }

    @Test
    fun appReadyHidesSplashAndPushesUsbAndNetworkState() {
        // No answer is awaited, so the callback is null; the notifications arrive as pushes.
        app.webView.callFromPage("onAppReady", "", null)
        assertTrue(app.until { app.pushes().any { it.startsWith("callHandler onNetNotification {") } })
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.splash_view).visibility)
        // No volume is mounted here, so the initial USB state reports no removable disk.
        assertTrue(app.pushes().contains("""callHandler onUsbNotification {"action":"INITIAL","hasRemovableDisk":false}"""))
    }

    @Test
    fun networkAddressIsAnIpv4AddressOfThisMachine() {
        val address = app.call("getNetworkAddress", null)!!
        val own = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
        assertTrue(address.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+")))
        // The answer must be a dotted IPv4 string that belongs to a non-loopback interface of the
        // machine running the test.
        assertTrue(own.any { it.hostAddress == address && !it.isLoopbackAddress })
    }

    @Test
    fun aboutInfoGivesFixedDateAndVersions() {
        // Field 1 of the '|'-separated answer is left out of the comparison; field 0 is fixed,
        // field 2 is the OS release, and fields 3 and 4 are empty here.
        assertEquals(listOf("2026/08/20 16:25:33", Build.VERSION.RELEASE, "", ""),
            app.call("getAboutInfo", null)!!.split("|").filterIndexed { i, _ -> i != 1 })
        shadowOf(app.application.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.galbero.launcher"
            versionName = "3.2"
        })
        // Field 3 follows the installed launcher package's versionName.
        assertEquals("3.2", app.call("getAboutInfo", null)!!.split("|")[3])
    }

    @Test
    fun remoteControlBroadcastsArePushed() {
        app.application.sendBroadcast(Intent("com.galbero.webcontrol.START_CONTROL"))
        app.application.sendBroadcast(Intent("com.galbero.webcontrol.END_CONTROL"))
        // Both broadcasts are handled on the main looper, so it is idled before the pushes are
        // read; they keep the order they were sent in.
        app.idle(50)
        assertEquals(
            listOf("""callHandler onRmtNotification {"enable":true}""", """callHandler onRmtNotification {"enable":false}"""),
            app.pushes().filter { it.contains("onRmtNotification") })
    }
}
