/*
 * Holds the device's network helpers: a single mDNS responder that is replaced or torn down on
 * demand, a reader that gathers Ethernet details and then checks the address for conflicts, and an
 * applier that switches the interface to DHCP, an auto-picked link-local address or a validated
 * static address. Slow work runs on background threads, either as ThreadUtils tasks or on the IO
 * pool. Results come back through the two callback interfaces as EthernetInfo or
 * EthernetConfigResult. getNetWorkStatus and checkIP are shared pure helpers that fold state codes
 * and validate dotted IPv4 text.
 */
package com.galbero.core

import android.content.Context
import android.text.TextUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.galbero.core.data.EthernetConfiguration
import com.galbero.core.data.EthernetInfo
import com.galbero.util.EthernetUtil
import java.net.InetAddress
import javax.jmdns.impl.JmDNSImpl
import kotlin.concurrent.thread

class IOUtil {

    companion object {

        /**
         * Guards jmDNS so that one thread's teardown and the next responder's creation never
         * interleave.
         */
        private val lock = Any()

        /**
         * The one live responder, or null when none is registered or the last creation failed.
         */
        private var jmDNS: JmDNSImpl? = null

        /**
         * 注册 mdns
         */
        fun registerMDNS(ip: String, host: String) {
            // Runs on a fresh thread, so the caller returns at once while the responder's sockets
            // are opened or closed.
            thread {
                synchronized(lock) {
                    if (jmDNS != null) {
                        jmDNS?.unregisterAllServices()
                        jmDNS?.close()
                        jmDNS = null
                    }
                    if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(host) || ip == "0.0.0.0") {
                        return@thread
                    }
                    try {
                        // If the address cannot be resolved or the responder cannot start, the
                        // exception is printed and jmDNS stays null.
                        jmDNS = JmDNSImpl(InetAddress.getByName(ip), host)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * 注销 mdns
         */
        fun unregisterMDNS() {
            // Does the same teardown as the start of registerMDNS, under the same lock and on its
            // own thread.
            thread {
                synchronized(lock) {
                    jmDNS?.unregisterAllServices()
                    jmDNS?.close()
                    jmDNS = null
                }
            }
        }

        /**
         * 获取以太网信息
         */
        fun getEthernetInfo(context: Context?, callback: EthernetInfoCallBack) {
            // Fields start blank with state 0, so anything not read before an exception is
            // reported as empty.
            val ethernetInfo = EthernetInfo("", "", "", "", 0, "", "")
            try {
                // Each value prefers EthernetUtil's Ethernet reading. When that is empty it falls
                // back to NetworkUtils: the IPv4 address of any interface, or the Wi-Fi mask and
                // gateway.
                var ipAddress = EthernetUtil.getIpAddress(context)
                if (TextUtils.isEmpty(ipAddress)) {
                    ipAddress = NetworkUtils.getIPAddress(true)
                }
                // If both sources give null, !! throws and the catch stops the filling. Later
                // fields such as dns, mac and state then keep their blank defaults.
                ethernetInfo.ipAddr = ipAddress!!
                var subMask = EthernetUtil.getSubMask(context)
                if (TextUtils.isEmpty(subMask)) {
                    subMask = NetworkUtils.getNetMaskByWifi()
                }
                ethernetInfo.subMask = subMask!!
                var defaultGateway = EthernetUtil.getDefaultGateway(context)
                if (TextUtils.isEmpty(defaultGateway)) {
                    defaultGateway = NetworkUtils.getGatewayByWifi()
                }
                ethernetInfo.gateway = defaultGateway!!
                ethernetInfo.dns = EthernetUtil.getDns(context)!!
                ethernetInfo.visa = EthernetUtil.getVisaAddress(context)!!
                // The MAC is read straight from the eth0 sysfs file, with its newline removed.
                ethernetInfo.mac = FileIOUtils.readFile2String("/sys/class/net/eth0/address").replace("\n", "")
                ethernetInfo.state =
                    getNetWorkStatus(EthernetUtil.getEthernetConnectState(context))
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // An all-zero gateway or mask is shown as blank. This step runs even after a failure
            // above.
            if (ethernetInfo.gateway == "0.0.0.0") {
                ethernetInfo.gateway = ""
            }
            if (ethernetInfo.subMask == "0.0.0.0") {
                ethernetInfo.subMask = ""
            }
            // The conflict check runs on a single background thread, and onSuccess then calls back
            // on the main thread, so callers never get the result synchronously.
            ThreadUtils.executeBySingle(object : ThreadUtils.SimpleTask<Boolean>() {

                override fun doInBackground(): Boolean {
                    return try {
                        // An empty address skips the probe and counts as no conflict. Any error
                        // also counts as no conflict.
                        !TextUtils.isEmpty(ethernetInfo.ipAddr) && EthernetUtil.checkConflict(
                            ethernetInfo.ipAddr
                        )
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        false
                    }
                }

                override fun onSuccess(resultValue: Boolean) {
                    // A conflict replaces the read state with code 4, which getNetWorkStatus
                    // passes through unchanged.
                    if (resultValue) {
                        ethernetInfo.state =
                            getNetWorkStatus(4)
                    }
                    callback.onCallBack(ethernetInfo)
                }
            })
        }

        /**
         * Applies config by mode, checked in the order DHCP, auto, static. When none of these is
         * set, the callback is never called. Auto mode writes the chosen address, mask and gateway
         * back into config, and static mode may fill in config.dns.
         */
        fun applyEthernetConfig(
            context: Context,
            config: EthernetConfiguration,
            callback: EthernetConfigCallBack
        ) {
            // The ethernet system service is looked up by name and passed untyped to EthernetUtil,
            // which performs the switch.
            val ethManager = context.getSystemService("ethernet")
            if (config.isDhcp) {
                ThreadUtils.executeBySingle(object : ThreadUtils.SimpleTask<Boolean>() {

                    override fun doInBackground(): Boolean {
                        EthernetUtil.setDynamicIp(context, ethManager)
                        // Reports success whenever setDynamicIp returns, so the DHCP result
                        // carries no address details.
                        return true
                    }

                    override fun onSuccess(resultValue: Boolean?) {
                        callback.onCallBack(
                            EthernetConfigResult(
                                isSuccess = true,
                                status = null,
                                ip = null,
                                mask = null,
                                gateway = null
                            )
                        )
                    }
                })
                return
            }
            if (config.isAuto) {
                ThreadUtils.executeBySingle(object : ThreadUtils.SimpleTask<Boolean>() {
                    override fun doInBackground(): Boolean {
                        for (i in 112 until 255) {
                            for (j in 67 until 256) {
                                val newIP = "169.254.$i.$j"
                                if (!EthernetUtil.checkConflict(newIP)) {
                                    // The picked values are written into config before they are
                                    // applied, so onSuccess can report them.
                                    config.ipAddress = newIP
                                    config.mask = "255.255.0.0"
                                    config.gateway = "169.254.1.1"
                                    EthernetUtil.setStaticIp(
                                        context,
                                        ethManager,
                                        config.ipAddress,
                                        config.mask,
                                        config.gateway,
                                        config.dns
                                    )
                                    return true
                                }
                            }
                        }
                        // Every candidate was in conflict, and onSuccess reports this as a failure
                        // with status 4.
                        return false
                    }

                    override fun onSuccess(resultValue: Boolean?) {
                        // A null result produces no callback.
                        resultValue?.let {
                            if (it) {
                                callback.onCallBack(
                                    EthernetConfigResult(
                                        isSuccess = true,
                                        status = null,
                                        ip = config.ipAddress,
                                        mask = config.mask,
                                        gateway = config.gateway
                                    )
                                )
                            } else {
                                callback.onCallBack(
                                    EthernetConfigResult(
                                        isSuccess = false,
                                        status = 4,
                                        ip = null,
                                        mask = null,
                                        gateway = null
                                    )
                                )
                            }
                        }
                    }
                })
            } else if (config.isStatic) {
                // IP, mask and gateway are checked in that order, and only the first bad one is
                // reported. The callback gets a failure with null status on the caller's thread,
                // then the toast shows, and nothing is applied.
                if (StringUtils.isEmpty(config.ipAddress) || !checkIP(
                        config.ipAddress
                    )
                ) {
                    callback.onCallBack(
                        EthernetConfigResult(
                            isSuccess = false,
                            status = null,
                            ip = null,
                            mask = null,
                            gateway = null
                        )
                    )
                    ToastUtils.showShort("IP Format Error.")
                    return
                }
                if (StringUtils.isEmpty(config.mask) || !checkIP(config.mask)) {
                    callback.onCallBack(
                        EthernetConfigResult(
                            isSuccess = false,
                            status = null,
                            ip = null,
                            mask = null,
                            gateway = null
                        )
                    )
                    ToastUtils.showShort("Mask Format Error.")
                    return
                }
                if (StringUtils.isEmpty(config.gateway) || !checkIP(config.gateway)) {
                    callback.onCallBack(
                        EthernetConfigResult(
                            isSuccess = false,
                            status = null,
                            ip = null,
                            mask = null,
                            gateway = null
                        )
                    )
                    ToastUtils.showShort("Gateway Format Error.")
                    return
                }
                // DNS默认由 ip 的前三段设置为 x.x.x.1
                if (StringUtils.isEmpty(config.dns)) {
                    config.dns = config.ipAddress.slice(
                        IntRange(
                            0,
                            config.ipAddress.lastIndexOf(".") - 1
                        )
                    ) + ".1"
                }
                // DNS may be a comma-separated list, and each entry is checked as its own address.
                if (StringUtils.isEmpty(config.dns) || !checkIP(
                        config.dns,
                        allowMulti = true
                    )
                ) {
                    callback.onCallBack(
                        EthernetConfigResult(
                            isSuccess = false,
                            status = null,
                            ip = null,
                            mask = null,
                            gateway = null
                        )
                    )
                    ToastUtils.showShort("DNS Format Error.")
                    return
                }
                // The conflict probe and the apply run on the IO pool. Both outcomes post their
                // callback back to the main thread.
                ThreadUtils.getIoPool().execute {
                    if (EthernetUtil.checkConflict(config.ipAddress)) {
                        ThreadUtils.runOnUiThread {
                            callback.onCallBack(
                                EthernetConfigResult(
                                    isSuccess = false,
                                    status = 4,
                                    ip = null,
                                    mask = null,
                                    gateway = null
                                )
                            )
                        }
                    } else {
                        EthernetUtil.setStaticIp(
                            context,
                            ethManager,
                            config.ipAddress,
                            config.mask,
                            config.gateway,
                            config.dns
                        )
                        // A static success returns null ip, mask and gateway; config itself holds
                        // the values that were applied.
                        ThreadUtils.runOnUiThread {
                            callback.onCallBack(
                                EthernetConfigResult(
                                    isSuccess = true,
                                    status = null,
                                    ip = null,
                                    mask = null,
                                    gateway = null
                                )
                            )
                        }
                    }
                }
            }
        }

        /**
         * Folds raw connection codes: 0 and 3 become 0, 1 and 2 become 2, and any other value,
         * such as the conflict code 4, is returned as is.
         */
        fun getNetWorkStatus(code: Int): Int {
            var netStatus = code
            when (code) {
                0, 3 -> {
                    netStatus = 0
                }
                1, 2 -> {
                    netStatus = 2
                }
                else -> {
                }
            }
            return netStatus
        }

        /**
         * Returns true only when every entry has exactly four dot-separated integers, each in
         * 0..255.
         */
        fun checkIP(input: String, allowMulti: Boolean = false): Boolean {
            return try {
                val ips = if (allowMulti) {
                    input.split(",")
                } else {
                    listOf(input)
                }
                for (i in ips) {
                    val ipFields = i.split(".")
                    if (ipFields.size != 4) {
                        return false
                    }
                    // A non-numeric or empty field throws NumberFormatException, which the catch
                    // turns into false.
                    val x = ipFields[0].toInt()
                    val y = ipFields[1].toInt()
                    val z = ipFields[2].toInt()
                    val w = ipFields[3].toInt()
                    if (x in 0..255 && y in 0..255 && z in 0..255 && w in 0..255) {
                        continue
                    } else {
                        return false
                    }
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

    }

    /**
     * Receives the gathered EthernetInfo on the main thread after the conflict check.
     */
    interface EthernetInfoCallBack {

        fun onCallBack(result: EthernetInfo)

    }

    /**
     * Receives the outcome of applyEthernetConfig. Depending on the path, it arrives on the main
     * thread or synchronously on the caller's thread.
     */
    interface EthernetConfigCallBack {

        fun onCallBack(result: EthernetConfigResult)

    }

    /**
     * Status is 4 only for an address conflict or an exhausted auto scan, and null otherwise. ip,
     * mask and gateway are filled only by a successful auto pick.
     */
    class EthernetConfigResult(
        val isSuccess: Boolean,
        val status: Int?,
        val ip: String?,
        val mask: String?,
        val gateway: String?
    )

}
