/*
 * Runs a timed heart-rate measurement with two modes: finger, which uses the back camera with the
 * torch on, and face, which uses the front camera. Start opens the camera tagged on the checked
 * radio button, adds a fresh CardioFaceView preview and starts a 15-second arc animation. Readings
 * come in through the XinJingCallback methods, curHr keeps the latest one, and if the arc ends
 * without being cancelled that reading is reported as final. The final report tears down the
 * camera and then either opens a result screen or shows an alert dialog when the rate is zero.
 * Back, pause, a mode switch and a failed camera open set cancelled and call stopCardio, so the
 * arc's end reports nothing.
 */
package com.garsavio.cardioface.camera;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavio.cardioface.AlertDialogFragment;
import com.garsavio.cardioface.R;
import com.garsavio.cardioface.alg.XinJingCallback;
import com.garsavio.cardioface.camera.views.ArcView;
import com.garsavio.cardioface.camera.views.CardioFaceView;
import com.garsavio.cardioface.camera.views.CardioView;
import com.garsavio.cardioface.camera.views.HeartWaveView;
import com.flurry.android.FlurryAgent;

public class CardioActivity extends FragmentActivity implements XinJingCallback {

    private static final String TAG = "CardioFace";

    private RadioGroup radioGroup;
    private CardioFaceView mPreview;

    private FrameLayout cameraLayout;
    private FrameLayout resultLayout;

    private TextView mBpmText;

    private View mFaceRegion;
    private Button mAgainBtn;

    private RadioButton fingerRadio, faceRadio;

    private HeartWaveView waveView;
    private CardioView cardioView;

    private ArcView mArcView;


    private View mHelpView;

    private TextView mModeTipsView;

    private View mGuideBgView,mGuideFingerView,mGuideFaceView;
    private ImageView mGuidePicView;
    private TextView mGuideTipsView;
    private Button mGuideBtn;

    public final static String IS_FINGER_MODE = "finger_mode";
    private boolean mIsFingerMode;

    /**
     * Preference keys recording whether each mode's first-time guide has already been shown.
     */
    private static final String KEY_FINGER_GUIDE = "finger_guide", KEY_FACE_GUIDE = "face_guide";
    private SharedPreferences mPreference;
    /**
     * Looked up lazily on the first call and reused afterwards.
     */
    protected SharedPreferences getPreference() {
        if (mPreference == null) {
            mPreference = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return mPreference;
    }

    private int mNumberOfCameras;

    /**
     * A non-null camera means a run is in progress; startCardio, the mode switch and onBackPressed
     * all test it.
     */
    private Camera mCamera;
    private int cameraCurrentlyLocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cardio);

        // Hides all guide overlays and attaches their listeners before initFingerMode can show one
        // of them.
        initGuideViews();

        mModeTipsView = (TextView) findViewById(R.id.cardio_tv_mode_tips);

        mHelpView = findViewById(R.id.action_bar_button_navi);

        mBpmText = (TextView) findViewById(R.id.bmp_info);


        mFaceRegion = findViewById(R.id.face_region);
        mAgainBtn = (Button) findViewById(R.id.cardio_btn_again);

        cameraLayout = (FrameLayout) findViewById(R.id.camera_layout_area);

        radioGroup = (RadioGroup) findViewById(R.id.cardio_rg);
        fingerRadio = (RadioButton) findViewById(R.id.cardio_rb_finger);
        faceRadio = (RadioButton) findViewById(R.id.cardio_rb_face);
        waveView = (HeartWaveView) findViewById(R.id.cardio_wave);
        cardioView = (CardioView) findViewById(R.id.cardio_wave2);
        mArcView = (ArcView) findViewById(R.id.arc_view);

        // The title works as a back button; going through onBackPressed lets it also close a guide
        // or cancel a run.
        findViewById(R.id.action_bar_textview_title).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Default finger mode.
        initFingerMode(true);

        // Resets the overlays, then shows the guide for the checked mode; any state other than
        // face checked, including none checked, shows the finger guide.
        mHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initGuideViews();
                if (radioGroup.getCheckedRadioButtonId() == R.id.cardio_rb_face) {
                    showFaceGuide();
                } else {
                    showFingerGuide();
                }
            }
        });

        // Brings back the start button; the last result stays on screen until a new run resets it.
        mAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startView.setVisibility(View.VISIBLE);
                mAgainBtn.setVisibility(View.INVISIBLE);
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.cardio_rb_finger) {
                    initFingerMode(true);
                    mModeTipsView.setText(R.string.cardio_finger_tips);
                } else if (checkedId == R.id.cardio_rb_face) {
                    initFingerMode(false);
                    mModeTipsView.setText(R.string.cardio_face_tips);
                }

                // Restarts only while a camera is open, so a mode switch during a run reopens the
                // camera for the new mode, cancelling the running arc as back does. When idle, the
                // next start uses it.
                if (mCamera != null) {
                    cancelled = true;
                    stopCardio();
                    mArcView.stopAnimation();
                    startCardio();
                }
            }
        });

        // Children 0 and 2 are cast to radio buttons, so a layout with other views at those
        // positions throws ClassCastException; their click listeners do nothing, and mode changes
        // are handled by the group listener.
        RadioButton rb1 = (RadioButton) radioGroup.getChildAt(0);
        RadioButton rb2 = (RadioButton) radioGroup.getChildAt(2);
        rb1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        rb2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Assigned after the listeners that use it, which is fine because those listeners only run
        // on clicks after onCreate returns.
        startView = findViewById(R.id.cardio_btn_start);
        startView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden first, so a run that can't open the camera can show it again.
                startView.setVisibility(View.INVISIBLE);
                startCardio();
            }
        });
    }

    private View startView;

    /**
     * Looks the views up again and hides all six of them, so each call also acts as "close guide";
     * the guide button, back and help all dismiss an overlay this way.
     */
    private void initGuideViews() {
        mGuideBgView = findViewById(R.id.cardio_view_guide_bg);
        mGuideFingerView = findViewById(R.id.cardio_iv_guide_rb_finger);
        mGuideFaceView = findViewById(R.id.cardio_iv_guide_rb_face);
        mGuidePicView = (ImageView) findViewById(R.id.cardio_iv_guide_pic);
        mGuideTipsView = (TextView) findViewById(R.id.cardio_tv_guide_tips);
        mGuideBtn = (Button) findViewById(R.id.cardio_btn_guide);

        mGuideBgView.setVisibility(View.INVISIBLE);
        mGuideFingerView.setVisibility(View.INVISIBLE);
        mGuideFaceView.setVisibility(View.INVISIBLE);
        mGuidePicView.setVisibility(View.INVISIBLE);
        mGuideTipsView.setVisibility(View.INVISIBLE);
        mGuideBtn.setVisibility(View.INVISIBLE);

        // An empty listener still makes the background clickable, so taps on the dimmed area are
        // consumed and don't reach the views behind it.
        mGuideBgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        mGuideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initGuideViews();
            }
        });
    }

    private void showFingerGuide() {
        mGuidePicView.setImageResource(R.drawable.cardio_guide_finger);
        mGuideTipsView.setText(R.string.cardio_guide_finger_tips);
        mGuideBgView.setVisibility(View.VISIBLE);
        mGuideFingerView.setVisibility(View.VISIBLE);
        mGuidePicView.setVisibility(View.VISIBLE);
        mGuideTipsView.setVisibility(View.VISIBLE);
        mGuideBtn.setVisibility(View.VISIBLE);
    }

    private void showFaceGuide() {
        mGuidePicView.setImageResource(R.drawable.cardio_guide_face);
        mGuideTipsView.setText(R.string.cardio_guide_face_tips);
        mGuideBgView.setVisibility(View.VISIBLE);
        mGuideFaceView.setVisibility(View.VISIBLE);
        mGuidePicView.setVisibility(View.VISIBLE);
        mGuideTipsView.setVisibility(View.VISIBLE);
        mGuideBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Records the mode and tags each radio button with the id of a camera of matching facing,
     * enabling that button; the last matching camera wins, so with back cameras 0 and 2 the finger
     * tag ends up as 2. Buttons are never disabled here.
     */
    private void initFingerMode(boolean isFinger) {

        mIsFingerMode = isFinger;
        mNumberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                fingerRadio.setEnabled(true);
                fingerRadio.setTag(i);
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                faceRadio.setEnabled(true);
                faceRadio.setTag(i);
            }
        }

        // Shows a mode's guide only while its flag is false and then stores true; commit writes
        // synchronously, so each guide pops up on its own once until app data is cleared.
        String key = isFinger ? KEY_FINGER_GUIDE : KEY_FACE_GUIDE;
        if (!getPreference().getBoolean(key, false)) {
            if (isFinger) {
                showFingerGuide();
            } else {
                showFaceGuide();
            }
            getPreference().edit().putBoolean(key, true).commit();
        }
    }

    /**
     * Does nothing while a camera is open, so a repeated start can't open a second camera.
     */
    private void startCardio() {
        if (mCamera == null) {
            RadioButton rb = (RadioButton) radioGroup
                            .findViewById(radioGroup.getCheckedRadioButtonId());

            // With no button checked, the lookup by id -1 finds nothing and the run never starts.
            if (rb == null) {
                return;
            }

            // The camera id tagged by initFingerMode for this button's facing.
            Integer id = (Integer) rb.getTag();
            // Face mode shows an extra guide picture on top of the others; stopCardio hides it
            // again.
            if (!mIsFingerMode) {
                findViewById(R.id.cardio_iv_guide_pic_2).setVisibility(View.VISIBLE);
                findViewById(R.id.cardio_iv_guide_pic_2).bringToFront();
            }


            // Clears the previous run's reading and cancellation before the arc starts, so neither
            // carries over into this run.
            curHr = 0;
            cancelled = false;
            waveView.startAnim();

            // Runs for 15000 ms; its end is the measurement deadline handled by the listener
            // below.
            mArcView.animate(270, 270, -90, 270, 15000L, new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // On an uncancelled end, the latest raw reading becomes final: a last update
                    // of 725 reports 72, and no update at all leaves 0, which leads to the alert
                    // dialog.
                    if (!cancelled) {
                        callbackUpdateFinalHeartrate(curHr);
                        mArcView.stopAnimation();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}
            });

            // A new preview for each run; stopCardio removes it from the layout.
            mPreview = new CardioFaceView(this, this, mIsFingerMode, mFaceRegion);
            mPreview.setEnableTorch(mIsFingerMode);
            // Passes the inverse of the last reported running state; before any report isRunning
            // is false, so this passes true.
            mPreview.setRunning(!isRunning);

            // Added before the camera opens, so the failure path below removes it again through
            // stopCardio.
            cameraLayout.addView(mPreview);
            try {
                mCamera = Camera.open(id);
            } catch (RuntimeException e) {
                // The camera can't be opened, for example when another app holds it: the run is
                // undone as back does, and start shows again.
                cancelled = true;
                stopCardio();
                mArcView.stopAnimation();
                startView.setVisibility(View.VISIBLE);
                Toast.makeText(this, "摄像头被占用，请稍后再试", Toast.LENGTH_SHORT).show();
                return;
            }
            cameraCurrentlyLocked = id;
            // The camera is handed to the preview before its preview is started.
            mPreview.setCamera(mCamera);
            mPreview.startPreviewCamera();

            mBpmText.setText("0");
            mAgainBtn.setVisibility(View.INVISIBLE);

            if (mIsFingerMode) {
                mModeTipsView.setText("请紧贴手指，保持稳定");
            } else {
                mModeTipsView.setText("对准脸部，保持稳定");
            }
        }
    }

    /**
     * Runs on every pause, idle or not; with no camera open, stopCardio skips the release block.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera so other apps can use it, and cancels the running arc as back does,
        // so a left run reports nothing. Returning to the screen requires pressing start again.
        cancelled = true;
        stopCardio();
        mArcView.stopAnimation();
        startView.setVisibility(View.VISIBLE);

    }

    /**
     * Takes down the preview view and the wave, then, only if a camera is open: clears its preview
     * callback, stops the preview, detaches it from the preview view and releases it. Setting
     * mCamera to null at the end is what marks the run as over for startCardio and onBackPressed.
     */
    private void stopCardio() {
        cameraLayout.removeView(mPreview);
        waveView.stopAnim();

        findViewById(R.id.cardio_iv_guide_pic_2).setVisibility(View.INVISIBLE);
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Latest raw reading from callbackUpdateHeartrate; reset to 0 at each start and at each final
     * report.
     */
    private int curHr = 0;

    /**
     * Stores the raw value and shows it divided by ten with truncation, so 734 shows 73; the same
     * number sets the wave frequency.
     */
    @Override
    public void callbackUpdateHeartrate(int currentBpm) {
        curHr = currentBpm;
        int bpm = currentBpm / 10;
        mBpmText.setText("" + bpm);

        waveView.setFrequency(bpm);

        mModeTipsView.setText("正在检测，请耐心等待");
    }

    @Override
    public void callbackUpdateFinalHeartrate(int lastBpm) {
        mArcView.stopAnimation();
        curHr = 0;
        final int bpm =  (lastBpm / 10);
        mBpmText.setText("" + bpm);

        stopCardio();

        mAgainBtn.setVisibility(View.VISIBLE);

        if (mIsFingerMode) {
            mModeTipsView.setText(R.string.cardio_finger_tips);
        } else {
            mModeTipsView.setText(R.string.cardio_face_tips);
        }

        // A positive rate goes to the result screen as extra "rate"; values under 10 divide down
        // to 0, for example 9 gives 0, and show the alert dialog instead.
        if (bpm > 0) {
            final Intent intent = new Intent("me.garsavio.healthTool.CardioResult");
            intent.putExtra("rate", bpm);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            AlertDialogFragment alertDialog = new AlertDialogFragment();
            // Showing a dialog fragment after the activity state is saved throws
            // IllegalStateException; it is caught and printed here so the activity keeps running.
            try {
                alertDialog.show(getSupportFragmentManager(), "");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set by back, pause, a mode switch and a failed camera open; only the arc's end listener
     * reads it, and startCardio clears it.
     */
    private boolean cancelled = false;
    /**
     * Last running state reported through callbackRunningStatusChanged; the flag about the last
     * detection's success is ignored.
     */
    private boolean isRunning = false;

    @Override
    public void callbackRunningStatusChanged(boolean running, boolean _lastDetectionSucceed) {
        isRunning = running;
    }

    /**
     * FFT data is not shown on this screen.
     */
    @Override
    public void callbackUpdateFFTCurve(float[] fftCurveData, int psdNum) {
    }

    /**
     * Only the curve array is passed on; steadyLen goes unused.
     */
    @Override
    public void callbackUpdateRealTimeCurve(float[] realTimeCurveData, int steadyLen) {
        cardioView.updateVisualizer(realTimeCurveData);
    }

    /**
     * Back first closes an open guide, then cancels a run in progress, and only when idle leaves
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if (mGuideBgView.getVisibility() == View.VISIBLE) {
            initGuideViews();
        } else if (mCamera != null) {
            cancelled = true;
            stopCardio();
            startView.setVisibility(View.VISIBLE);
            mArcView.stopAnimation();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Ends the analytics session begun in onStart.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Any RuntimeException from starting the analytics session is swallowed so the screen
            // still opens.
            FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        } catch (RuntimeException e) {
        }
    }
}
