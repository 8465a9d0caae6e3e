/*
 * Reflection-driven view binding. Each @ViewBinding instance field of obj, including inherited
 * ones, gets the view under root whose id comes from the annotation's number or name. bindView
 * sets the field, then attaches a click and a long-click listener. Those listeners call obj's
 * method of the named name with the View as the only argument.
 */
package me.garsavio.G7Annotation.Utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import java.lang.reflect.Field;

import me.garsavio.G7Annotation.Annotation.ViewBinding;

/**
 * Fills the @ViewBinding fields of an object with the views found under a root, and sets the
 * click and long-click methods named there as their listeners.
 */
public class ViewBinder {

    public static void bindView(Activity activity, Object obj) {
        // The decor view holds the content view, so this only finds views after setContentView.
        bindView(activity.getWindow().getDecorView(), obj);
    }

    /**
     * A view that is not found leaves its field as it was.
     */
    public static void bindView(View root, Object obj) {
        if (root == null || obj == null) {
            return;
        }
        // false leaves out static fields, so only instance fields are bound.
        for (Field field : ReflectUtils.getFields(obj.getClass(), false)) {
            ViewBinding ann = field.getAnnotation(ViewBinding.class);
            if (ann == null) {
                continue;
            }
            int id = ann.id();
            // idStr is only used when id is 0. getIdentifier returns 0 for an unknown name, and
            // the field is then skipped.
            if (id == 0 && !TextUtils.isEmpty(ann.idStr())) {
                id = root.getContext().getResources().getIdentifier(ann.idStr(), "id",
                        root.getContext().getPackageName());
            }
            // findViewById searches root and all its descendants.
            View view = id == 0 ? null : root.findViewById(id);
            if (view == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                // The field's type must accept the view found. A mismatch throws
                // IllegalArgumentException, which is not caught here.
                field.set(obj, view);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // Listeners are attached only to views that were found and bound.
            bindListeners(view, obj, ann.click(), ann.longClick());
        }
    }

    private static void bindListeners(View view, final Object obj, final String click, final String longClick) {
        if (!TextUtils.isEmpty(click)) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The method is looked up on every click, taking one View parameter, in obj's
                    // class or a superclass.
                    invoke(obj, click, v);
                }
            });
        }
        if (!TextUtils.isEmpty(longClick)) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Object ret = invoke(obj, longClick, v);
                    // A void or failed method returns null and counts as handled. Only Boolean
                    // false lets the long click go on to an ordinary click.
                    return !(ret instanceof Boolean) || (Boolean) ret;
                }
            });
        }
    }

    /**
     * A missing method or one that throws is logged and yields null, so the click does nothing.
     */
    private static Object invoke(Object obj, String name, View v) {
        try {
            return ReflectUtils.invokeMethod(obj, name, new Class[] {View.class}, new Object[] {v});
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
