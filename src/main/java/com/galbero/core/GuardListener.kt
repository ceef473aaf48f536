package com.galbero.core

import com.galbero.iguardservice.IGuardListener

/**
 * Handed to the launcher's watchdog (BaseActivity.bindWatchDog); the watchdog calls nothing on it.
 */
class GuardListener : IGuardListener.Stub()
