/*
 * Stand-in for the Flurry analytics SDK, an outside service: the served com.flurry.android:analytics
 * has no onStartSession(Context, String). It keeps the two members the app calls and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Holds no session state, unlike the Flurry agent, which tracks the sessions these calls open and
 * close.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
