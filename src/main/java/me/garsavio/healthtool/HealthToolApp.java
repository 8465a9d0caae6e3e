/*
 * Application entry point that sets up shared state before any activity runs. It first has NV, AN
 * and SV scan the package, registering names such as the service names later used by
 * startServices. It then derives a storage directory name from the package. Finally it calls
 * StepCounterManager.disableUsage and starts the two step-counter services.
 */
package me.garsavio.healthtool;

import android.content.Context;

import me.garsavio.G7Annotation.Application.G7Application;
import me.garsavio.G7Annotation.Navigator.AN;
import me.garsavio.G7Annotation.Navigator.NV;
import me.garsavio.G7Annotation.Service.SV;
import me.garsavio.healthtool.steps.manager.StepCounterManager;
import com.garsavio.cardioface.camera.utilities.FileUtility;

public class HealthToolApp extends G7Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before startServices, since SV resolves the service names from what
		// explorePackage registered.
		registerURLs(this);
		
		String packageName = getPackageName();
        // Only the last package segment names the storage dir: "me.garsavio.healthtool" gives
        // "healthtool". A name with no dot is used whole.
        int indexDot = packageName.lastIndexOf('.');
        if (indexDot >= 0) {
            packageName = packageName.substring(indexDot + 1);
        }
        FileUtility.setAppStorageDir(packageName);
        
        StepCounterManager.disableUsage(this);
        // Starting the services at app creation means they run even without the boot broadcast.
        BootBroadcastReceiver.startServices(this);
	}
	
    protected void registerURLs(Context context) {
        NV.explorePackage(context);
        AN.explorePackage(context);
        SV.explorePackage(context);
    }
	
}
