/*
 * Supplies the camera setup and the synthetic preview frames that the camera tests feed in. The
 * camera list is set up first (phone or backCameraOnly). frame builds one NV21 buffer at a given
 * time, and feed hands a stream of such buffers to a camera's preview callback while advancing the
 * main looper clock in step. Shadow camera data is static, so these calls apply to everything
 * opened later in the same test.
 */
package com.garsavio.cardioface.camera;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;

/** The phone's cameras, and reddish preview frames whose brightness pulses at a given rate. */
public class Frames {
    /**
     * An NV21 buffer for 640 × 480 holds 307200 luma bytes followed by 153600 interleaved chroma
     * bytes, 460800 in all.
     */
    public static final int WIDTH = 640, HEIGHT = 480;

    /** A back camera alone; the display draws its frames as the clock goes. */
    public static void backCameraOnly() {
        // ShadowCamera.clearCameraInfo drops any earlier entries, so the back camera is the only
        // one listed, at id 0.
        ShadowChoreographer.setPaused(true);
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** A back and a front camera. */
    public static void phone() {
        backCameraOnly();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** An NV21 frame at time t seconds: luma 128 swinging by 20 at bpm beats a minute. */
    public static byte[] frame(double t, double bpm) {
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        // The whole luma plane gets one value per frame. At 72 bpm the sine has 1.2 cycles a
        // second: t = 0 gives 128 and t ≈ 0.208 s gives the peak of 148.
        Arrays.fill(data, 0, WIDTH * HEIGHT, (byte) (128 + 20 * Math.sin(2 * Math.PI * bpm / 60 * t)));
        // NV21 stores chroma as V,U pairs after the luma plane, so the loop steps by two and sets
        // each pair the same way.
        for (int i = WIDTH * HEIGHT; i < data.length; i += 2) {
            data[i] = (byte) 200;
            data[i + 1] = (byte) 90;
        }
        return data;
    }

    /** Hands the camera fps frames a second for the seconds given, the phone's clock keeping pace. */
    public static void feed(Camera camera, int fps, double seconds, double bpm) {
        // The loop runs until i reaches seconds × fps, so 8.5 s at 30 fps gives 255 frames. Frame
        // times start again from t = 0 on every call, so each call restarts the sine phase.
        for (int i = 0; i < seconds * fps; i++) {
            shadowOf(camera).invokePreviewCallback(frame((double) i / fps, bpm));
            // 1000 / fps is integer division, so 30 fps advances the clock 33 ms per frame. A call
            // therefore covers slightly less clock time than the seconds asked for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / fps));
        }
    }
}
