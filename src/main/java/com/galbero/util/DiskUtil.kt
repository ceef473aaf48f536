/*
 * Lists the mounted storage volumes and tells whether any of them, such as a USB disk, is
 * removable.
 */
package com.galbero.util

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import com.blankj.utilcode.util.Utils

/**
 * The storage volumes that the system's StorageManager reports.
 */
object DiskUtil {

    fun getMountedDiskInfos(): List<StorageVolume> {
        val storageManager = Utils.getApp().getSystemService(Context.STORAGE_SERVICE) as StorageManager
        // Volumes in any other state, such as unmounted or removed, are left out.
        return storageManager.storageVolumes.filter { Environment.MEDIA_MOUNTED == it.state }
    }

    fun hasRemovableDisk(): Boolean {
        return getMountedDiskInfos().any { it.isRemovable }
    }
}
