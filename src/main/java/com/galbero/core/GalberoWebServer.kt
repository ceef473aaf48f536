/*
 * Serves files to a local web page over HTTP. Paths under resource/ map into /galbero/resource,
 * and paths under img_preview/ map to absolute paths on the user-data, SMB or removable-disk
 * roots. Anything else is read from the app's assets. Every failure, including a null session,
 * becomes a plain-text 404.
 */
package com.galbero.core

import android.content.Context
import com.galbero.util.DiskUtil
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class GalberoWebServer(port: Int, private val context: Context) : NanoHTTPD(port) {

    init {
        val mimeTypes = mimeTypes()
        // Adds the wasm extension to NanoHTTPD's MIME map, so getMimeTypeForFile labels .wasm
        // files application/wasm.
        mimeTypes["wasm"] = "application/wasm"
    }

    override fun serve(session: IHTTPSession?): Response {
        val uri = session?.uri
            ?: return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                "Not Found"
            )
        try {
            // For example, /resource/a.png opens /galbero/resource/a.png, and
            // /img_preview/data/UserData/p.jpg opens /data/UserData/p.jpg.
            val fileName = uri.removePrefix("/")
            val inputStream: InputStream = if(fileName.startsWith("resource/")){
                FileInputStream(fileInside("/galbero/$fileName", listOf("/galbero/resource")))
            } else if(fileName.startsWith("img_preview/")) {
                // Previews come from the disks that getDiskList offers.
                FileInputStream(fileInside(fileName.removePrefix("img_preview"), listOf("/data/UserData", "/storage/smb")
                        + DiskUtil.getMountedDiskInfos().filter { it.isRemovable }.map { it.path }))
            } else {
                context.assets.open(fileName)
            }
            return newFixedLengthResponse(
                Response.Status.OK,
                getMimeTypeForFile(uri),
                inputStream,
                inputStream.available().toLong()
            )
        } catch (e: IOException) {
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                "Not Found"
            )
        }
    }

    private fun fileInside(path: String, folders: List<String>): File {
        val file = File(path).canonicalFile
        // Canonicalizing resolves .. first, so /galbero/resource/../x becomes /galbero/x and is
        // refused. File.startsWith compares whole path segments, so /galbero/resourceX does not
        // count as inside. FileNotFoundException is an IOException, so a refusal ends as a 404.
        if (folders.none { file.startsWith(File(it).canonicalFile) }) throw FileNotFoundException(path)
        return file
    }

}
