/*
 * Turns the Camera given to setCamera into an on-screen preview that feeds the XinjingLib engine.
 * Calls must come in this order: setCamera, optionally setEnableTorch, then startPreviewCamera.
 * startPreviewCamera configures the engine from the camera's parameters, queues two frame buffers
 * and starts the preview. From then on, onPreviewFrame gives each frame to the engine and queues
 * its buffer again. Engine results reach the XinJingCallback given to the constructor.
 */
package com.garsavio.cardioface.camera.views;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.garsavio.cardioface.XinjingLib;
import com.garsavio.cardioface.alg.XinJingCallback;

import java.io.IOException;

/**
 * Shows the open camera's preview and hands each frame to the native engine, whose results go to
 * the callback. Finger mode is the back camera, face mode the front one.
 */
public class CardioFaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final XinjingLib mXinjing = new XinjingLib();
    private final boolean mIsFingerMode;
    private Camera mCamera;
    private boolean mEnableTorch;

    public CardioFaceView(Context context, XinJingCallback callback, boolean isFingerMode, View faceRegion) {
        super(context);
        mXinjing.setUpdateListener(callback);
        mIsFingerMode = isFingerMode;
        // INVISIBLE keeps the region's layout space, so the screen layout is the same in both
        // modes.
        faceRegion.setVisibility(isFingerMode ? View.INVISIBLE : View.VISIBLE);
        getHolder().addCallback(this);
    }

    public void setEnableTorch(boolean enableTorch) {
        mEnableTorch = enableTorch;
    }

    /**
     * Passes straight on to the engine, with or without a camera.
     */
    public void setRunning(boolean running) {
        mXinjing.setIsRunning(running ? 1 : 0);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    /**
     * Tells the engine the preview's size, its 8-bit luma channel, the facing, the frame rate and
     * the mode, which starts a measurement, then starts the preview with two frame buffers.
     */
    public void startPreviewCamera() {
        Camera.Parameters params = mCamera.getParameters();
        // The torch is only set here, so a later setEnableTorch call has no effect until the
        // preview is started again.
        if (mIsFingerMode && mEnableTorch) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
        }
        Camera.Size size = params.getPreviewSize();
        int facing = mIsFingerMode ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        mXinjing.handlerInitialize(size.width, size.height, 8, 1, facing);
        mXinjing.handlerUpdatePreviewFreq(params.getPreviewFrameRate());
        mXinjing.setIsFingerMode(mIsFingerMode ? 1 : 0);

        // For the default NV21 format at 640 by 480, this is 640 * 480 * 12 / 8 = 460800 bytes,
        // exactly one frame.
        int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
        // With two buffers, the camera can fill one while the engine reads the other. When neither
        // buffer is queued, the camera drops the frame.
        mCamera.addCallbackBuffer(new byte[bufferSize]);
        mCamera.addCallbackBuffer(new byte[bufferSize]);
        mCamera.setPreviewCallbackWithBuffer(this);
        // Attaches the holder now, because its surface may have been created before setCamera, and
        // that callback then found no camera.
        surfaceCreated(getHolder());
        mCamera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mXinjing.handleVideoFrame(data);
        // Puts the buffer back in the queue. Without this, the two buffers run out and no frames
        // arrive after the second one.
        camera.addCallbackBuffer(data);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no camera yet, nothing is attached. An IOException is only logged, and the preview
        // then has nowhere to draw.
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
