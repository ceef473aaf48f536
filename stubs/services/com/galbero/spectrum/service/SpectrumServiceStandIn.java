// Stand-in for the instrument's spectrum service (another app, com.galbero.spectrum.service): keeps the
// surfaces it is given, each under a new id, and is bound through Robolectric for the intent MainActivity binds.
package com.galbero.spectrum.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Surface;

import com.galbero.spectrum.ISurfaceAidlInterface;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Records each added surface under an id from a counter that starts at 1 and never reuses ids. The
 * app can replace or drop a surface, and calls on unknown ids change nothing. bind registers a new
 * instance with Robolectric for the service's action.
 */
public class SpectrumServiceStandIn extends ISurfaceAidlInterface.Stub {
    public static final String PACKAGE = "com.galbero.spectrum.service";

    public static class Entry {
        public Surface surface;
        public final int winType;
        public final int measType;
        public final int serviceId;

        Entry(Surface surface, int winType, int measType, int serviceId) {
            this.surface = surface;
            this.winType = winType;
            this.measType = measType;
            this.serviceId = serviceId;
        }
    }

    public final Map<Integer, Entry> surfaces = new LinkedHashMap<>();
    private int nextId = 1;

    /** Makes bindService deliver a new stand-in for the spectrum service's intent. */
    public static SpectrumServiceStandIn bind(Application application) {
        SpectrumServiceStandIn service = new SpectrumServiceStandIn();
        Intent intent = new Intent("com.galbero.action.MODIFY_SURFACE").setPackage(PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PACKAGE, PACKAGE + ".SpectrumService"), service);
        return service;
    }

    @Override
    public synchronized int addSurface(Surface surface, int winType, int measType, int serviceId) {
        int id = nextId++;
        surfaces.put(id, new Entry(surface, winType, measType, serviceId));
        return id;
    }

    @Override
    public synchronized void modifySurface(int surfaceId, Surface surface) {
        Entry entry = surfaces.get(surfaceId);
        if (entry != null) {
            entry.surface = surface;
        }
    }

    @Override
    public synchronized void removeSurface(int surfaceId) {
        surfaces.remove(surfaceId);
    }
}
