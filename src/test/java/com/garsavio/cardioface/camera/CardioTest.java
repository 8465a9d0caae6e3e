/*
 * Runs CardioActivity end to end. The tests cover the first-run guide, finger mode on the back
 * camera with torch and face mode on the front camera, and a timed run fed by Frames that ends
 * either on CardioResultActivity or in an error dialog. They also check cancelling by back press,
 * pausing or switching mode, a camera that cannot be opened, and the CardioFaceActivity debug
 * screen. Every test starts from Frames' camera list, and the looper clock decides when a run
 * finishes.
 */
package com.garsavio.cardioface.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.cardioface.AlertDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import me.garsavio.healthtool.CardioResultActivity;
import me.garsavio.healthtool.R;

@RunWith(RobolectricTestRunner.class)
public class CardioTest {

    @Before
    public void setUp() {
        Frames.phone();
    }

    private static int visibility(CardioActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the screen and closes the first-run guide. */
    private static CardioActivity open() {
        // A fresh activity shows the guide overlay, so every test that wants to start a run first
        // clicks it away.
        CardioActivity activity = Robolectric.buildActivity(CardioActivity.class).setup().get();
        activity.findViewById(R.id.cardio_btn_guide).performClick();
        return activity;
    }

    private static Camera camera(CardioActivity activity) {
        // Read by reflection; the field is null when no camera could be opened.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    @Test
    public void guideHelpAndBack() {
        CardioActivity activity = Robolectric.buildActivity(CardioActivity.class).setup().get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.cardio_view_guide_bg));
        assertEquals(View.VISIBLE, visibility(activity, R.id.cardio_iv_guide_rb_finger));
        assertEquals(activity.getString(R.string.cardio_guide_finger_tips), text(activity, R.id.cardio_tv_guide_tips));

        // Clicking the guide button hides the overlay. The navigation button brings it back, and a
        // back press while it shows hides it again without finishing the activity.
        activity.findViewById(R.id.cardio_btn_guide).performClick();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.cardio_view_guide_bg));
        activity.findViewById(R.id.action_bar_button_navi).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.cardio_iv_guide_rb_finger));
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.cardio_view_guide_bg));
        assertTrue(!activity.isFinishing());

        // The face option is enabled only because setUp listed a front camera. Clicking it
        // switches both the guide image and the mode tip text to face mode.
        assertTrue(activity.findViewById(R.id.cardio_rb_face).isEnabled());
        activity.findViewById(R.id.cardio_rb_face).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.cardio_iv_guide_rb_face));
        assertEquals(activity.getString(R.string.cardio_face_tips), text(activity, R.id.cardio_tv_mode_tips));
    }

    @Test
    public void aFingerRunShowsTheRateThenTheResultScreen() {
        CardioActivity activity = open();
        activity.findViewById(R.id.cardio_btn_start).performClick();
        // Starting in finger mode opens camera 0, the back camera, and switches on torch flash.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera camera = camera(activity);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // Seven seconds at 30 fps is 210 frames. Both the live rate label and the second wave
        // view's value array must be populated by then.
        Frames.feed(camera, 30, 7, 72);
        int live = Integer.parseInt(text(activity, R.id.bmp_info));
        assertTrue("live " + live, Math.abs(live - 72) <= 2);
        assertNotNull(ReflectionHelpers.getField(activity.findViewById(R.id.cardio_wave2), "mValues"));

        // After another 8.5 s, for 15.5 s fed in total, the run must have finished. It sends the
        // rate through an action-based intent, releases the camera and shows the again button.
        Frames.feed(camera, 30, 8.5, 72);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals("me.garsavio.healthTool.CardioResult", result.getAction());
        int rate = result.getIntExtra("rate", 0);
        assertTrue("rate " + rate, Math.abs(rate - 72) <= 2);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(View.VISIBLE, visibility(activity, R.id.cardio_btn_again));

        // The result screen is built from the exact intent the run sent, so the rate shown there
        // must match the rate extra.
        CardioResultActivity screen = Robolectric.buildActivity(CardioResultActivity.class, result).setup().get();
        assertEquals(String.valueOf(rate), text(screen, R.id.rate));
        assertEquals("您的心率正常，请继续保持健康", text(screen, R.id.result_hint));
        assertEquals("心率测量结果", text(screen, R.id.action_bar_textview_title));
    }

    @Test
    public void noPulseFailsBackCancelsAndFaceModeUsesTheFrontCamera() {
        CardioActivity activity = open();
        activity.findViewById(R.id.cardio_btn_start).performClick();
        // bpm 0 gives a flat luma of 128 with no peaks. After a full 15.5 s no result is started,
        // and an AlertDialogFragment becomes the first fragment instead.
        Frames.feed(camera(activity), 30, 15.5, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof AlertDialogFragment);

        activity.findViewById(R.id.cardio_btn_again).performClick();
        activity.findViewById(R.id.cardio_btn_start).performClick();
        Camera camera = camera(activity);
        // The back press comes 2 s into the second run. It must release the camera and bring back
        // the start button. Idling 20 s afterwards proves that no delayed result fires and that
        // the activity stays open.
        Frames.feed(camera, 30, 2, 72);
        activity.onBackPressed();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(View.VISIBLE, visibility(activity, R.id.cardio_btn_start));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!activity.isFinishing());

        // Choosing face mode brings the guide back, so it is dismissed again before start. The run
        // then opens camera 1 and shows the face region overlay.
        activity.findViewById(R.id.cardio_rb_face).performClick();
        activity.findViewById(R.id.cardio_btn_guide).performClick();
        activity.findViewById(R.id.cardio_btn_start).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, visibility(activity, R.id.face_region));
    }

    @Test
    public void onAPhoneWithOnlyABackCameraFaceModeIsDisabled() {
        // Called after setUp, this replaces the camera list with a lone back camera.
        Frames.backCameraOnly();
        CardioActivity activity = open();
        assertFalse(activity.findViewById(R.id.cardio_rb_face).isEnabled());
        assertTrue(activity.findViewById(R.id.cardio_rb_finger).isEnabled());
        activity.findViewById(R.id.cardio_btn_start).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(camera(activity));
    }

    @Test
    public void aModeSwitchDuringARunMeasuresAgainForTheNewMode() {
        CardioActivity activity = open();
        // The face run is fed 4 s at 64 bpm, then the mode is switched mid-run.
        activity.findViewById(R.id.cardio_rb_face).performClick();
        activity.findViewById(R.id.cardio_btn_guide).performClick();
        activity.findViewById(R.id.cardio_btn_start).performClick();
        Frames.feed(camera(activity), 30, 4, 64);

        // Switching to finger mid-run opens camera 0 as a new Camera object, so the field is read
        // again.
        activity.findViewById(R.id.cardio_rb_finger).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera camera = camera(activity);
        // Feeding at 30 fps advances the clock 33 ms per frame, because 1000 / 30 truncates. So
        // 14.5 s of frames is 435 × 33 ms ≈ 14.36 s of clock, which must give no result, while one
        // more second (465 frames ≈ 15.35 s) must. This also shows the timer restarted at the
        // switch and did not keep the 4 s of face mode.
        Frames.feed(camera, 30, 14.5, 64);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Frames.feed(camera, 30, 1, 64);
        int rate = shadowOf(activity).getNextStartedActivity().getIntExtra("rate", 0);
        assertTrue("rate " + rate, Math.abs(rate - 64) <= 2);
        // Twenty more seconds of idling must start no second result, for example from the
        // abandoned face run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Leaving mid-run ends the run with no result; back on the screen start runs again; gone, the wave stops. */
    @Test
    public void leavingTheScreenEndsTheRunAndItsAnimations() {
        ActivityController<CardioActivity> controller = Robolectric.buildActivity(CardioActivity.class).setup();
        CardioActivity activity = controller.get();
        activity.findViewById(R.id.cardio_btn_guide).performClick();
        activity.findViewById(R.id.cardio_btn_start).performClick();
        Frames.feed(camera(activity), 30, 4, 72);
        // Pausing mid-run has to cancel whatever would later produce a result or a dialog, since
        // the clock then runs on for 20 s.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(""));

        // After resuming, start works again and opens a fresh camera.
        controller.resume();
        activity.findViewById(R.id.cardio_btn_start).performClick();
        assertNotNull(camera(activity));
        // The wave view's handler is captured before teardown. After destroy it must hold no
        // pending messages or callbacks, which shows the animation was stopped.
        Handler wave = ReflectionHelpers.getField(activity.findViewById(R.id.cardio_wave), "mHandler");
        controller.pause().stop().destroy();
        assertFalse(wave.hasMessagesOrCallbacks());
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Replaces Camera.open(int) for every test that lists this shadow, so every attempt to
         * open a camera throws.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraHeldElsewhereIsToldAndUndoesTheStart() {
        CardioActivity activity = open();
        activity.findViewById(R.id.cardio_btn_start).performClick();
        // The failed open leaves the camera field null and shows the busy toast. It also restores
        // the start button and adds no preview view to the camera area. Twenty seconds of idling
        // then shows that no timed result is left pending.
        assertNull(camera(activity));
        assertEquals("摄像头被占用，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(activity, R.id.cardio_btn_start));
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.camera_layout_area)).getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(""));

        // Toasts are reset so only the two opened next are counted. Each debug screen shows one
        // toast when its own camera open fails during setup.
        ShadowToast.reset();
        Robolectric.buildActivity(CardioFaceActivity.class).setup().pause();
        Robolectric.buildActivity(CardioGraphActivity.class).setup().pause();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** Hint, full hearts, scale and rate on the result screen for each band of the rate. */
    @Test
    public void theResultScreenReadsTheRate() {
        // Each row pairs a rate with its expected count of full hearts, and the same index in
        // weights and hints gives the expected layout weight and hint. For example, rate 75
        // expects 6 full hearts, a weight of 65/55 ≈ 1.182 and the normal hint.
        int[][] cases = {{45, 3}, {75, 6}, {130, 8}, {170, 3}};
        float[] weights = {999999f, 65f / 55, 0.2f, 0f};
        String[] hints = {"您的心率过慢，请咨询医生", "您的心率正常，请继续保持健康",
                "您的可能刚运动完，请休息后再检测", "您的可能刚运动完，请休息后再检测"};
        int[] hearts = {R.id.heart1, R.id.heart2, R.id.heart3, R.id.heart4, R.id.heart5, R.id.heart6, R.id.heart7, R.id.heart8};
        for (int c = 0; c < cases.length; c++) {
            CardioResultActivity screen = Robolectric.buildActivity(CardioResultActivity.class,
                    new Intent().putExtra("rate", cases[c][0])).setup().get();
            assertEquals(String.valueOf(cases[c][0]), text(screen, R.id.rate));
            assertEquals(hints[c], text(screen, R.id.result_hint));
            // The 0.001 tolerance absorbs float rounding of the computed weight.
            assertEquals(weights[c], ((LinearLayout.LayoutParams) screen.findViewById(R.id.view_proportion)
                    .getLayoutParams()).weight, 0.001f);
            for (int i = 0; i < hearts.length; i++) {
                // Which image an ImageView shows is identified by the resource id its drawable was
                // created from, read through the drawable's shadow.
                int art = shadowOf(((ImageView) screen.findViewById(hearts[i])).getDrawable()).getCreatedFromResId();
                // Hearts with index below the count are full and the rest are empty. For rate 130
                // all 8 are full; for 170 only the first 3 are.
                assertEquals(i < cases[c][1] ? R.drawable.heart_full : R.drawable.heart_empty, art);
            }
            // The download button must open a fixed web address with ACTION_VIEW for every rate.
            screen.findViewById(R.id.download).performClick();
            Intent open = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("http://www.app-vendor.example/download/app/latest/?from=partner", open.getDataString());
        }
    }

    @Test
    public void theDebugScreenMeasuresWithTheCameraItsExtraChooses() {
        // Without the mode extra, the debug screen opens the front camera (id 1) and starts
        // measuring at once, with the button showing its running label.
        CardioFaceActivity activity = Robolectric.buildActivity(CardioFaceActivity.class).setup().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        TextView button = (TextView) activity.findViewById(R.id.save_data);
        assertEquals("停止", button.getText().toString());
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        Frames.feed(camera, 30, 6, 72);
        // After 6 s at 72 bpm, the live label must read 71, 72 or 73.
        assertTrue(text(activity, R.id.bmp_info).matches("当前的心跳: 7[1-3]"));

        // Each click toggles measuring and flips the button between its two labels. The second
        // click starts a fresh run.
        button.performClick();
        assertEquals("启动", button.getText().toString());
        button.performClick();
        assertEquals("停止", button.getText().toString());
        // Fed for 20 s, the run ends by itself: the label switches to its final-rate form and the
        // button goes back to its idle label.
        Frames.feed(camera, 30, 20, 72);
        assertTrue(text(activity, R.id.bmp_info).matches("最终的心跳: 7[1-3]"));
        assertEquals("启动", button.getText().toString());

        // With the finger-mode extra set to true, the same screen opens the back camera, id 0.
        Robolectric.buildActivity(CardioFaceActivity.class,
                new Intent().putExtra(CardioFaceActivity.IS_FINGER_MODE, true)).setup();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
