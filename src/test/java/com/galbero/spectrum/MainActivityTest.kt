package com.galbero.spectrum

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        val started = shadowOf(app.application).nextStartedService
        assertEquals("com.galbero.spectrum.service.SpectrumService", started.component?.className)
        assertNotNull(app.activity.aidlInterface)
        assertEquals("com.galbero.spectrum", app.watchdog.packageName)
        assertTrue(!app.watchdog.locked && app.watchdog.listener != null)
    }
}
