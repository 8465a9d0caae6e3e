/*
 * Previews the Camera given to setCamera and passes every frame to a HeartReader built around the
 * constructor's callback. startPreviewCamera must come after setCamera. It caches the preview
 * size, registers this view for frames, attaches the surface and starts the preview.
 */
package com.garsavio.cardioface.camera.views;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garsavio.cardioface.sensor.SensorCallback;
import com.garsavio.cardioface.sensor.reader.HeartReader;

import java.io.IOException;

/**
 * Shows the open camera's preview and hands each frame, with the preview's size, to a HeartReader
 * that reports to the callback.
 */
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final HeartReader mReader;
    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public PreviewView(Context context, SensorCallback callback) {
        super(context);
        mReader = new HeartReader(callback);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    public void startPreviewCamera() {
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        // Without buffers, the camera allocates a new array for each frame, and nothing has to be
        // handed back.
        mCamera.setPreviewCallback(this);
        // Attaches a surface that was created before setCamera, when its callback found no camera.
        surfaceCreated(getHolder());
        mCamera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Uses the size cached in startPreviewCamera, which must match the current preview size.
        mReader.pushData(data, mPreviewWidth, mPreviewHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
