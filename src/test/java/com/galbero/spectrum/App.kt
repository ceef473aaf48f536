package com.galbero.spectrum

import android.app.Application
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import com.blankj.utilcode.util.UtilsFileProvider
import com.galbero.core.BaseActivity
import com.galbero.launcher.WatchdogStandIn
import com.galbero.spectrum.service.SpectrumServiceStandIn
import com.github.lzyzsd.jsbridge.BridgeWebView
import fi.iki.elonen.NanoHTTPD
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * MainActivity started as Android starts it, with the stand-ins of the spectrum service and the launcher's
 * watchdog bound, driven from the page's side of the bridge. Used by the start and the tests.
 */
class App(prepare: (Application) -> Unit = {}) {
    val application: Application = RuntimeEnvironment.getApplication()
    val spectrum: SpectrumServiceStandIn = SpectrumServiceStandIn.bind(application)
    val watchdog: WatchdogStandIn = WatchdogStandIn.bind(application)
    private val controller = Robolectric.buildActivity(MainActivity::class.java).also {
        // Android creates the manifest's providers before any activity; Robolectric leaves that to the test.
        Robolectric.buildContentProvider(UtilsFileProvider::class.java).create()
        // prepare gets the application after the provider exists but before setup() creates the
        // activity; SurfaceTest uses this to make the watchdog unbindable at first.
        prepare(application)
    }.setup()
    val activity: MainActivity = controller.get()
    val webView: BridgeWebView = activity.findViewById(R.id.webView)

    init {
        idle(100)
    }

    /** Lets real time and the main looper's clock run on together. */
    fun idle(millis: Long) {
        var left = millis
        while (left > 0) {
            // Works in 10 ms steps: a millis of 25 runs three steps, 30 ms in all, and zero or
            // less runs none.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            left -= 10
        }
    }

    /** Calls a handler as the page does and waits for its answer; null when none came. */
    fun call(handler: String, data: String?, timeoutMillis: Long = 5000): String? {
        var answer: String? = null
        webView.callFromPage(handler, data) { answer = it }
        until(timeoutMillis) { answer != null }
        return answer
    }

    /** Idles until done() holds or the time is up; whether it holds. */
    fun until(timeoutMillis: Long = 5000, done: () -> Boolean): Boolean {
        var waited = 0L
        while (!done() && waited < timeoutMillis) {
            idle(10)
            waited += 10
        }
        // Checked again after the loop, so a condition met in the last step still counts.
        return done()
    }

    /** What native has sent to the page so far. */
    fun pushes(): List<String> = ShadowLog.getLogsForTag(BridgeWebView.TAG).map { it.msg }

    /** Makes the folder a mounted removable volume, as a USB disk plugged in. */
    fun mountUsbVolume(path: File) {
        val storage = application.getSystemService(StorageManager::class.java)
        shadowOf(storage).addStorageVolume(StorageVolume("usb", path, path, "USB", false, true, false, false, true,
            0, UserHandle.of(0), null, "usb", Environment.MEDIA_MOUNTED))
    }

    fun close() {
        if (activity.isDestroyed) return
        val server = BaseActivity::class.java.getDeclaredField("webServer").apply { isAccessible = true }
        (server.get(activity) as NanoHTTPD?)?.stop()
        controller.pause().stop().destroy()
    }
}
