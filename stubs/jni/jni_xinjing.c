/*
 * Stand-in for the native heart-rate engine "jni_xinjing" that com.garsavio.cardioface.XinjingLib
 * loads. No registry serves the real engine; this plain replacement computes the rate from the
 * frames it is given and nothing else.
 *
 * The pulse signal is the mean of each frame's luma plane (width * height bytes). The newest
 * samples (at most 256, centred on zero) go back through callbackUpdateRealTimeCurve; from 5
 * seconds of samples on, the rate found by autocorrelation between 40 and 200 beats per minute,
 * times ten, through callbackUpdateHeartrate; after 20 seconds it is reported through
 * callbackUpdateFinalHeartrate and the measurement stops. Every change of running state goes
 * through callbackRunningStatusChanged(running, whether the last measurement found a rate).
 * The state is one measurement for the whole process.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define MAX_SAMPLES 4096
#define CURVE_LEN 256
#define MIN_SECONDS 5
#define FINAL_SECONDS 20
#define MIN_CORRELATION 0.3

static int g_width, g_height, g_finger_mode, g_running, g_found;
static float g_freq = 30;
static float g_samples[MAX_SAMPLES];
static int g_count;

static void report_running(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "callbackRunningStatusChanged", "(ZZ)V");
    (*env)->CallVoidMethod(env, thiz, m, (jboolean) g_running, (jboolean) g_found);
}

static void call_int(JNIEnv *env, jobject thiz, const char *name, int value) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "(I)V");
    (*env)->CallVoidMethod(env, thiz, m, (jint) value);
}

/* A start clears the samples; a stop keeps whether the stopped measurement found a rate. */
static void set_running(JNIEnv *env, jobject thiz, int running, int found) {
    if (running) {
        g_count = 0;
    } else {
        g_found = found;
    }
    if (running != g_running) {
        g_running = running;
        report_running(env, thiz);
    }
}

/* Beats per minute times ten in the samples, or 0 where no beat stands out. */
static int estimate_bpm10(void) {
    double mean = 0, energy = 0, best = 0;
    int i, lag, best_lag = 0;
    int min_lag = (int) floor(g_freq * 60 / 200);
    int max_lag = (int) ceil(g_freq * 60 / 40);
    static double r[MAX_SAMPLES];

    for (i = 0; i < g_count; i++) mean += g_samples[i];
    mean /= g_count;
    for (i = 0; i < g_count; i++) energy += (g_samples[i] - mean) * (g_samples[i] - mean);
    if (energy <= 0 || max_lag + 1 >= g_count) return 0;
    if (min_lag < 1) min_lag = 1;

    for (lag = min_lag - 1; lag <= max_lag + 1; lag++) {
        double sum = 0;
        for (i = 0; i + lag < g_count; i++) sum += (g_samples[i] - mean) * (g_samples[i + lag] - mean);
        r[lag] = sum / energy;
    }
    for (lag = min_lag; lag <= max_lag; lag++) {
        if (r[lag] > r[lag - 1] && r[lag] >= r[lag + 1] && r[lag] > best) {
            best = r[lag];
            best_lag = lag;
        }
    }
    if (best_lag == 0 || best < MIN_CORRELATION) return 0;

    /* A parabola through the peak and its neighbours places it between frames. */
    {
        double a = r[best_lag - 1], b = r[best_lag], c = r[best_lag + 1];
        double d = a - 2 * b + c;
        double period = best_lag + (d != 0 ? 0.5 * (a - c) / d : 0);
        return (int) lround(600.0 * g_freq / period);
    }
}

JNIEXPORT void JNICALL Java_com_garsavio_cardioface_XinjingLib_handlerInitialize(
        JNIEnv *env, jobject thiz, jint width, jint height, jint depth, jint channel, jint facing) {
    g_width = width;
    g_height = height;
    set_running(env, thiz, 1, g_found);
}

JNIEXPORT void JNICALL Java_com_garsavio_cardioface_XinjingLib_handlerUpdatePreviewFreq(
        JNIEnv *env, jobject thiz, jfloat freq) {
    if (freq > 0) g_freq = freq;
}

JNIEXPORT jint JNICALL Java_com_garsavio_cardioface_XinjingLib_setIsRunning(
        JNIEnv *env, jobject thiz, jint running) {
    set_running(env, thiz, running != 0, g_found);
    return g_running;
}

JNIEXPORT jint JNICALL Java_com_garsavio_cardioface_XinjingLib_setIsFingerMode(
        JNIEnv *env, jobject thiz, jint finger) {
    g_finger_mode = finger != 0;
    return g_finger_mode;
}

JNIEXPORT jboolean JNICALL Java_com_garsavio_cardioface_XinjingLib_handleVideoFrame(
        JNIEnv *env, jobject thiz, jbyteArray frame) {
    int pixels = g_width * g_height, i, n, bpm10 = 0;
    double sum = 0, mean = 0;
    jbyte *data;
    float curve[CURVE_LEN];
    jfloatArray array;

    if (!g_running || pixels <= 0 || (*env)->GetArrayLength(env, frame) < pixels) return JNI_FALSE;

    data = (*env)->GetByteArrayElements(env, frame, NULL);
    for (i = 0; i < pixels; i++) sum += (unsigned char) data[i];
    (*env)->ReleaseByteArrayElements(env, frame, data, JNI_ABORT);

    if (g_count == MAX_SAMPLES) {
        memmove(g_samples, g_samples + 1, (MAX_SAMPLES - 1) * sizeof(float));
        g_count--;
    }
    g_samples[g_count++] = (float) (sum / pixels);

    n = g_count < CURVE_LEN ? g_count : CURVE_LEN;
    for (i = 0; i < n; i++) mean += g_samples[g_count - n + i];
    mean /= n;
    for (i = 0; i < n; i++) curve[i] = (float) (g_samples[g_count - n + i] - mean);
    array = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, array, 0, n, curve);
    {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        jmethodID m = (*env)->GetMethodID(env, cls, "callbackUpdateRealTimeCurve", "([FI)V");
        (*env)->CallVoidMethod(env, thiz, m, array, (jint) n);
    }
    (*env)->DeleteLocalRef(env, array);

    if (g_count >= MIN_SECONDS * g_freq) {
        bpm10 = estimate_bpm10();
        if (bpm10 > 0) call_int(env, thiz, "callbackUpdateHeartrate", bpm10);
    }
    if (g_count >= FINAL_SECONDS * g_freq) {
        call_int(env, thiz, "callbackUpdateFinalHeartrate", bpm10);
        set_running(env, thiz, 0, bpm10 > 0);
    }
    return JNI_TRUE;
}
