package com.galbero.core

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Returns null when JPEG compression fails or throws; NO_WRAP keeps the Base64 on one line.
 */
fun Bitmap.toJpgBase64String(quality: Int = 90, flags: Int = Base64.NO_WRAP): String? {
    // Runs outside the try, so bad quality throws instead of returning null.
    require(quality in 0..100) { "Quality must be between 0 and 100." }
    var result: String? = null
    val byteArrayOutputStream = ByteArrayOutputStream()
    try {
        if (compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)) {
            result = Base64.encodeToString(byteArrayOutputStream.toByteArray(), flags)
        }
    } catch (error: Exception) {
        error.printStackTrace()
    } finally {
        try {
            byteArrayOutputStream.close()
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return result
}
