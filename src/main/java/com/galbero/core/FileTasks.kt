/*
 * Does the page's file requests off the UI thread. Each task is a Thread whose run works with
 * FileUtils or java.io.File, then posts one string answer to the bridge callback on the UI thread.
 * Copy and move share transferFiles and differ only in the FileUtils call they pass. A null
 * callback means the work is still done but nobody is answered.
 */
package com.galbero.core

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.TimeUtils
import com.github.lzyzsd.jsbridge.CallBackFunction
import java.io.File

/**
 * Lists the folder param.path, folders first and then by name; a folder that cannot be listed gives an
 * empty list.
 */
class ReadDirTask(
    private val param: BaseActivity.ReadDirParam,
    private val activity: BaseActivity,
    private val function: CallBackFunction?
) : Thread() {
    override fun run() {
        // listFiles gives null for a missing or unreadable folder, and orEmpty turns that into the
        // answer "[]". The path field is the listed folder for every entry. sorted needs FileInfo
        // to be Comparable.
        val list = File(param.path).listFiles().orEmpty().map { file ->
            BaseActivity.FileInfo().apply {
                isDirectory = file.isDirectory
                path = param.path
                name = file.name
                nameWithoutExtension = file.nameWithoutExtension
                extension = file.extension
                fullPath = file.absolutePath
                lastModified = TimeUtils.millis2String(file.lastModified(), "yy-MM-dd HH:mm:ss")
                size = file.length()
            }
        }.sorted()
        activity.runOnUiThread { function?.onCallBack(GsonUtils.toJson(list)) }
    }
}

/**
 * Deletes each path, folders with their content; answers "true" when all are gone.
 */
class DeleteFilesTask(
    private val param: BaseActivity.DeleteFileParam,
    private val activity: BaseActivity,
    private val function: CallBackFunction?
) : Thread() {
    override fun run() {
        // Success is judged by whether each path exists afterwards, not by delete's result. So a
        // path that was already missing counts as gone, and an empty list answers "true".
        param.files.forEach { FileUtils.delete(it) }
        val result = param.files.none { File(it).exists() }
        activity.runOnUiThread { function?.onCallBack(result.toString()) }
    }
}

class CopyFilesTask(
    private val param: BaseActivity.CopyFileParam,
    private val activity: BaseActivity,
    private val function: CallBackFunction?
) : Thread() {
    override fun run() {
        transferFiles(param.srcList, param.dest, activity, function) { src, dest -> FileUtils.copy(src, dest) }
    }
}

class MoveFilesTask(
    private val param: BaseActivity.MoveFileParam,
    private val activity: BaseActivity,
    private val function: CallBackFunction?
) : Thread() {
    override fun run() {
        transferFiles(param.srcList, param.dest, activity, function) { src, dest -> FileUtils.move(src, dest) }
    }
}

/**
 * Copies or moves each source into the folder dest under its own name, opens what was written to all, and
 * answers "true" when every one went.
 */
private fun transferFiles(
    srcList: Array<String>,
    dest: String,
    activity: BaseActivity,
    function: CallBackFunction?,
    transfer: (String, String) -> Boolean
) {
    var result = true
    srcList.forEach { src ->
        val target = File(dest, File(src).name)
        if (transfer(src, target.absolutePath)) {
            activity.grantFileAuth(target)
        } else {
            // One failure makes the answer "false", but the remaining sources are still tried.
            result = false
        }
    }
    activity.runOnUiThread { function?.onCallBack(result.toString()) }
}
