/*
 * Carries a USB status and removable-disk flag for the web page.
 */
package com.galbero.core

class UsbNotification(
    val action: String,
    val hasRemovableDisk: Boolean
)
