/*
 * Application subclass whose onCreate is empty, so it adds no app-wide setup.
 */
package com.garsavio.cardioface;

import android.app.Application;

public class CardioFaceApplication extends Application {

	@Override
	public void onCreate() {
    }
}
