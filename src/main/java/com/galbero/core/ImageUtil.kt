/*
 * Captures, inverts and saves screen images as Bitmaps. screenshot copies the top activity's
 * window into a display-sized bitmap through PixelCopy. createInvertedBitmap flips the colours of
 * a bitmap, and save writes one to a path.
 */
package com.galbero.core

import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display
import android.view.PixelCopy
import android.view.WindowManager
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ImageUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object ImageUtil {

    /**
     * What the top activity's window shows, at the display's real size; null when there is no window or the
     * copy fails. Call it off the main thread: the copy is answered there.
     */
    fun screenshot(windowManager: WindowManager, displayManager: DisplayManager): Bitmap? {
        val window = ActivityUtils.getTopActivity()?.window ?: return null
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY) ?: windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        // Real metrics include the system bars, so the bitmap covers the whole display.
        display.getRealMetrics(metrics)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val done = CountDownLatch(1)
        var copied = false
        val main = Handler(Looper.getMainLooper())
        // PixelCopy is requested and answered on the main looper while this thread waits on the
        // latch. copied is read only after the wait, and a timeout leaves it false, so the answer
        // is null.
        main.post {
            try {
                PixelCopy.request(window, bitmap, { result ->
                    copied = result == PixelCopy.SUCCESS
                    done.countDown()
                }, main)
            } catch (e: Exception) {
                e.printStackTrace()
                // Counting down here keeps a failed request from holding the caller for the full
                // five seconds.
                done.countDown()
            }
        }
        done.await(5, TimeUnit.SECONDS)
        return if (copied) bitmap else null
    }

    fun createInvertedBitmap(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (i in pixels.indices) {
            // XOR with 0x00FFFFFF flips red, green and blue and keeps alpha, so 0xFF102030 becomes
            // 0xFFEFDFCF. The result is always ARGB_8888.
            pixels[i] = pixels[i] xor 0x00FFFFFF
        }
        return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * JPEG for a path ending in .jpg or .jpeg, else PNG; the folder is made as needed.
     */
    fun save(bitmap: Bitmap, path: String): Boolean {
        // Lowercasing makes "A.JPG" count as JPEG, while "a.bmp" or a path with no extension falls
        // back to PNG.
        val jpeg = path.lowercase().let { it.endsWith(".jpg") || it.endsWith(".jpeg") }
        return ImageUtils.save(bitmap, path, if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG)
    }
}
