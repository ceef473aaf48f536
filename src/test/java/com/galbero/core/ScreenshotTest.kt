/*
 * Robolectric tests of the screenshot handlers: saving a screen image under a numbered or fixed
 * name, returning it as Base64 JPEG, and ImageUtil's colour inversion.
 */
package com.galbero.core

import android.graphics.BitmapFactory
import android.util.Base64
import com.galbero.spectrum.App
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ScreenshotTest {
    private val app = App()
    private val folder: File = Files.createTempDirectory("shots").toFile()

    @After
    fun close() {
        app.close()
        folder.deleteRecursively()
    }

    /**
     * Every shot goes to the temporary folder with prefix shot and suffix png, with extra options
     * appended.
     */
    private fun shoot(options: String) =
        JSONObject(app.call("screenshot", """{"path":"$folder","prefix":"shot","suffix":"png",$options}""")!!)

    @Test
    fun screenshotIsSavedUnderTheNextFreeNameOrOverwritten() {
        val first = shoot(""""overwrite":false,"isGray":true,"isInvert":true,"includeHeader":true,"waterMarker":"mark"""")
        // Without overwrite, the first free number is used, starting at 0. JSON escapes slashes,
        // hence the replace.
        assertEquals("""{"success":true,"path":"$folder/shot0.png"}""", first.toString().replace("\\/", "/"))
        assertEquals("$folder/shot1.png", shoot(""""overwrite":false""").getString("path"))
        // With overwrite, the name has no number.
        assertEquals("$folder/shot.png", shoot(""""overwrite":true""").getString("path"))
        val image = BitmapFactory.decodeFile("$folder/shot0.png")
        val display = app.activity.resources.displayMetrics
        // The saved image has the display's full size.
        assertEquals(listOf(display.widthPixels, display.heightPixels), listOf(image.width, image.height))
    }

    @Test
    fun takeScreenshotGivesJpegBase64WithBoundedQuality() {
        // An out-of-range quality of 150 still succeeds.
        val plain = JSONObject(app.call("takeScreenshot", """{"quality":150}""")!!)
        assertTrue(plain.getBoolean("success"))
        val jpeg = Base64.decode(plain.getString("base64"), Base64.DEFAULT)
        // A JPEG starts with the bytes FF D8.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })

        val uri = JSONObject(app.call("takeScreenshot", """{"quality":50,"dataUri":true}""")!!)
        // dataUri puts the JPEG data URI header before the same Base64.
        assertTrue(uri.getString("base64").startsWith("data:image/jpeg;base64,/9j/"))
    }

    @Test
    fun invertedBitmapFlipsEachColour() {
        val bitmap = android.graphics.Bitmap.createBitmap(2, 1, android.graphics.Bitmap.Config.ARGB_8888)
        bitmap.setPixel(0, 0, 0xFF102030.toInt())
        bitmap.setPixel(1, 0, 0x80FFFFFF.toInt())
        val inverted = ImageUtil.createInvertedBitmap(bitmap)!!
        // Colours flip while alpha stays: 0xFF102030 becomes 0xFFEFDFCF, and half-transparent
        // white becomes half-transparent black.
        assertEquals(listOf(0xFFEFDFCF.toInt(), 0x80000000.toInt()), listOf(inverted.getPixel(0, 0), inverted.getPixel(1, 0)))
    }
}
