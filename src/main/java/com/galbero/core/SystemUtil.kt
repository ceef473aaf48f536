/*
 * Gives the window and display services from the application context. Also sets the system clock
 * through AlarmManager.setTime, after building the new moment on a Calendar of the current time.
 */
package com.galbero.core

import android.app.AlarmManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.WindowManager
import com.blankj.utilcode.util.Utils
import java.util.Calendar

/**
 * The app's system services, and the clock, which the app sets as a system app.
 */
object SystemUtil {

    fun getWindowManager(): WindowManager {
        return Utils.getApp().getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    fun getDisplayManager(): DisplayManager {
        return Utils.getApp().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * month runs from 1 to 12; the time of day is kept.
     */
    fun setAndroidSystemDate(year: Int, month: Int, day: Int, context: Context) {
        val calendar = Calendar.getInstance()
        // Calendar months start at 0, so month 3 becomes MARCH. The calendar is lenient, so (2025,
        // 13, 1) rolls into January 2026.
        calendar.set(year, month - 1, day)
        setTime(calendar, context)
    }

    /**
     * The date is kept; seconds are 0.
     */
    fun setAndroidSystemTime(hour: Int, minute: Int, context: Context) {
        val calendar = Calendar.getInstance()
        // Only hour and minute are replaced, so (7, 45) gives 07:45:00.000 on the current date.
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        setTime(calendar, context)
    }

    private fun setTime(calendar: Calendar, context: Context) {
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setTime(calendar.timeInMillis)
    }
}
