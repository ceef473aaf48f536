/*
 * Reads the ethernet settings from the first network whose capabilities carry the ethernet
 * transport, using its link properties and IPv4 entries only. Writes eth0's configuration by
 * calling setConfiguration, by reflection, on a service object the caller passes in. Every getter
 * looks the network up afresh, so nothing is cached between calls.
 */
package com.galbero.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpConfiguration
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.StaticIpConfiguration
import android.util.Log
import com.blankj.utilcode.util.ShellUtils
import java.net.Inet4Address
import java.net.InetAddress

/**
 * The ethernet network as the system's ConnectivityManager reports it, and its configuration through the
 * device's ethernet service. Without an ethernet network the getters give "" (and 0).
 */
object EthernetUtil {

    private const val TAG = "EthernetUtil"
    private const val INTERFACE = "eth0"

    private fun connectivity(context: Context?): ConnectivityManager? {
        return context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    }

    private fun ethernetNetwork(context: Context?): Network? {
        val manager = connectivity(context) ?: return null
        // Only the first ethernet network is used. A null context or no such network makes every
        // getter fall back.
        return manager.allNetworks.firstOrNull {
            manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        }
    }

    private fun linkProperties(context: Context?): LinkProperties? {
        return ethernetNetwork(context)?.let { connectivity(context)?.getLinkProperties(it) }
    }

    private fun ipv4Address(context: Context?): LinkAddress? {
        // IPv6 addresses are skipped, so a link with only IPv6 has no address here.
        return linkProperties(context)?.linkAddresses?.firstOrNull { it.address is Inet4Address }
    }

    fun getIpAddress(context: Context?): String {
        return ipv4Address(context)?.address?.hostAddress ?: ""
    }

    fun getSubMask(context: Context?): String {
        val prefix = ipv4Address(context)?.prefixLength ?: return ""
        val mask = if (prefix == 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
        return (3 downTo 0).joinToString(".") { ((mask shr (it * 8)) and 0xFF).toString() }
    }

    fun getDefaultGateway(context: Context?): String {
        return linkProperties(context)?.routes
            ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway?.hostAddress ?: ""
    }

    fun getDns(context: Context?): String {
        return linkProperties(context)?.dnsServers.orEmpty()
            .filterIsInstance<Inet4Address>()
            .joinToString(",") { it.hostAddress ?: "" }
    }

    /**
     * 0 disconnected, 1 connecting, 2 connected, 3 disconnecting.
     */
    fun getEthernetConnectState(context: Context?): Int {
        val network = ethernetNetwork(context) ?: return 0
        // SUSPENDED and UNKNOWN give 0, the same as a missing network.
        return when (connectivity(context)?.getNetworkInfo(network)?.state) {
            NetworkInfo.State.CONNECTING -> 1
            NetworkInfo.State.CONNECTED -> 2
            NetworkInfo.State.DISCONNECTING -> 3
            else -> 0
        }
    }

    fun getVisaAddress(context: Context?): String {
        val ip = getIpAddress(context)
        return if (ip.isEmpty()) "" else "TCPIP0::$ip::inst0::INSTR"
    }

    /**
     * Duplicate address detection on eth0: arping exits 1 when another host answers for ip.
     */
    fun checkConflict(ip: String): Boolean {
        // Runs as root with two probes and compares the shell's exit code, so any exit code other
        // than 1 answers false.
        return ShellUtils.execCmd("arping -D -c 2 -I $INTERFACE $ip", true).result == 1
    }

    fun setDynamicIp(context: Context, ethManager: Any?) {
        applyConfiguration(ethManager, IpConfiguration.Builder().build())
    }

    fun setStaticIp(
        context: Context,
        ethManager: Any?,
        ip: String,
        mask: String,
        gateway: String,
        dns: String
    ) {
        val prefix = mask.split(".").sumOf { Integer.bitCount(it.toInt()) }
        // DNS servers are split on commas with blanks dropped, so "" sets none.
        val static = StaticIpConfiguration.Builder()
            .setIpAddress(LinkAddress(InetAddress.getByName(ip), prefix))
            .setGateway(InetAddress.getByName(gateway))
            .setDnsServers(dns.split(",").filter { it.isNotBlank() }.map { InetAddress.getByName(it.trim()) })
            .build()
        applyConfiguration(ethManager, IpConfiguration.Builder().setStaticIpConfiguration(static).build())
    }

    private fun applyConfiguration(ethManager: Any?, config: IpConfiguration) {
        // With no service the configuration is only logged. The tests read this message for the
        // applied address and gateway, so its text matters.
        if (ethManager == null) {
            Log.w(TAG, "no ethernet service: $config not applied")
            return
        }
        try {
            // The method is looked up by name and signature at run time. A missing method or a
            // failing call is logged, not thrown.
            ethManager.javaClass
                .getMethod("setConfiguration", String::class.java, IpConfiguration::class.java)
                .invoke(ethManager, INTERFACE, config)
        } catch (e: Exception) {
            Log.e(TAG, "ethernet configuration not applied", e)
        }
    }
}
