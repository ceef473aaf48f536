package com.galbero.core

import android.content.Context
import com.blankj.utilcode.util.FileUtils
import fi.iki.elonen.NanoHTTPD
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class GalberoWebServer(port: Int, private val context: Context) : NanoHTTPD(port) {

    init {
        val mimeTypes = mimeTypes()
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
            val fileName = uri.removePrefix("/")
            val inputStream: InputStream = if(fileName.startsWith("resource/")){
                FileInputStream(FileUtils.getFileByPath("/galbero/$fileName"))
            } else if(fileName.startsWith("img_preview/")) {
                FileInputStream(FileUtils.getFileByPath(fileName.removePrefix("img_preview")))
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

}
