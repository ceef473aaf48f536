// Stand-in for the launcher's watchdog (another app, com.galbero.launcher): keeps the listener, the lock and
// the package name, counts heartbeats, and is bound through Robolectric for the intent BaseActivity binds.
package com.galbero.launcher;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.galbero.iguardservice.IGuardListener;
import com.galbero.iguardservice.IGuardService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Records what the app sets and counts heartbeats; locked starts true. bind registers a new
 * instance with Robolectric, so bindService for the watchdog action returns it.
 */
public class WatchdogStandIn extends IGuardService.Stub {
    public static final String PACKAGE = "com.galbero.launcher";

    public volatile IGuardListener listener;
    public volatile boolean locked = true;
    public volatile String packageName;
    public volatile int heartbeats;

    /** Makes bindService deliver a new stand-in for the watchdog's intent. */
    public static WatchdogStandIn bind(Application application) {
        WatchdogStandIn watchdog = new WatchdogStandIn();
        Intent intent = new Intent("com.galbero.watchdog.Watchdog").setPackage(PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PACKAGE, PACKAGE + ".Watchdog"), watchdog);
        return watchdog;
    }

    @Override
    public void setListener(IGuardListener listener) {
        this.listener = listener;
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void heartbeat() {
        heartbeats++;
    }
}
