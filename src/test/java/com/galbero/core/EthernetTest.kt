/*
 * Robolectric tests of the ethernet handlers. A shadow network with the ethernet transport feeds
 * EthernetUtil's getters, and static, DHCP and automatic configurations go through
 * applyEthernetConfig. Answers, toasts, log lines and pushed notifications are checked, along with
 * IOUtil's address check, status mapping and mDNS registration.
 */
package com.galbero.core

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galbero.spectrum.App
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import javax.jmdns.impl.JmDNSImpl

@RunWith(RobolectricTestRunner::class)
class EthernetTest {
    private val app = App()
    /**
     * This is the activity's own network address. Putting it on the ethernet link or in a static
     * config is answered with state 4.
     */
    private val own = app.activity.getNetworkAddress()

    @After
    fun close() = app.close()

    private fun ethernet(ip: String) {
        val manager = app.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = ShadowNetwork.newInstance(7)
        shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(manager).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        })
        shadowOf(manager).setLinkProperties(network, LinkProperties().apply {
            interfaceName = "eth0"
            addLinkAddress(LinkAddress("$ip/20"))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("198.51.100.1"), "eth0"))
            setDnsServers(listOf(InetAddress.getByName("198.51.100.2"), InetAddress.getByName("198.51.100.3")))
        })
    }

    /**
     * Tail of an answer whose status and addresses are all null.
     */
    private val NONE = ""","status":null,"ip":null,"mask":null,"gateway":null}"""
    /**
     * The expected MAC is read from the same sysfs file, so that file must exist where the tests
     * run.
     */
    private val mac = File("/sys/class/net/eth0/address").readText().trim()

    @Test
    fun ethernetInfoComesFromTheEthernetNetwork() {
        ethernet("198.51.100.7")
        assertEquals("""{"ipAddr":"198.51.100.7","subMask":"255.255.240.0","gateway":"198.51.100.1",""" +
            """"dns":"198.51.100.2,198.51.100.3","state":2,"visa":"TCPIP0::198.51.100.7::inst0::INSTR","mac":"$mac"}""",
            app.call("getEthernetInfo", null))
    }

    @Test
    fun addressInConflictGivesState4AndNetworkNoticeIsPushed() {
        ethernet(own)
        assertEquals(4, JSONObject(app.call("getEthernetInfo", null)).getInt("state"))
        // A connectivity broadcast makes the app push onNetNotification, starting with the current
        // address.
        app.application.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(app.until { app.pushes().any { it.startsWith("""callHandler onNetNotification {"ipAddr":"$own",""") } })
    }

    /**
     * A static config with no host name and mDNS off, plus the given fields.
     */
    private fun apply(config: String) = app.call("applyEthernetConfig",
        """{"isDhcp":false,"isAuto":false,"isStatic":true,"hostName":"","mdns":false,$config}""")

    @Test
    fun dhcpAndAutomaticLinkLocalConfigs() {
        assertEquals("""{"isSuccess":true$NONE""", app.call("applyEthernetConfig", """{"isDhcp":true}"""))
        assertEquals("""{"isSuccess":true,"status":null,"ip":"169.254.112.67","mask":"255.255.0.0","gateway":"169.254.1.1"}""",
            app.call("applyEthernetConfig", """{"isAuto":true,"dns":""}"""))
    }

    /**
     * Collects every TextView's text depth-first, because the toast is read through its view.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun staticConfigReportsEachFormatErrorAndAConflict() {
        val good = listOf("198.51.100.7", "255.255.255.0", "198.51.100.1", "198.51.100.2")
        val fields = listOf("ipAddress", "mask", "gateway", "dns")
        listOf("IP", "Mask", "Gateway", "DNS").forEachIndexed { i, name ->
            val values = good.toMutableList().also { it[i] = if (i == 3) "198.51.100.2,1.2.3" else "198.51.100" }
            assertEquals("""{"isSuccess":false$NONE""", apply(fields.zip(values).joinToString(",") { """"${it.first}":"${it.second}"""" }))
            // Lets 20 ms pass so the toast is shown before it is read.
            app.idle(20)
            assertEquals(listOf("$name Format Error."), texts(ShadowToast.getLatestToast().view!!))
        }
        // Well-formed fields that use the device's own address answer status 4.
        assertEquals("""{"isSuccess":false,"status":4,"ip":null,"mask":null,"gateway":null}""",
            apply(""""ipAddress":"$own","mask":"255.255.255.0","gateway":"198.51.100.1","dns":"198.51.100.2""""))
    }

    @Test
    fun staticConfigIsAppliedWithDnsFromTheAddress() {
        assertEquals("""{"isSuccess":true$NONE""",
            apply(""""ipAddress":"198.51.100.7","mask":"255.255.255.0","gateway":"198.51.100.1","dns":"""""))
        // The configuration shows up in EthernetUtil's warning log as address/prefix, with the
        // gateway followed by a space.
        val applied = ShadowLog.getLogsForTag("EthernetUtil").joinToString { it.msg }
        assertTrue(applied, applied.contains("198.51.100.7/24") && applied.contains("198.51.100.1 "))
    }

    @Test
    fun mdnsNameIsRegisteredAndDropped() {
        // jmDNS is private, so it is read by reflection. It is set while a name is registered and
        // null after mDNS is turned off.
        val field = IOUtil::class.java.getDeclaredField("jmDNS").apply { isAccessible = true }
        app.webView.callFromPage("updateMDNSState", """{"mdns":true,"ipAddress":"127.0.0.1","hostName":"spectrum"}""", null)
        assertTrue(app.until(10_000) { field.get(null) != null })
        // The host name gets ".local." appended.
        assertEquals("spectrum.local.", (field.get(null) as JmDNSImpl).hostName)
        app.webView.callFromPage("updateMDNSState", """{"mdns":false}""", null)
        assertTrue(app.until(10_000) { field.get(null) == null })
    }

    @Test
    fun ipCheckAndStatusMapping() {
        assertTrue(IOUtil.checkIP("0.0.0.0") && IOUtil.checkIP("255.255.255.255"))
        assertFalse(IOUtil.checkIP("256.1.1.1") || IOUtil.checkIP("1.1.1") || IOUtil.checkIP("a.1.1.1"))
        assertFalse(IOUtil.checkIP("1.1.1.1,2.2.2.2"))
        // allowMulti accepts a comma list only when every entry is valid.
        assertTrue(IOUtil.checkIP("1.1.1.1,2.2.2.2", allowMulti = true))
        assertFalse(IOUtil.checkIP("1.1.1.1,2.2.2", allowMulti = true))
        // Statuses 1 and 2 both map to 2, 0 and 3 map to 0, and 4 stays 4.
        assertEquals(listOf(0, 2, 2, 0, 4), listOf(0, 1, 2, 3, 4).map { IOUtil.getNetWorkStatus(it) })
    }
}
