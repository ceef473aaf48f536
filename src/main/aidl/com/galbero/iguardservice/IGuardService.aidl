// The launcher's watchdog (BaseActivity).
package com.galbero.iguardservice;

import com.galbero.iguardservice.IGuardListener;

interface IGuardService {
    void setListener(IGuardListener listener);

    void setLocked(boolean locked);

    void setPackageName(String packageName);

    void heartbeat();
}
