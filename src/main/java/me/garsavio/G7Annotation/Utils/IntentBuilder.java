/*
 * Builds an explicit Intent for a class. It adds the class's URLRegister url and the sender's
 * simple class name as extras, then stores the caller's arguments as key and value pairs. Each
 * value is stored by calling the putExtra overload that matches its class, with a fallback to the
 * Serializable overload. Any failure returns null instead of a partly filled intent.
 */
package me.garsavio.G7Annotation.Utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

import me.garsavio.G7Annotation.Navigator.URLRegister;

public class IntentBuilder {

    public static Intent buildIntent(Context context, Class<?> cls, Object... args) {
        Intent intent = null;
        try {
            intent = new Intent(context, cls);
            URLRegister annotation = cls.getAnnotation(URLRegister.class);
            if (annotation != null) {
                String closeActivityURL = annotation.url();
                if (!TextUtils.isEmpty(closeActivityURL)) {
                    // Stored under "an_url" only when the class is annotated and the url is
                    // non-empty.
                    intent.putExtra("an_url", closeActivityURL);
                }
            }
            // For example, calling from an activity class named MainActivity stores "MainActivity"
            // under "an_from".
            intent.putExtra("an_from", context.getClass().getSimpleName());
            // args alternate key and value: ("id", 5, "name", "x") makes two putExtra calls. An
            // odd count or a non-String key throws, and the outer catch then returns null.
            for (int i = 0; i < args.length; i = i + 2) {
                String key = (String) args[i];
                Object value = args[i + 1];
                // A null value is skipped, so its key never appears in the intent.
                if (value != null) {
                    Log.d("AN", String.format("args: %s ==> %s", key, value.toString()));
                    Class<?> valueClass = ReflectUtils.mappingBackToPrimaryClass(value.getClass());
                    try {
                        ReflectUtils.invokeMethod(intent, "putExtra", new Class[] {
                                String.class, valueClass
                        }, new Object[] {
                                key, value
                        });
                    } catch (NoSuchMethodException e) {
                        // When no putExtra overload matches the class, a Serializable value is
                        // still stored; any other value fails the whole build.
                        if (Serializable.class.isAssignableFrom(valueClass)) {
                            intent.putExtra(key, (Serializable) value);
                        } else {
                            if (e != null) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        } catch (Exception unused) {
            intent = null;
        }
        return intent;
    }
}
