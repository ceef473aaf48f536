/*
 * Sets a system property by reflecting on android.os.SystemProperties.set. Any failure is printed
 * and not thrown.
 */
package com.galbero.core

/**
 * Hidden platform calls, by reflection.
 */
object ReflectUtil {

    fun setProperty(key: String, value: String) {
        try {
            Class.forName("android.os.SystemProperties")
                .getMethod("set", String::class.java, String::class.java)
                .invoke(null, key, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
