// The spectrum service's surface interface (MainActivity, BaseSurfaceView).
package com.galbero.spectrum;

import android.view.Surface;

interface ISurfaceAidlInterface {
    int addSurface(in Surface surface, int winType, int measType, int serviceId);

    void modifySurface(int surfaceId, in Surface surface);

    void removeSurface(int surfaceId);
}
