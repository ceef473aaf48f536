/*
 * Hosts a bridged web page and gives it access to device functions: files, disks, network,
 * screenshots, upgrades, system time, display output and panel hardware. initWebView configures
 * the page, registers the broadcast receivers and the named bridge handlers, and then loads the
 * URL. Each handler decodes a JSON argument with Gson and works directly, through a task, or
 * through root shell commands, and it answers through the page's callback. A separate path binds a
 * guard service in another package, and a 5‑second heartbeat on the main looper keeps that binding
 * alive until onDestroy stops it.
 */
package com.galbero.core

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.StatFs
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebMessage
import android.webkit.WebSettings
import android.widget.RelativeLayout

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ShellUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ThreadUtils
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.galbero.core.data.EthernetConfiguration
import com.galbero.core.data.EthernetInfo
import com.galbero.iguardservice.IGuardService
import com.galbero.util.DiskUtil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * Subclasses are expected to call initWebView, bindWatchDog and optionally initWebServer; nothing
 * here runs them from onCreate.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Protected so subclasses can assign the view they inflate; dispatchKeyEvent posts panel keys
     * to it and stays silent while it is null.
     */
    protected var webView: BridgeWebView? = null
    /**
     * Hidden by the onAppReady handler once the page reports that it has loaded.
     */
    protected var splashView: RelativeLayout? = null

    /**
     * Set only after start() succeeds, so it stays null if the port could not be opened.
     */
    private var webServer: GalberoWebServer? = null

    companion object {
        /**
         * The same action and package are used by bindWatchDog and by the heartbeat retry, so both
         * bind the same service.
         */
        private const val GUARD_SERVICE_ACTION = "com.galbero.watchdog.Watchdog"
        private const val PACKAGE_NAME_LAUNCHER = "com.galbero.launcher"
        private const val PACKAGE_NAME_WEBCONTROL = "com.galbero.webcontrol"

        /**
         * Extra copied from this activity's launch intent into the services started by
         * startService.
         */
        private const val INTENT_EXTRA_LAUNCH_DEFAULT = "launch_default"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    //region network
    fun getNetworkAddress(): String {
        val enumeration = NetworkInterface.getNetworkInterfaces()
        while (enumeration.hasMoreElements()) {
            val addresses = enumeration.nextElement().inetAddresses
            while (addresses.hasMoreElements()) {
                val address = addresses.nextElement()
                if (!address.isLoopbackAddress && address.hostAddress != null) {
                    if (address.hostAddress.indexOf(":") < 0) {
                        return address.hostAddress
                    }
                }
            }
        }
        return "unknown"
    }

    //endregion

    //region webView
    fun initWebView(wv: BridgeWebView, url: String) {
        wv.clearCache(true)
        wv.clearHistory()
        val settings = wv.settings
        settings.javaScriptEnabled = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.useWideViewPort = false
        settings.displayZoomControls = false
        settings.setSupportZoom(false)
        // Scale 100 means 100 percent, matching the disabled wide viewport and zoom so the page
        // renders at one CSS pixel per device pixel.
        wv.setInitialScale(100)
        wv.webViewClient = InitWebViewClient(wv)
        wv.setBackgroundColor(Color.TRANSPARENT)

        registerAllReceivers(wv)
        registerAllHandler(wv)

        wv.loadUrl(url)
    }
    //endregion

    //region function
    fun blockBackPress() {
        onBackPressedDispatcher.addCallback(this, onBackPressCallback)
    }

    /**
     * Key codes at or above 0x40000000 are treated as panel keys. The offset is subtracted, the
     * rest is forwarded to the page as a JSON web message, and the event is consumed; for example
     * keyCode 0x40000012 is sent as key 18. All other keys go through normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        //面板按键
        if (event.keyCode >= 0x40000000) {
            val key = event.keyCode - 0x40000000
            Timber.i("key event: hex- ${Integer.toHexString(key)},action- ${event.action},repeatCount- ${event.repeatCount}")
            // Action is the raw KeyEvent action (0 for down, 1 for up), and repeat lets the page
            // tell a held key from fresh presses.
            webView?.postWebMessage(WebMessage("{\"type\":\"keyboard\",\"source\":\"panel\",\"key\":${key},\"repeat\":${event.repeatCount},\"action\":${event.action}}"), Uri.parse("*"))
            return true
        }
        return super.dispatchKeyEvent(event)
    }


    private val onBackPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {

        }
    }
    //endregion

    fun initWebServer(port: Int) {
        val server = GalberoWebServer(port, this)
        try {
            server.start()
            webServer = server
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    //region watchDog
    private var mGuardService: IGuardService? = null
    private val mHandler = Handler(Looper.getMainLooper())
    private val guardListener = GuardListener()
    /**
     * Holds the result of the last bindService call; onDestroy unbinds only when it is true, and
     * the heartbeat retries binding while it is false.
     */
    private var bConnectLauncher = false

    /**
     * Reports this app's package name to the guard service; the call does nothing when no service
     * is connected.
     */
    private fun setPackageName() {
        try {
            if (mGuardService != null) {
                mGuardService?.setPackageName(packageName)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * On connect, it registers the listener, unlocks, sends the package name and schedules
     * checkNewVersion on a CPU thread 60 seconds later. On disconnect, it only clears the
     * reference, so the heartbeat skips its call until the system reconnects the still-active
     * binding.
     */
    private val mGuardConn: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mGuardService = IGuardService.Stub.asInterface(service)
            if (mGuardService == null) {
                Timber.e("Watchdog Bind Fail = Serial Service is Null")
            } else {
                try {
                    mGuardService?.setListener(guardListener)
                    mGuardService?.setLocked(false)
                    setPackageName()
                    ThreadUtils.executeByCpuWithDelay(object : ThreadUtils.Task<Unit>() {

                        override fun doInBackground(): Unit {
                            checkNewVersion()
                        }

                        override fun onSuccess(result: Unit?) {

                        }

                        override fun onCancel() {

                        }

                        override fun onFail(t: Throwable?) {

                        }
                    }, 60, TimeUnit.SECONDS)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mGuardService = null
            Timber.d("Watchdog onServiceDisconnected, name: %s", name)
        }
    }

    /**
     * Binds the guard service and starts the heartbeat right away; the heartbeat then reposts
     * itself every 5 seconds.
     */
    fun bindWatchDog() {
        val guardIntent = Intent()
        guardIntent.action = GUARD_SERVICE_ACTION
        guardIntent.setPackage(PACKAGE_NAME_LAUNCHER)
        bConnectLauncher = bindService(guardIntent, mGuardConn, BIND_AUTO_CREATE)

        mHandler.post(heartbeat)
    }

    /**
     * The heartbeat is removed first so it cannot try to rebind after the connection has been
     * unbound.
     */
    override fun onDestroy() {
        mHandler.removeCallbacks(heartbeat)
        if (bConnectLauncher) {
            unbindService(mGuardConn)
        }
        super.onDestroy()
    }
    //endregion

    open fun getWebViewEntryUrl(): String {
        return ""
    }

    //region 基础功能
    fun startService(packageName: String, className: String) {
        val intent = Intent()
        intent.setClassName(packageName, className)
        if (getIntent().hasExtra(INTENT_EXTRA_LAUNCH_DEFAULT)) {
            intent.putExtra(
                INTENT_EXTRA_LAUNCH_DEFAULT,
                getIntent().getIntExtra(INTENT_EXTRA_LAUNCH_DEFAULT, 0)
            )
        }
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        getApplication().startService(intent)
    }

    //endregion

    fun registerAllReceivers(wv: BridgeWebView) {
        //注册usb插入,拔出监听
        val usbFilter = IntentFilter()
        usbFilter.addAction(Intent.ACTION_MEDIA_MOUNTED)
        usbFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
        usbFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
        // Media broadcasts carry a file: URI, and without this data scheme the filter would match
        // none of them.
        usbFilter.addDataScheme("file")
        usbReceiver.webViewInstance = wv
        registerReceiver(usbReceiver, usbFilter)

        //注册网络连接变化监听
        val netFilter = IntentFilter()
        netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        netReceiver.webViewInstance = wv
        registerReceiver(netReceiver, netFilter)

        //注册webControl通知
        val rmtFilter = IntentFilter()
        rmtFilter.addAction(RmtReceiver.ACTION_START_CONTROL)
        rmtFilter.addAction(RmtReceiver.ACTION_END_CONTROL)
        rmtReceiver.webViewInstance = wv
        registerReceiver(rmtReceiver, rmtFilter)
    }

    /**
     * Binds each JavaScript-visible name to its handler; subclasses can override this to add their
     * own names and should call super to keep these.
     */
    open fun registerAllHandler(wv: BridgeWebView) {
        wv.registerHandler("getNetworkAddress", networkAddressHandler)
        wv.registerHandler("onAppReady", onAppReady)
        wv.registerHandler("getAboutInfo", getAboutInfo)
        wv.registerHandler("readDir", readDir)
        wv.registerHandler("makeDir", makeDir)
        wv.registerHandler("deleteFiles", deleteFiles)
        wv.registerHandler("copyFiles", copyFiles)
        wv.registerHandler("moveFiles", moveFiles)
        wv.registerHandler("renameFile", renameFile)
        wv.registerHandler("getDiskList", getDiskList)
        wv.registerHandler("getDiskDetail", getDiskDetail)
        wv.registerHandler("getImageFile", getImageFile)
        wv.registerHandler("getFileContent", getFileContent)
        wv.registerHandler("screenshot", screenshotHandler)
        wv.registerHandler("takeScreenshot", takeScreenshotHandler)
        wv.registerHandler("startUpgrade", startUpgradeHandler)
        wv.registerHandler("getUpgradeState", getUpgradeStateHandler)
        wv.registerHandler("executeGetProp", executeGetPropHandler)
        wv.registerHandler("getEthernetInfo", getEthernetInfo)
        wv.registerHandler("applyEthernetConfig", applyEthernetConfig)
        wv.registerHandler("updateMDNSState", updateMDNSState)
        wv.registerHandler("setHDMIRatio", setHDMIRatio)
        wv.registerHandler("togglePanelLed", togglePanelLed)
        wv.registerHandler("saveFile", saveFileHandler)
        wv.registerHandler("setSystemDate", setSystemDate)
        wv.registerHandler("setSystemTime", setSystemTime)
        wv.registerHandler("shutdown", handleShutdown)
        wv.registerHandler("restart", handleRestart)
    }

    //region web 功能支持
    //权限相关
    //用单引号包裹参数，避免被shell解析
    private fun shellQuote(value: String): String {
        return "'" + value.replace("'", "'\\''") + "'"
    }

    /**
     * The path is quoted once for chmod, and then the whole command is quoted again for su -c. For
     * /x this gives su -c 'chmod -R 777 '\''/x'\'''.
     */
    private fun forceChmod777(path: String) {
        ShellUtils.execCmd("su -c " + shellQuote("chmod -R 777 " + shellQuote(path)), true)
    }

    private fun chmodIfNeeded(path: String) {
        chmodIfNeeded(File(path))
    }

    /**
     * Calls root chmod only when the current process is missing any of read, write or execute on
     * the file.
     */
    private fun chmodIfNeeded(file: File) {
        val path = file.absolutePath
        if (!file.canExecute() || !file.canWrite() || !file.canRead()) {
            forceChmod777(path)
        }
    }

    /**
     * Directories get a recursive chmod through root. Plain files get all three permissions for
     * every user through File setters, with no shell involved.
     */
    internal fun grantFileAuth(file: File) {
        if (file.isDirectory) {
            forceChmod777(file.absolutePath)
        } else {
            file.setExecutable(true, false)
            file.setReadable(true, false)
            file.setWritable(true, false)
        }
    }

    //文件读取相关
    class ReadDirParam(val path: String)

    /**
     * Orders entries with directories first and then by name, using case-sensitive String
     * ordering; for example directory "b" sorts before file "a", and file "B" sorts before file
     * "a".
     */
    class FileInfo : Comparable<FileInfo> {
        var isDirectory: Boolean = false
        var path: String = ""
        var name: String = ""
        var nameWithoutExtension: String = ""
        var extension: String = ""
        var fullPath: String = ""
        var lastModified: String = ""
        var size: Long = 0

        override fun compareTo(other: FileInfo): Int {
            return if (isDirectory == other.isDirectory) {
                this.name.compareTo(other.name)
            } else {
                if (isDirectory) {
                    -1
                } else {
                    1
                }
            }
        }
    }

    /**
     * This handler and the other argument-taking handlers below do nothing, and never call back,
     * when data is null.
     */
    private val readDir = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, ReadDirParam::class.java)
            ReadDirTask(param, this, function).start()
        }
    }

    /**
     * Replies "true" when the directory was created or already existed, and then opens it up
     * recursively through root; otherwise it replies "false".
     */
    private val makeDir = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, MakeDirParam::class.java)
            val result = FileUtils.createOrExistsDir(param.path)
            if (result) {
                forceChmod777(param.path)
            }
            function?.onCallBack(result.toString())
        }
    }

    class MakeDirParam(val path: String)

    //文件操作相关
    class DeleteFileParam(val files: Array<String>)

    private val deleteFiles = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, DeleteFileParam::class.java)
            DeleteFilesTask(param, this, function).start()
        }
    }

    class CopyFileParam(val srcList: Array<String>, val dest: String)

    private val copyFiles = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, CopyFileParam::class.java)
            CopyFilesTask(param, this, function).start()
        }
    }

    class MoveFileParam(val srcList: Array<String>, val dest: String)

    private val moveFiles = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, MoveFileParam::class.java)
            MoveFilesTask(param, this, function).start()
        }
    }

    class RenameFileParam(val src: String, val newName: String)

    /**
     * If the parent directory cannot be read or entered, it is opened through root first so the
     * rename can go ahead. newName is passed to FileUtils.rename as given. The reply is "false"
     * when the source does not exist.
     */
    private val renameFile = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, RenameFileParam::class.java)
            val src = File(param.src)
            var result = false
            if (src.exists()) {
                src.parentFile?.let {
                    if (!it.canExecute() || !it.canRead()) {
                        forceChmod777(it.path)
                    }
                }

                result = FileUtils.rename(param.src, param.newName)
            }
            function?.onCallBack(result.toString())
        }
    }

    //磁盘相关
    class DiskInfo(
        val name: String,
        val removable: Boolean,
        val shorterName: String,
        val root: String,
        val letter: String,
        val detail: DiskDetailInfo
    )

    class DiskDetailInfo(val total: Long, val available: Long)

    /**
     * Built lazily once, so its detail keeps the sizes measured on first use; getDiskDetail
     * measures a path afresh on each call.
     */
    private val internalDisk by lazy {
        DiskInfo(
            "Local Disk (C)",
            false,
            "Local Disk",
            "/data/UserData",
            "C:",
            getDiskDetailInfo("/data/UserData")
        )
    }
    private val networkDisk by lazy {
        DiskInfo(
            "Network Disk (I)",
            false,
            "Network Disk",
            "/storage/smb",
            "I:",
            getDiskDetailInfo("/storage/smb")
        )
    }

    /**
     * Builds the list in this order: the internal disk first, then mounted removable volumes in
     * reversed DiskUtil order, then the network disk when mount output lists /storage/smb. An
     * exception stops the scan but still replies with what was collected.
     */
    private val getDiskList = BridgeHandler { data, function ->
        val resultList = ArrayList<DiskInfo>()
        resultList.add(internalDisk)
        try {
            //盘符从D:开始
            var id = 0
            // Letters start at D, because 68 is the character code of 'D'. The first mounted
            // removable volume is D:, the next E:, and unmounted or fixed volumes use no letter.
            DiskUtil.getMountedDiskInfos().reversed().forEach {
                if (it.isRemovable && Environment.MEDIA_MOUNTED == it.state) {
                    val disk = DiskInfo(
                        "Removable USB Disk (${(id + 68).toChar()})",
                        true,
                        "${(id + 68).toChar()}:",
                        it.path,
                        "${(id + 68).toChar()}:",
                        getDiskDetailInfo(it.path)
                    )
                    resultList.add(disk)
                    id++
                }
            }

            // The network disk is added only when the command exits with 0 and grep printed a
            // matching line.
            val result = ShellUtils.execCmd("su -c \"mount | grep /storage/smb\"", true)
            if (result.result == 0 && !StringUtils.isEmpty(result.successMsg)) {
                resultList.add(networkDisk)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (function != null) {
            function.onCallBack(GsonUtils.toJson(resultList))
        }
    }

    /**
     * Data is taken as a raw path rather than JSON; a null path becomes empty and yields zero
     * sizes.
     */
    private val getDiskDetail = BridgeHandler { data, function ->
        function?.onCallBack(GsonUtils.toJson(getDiskDetailInfo(data ?: "")))
    }

    /**
     * Any failure, including a null or empty path that is forced into the catch, yields
     * DiskDetailInfo(0, 0) instead of an error.
     */
    private fun getDiskDetailInfo(path: String?): DiskDetailInfo {
        try {
            if (StringUtils.isEmpty(path)) {
                throw Exception()
            } else {
                val statFs = StatFs(path)
                return DiskDetailInfo(statFs.totalBytes, statFs.availableBytes)
            }
        } catch (e: Exception) {
            return DiskDetailInfo(0, 0)
        }
    }

    //文件内容相关
    class GetImageFileParam(val path: String)

    /**
     * Does not read the file. It replies with a path under /img_preview, so "/a/b.png" becomes
     * "/img_preview/a/b.png".
     */
    private val getImageFile = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, GetImageFileParam::class.java)
            try {
                function?.onCallBack("/img_preview${param.path}")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    class GetFileContentParam(val path: String)

    class GetFileContentResult(val content: String)

    /**
     * Grants 777 through root before reading, so files the app cannot normally read are readable.
     * It reads the whole file as UTF-8 text into JSON; on any error it only logs and never calls
     * back.
     */
    private val getFileContent = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, GetFileContentParam::class.java)
            try {
                val file = FileUtils.getFileByPath(param.path)
                ShellUtils.execCmd("su -c " + shellQuote("chmod 777 " + shellQuote(param.path)), true)
                function?.onCallBack(
                    GsonUtils.toJson(
                        GetFileContentResult(
                            file.readText()
                        )
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    //endregion

    //region 当前功能相关
    private val networkAddressHandler = BridgeHandler { data, function ->
        function?.onCallBack(getNetworkAddress())
    }

    /**
     * Called by the page when it is ready. It removes the splash and pushes the current USB and
     * network state, so the page starts with values it would otherwise only get from later
     * broadcasts.
     */
    private val onAppReady = BridgeHandler { data, function ->
        splashView?.visibility = View.GONE
        usbReceiver.notifyToWebView(UsbReceiver.ACTION_INITIAL)
        netReceiver.notifyToWebView(this)
    }

    /**
     * "固定日期|系统编译时间|Android版本|launcher版本|webcontrol版本"
     */
    private val getAboutInfo = BridgeHandler { data, function ->
        try {
            val buildTime = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Date(Build.TIME))
            val androidVersion = Build.VERSION.RELEASE
            val launcherVersion =
                if (AppUtils.isAppInstalled(PACKAGE_NAME_LAUNCHER)) AppUtils.getAppVersionName(
                    PACKAGE_NAME_LAUNCHER
                ) else ""
            val webControlVersion =
                if (AppUtils.isAppInstalled(PACKAGE_NAME_WEBCONTROL)) AppUtils.getAppVersionName(
                    PACKAGE_NAME_WEBCONTROL
                ) else ""
            function?.onCallBack("2026/08/20 16:25:33" + "|" + buildTime + "|" + androidVersion + "|" + launcherVersion + "|" + webControlVersion)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
    //endregion

    //region screenshot
    private val screenshotHandler = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, CoreUtil.ScreenshotParam::class.java)
            CoreUtil.saveScreenshot(param, ScreenshotCallbackAdapter(function))
        }
    }

    /**
     * This adapter and the three below it turn a typed result into JSON for the page callback; a
     * null callback drops the result.
     */
    private class ScreenshotCallbackAdapter(val function: CallBackFunction?) :
        CoreUtil.ScreenshotCallback {
        override fun onCallBack(result: CoreUtil.ScreenshotResult) {
            function?.onCallBack(GsonUtils.toJson(result))
        }
    }

    private val takeScreenshotHandler = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, CoreUtil.TakeScreenshotParam::class.java)
            CoreUtil.takeScreenshot(param, TakeScreenshotCallbackAdapter(function))
        }
    }

    private class TakeScreenshotCallbackAdapter(val function: CallBackFunction?) :
        CoreUtil.TakeScreenshotCallback {
        override fun onCallBack(result: CoreUtil.TakeScreenshotResult) {
            function?.onCallBack(GsonUtils.toJson(result))
        }
    }

    private class EthernetInfoCallBackAdapter(val function: CallBackFunction?) :
        IOUtil.EthernetInfoCallBack {
        override fun onCallBack(result: EthernetInfo) {
            function?.onCallBack(GsonUtils.toJson(result))
        }
    }

    private class EthernetConfigCallBackAdapter(val function: CallBackFunction?) :
        IOUtil.EthernetConfigCallBack {
        override fun onCallBack(result: IOUtil.EthernetConfigResult) {
            function?.onCallBack(GsonUtils.toJson(result))
        }
    }
    //endregion

    //region upgrade
    class UpgradeParam(val path: String)

    /**
     * Ignores a missing or empty path; otherwise it logs the path and starts the upgrade task,
     * which is given the page callback.
     */
    private val startUpgradeHandler = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, UpgradeParam::class.java)
            if (param != null && !StringUtils.isEmpty(param.path)) {
                Timber.d(param.path)
                UpgradeTask(param, function).start()
            }
        }
    }

    /**
     * Reads the upgrade state property asynchronously and replies with its output, or with an
     * empty string when there is no result.
     */
    private val getUpgradeStateHandler = BridgeHandler { data, function ->
        ShellUtils.execCmdAsync("getprop sys.galbero.update.state", true) {
            function?.onCallBack(it?.successMsg ?: "")
        }
    }
    //endregion

    private val executeGetPropHandler = BridgeHandler { data, function ->
        ShellUtils.execCmdAsync("getprop " + shellQuote(data.toString()), true) {
            function?.onCallBack(it?.successMsg ?: "")
        }
    }

    private val getEthernetInfo = BridgeHandler { data, function ->
        IOUtil.getEthernetInfo(this, EthernetInfoCallBackAdapter(function))
    }

    private val applyEthernetConfig = BridgeHandler { data, function ->
        if (data != null) {
            val config = GsonUtils.fromJson(data, EthernetConfiguration::class.java)
            IOUtil.applyEthernetConfig(
                applicationContext,
                config,
                EthernetConfigCallBackAdapter(function)
            )
        }
    }

    /**
     * Logs the incoming data with a placeholder when it is null, then registers mDNS with the
     * given address and host name or unregisters it, depending on the mdns flag.
     */
    private val updateMDNSState = BridgeHandler { data, function ->
        Log.i("ethernet", data ?: "ss")
        if (data != null) {
            val config = GsonUtils.fromJson(data, EthernetConfiguration::class.java)
            if (config.mdns) IOUtil.registerMDNS(config.ipAddress, config.hostName)
            else IOUtil.unregisterMDNS()
        }
    }

    class SystemDateParam(val year: Int, val month: Int, val day: Int)

    class SystemTimeParam(val hour: Int, val minute: Int)

    /**
     * Replies "true" as soon as the setter has been called, whatever its outcome; "false" is only
     * for missing data.
     */
    private val setSystemDate = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, SystemDateParam::class.java)
            SystemUtil.setAndroidSystemDate(param.year, param.month, param.day, this)
            function?.onCallBack("true")
        } else {
            function?.onCallBack("false")
        }
    }

    private val setSystemTime = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, SystemTimeParam::class.java)
            SystemUtil.setAndroidSystemTime(param.hour, param.minute, this)
            function?.onCallBack("true")
        } else {
            function?.onCallBack("false")
        }
    }

    /**
     * Sends the command through the uart2dev tool and never calls back, so the page gets no reply.
     */
    private val handleShutdown = BridgeHandler { _, _ ->
        ShellUtils.execCmd("/galbero/tools/uart2dev ':SYSTem:SHUTdown'", true)
    }

    private val handleRestart = BridgeHandler { _, _ ->
        ShellUtils.execCmd("/galbero/tools/uart2dev ':SYSTem:RESet'", true)
    }

    class PanelLedParam(val key: Int, val state: Boolean)

    /**
     * Sends the key number and 1 or 0 for the state; for example key 3 turned on becomes ':LED:KEY
     * 3,1'.
     */
    private val togglePanelLed = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, PanelLedParam::class.java)
            ShellUtils.execCmd(
                "/galbero/tools/uart2dev ':LED:KEY ${param.key},${if (param.state) 1 else 0}'",
                true
            )
        }
    }

    class HDMIRatioParam(val ratio: Int)

    /**
     * Written to sys.display.timeline and then incremented, so successive calls write 1, 2, 3 and
     * so on, a new value each time.
     */
    private var hdmiId = 1
    private val setHDMIRatio = BridgeHandler { data, function ->
        if (data != null) {
            Log.i("xx", data)
            val param = GsonUtils.fromJson(data, HDMIRatioParam::class.java)
            var action = ""
            // Ratios 0 to 7 map to fixed auxiliary resolutions from 1920x1080 down to 640x480, all
            // at 60 Hz; any other value leaves action empty.
            when (param.ratio) {
                0 -> {
                    action = "setprop persist.sys.resolution.aux 1920x1080@60"
                }
                1 -> {
                    action = "setprop persist.sys.resolution.aux 1600x900@60"
                }
                2 -> {
                    action = "setprop persist.sys.resolution.aux 1280x1024@60"
                }
                3 -> {
                    action = "setprop persist.sys.resolution.aux 1280x720@60"
                }
                4 -> {
                    action = "setprop persist.sys.resolution.aux 1024x768@60"
                }
                5 -> {
                    action = "setprop persist.sys.resolution.aux 800x600@60"
                }
                6 -> {
                    action = "setprop persist.sys.resolution.aux 720x480@60"
                }
                7 -> {
                    action = "setprop persist.sys.resolution.aux 640x480@60"
                }
            }
            val list = ArrayList<String>();
            list.add(action)
            list.add("setprop sys.display.timeline $hdmiId")
            // Both commands run as root in one asynchronous batch; their result is ignored.
            ShellUtils.execCmdAsync(
                list,
                true
            ) {}
            hdmiId++
            ReflectUtil.setProperty("persist.sys.rotation.efull", "true")
            // The auxiliary HDMI status is switched off and then back on 500 ms later on the main
            // looper, so the output goes through an off/on cycle after the new settings are
            // written.
            ReflectUtil.setProperty("sys.hdmi_status.aux", "off")
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    ReflectUtil.setProperty("sys.hdmi_status.aux", "on")
                }, 500
            )
        }
    }

    class SaveFileParam(val path: String, val base64: String)

    class SaveFileResult(val result: Boolean)

    private val saveFileHandler = BridgeHandler { data, function ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, SaveFileParam::class.java)
            val result = saveBase64ToFile(param.path, param.base64)
            function?.onCallBack(GsonUtils.toJson(SaveFileResult(result)))
        }
    }

    /**
     * Decodes the Base64 text, creates missing parent directories, overwrites the file and grants
     * 777 through root. Any error, including IllegalArgumentException from malformed Base64,
     * returns false.
     */
    fun saveBase64ToFile(path: String, base64: String): Boolean {
        return try {
            val base64DataBytes: ByteArray = Base64.decode(base64, Base64.DEFAULT)
            val destFile = File(path)
            destFile.parentFile?.mkdirs()

            FileOutputStream(destFile).use { output ->
                output.write(base64DataBytes)
                output.flush()
            }
            ShellUtils.execCmd("su -c " + shellQuote("chmod 777 " + shellQuote(path)), true)
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    //endregion

    //region rec
    protected val usbReceiver: UsbReceiver by lazy { UsbReceiver() }

    protected val rmtReceiver: RmtReceiver by lazy { RmtReceiver() }

    protected val netReceiver: NetReceiver by lazy { NetReceiver() }
    //endregion

    //region UpdateService
    fun checkNewVersion() {
    }
    //endregion

    //region heartbeat
    private val heartbeat = object : Runnable {
        // Rebinds the guard service while the last bind failed, sends a heartbeat when a service
        // is connected, and then schedules itself 5000 ms later. The loop runs until onDestroy
        // removes it.
        override fun run() {
            if (!bConnectLauncher) {
                val guardIntent = Intent()
                guardIntent.action = GUARD_SERVICE_ACTION
                guardIntent.setPackage(PACKAGE_NAME_LAUNCHER)
                bConnectLauncher = bindService(guardIntent, mGuardConn, BIND_AUTO_CREATE)
                Timber.e("Retry connect to Launcher:$bConnectLauncher")
            }
            if (null != mGuardService) {
                try {
                    mGuardService?.heartbeat()
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            mHandler.postDelayed(this, 5000)
        }
    }
    //endregion
}
