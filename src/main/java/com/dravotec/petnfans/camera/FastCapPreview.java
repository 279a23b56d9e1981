/*
 * Shows the live camera image on a SurfaceView for FastCapActivity and starts the camera preview
 * whenever the surface is created or resized. Each start binds the surface, registers the owner's
 * preview callback, starts the preview and then asks the camera for a preview size equal to the
 * screen's pixel size.
 */
package com.dravotec.petnfans.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravotec.petnfans.util.Logger;

/** A basic Camera preview class */
public class FastCapPreview extends SurfaceView implements SurfaceHolder.Callback {
    String logTag = "FastCapCameraPreview";
    private SurfaceHolder holder;
    private Camera camera;
    private Context context;
    private Camera.PreviewCallback previewCallback;
    /**
     * The camera stays owned by the caller; this view starts and stops its preview but never
     * releases it.
     */
    public FastCapPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback) {
        super(context);
        this.context=context;
        this.previewCallback=previewCallback;
        this.camera = camera;
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        this.holder = getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        // A resize is handled only while a surface exists; the running preview is stopped and then
        // started again on the current surface.
        if (this.holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            this.camera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        startPreview();
    }

    /**
     * Empty, because FastCapActivity.onPause stops and releases the camera.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    }


    private void startPreview(){
        try {
            this.camera.setPreviewDisplay(this.holder);
            this.camera.setPreviewCallback(this.previewCallback);
            this.camera.startPreview();

            Camera.Parameters param;
            param = this.camera.getParameters();
            // Requires that the view was built with an Activity context, since the display metrics
            // come from its window manager.
            Activity activity = (Activity)this.context;
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            int dw = outMetrics.widthPixels;
            int dh = outMetrics.heightPixels;
            param.setPreviewSize(dw, dh);
            this.camera.setParameters(param);

        } catch (Exception e){
            Logger.error(this.logTag, "Error starting camera preview: " + e.getMessage());
        }
    }

}
