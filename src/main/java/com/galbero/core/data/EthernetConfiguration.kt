/*
 * Holds an Ethernet setup: address mode flags, static addressing values, host name, mDNS.
 */
package com.galbero.core.data

class EthernetConfiguration(
    val isDhcp: Boolean,
    val isAuto: Boolean,
    val isStatic: Boolean,
    var ipAddress: String,
    val hostName: String,
    var mask: String,
    var gateway: String,
    var dns: String,
    val mdns: Boolean
)
