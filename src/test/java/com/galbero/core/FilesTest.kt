/*
 * Robolectric tests of the file handlers, each run against a fresh temporary folder. They cover
 * listing, making, renaming, reading, deleting, copying, moving and saving files, the disk list
 * and details from registered StatFs figures, and the USB mount notification. Answers come back as
 * strings from app.call and are checked together with what is left on disk.
 */
package com.galbero.core

import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.blankj.utilcode.util.TimeUtils
import com.galbero.spectrum.App
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val app = App()
    /**
     * Made anew for each test instance and removed with everything in it afterwards.
     */
    private val root: File = Files.createTempDirectory("files").toFile()

    @After
    fun close() {
        app.close()
        root.deleteRecursively()
    }

    /**
     * Writes a file below root, making its folders. The text defaults to the path itself.
     */
    private fun file(path: String, text: String = path) = File(root, path).apply {
        parentFile.mkdirs()
        writeText(text)
    }

    @Test
    fun readDirListsFoldersFirstThenByName() {
        file("b.txt", "12345")
        file("a.log")
        file("z/inner")
        file("c/inner")
        val list = JSONArray(app.call("readDir", """{"path":"$root"}"""))
        // Folders c and z come before the files, and each group is ordered by name.
        assertEquals(listOf("c", "z", "a.log", "b.txt"), (0 until list.length()).map { list.getJSONObject(it).getString("name") })
        val b = list.getJSONObject(3)
        // The path field is the listed folder, not the file. Size 5 is the length of "12345".
        assertEquals(listOf("$root", "b", "txt", "$root/b.txt", "5", "false"),
            listOf("path", "nameWithoutExtension", "extension", "fullPath", "size", "isDirectory").map { b.get(it).toString() })
        assertEquals(TimeUtils.millis2String(File(root, "b.txt").lastModified(), "yy-MM-dd HH:mm:ss"), b.getString("lastModified"))

        // A missing folder answers an empty list.
        assertEquals("[]", app.call("readDir", """{"path":"$root/missing"}"""))
    }

    @Test
    fun makeRenameAndReadFiles() {
        assertEquals("true", app.call("makeDir", """{"path":"$root/new/deep"}"""))
        assertTrue(File(root, "new/deep").isDirectory)

        file("old.txt", "content")
        assertEquals("true", app.call("renameFile", """{"src":"$root/old.txt","newName":"renamed.txt"}"""))
        // The source was already renamed, so renaming it again answers "false".
        assertEquals("false", app.call("renameFile", """{"src":"$root/old.txt","newName":"other.txt"}"""))
        assertEquals("""{"content":"content"}""", app.call("getFileContent", """{"path":"$root/renamed.txt"}"""))
    }

    @Test
    fun deleteRemovesFilesAndFoldersAndReportsWhatStays() {
        file("gone/inner")
        file("gone.txt")
        assertEquals("true", app.call("deleteFiles", """{"files":["$root/gone","$root/gone.txt"]}"""))
        assertFalse(File(root, "gone").exists() || File(root, "gone.txt").exists())
        // A path that cannot be deleted stays, so the answer is "false".
        assertEquals("false", app.call("deleteFiles", """{"files":["/proc/version"]}"""))
    }

    @Test
    fun copyAndMoveTakeFilesAndFoldersIntoTheDestination() {
        file("src/folder/inner", "inner")
        file("src/one.txt", "one")
        val sources = """["$root/src/folder","$root/src/one.txt"]"""
        // The destination folder does not exist beforehand. Copying leaves the sources in place.
        assertEquals("true", app.call("copyFiles", """{"srcList":$sources,"dest":"$root/copy"}"""))
        assertEquals(listOf("inner", "one"), listOf(File(root, "copy/folder/inner").readText(), File(root, "copy/one.txt").readText()))
        assertTrue(File(root, "src/one.txt").exists())

        assertEquals("true", app.call("moveFiles", """{"srcList":$sources,"dest":"$root/moved"}"""))
        assertEquals("inner", File(root, "moved/folder/inner").readText())
        assertFalse(File(root, "src/one.txt").exists() || File(root, "src/folder").exists())

        // A missing source makes both copy and move answer "false".
        assertEquals("false", app.call("copyFiles", """{"srcList":["$root/missing"],"dest":"$root/copy"}"""))
        assertEquals("false", app.call("moveFiles", """{"srcList":["$root/missing"],"dest":"$root/copy"}"""))
    }

    @Test
    fun saveFileWritesBase64AndRegInfoGivesTimes() {
        val base64 = Base64.encodeToString("saved".toByteArray(), Base64.DEFAULT)
        assertEquals("""{"result":true}""", app.call("saveFile", """{"path":"$root/out/a.bin","base64":"$base64"}"""))
        assertEquals("saved", File(root, "out/a.bin").readText())
        // A folder cannot be made under a file, so saving there fails.
        assertEquals("""{"result":false}""", app.call("saveFile", """{"path":"/proc/version/b.bin","base64":"$base64"}"""))

        val time = TimeUtils.millis2String(File(root, "out/a.bin").lastModified(), "yy-MM-dd HH:mm:ss")
        // Paths are comma-separated and each answers its modification time. A missing one answers
        // nothing, hence the trailing comma.
        assertEquals("$time,", app.call("getRegInfo", "$root/out/a.bin,$root/missing"))
    }

    @Test
    fun diskListGivesInternalDiskThenMountedUsbVolumes() {
        val usb = File(root, "usb").apply { mkdirs() }
        app.mountUsbVolume(usb)
        // The figures are total, free and available block counts. ShadowStatFs uses 4096-byte
        // blocks, so total is blocks times 4096.
        ShadowStatFs.registerStats(usb, 100, 50, 40)
        ShadowStatFs.registerStats(root, 10, 5, 4)
        val disks = JSONArray(app.call("getDiskList", null))
        // The internal disk is C: and the mounted USB volume is D:.
        assertEquals(listOf("C:", "D:"), (0 until disks.length()).map { disks.getJSONObject(it).getString("letter") })
        assertEquals(usb.path, disks.getJSONObject(1).getString("root"))
        assertEquals(100L * 4096, disks.getJSONObject(1).getJSONObject("detail").getLong("total"))

        // available uses the available blocks (4), not the free ones (5). A null path answers
        // zeros.
        assertEquals("""{"total":${10 * 4096},"available":${4 * 4096}}""", app.call("getDiskDetail", root.path))
        assertEquals("""{"total":0,"available":0}""", app.call("getDiskDetail", null))
    }

    @Test
    fun usbMountBroadcastIsPushedWithRemovableDiskState() {
        app.mountUsbVolume(File(root, "usb"))
        // A media-mounted broadcast pushes onUsbNotification carrying the removable-disk state.
        app.application.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://$root/usb")))
        app.idle(50)
        assertTrue(app.pushes().contains("""callHandler onUsbNotification {"action":"MOUNTED","hasRemovableDisk":true}"""))
    }
}
