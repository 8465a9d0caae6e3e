package com.garsavio.cardioface.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavio.cardioface.R;
import com.garsavio.cardioface.camera.views.PreviewView;
import com.garsavio.cardioface.sensor.HeartRateDataAggregator;
import com.garsavio.cardioface.sensor.SensorCallback;

/**
 * Back-camera measurement screen that averages sensor readings through HeartRateDataAggregator.
 */
public class CardioGraphActivity extends Activity implements SensorCallback {

    private static final String TAG = "CardioFace";

    private PreviewView mPreview;
    private TextView mBpmText;
    private HeartRateDataAggregator mAggregator;

    int mDefaultCameraId;
    int mNumberOfCameras;

    Camera mCamera;
    int cameraCurrentlyLocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("CardioGraph");

        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera_preview);

        // Find the total number of cameras available
        mNumberOfCameras = Camera.getNumberOfCameras();

        // Find the ID of the default camera
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // If there is no back camera, mDefaultCameraId keeps its default of 0.
        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mDefaultCameraId = i;
            }
        }

        mAggregator = new HeartRateDataAggregator();

        mBpmText = (TextView) findViewById(R.id.bmp_info);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.camera_area1);

        // Create our Preview view and set it as the content of our activity.
        mPreview = new PreviewView(this, this);
        frameLayout.addView(mPreview);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume we start our camera preview
        try {
            mCamera = Camera.open(mDefaultCameraId);
        } catch (RuntimeException e) {
            // Another app holds the camera: nothing is previewed until the screen resumes again.
            Toast.makeText(this, "摄像头被占用，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        cameraCurrentlyLocked = mDefaultCameraId;
        mPreview.setCamera(mCamera);
        mPreview.startPreviewCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mCamera != null) {
            mCamera.stopPreview();

            mPreview.setCamera(null);

            // Important: Call release() to release the camera for use by other
            // applications. Applications should release the camera immediately
            // during onPause() and re-open() it during onResume()).
            mCamera.release();

            mCamera = null;

            // Averaging starts over after each pause, so readings from before the pause are not
            // mixed in.
            mAggregator.clearData();
        }
    }

    @Override
    public void onSensorHideMessage() {

    }

    @Override
    public void onSensorError(String message) {

    }

    @Override
    public void onSensorMessage(int message) {

    }

    @Override
    public void onSensorTick() {
        Log.e(TAG, "Tick: !!!!!!!!!!!!!!!!!!");

    }

    @Override
    public void onSensorUpdate(int bpm, int totalFrames, int peaks, float quality) {
        Log.e(TAG, String.format("bpm: %d, Total Frames: %d, TotalPeaks: %d, Accuracy: %.3f",
                bpm, totalFrames, peaks, quality));



        // Each reading is added with its quality value. Only a positive average is shown, so a
        // zero average leaves the last text in place.
        mAggregator.addValue(bpm, quality);

        int averageBPM = mAggregator.getAverageBPM();
        if (averageBPM > 0) {
            mBpmText.setText("当前的心跳: " + averageBPM);
        }
    }
}
