package com.galbero.spectrum

import android.graphics.SurfaceTexture
import android.os.Looper
import android.widget.RelativeLayout
import com.galbero.core.BaseSurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SurfaceTest {
    private val app = App()
    private val main: RelativeLayout = app.activity.findViewById(R.id.main)

    @After
    fun close() = app.close()

    private fun add(identity: String, width: Float, left: Float, idle: Boolean = true): BaseSurfaceView? {
        // The activity truncates the fractional sizes, as the checks below show: 300.9 becomes
        // 300, 200.5 becomes 200, 10.2 becomes 10 and 20.7 becomes 20.
        assertEquals("true", app.call("addSurface",
            """{"identity":"$identity","width":$width,"height":200.5,"left":$left,"top":20.7,"type":3,"measType":4,"serviceId":5}"""))
        // New surfaces appear only after a delay, so the helper idles past it unless the test is
        // checking that window.
        if (idle) app.idle(100)
        return app.activity.surfaceMap[identity]
    }

    @Test
    fun surfaceIsPlacedRegisteredResizedAndRemoved() {
        val view = add("a", 300.9f, 10.2f)!!
        // Index 0 places the surface below every other child of main.
        assertEquals(0, main.indexOfChild(view))
        val params = view.layoutParams as RelativeLayout.LayoutParams
        assertEquals(listOf(300, 200, 10, 20), listOf(params.width, params.height, params.leftMargin, params.topMargin))

        val texture = SurfaceTexture(1)
        // The surface is registered with the service only when its texture becomes available. It
        // is kept under the view's surfaceID, with the type, measType and serviceId from the
        // request.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 300, 200)
        val entry = app.spectrum.surfaces[view.surfaceID]!!
        assertEquals(listOf(3, 4, 5), listOf(entry.winType, entry.measType, entry.serviceId))

        assertEquals("true", app.call("modifySurface",
            """{"identity":"a","width":100,"height":50,"left":1,"top":2}"""))
        assertEquals(100, view.layoutParams.width)
        val before = entry.surface
        view.surfaceTextureListener!!.onSurfaceTextureSizeChanged(texture, 100, 50)
        // A size change gives the service a new Surface object under the same id.
        assertTrue(before !== app.spectrum.surfaces[view.surfaceID]!!.surface)

        assertEquals("true", app.call("removeSurface", """{"identity":"a"}"""))
        assertEquals(-1, main.indexOfChild(view))
        view.surfaceTextureListener!!.onSurfaceTextureDestroyed(texture)
        // Destroying the texture unregisters the surface from the service.
        assertTrue(app.spectrum.surfaces.isEmpty())
    }

    @Test
    fun repeatedIdentityMovesAndUnknownOneChangesNothing() {
        val view = add("a", 300f, 10f)!!
        val children = main.childCount
        // A known identity moves the existing view instead of adding another.
        assertTrue(add("a", 50f, 70f) === view)
        assertEquals(children, main.childCount)
        assertEquals(70, (view.layoutParams as RelativeLayout.LayoutParams).leftMargin)

        // Unknown identities still answer true.
        assertEquals("true", app.call("modifySurface", """{"identity":"b","width":1,"height":1,"left":1,"top":1}"""))
        assertEquals("true", app.call("removeSurface", """{"identity":"b"}"""))
        assertEquals(children, main.childCount)
        assertFalse(app.activity.surfaceMap.containsKey("b"))

        // Within the 50 ms before a new surface is shown
        add("c", 300f, 10f, idle = false)
        add("c", 50f, 70f, idle = false)
        add("d", 300f, 10f, idle = false)
        assertEquals("true", app.call("removeSurface", """{"identity":"d"}"""))
        app.idle(100)
        // Within the delay, a repeat of c moves it and removing d cancels it, so only one view is
        // added, at c's latest place.
        assertEquals(children + 1, main.childCount)
        assertEquals(70, (app.activity.surfaceMap["c"]!!.layoutParams as RelativeLayout.LayoutParams).leftMargin)
    }

    @Test
    fun watchdogGetsHeartbeatEveryFiveSecondsUntilDestroyed() {
        val beats = app.watchdog.heartbeats
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_100))
        // 10.1 s of looper time holds two 5 s heartbeat periods.
        assertEquals(beats + 2, app.watchdog.heartbeats)
        app.close()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_100))
        assertEquals(beats + 2, app.watchdog.heartbeats)
        // After close, no beat follows and no service stays bound.
        assertTrue(shadowOf(app.application).boundServiceConnections.isEmpty())
    }

    @Test
    fun watchdogIsBoundAgainWhileUnbound() {
        val unbound = App { shadowOf(it).declareActionUnbindable(WATCHDOG) }
        assertNull(unbound.watchdog.packageName)
        shadowOf(ShadowInstrumentation.getInstrumentation()).unbindableActions.remove(WATCHDOG)
        unbound.idle(100)
        // Making the action bindable again is not enough at once; after 5 s more of looper time
        // the activity has bound and set the package name.
        assertNull(unbound.watchdog.packageName)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        unbound.idle(100)
        assertEquals("com.galbero.spectrum", unbound.watchdog.packageName)
        unbound.close()
    }

    companion object {
        private const val WATCHDOG = "com.galbero.watchdog.Watchdog"
    }
}
