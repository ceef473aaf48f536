/*
 * Robolectric tests of device functions reached through the page bridge. app.call sends a handler
 * with data and gives back its string answer; app.webView.callFromPage sends one with no answer.
 * Results are checked in system properties, a properties file, a uart2dev log, recorded clock
 * settings and pushed page messages.
 */
package com.galbero.core

import android.app.AlarmManager
import android.app.IAlarmManager
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemProperties
import android.view.KeyEvent
import com.galbero.spectrum.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Proxy
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app = App()
    /**
     * The properties file lives at the path in GALBERO_PROPS. It is deleted up front so no earlier
     * test's values are read.
     */
    private val props = File(System.getenv("GALBERO_PROPS")).apply { parentFile.mkdirs(); delete() }
    /**
     * Commands for uart2dev are written one per line to this log, next to the properties file.
     */
    private val uart = File(props.parentFile, "uart2dev.log").apply { delete() }

    @After
    fun close() = app.close()

    /**
     * The last line for a key wins, so a later write replaces an earlier one. A missing file or
     * key gives null.
     */
    private fun prop(key: String) = props.takeIf { it.exists() }?.readLines()?.lastOrNull { it.startsWith("$key=") }?.substringAfter("=")

    @Test
    fun propertiesAreReadThroughGetprop() {
        props.writeText("sys.galbero.update.state=3\nro.test.key=value\n")
        assertEquals("3", app.call("getUpgradeState", null))
        assertEquals("value", app.call("executeGetProp", "ro.test.key"))
        assertEquals("", app.call("executeGetProp", "ro.unset"))
    }

    @Test
    fun hdmiRatioSetsResolutionTimelineAndTogglesOutput() {
        val table = listOf("1920x1080", "1600x900", "1280x1024", "1280x720", "1024x768", "800x600", "720x480", "640x480")
        // The table's index is the ratio, so ratio 3 must give timeline "4" and resolution
        // "1280x720@60".
        table.forEachIndexed { ratio, resolution ->
            app.webView.callFromPage("setHDMIRatio", """{"ratio":$ratio}""", null)
            // Output goes off at once and comes back on after the 500 ms let pass below. Its state
            // is read through SystemProperties, the rest from the properties file.
            assertEquals("off", SystemProperties.get("sys.hdmi_status.aux"))
            assertTrue(app.until { prop("sys.display.timeline") == "${ratio + 1}" })
            assertEquals("$resolution@60", prop("persist.sys.resolution.aux"))
            app.idle(500)
            assertEquals("on", SystemProperties.get("sys.hdmi_status.aux"))
        }
    }

    @Test
    fun dateAndTimeAnswerTrueWithDataOnly() {
        assertEquals("true", app.call("setSystemDate", """{"year":2025,"month":3,"day":9}"""))
        assertEquals("true", app.call("setSystemTime", """{"hour":7,"minute":45}"""))
        // Without data, both calls answer "false".
        assertEquals("false", app.call("setSystemDate", null))
        assertEquals("false", app.call("setSystemTime", null))
    }

    @Test
    fun dateKeepsTimeOfDayAndTimeKeepsDate() {
        val times = mutableListOf<Long>()
        // Each call on the proxy records its first argument as the time set and returns true.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAlarmManager::class.java)) { _, _, args ->
            times += args[0] as Long
            true
        } as IAlarmManager
        // AlarmManager is built through its non-public constructor so that setTime reaches the
        // proxy. The wrapper context hands it out for ALARM_SERVICE only.
        val alarm = AlarmManager::class.java.getDeclaredConstructor(IAlarmManager::class.java, Context::class.java)
            .apply { isAccessible = true }.newInstance(service, app.application)
        val context = object : ContextWrapper(app.application) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.ALARM_SERVICE) alarm else super.getSystemService(name)
        }
        val now = Calendar.getInstance()
        SystemUtil.setAndroidSystemDate(2025, 3, 9, context)
        SystemUtil.setAndroidSystemTime(7, 45, context)
        // The first recorded time comes from the date call, the second from the time call.
        val (date, time) = times.map { Calendar.getInstance().apply { timeInMillis = it } }
        val fields = listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE)
        assertEquals(listOf(2025, Calendar.MARCH, 9, now[Calendar.HOUR_OF_DAY]), fields.take(4).map { date[it] })
        assertEquals(listOf(now[Calendar.YEAR], now[Calendar.MONTH], now[Calendar.DAY_OF_MONTH], 7, 45, 0),
            (fields + Calendar.SECOND).map { time[it] })
    }

    @Test
    fun panelLedShutdownAndRestartGoThroughUart2dev() {
        // State true sends 1 and false sends 0. Each call adds one line to the log, in call order.
        app.webView.callFromPage("togglePanelLed", """{"key":3,"state":true}""", null)
        app.webView.callFromPage("togglePanelLed", """{"key":4,"state":false}""", null)
        app.webView.callFromPage("shutdown", null, null)
        app.webView.callFromPage("restart", null, null)
        assertEquals(listOf(":LED:KEY 3,1", ":LED:KEY 4,0", ":SYSTem:SHUTdown", ":SYSTem:RESet"), uart.readLines())
    }

    @Test
    fun upgradeOfAMissingOrRefusedPackageAnswersFalse() {
        assertEquals("false", app.call("startUpgrade", """{"path":"${props.parent}/missing.zip"}"""))
        // A file that exists but is not a valid package fails verification.
        val junk = File(props.parentFile, "update.zip").apply { writeText("not a package") }
        assertEquals("false", app.call("startUpgrade", """{"path":"$junk"}"""))
    }

    @Test
    fun panelKeysArePostedToThePage() {
        // A key-up with repeat 2 is consumed and posted as panel key 5 with action 1. pushes()
        // holds every message so far, so an ordinary KEYCODE_A press must add none.
        assertTrue(app.activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, 0x40000005, 2)))
        assertEquals(listOf("""postWebMessage {"type":"keyboard","source":"panel","key":5,"repeat":2,"action":1}"""),
            app.pushes().filter { it.startsWith("postWebMessage") })
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertEquals(1, app.pushes().count { it.startsWith("postWebMessage") })
    }
}
