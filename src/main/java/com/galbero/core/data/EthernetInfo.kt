/*
 * Holds reported Ethernet addressing, state code, visa and MAC values.
 */
package com.galbero.core.data

class EthernetInfo(
    var ipAddr: String,
    var subMask: String,
    var gateway: String,
    var dns: String,
    var state: Int,
    var visa: String,
    var mac: String
)
