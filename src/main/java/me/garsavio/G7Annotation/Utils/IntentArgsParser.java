/*
 * Copies values from a Bundle into fields of an object that carry an IntentArgs annotation. Each
 * field's annotation key is matched against the bundle keys, and the field is set by name through
 * ReflectUtils.
 */
package me.garsavio.G7Annotation.Utils;

import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.List;

import me.garsavio.G7Annotation.Annotation.IntentArgs;

public class IntentArgsParser {
    public static void parseIntent(Object obj, Bundle args) {
        if (args == null) {
            return;
        }

        List<Field> fields = ReflectUtils.getFields(obj.getClass(), false);
        for (Field field : fields) {
            IntentArgs fragArg = field.getAnnotation(IntentArgs.class);
            if (fragArg == null || TextUtils.isEmpty(fragArg.key())) {
                continue;
            }
            String key = fragArg.key();
            // A missing key or a null value leaves the field at its current value.
            if (!args.containsKey(key)) {
                continue;
            }
            Object value = args.get(key);
            if (value != null) {
                try {
                    // A failure to set one field is printed and the remaining fields are still
                    // processed.
                    ReflectUtils.setFieldValue(obj, field.getName(), value);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
