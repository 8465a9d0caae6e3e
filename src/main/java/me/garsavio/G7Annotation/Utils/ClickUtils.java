/*
 * Wires click listeners from a responder's methods that carry a ClickResponder annotation. Each p
 * overload chooses a root view, either the content view of an activity or dialog or a given view,
 * and passes it to processClickEvent. That method walks the responder's methods and resolves each
 * annotated id, taking numeric ids as they are and looking up name strings as "id" resources in
 * the app package. It then attaches a listener that calls the method with the clicked view.
 */
package me.garsavio.G7Annotation.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import me.garsavio.G7Annotation.Annotation.ClickResponder;

public class ClickUtils {
    public static void p(Activity activity, Object responder) {
        // Only views already under the content root can be found, so the layout must be set before
        // this call.
        processClickEvent(activity.findViewById(android.R.id.content), responder);
    }

    public static void p(View view, Object responder) {
        processClickEvent(view, responder);
    }

    public static void p(Dialog dialog, Object responder) {
        processClickEvent(dialog.findViewById(android.R.id.content), responder);
    }

    private static void processClickEvent(View view, Object responder) {
        if (view == null || responder == null) {
            return;
        }

        List<Method> methodsList = ReflectUtils.getMethods(responder.getClass());

        for (final Method method : methodsList) {
            ClickResponder ann = method.getAnnotation(ClickResponder.class);
            if (ann != null) {
                for (int resId : ann.id()) {
                    // Zero is never a valid resource id and is skipped.
                    if (resId != 0) {
                        addClickEvent(view, resId, responder, method);
                    }
                }

                for (String resIdStr : ann.idStr()) {
                    if (!TextUtils.isEmpty(resIdStr)) {
                        // getIdentifier returns 0 when no id resource has that name, which the
                        // next check skips.
                        int resId = view.getContext().getResources()
                                .getIdentifier(resIdStr, "id",
                                        view.getContext().getPackageName());
                        if (resId != 0) {
                            addClickEvent(view, resId, responder, method);
                        }
                    }
                }
            }
        }
    }

    private static void addClickEvent(View view, int resId, final Object responder,
            final Method method) {
        // findViewById searches this view and its descendants; an id with no matching view is
        // skipped silently.
        View v = view.findViewById(resId);
        if (v != null) {
            // This replaces any listener the view already has, so if two methods name the same id,
            // the one processed later wins.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        method.setAccessible(true);
                        // The annotated method must take a single View argument; exceptions thrown
                        // inside it are printed and swallowed.
                        method.invoke(responder, v);
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
