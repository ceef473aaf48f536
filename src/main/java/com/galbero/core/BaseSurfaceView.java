/*
 * Registers this view's texture as a drawing surface with a remote service over AIDL, and keeps
 * that registration in step with the texture's life. When the texture becomes available it wraps
 * the texture in a Surface and registers it with winType, measType and serviceId, keeping the
 * returned id. A resize sends a new wrapper under that id, and destruction removes the id, each
 * time releasing the wrapper no longer needed. Each callback calls the service only when the top
 * activity is MainActivity and its interface is non-null. The three type fields must be set before
 * the texture becomes available, because they are read only in addSurface.
 */
package com.galbero.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.blankj.utilcode.util.ActivityUtils;
import com.galbero.spectrum.ISurfaceAidlInterface;
import com.galbero.spectrum.MainActivity;

import timber.log.Timber;

public class BaseSurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Stays -1 until addSurface returns. If registration never happened, resize and destroy still
     * send -1 to the service.
     */
    private int surfaceID = -1;

    /** The wrapper last handed to the service, released when replaced or destroyed. */
    private Surface remoteSurface;

    private int winType = 0;
    private int measType = 0;
    private int serviceId = 0; //服务id

    public BaseSurfaceView(Context context) {
        super(context);
        init();
    }

    public BaseSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public int getWinType() {
        return winType;
    }

    public void setWinType(int winType) {
        this.winType = winType;
    }

    public int getMeasType() {
        return measType;
    }

    public void setMeasType(int measType) {
        this.measType = measType;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public int getSurfaceID() {
        return surfaceID;
    }

    private void init() {
        // Registering itself as listener is what drives the whole register, modify and remove
        // sequence below.
        setSurfaceTextureListener(this);
        setOpaque(true);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i("BaseSurfaceView", "onSurfaceTextureAvailable " + width + " " + height);
        Activity activity = ActivityUtils.getTopActivity();
        if (activity instanceof MainActivity) {
            ISurfaceAidlInterface iSurfaceAidlInterface = ((MainActivity) activity).getAidlInterface();
            if (iSurfaceAidlInterface != null) {
                try {
                    remoteSurface = new Surface(surface);
                    surfaceID = iSurfaceAidlInterface.addSurface(remoteSurface, winType, measType, serviceId);
                    Timber.d("onSurfaceTextureAvailable surfaceID:" + surfaceID + ", surface:" + surface);
                } catch (RemoteException e) {
                    // On failure the exception is only printed, and surfaceID keeps its previous
                    // value, -1 on a first attempt.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i("BaseSurfaceView", "onSurfaceTextureSizeChanged" + width + " " + height);
        Activity activity = ActivityUtils.getTopActivity();
        if (activity instanceof MainActivity) {
            ISurfaceAidlInterface iSurfaceAidlInterface = ((MainActivity) activity).getAidlInterface();
            if (iSurfaceAidlInterface != null) {
                try {
                    // A fresh wrapper is built for each resize rather than reusing remoteSurface.
                    Surface resizedSurface = new Surface(surface);
                    iSurfaceAidlInterface.modifySurface(surfaceID, resizedSurface);
                    // The old wrapper is released only after modifySurface returns, so it stays
                    // valid until the service has been handed its replacement.
                    releaseRemoteSurface();
                    remoteSurface = resizedSurface;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i("BaseSurfaceView", "onSurfaceTextureDestroyed");
        Activity activity = ActivityUtils.getTopActivity();
        if (activity instanceof MainActivity) {
            ISurfaceAidlInterface iSurfaceAidlInterface = ((MainActivity) activity).getAidlInterface();
            if (iSurfaceAidlInterface != null) {
                try {
                    // Sends whatever id addSurface stored, which is -1 if it never succeeded.
                    iSurfaceAidlInterface.removeSurface(surfaceID);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs even when the service could not be reached, so the local wrapper is freed in every
        // case.
        releaseRemoteSurface();
        // Returning true tells TextureView that the SurfaceTexture may be released now, so nothing
        // is drawn into it afterwards.
        return true;
    }

    private void releaseRemoteSurface() {
        if (remoteSurface != null) {
            remoteSurface.release();
            remoteSurface = null;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
