/*
 * Runs the upgrade on its own thread. verifyPackage throws on a missing or refused file before
 * installPackage is reached, and any exception becomes "false".
 */
package com.galbero.core

import android.os.RecoverySystem
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.Utils
import com.github.lzyzsd.jsbridge.CallBackFunction
import java.io.File

/**
 * Checks the update package and hands it to the system's updater, which reboots the device into it;
 * answers "true" once handed over, "false" when the file is missing or refused.
 */
class UpgradeTask(
    private val param: BaseActivity.UpgradeParam,
    private val function: CallBackFunction?
) : Thread() {
    override fun run() {
        val result = try {
            val file = File(param.path)
            RecoverySystem.verifyPackage(file, null, null)
            RecoverySystem.installPackage(Utils.getApp(), file)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        // No activity is held here, so ThreadUtils posts the answer to the UI thread.
        ThreadUtils.runOnUiThread { function?.onCallBack(result.toString()) }
    }
}
