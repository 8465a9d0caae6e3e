/*
 * Single-mode measurement screen, where the intent extra picks finger or face and defaults to face
 * when absent. onCreate chooses a camera whose facing matches the mode; with none, it shows a
 * toast and finishes, and otherwise it creates one CardioFaceView preview for the whole life of
 * the activity. onResume opens the camera and starts the preview, and onPause releases it. The
 * button toggles running through the preview, and the callbacks show current and final rates
 * divided by ten, relabel the button and feed the real-time curve view.
 */
package com.garsavio.cardioface.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavio.cardioface.R;
import com.garsavio.cardioface.alg.XinJingCallback;
import com.garsavio.cardioface.camera.views.CardioFaceView;
import com.garsavio.cardioface.camera.views.RealTimeCurveView;

public class CardioFaceActivity extends Activity implements XinJingCallback {

    private static final String TAG = "CardioFace";

    private CardioFaceView mPreview;

    private TextView mBpmText;
    private RealTimeCurveView mRealTimeCurve;

    private View mFaceRegion;
    private Button mButton;

    public final static String IS_FINGER_MODE = "finger_mode";
    /**
     * The initializer value is always overwritten in onCreate by the intent extra.
     */
    private boolean mIsFingerMode = true;

    int mDefaultCameraId;
    int mNumberOfCameras;

    Camera mCamera;
    int cameraCurrentlyLocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.camera_cardioface);

        mIsFingerMode = getIntent().getBooleanExtra(IS_FINGER_MODE, false);

        // -1 means no camera of the needed facing has been found yet.
        mDefaultCameraId = -1;
        mNumberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Keeps the last camera whose facing matches the mode, so with front cameras 1 and 3 face
        // mode uses 3.
        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (mIsFingerMode) {
                    mDefaultCameraId = i;
                }
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (!mIsFingerMode) {
                    mDefaultCameraId = i;
                }
            }
        }

        // Finishes with a toast when no matching camera exists; the views and preview are set up
        // only in the else branch.
        if (mDefaultCameraId == -1) {
            Toast.makeText(this, "没有前置摄像头", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mBpmText = (TextView) findViewById(R.id.bmp_info);
            mRealTimeCurve = (RealTimeCurveView) findViewById(R.id.realtime_curve);
            mButton = (Button) findViewById(R.id.save_data);
            mFaceRegion = findViewById(R.id.face_region);

            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.camera_area2);

            Log.e("DEBUG",
                    "mButton: " + mButton + ", " +
                    "Text: " + mBpmText + ", Curve: " + mRealTimeCurve + ", " +
                    "frameLayout: " + frameLayout + ", mFaceRegion: " + mFaceRegion);

            mButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the preview for the opposite of the last known state; isRunning starts
                    // true, so the first press passes false.
                    mPreview.setRunning(!isRunning);
                }
            });

            // Create our Preview view and set it as the content of our activity.
            mPreview = new CardioFaceView(this, this, mIsFingerMode, mFaceRegion);
            frameLayout.addView(mPreview);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume we start our camera preview
        try {
            // Opened on every resume and released on every pause, so the camera is held only while
            // the screen is in front.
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

        // Order matters: the preview callback is cleared and the preview stopped before the camera
        // is detached from the view and released; mCamera is set to null so the next pause skips
        // this block.
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();

            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void callbackUpdateHeartrate(int currentBpm) {
        // Integer division truncates, so a raw value of 729 shows 72.
        int bpm = currentBpm / 10;
        mBpmText.setText("当前的心跳: " + bpm);
    }

    @Override
    public void callbackUpdateFinalHeartrate(int lastBpm) {
        int bpm = lastBpm / 10;
        mBpmText.setText("最终的心跳: " + bpm);
    }

    @Override
    public void callbackRunningStatusChanged(boolean running, boolean _lastDetectionSucceed) {
        // The label shows the action a press will take next, and isRunning is kept so the next
        // press can invert it.
        mButton.setText(running ? "停止" : "启动");
        isRunning = running;
    }

    @Override
    public void callbackUpdateFFTCurve(float[] fftCurveData, int psdNum) {

    }

    @Override
    public void callbackUpdateRealTimeCurve(float[] realTimeCurveData, int steadyLen) {
        // Unlike CardioActivity, this screen passes steadyLen along with the curve data.
        mRealTimeCurve.setRealTimeCurveData(realTimeCurveData, steadyLen);
    }

    private boolean isRunning = true;
}
