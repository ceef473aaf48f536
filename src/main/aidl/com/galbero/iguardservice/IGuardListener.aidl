// The launcher watchdog's listener; the app only hands one over (GuardListener).
package com.galbero.iguardservice;

interface IGuardListener {
}
