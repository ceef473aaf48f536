/*
 * Hosts a bridged web page loaded from a local web server and lets that page place native
 * BaseSurfaceView overlays in the main layout. onCreate wires the views, starts a service, binds
 * to it by action and loads the page with flags in the query string. registerAllHandler exposes a
 * file-time lookup and add, modify and remove surface handlers to the page. The surface handlers
 * parse JSON into the nested param classes and keep surfaceMap, keyed by identity, in step with
 * the layout's children. The bound interface is held in aidlInterface only between connect and
 * disconnect, and the binding is released in onDestroy.
 */
package com.galbero.spectrum

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.TimeUtils
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.galbero.core.BaseActivity
import com.galbero.core.BaseSurfaceView

class MainActivity : BaseActivity() {

    private var mainLayout: RelativeLayout? = null
    private var ipLabel: TextView? = null

    /**
     * Counts taps on the logo; because the check runs after the increment, the sixth tap and every
     * later one show the IP label.
     */
    var splashCounter: Int = 0

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect, so it is null before
     * connection and after loss.
     */
    var aidlInterface: ISurfaceAidlInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContentView(R.layout.activity_main)

        // Pads the root by the system bar insets, since edge-to-edge drawing otherwise places
        // content under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        mainLayout = findViewById(R.id.main)

        webView = findViewById(R.id.webView)

        splashView = findViewById(R.id.splash_view)
        findViewById<ImageView?>(R.id.iv_logo)?.run {
            setOnClickListener {
                splashCounter++
                if (splashCounter > 5) {
                    ipLabel?.visibility = View.VISIBLE
                }
            }
        }
        findViewById<TextView?>(R.id.lbl_ip)?.run {
            ipLabel = this
            text = this@MainActivity.getNetworkAddress()

            setOnClickListener {
                // The address is read once at creation and again on each tap of the label.
                text = this@MainActivity.getNetworkAddress()
            }
        }

        blockBackPress()

        initWebServer(WEB_SERVER_PORT)

        startService(PACKAGE_NAME_SERVICE, CLASS_NAME_SERVICE)

        bindWatchDog()

        val intent = Intent().also {
            it.action = "com.galbero.action.MODIFY_SURFACE"
            it.setPackage(PACKAGE_NAME_SERVICE)
        }

        // BIND_AUTO_CREATE creates the service if needed and keeps it alive while this binding
        // exists.
        bindService(
            intent,
            mServiceConn,
            BIND_AUTO_CREATE
        )

        webView?.also { wv ->
            initWebView(
                wv,
                "http://localhost:${WEB_SERVER_PORT}/html/index.html?draw-native=${PIC_DRAW_NATIVE}&restore-method=${RESTORE_METHOD}&inject-range=${INJECT_RANGE}"
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the bindService call in onCreate and must use the same mServiceConn object.
        unbindService(mServiceConn)
    }

    private val mServiceConn = object : ServiceConnection {
        override fun onServiceConnected(
            name: ComponentName,
            service: IBinder
        ) {
            Log.d(
                "mScopeConn",
                "onServiceConnected, name: $name, service: $service"
            )

            aidlInterface = ISurfaceAidlInterface.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.d("mScopeConn", "onServiceDisconnected, name: $name")
            aidlInterface = null
        }
    }

    override fun registerAllHandler(wv: BridgeWebView) {
        // The base registration runs first, then four more handlers are added by name.
        super.registerAllHandler(wv)

        wv.registerHandler("getRegInfo", getRegInfo)
        wv.registerHandler("addSurface", addSurfaceHandler)
        wv.registerHandler("modifySurface", modifySurfaceHandler)
        wv.registerHandler("removeSurface", removeSurfaceHandler)
    }

    /**
     * Takes comma-separated paths and answers their modification times, comma-separated in the
     * same order. A missing file yields an empty field, so "a,b" with only b present answers ","
     * followed by b's time. Null data sends no callback at all.
     */
    private val getRegInfo = BridgeHandler { data, function ->
        data?.run {
            split(',').map { path ->
                FileUtils.getFileByPath(path)?.run {
                    if (!exists()) {
                        ""
                    } else {
                        TimeUtils.millis2String(lastModified(), "yy-MM-dd HH:mm:ss")
                    }
                } ?: ""
            }.joinToString(",").run {
                function?.onCallBack(this)
            }
        }
    }

    // identity -> surface
    val surfaceMap = HashMap<String, BaseSurfaceView>()

    private val addSurfaceHandler = BridgeHandler { data, function ->
        data?.let {
            // If parsing yields null, the !! throws before the callback is sent.
            val param = GsonUtils.fromJson(it, AddSurfaceParam::class.java)!!
            addSurface(param)
        }

        // Answers "true" even when data is null and nothing was added.
        function?.onCallBack("true")
    }

    private val modifySurfaceHandler = BridgeHandler { data, function ->
        data?.let {
            val param = GsonUtils.fromJson(it, ModifySurfaceParam::class.java)!!
            modifySurface(param)
        }

        // Answers "true" whether or not the identity was known.
        function?.onCallBack("true")
    }

    private val removeSurfaceHandler = BridgeHandler { data, function ->
        data?.let {
            val param = GsonUtils.fromJson(it, RemoveSurfaceParam::class.java)!!
            removeSurface(param)
        }

        // Answers "true" whether or not anything was removed.
        function?.onCallBack("true")
    }

    private fun addSurface(param: AddSurfaceParam) {
        // A repeated add only moves and resizes; the existing view keeps its type, measType and
        // serviceId.
        if (surfaceMap.containsKey(param.identity)) {
            modifySurface(
                ModifySurfaceParam(
                    param.identity,
                    param.width,
                    param.height,
                    param.left,
                    param.top
                )
            )

            return
        }

        BaseSurfaceView(this).apply {
            winType = param.type
            measType = param.measType
            serviceId = param.serviceId
        }.let {
            // Float sizes are truncated by toInt, so a width of 120.9 becomes 120 pixels. When
            // mainLayout is null, the view is neither stored in surfaceMap nor added.
            RelativeLayout.LayoutParams(
                param.width.toInt(),
                param.height.toInt()
            ).apply {
                // Only left and top margins place the view from the parent's top-left; right and
                // bottom stay 0.
                setMargins(param.left.toInt(), param.top.toInt(), 0, 0)
                alignWithParent = true
            }.let { layoutParams ->
                mainLayout?.run {
                    // The map entry is written at once, so a modify or remove within the delay
                    // finds it; the view is added with its latest layout unless it was removed.
                    it.layoutParams = layoutParams
                    surfaceMap.put(param.identity, it)
                    ThreadUtils.runOnUiThreadDelayed(Runnable {
                        // Index 0 puts the surface first in drawing order, below the layout's
                        // other children.
                        if (surfaceMap[param.identity] === it) addView(
                            it,
                            0
                        )
                    }, 50)
                }
            }
        }
    }

    private fun modifySurface(param: ModifySurfaceParam) {
        // Unknown identities are ignored; assigning new layout params makes the view lay out again
        // at the new size and place.
        surfaceMap[param.identity]?.let { surfaceView ->
            RelativeLayout.LayoutParams(
                param.width.toInt(),
                param.height.toInt()
            ).apply {
                setMargins(param.left.toInt(), param.top.toInt(), 0, 0)
                alignWithParent = true
            }.also { layoutParams ->
                surfaceView.layoutParams = layoutParams
            }
        }
    }

    private fun removeSurface(param: RemoveSurfaceParam) {
        // If the delayed add has not run yet, removeView finds nothing, and dropping the map entry
        // makes that pending add skip the view.
        surfaceMap[param.identity]?.let { surfaceView ->
            mainLayout?.removeView(surfaceView)

            surfaceMap.remove(param.identity)
        }
    }

    /**
     * Gson fills these from the page's JSON; type becomes winType on the new view.
     */
    class AddSurfaceParam(
        val identity: String,
        val width: Float,
        val height: Float,
        val left: Float,
        val top: Float,
        val type: Int,
        val measType: Int = 0,
        val serviceId: Int = 0
    )

    /**
     * Carries only geometry, so a modify cannot change a surface's type.
     */
    class ModifySurfaceParam(
        val identity: String,
        val width: Float,
        val height: Float,
        val left: Float,
        val top: Float
    )

    class RemoveSurfaceParam(
        val identity: String
    )

    companion object {
        /**
         * These flags and RESTORE_METHOD reach the page only as query parameters of the start URL.
         */
        private const val INJECT_RANGE = true

        private const val PIC_DRAW_NATIVE = true

        private const val WEB_SERVER_PORT = 9897

        private const val RESTORE_METHOD = "recall"

        private const val PACKAGE_NAME_SERVICE = "com.galbero.spectrum.service"
        /**
         * Resolves to com.galbero.spectrum.service.SpectrumService, the class started in onCreate.
         */
        private const val CLASS_NAME_SERVICE = "$PACKAGE_NAME_SERVICE.SpectrumService"

    }
}
