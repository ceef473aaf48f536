/*
 * Payload serialized to JSON for the page's onRmtNotification handler.
 */
package com.galbero.core

class RmtNotification(
    // true 正在被控制，false 已退出被控制
    val enable: Boolean
)
