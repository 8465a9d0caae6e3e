/*
 * Builds a BroadcastReceiver and IntentFilter from the methods of a responder object that carry a
 * BroadcastResponder annotation. p scans the responder's methods through ReflectUtils, records
 * each annotated method with its action strings and adds the non-empty actions to the filter. The
 * returned CYBroadcastReceiver shares that list, and on each broadcast it calls every method whose
 * actions include the intent's action. The caller registers the returned pair; null means there
 * was nothing to register.
 */
package me.garsavio.G7Annotation.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import me.garsavio.G7Annotation.Annotation.BroadcastResponder;

public class BroadcastUtils {
    public static class CYBroadcastReceiver extends BroadcastReceiver {
        /**
         * This is the same list object that p fills after constructing the receiver, so later
         * additions are visible here.
         */
        protected ArrayList<Pair<Method, String[]>> mMethodActionsPair;
        protected Object mResponder;

        public CYBroadcastReceiver(Object responder,
                ArrayList<Pair<Method, String[]>> methodActionsPair) {
            this.mMethodActionsPair = methodActionsPair;
            this.mResponder = responder;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mMethodActionsPair == null || mResponder == null) {
                return;
            }
            String intentAction = intent.getAction();
            for (Pair<Method, String[]> pair : mMethodActionsPair) {
                // The break below ends the search after the first match, so a method listing an
                // action twice runs once per broadcast, while other matching methods still run.
                for (String action : pair.second) {
                    if (intentAction.equals(action)) {
                        try {
                            pair.first.setAccessible(true);
                            // Annotated methods are called with (Context, Intent) as arguments; an
                            // exception thrown inside one is printed and does not stop the
                            // remaining methods.
                            pair.first.invoke(mResponder, context, intent);
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
    }

    public static Pair<BroadcastReceiver, IntentFilter> p(Context context,
            final Object responder) {
        if (context == null || responder == null) {
            return null;
        }
        List<Method> methodsList = ReflectUtils.getMethods(responder.getClass());
        ArrayList<Pair<Method, String[]>> methodActionsPair = new ArrayList<Pair<Method, String[]>>();
        // The receiver is created before the list is filled and relies on sharing the reference.
        BroadcastReceiver receiver = new CYBroadcastReceiver(responder, methodActionsPair);
        IntentFilter intentFilter = new IntentFilter();
        for (final Method method : methodsList) {
            BroadcastResponder ann = method.getAnnotation(BroadcastResponder.class);
            if (ann != null) {
                String[] actions = ann.action();
                // A method is recorded if it lists any actions, even empty strings, but only
                // non-empty actions reach the filter below.
                if (actions != null && actions.length > 0) {
                    methodActionsPair.add(new Pair<Method, String[]>(method, actions));
                }

                for (String action : actions) {
                    if (!TextUtils.isEmpty(action)) {
                        intentFilter.addAction(action);
                    }
                }
            }
        }
        // With no non-empty action, for example a responder with no annotated methods, there is
        // nothing to listen for and null is returned.
        if (intentFilter.countActions() == 0) {
            return null;
        }
        return new Pair<BroadcastReceiver, IntentFilter>(receiver, intentFilter);
    }
}
