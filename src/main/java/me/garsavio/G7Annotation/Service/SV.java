/*
 * Maps string ids to Service classes and starts or binds those services by id. explorePackage asks
 * the package manager for the app's declared services, loads each class and registers those
 * carrying a ServiceRegister annotation with a non-empty id. Registration goes through r and
 * registerURL into one shared static TreeMap, with the id lowercased in the default locale.
 * startService and bindService resolve the id through getIntentFromId, which builds the Intent
 * with IntentBuilder and the extra args. An id only resolves after it has been registered; an
 * unknown id just logs an error.
 */
package me.garsavio.G7Annotation.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import me.garsavio.G7Annotation.Utils.IntentBuilder;

public class SV {
    /**
     * Keys are stored lowercased, so registering a second class under an id that lowercases to the
     * same key replaces the first.
     */
    public static Map<String, Class<?>> sServiceMap = new TreeMap<String, Class<?>>();

    /**
     * args are handed unchanged to IntentBuilder, which reads them as alternating key and value
     * pairs.
     */
    public static void startService(Context context, String strId, Object... args) {
        Intent intent = getIntentFromId(context, strId, args);
        if (intent == null) {
            Log.e("GarsavioService", "Invalid serviceLabel: " + strId);
        } else {
            context.startService(intent);
        }
    }

    public static void bindService(Context context, String strId, ServiceConnection sc,
            Object... args) {
        Intent intent = getIntentFromId(context, strId, args);
        if (intent == null) {
            Log.e("GarsavioService", "Invalid serviceLabel: " + strId);
        } else {
            // BIND_AUTO_CREATE creates the service if it is not already running while the binding
            // exists.
            context.bindService(intent, sc, Context.BIND_AUTO_CREATE);
        }
    }

    public static void explorePackage(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;

        try {
            // Without GET_SERVICES the services array of the returned PackageInfo is not filled
            // in.
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            // A manifest that declares no services gives null.
            ServiceInfo[] serviceInfos = packageInfo.services != null ? packageInfo.services : new ServiceInfo[0];
            for (ServiceInfo info : serviceInfos) {
                String serviceClassName = info.name;
                Log.e("AN", serviceClassName);
                try {
                    // A declared class that cannot be loaded is printed and skipped, and the loop
                    // continues with the next service.
                    Class<?> serviceClass = Class.forName(serviceClassName);
                    ServiceRegister serviceAnnotation = serviceClass
                            .getAnnotation(ServiceRegister.class);
                    if (serviceAnnotation != null) {
                        String serviceId = serviceAnnotation.id();
                        // An annotation with an empty id registers nothing.
                        if (!TextUtils.isEmpty(serviceId)) {
                            r(serviceId, serviceClass);
                        }
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void r(String strUrl, Class<?> cls) {
        registerURL(strUrl, cls);
    }

    public static void registerURL(String strId, Class<?> serviceClass) {
        // Classes that are not Service subclasses are rejected with a log entry and never reach
        // the map.
        if (Service.class.isAssignableFrom(serviceClass)) {
            try {
                // validates the id as a URI before registering it
                new URI(strId);
                // An id that fails URI parsing, for example "my service" with its space, throws
                // URISyntaxException before this put and is only printed.
                sServiceMap.put(strId.toLowerCase(Locale.getDefault()), serviceClass);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ResisterURL", serviceClass.getName() + " should be a subclass of Service");
        }
    }

    public static Intent getIntentFromId(Context context, String strId, Object... args) {
        Intent intent = null;
        // Lowercased as registerURL stores it, so an id matches whatever its case.
        Class<?> serviceClass = sServiceMap.get(strId.toLowerCase(Locale.getDefault()));
        if (serviceClass != null && Service.class.isAssignableFrom(serviceClass)) {
            Log.d("AN", "url ==> " + strId);
            Log.d("AN", "service ==> " + serviceClass.getName());
            // IntentBuilder can return null when an argument cannot be stored, and the caller then
            // logs the id as invalid.
            intent = IntentBuilder.buildIntent(context, serviceClass, args);
        }
        return intent;
    }
}
