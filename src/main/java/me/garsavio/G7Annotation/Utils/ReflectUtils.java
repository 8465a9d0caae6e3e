/*
 * Reflection helpers that walk from a class up through its superclasses to Object. Lookups by name
 * return the first match from the subclass upward and make it accessible, so private members can
 * be read, set or called. The lists return every declared member in subclass-first order.
 * mappingBackToPrimaryClass turns a wrapper class into its primitive, which findMethod's exact
 * parameter matching needs.
 */
package me.garsavio.G7Annotation.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflection helpers of the framework. Fields and methods are looked up on the class and all its
 * superclasses, whatever their access.
 */
public class ReflectUtils {
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<Class<?>, Class<?>> sPrimaryClassMap = new HashMap<Class<?>, Class<?>>();

    static {
        sPrimaryClassMap.put(Integer.class, int.class);
        sPrimaryClassMap.put(Boolean.class, boolean.class);
        sPrimaryClassMap.put(Long.class, long.class);
        sPrimaryClassMap.put(Double.class, double.class);
        sPrimaryClassMap.put(Float.class, float.class);
        sPrimaryClassMap.put(Short.class, short.class);
        sPrimaryClassMap.put(Byte.class, byte.class);
        sPrimaryClassMap.put(Character.class, char.class);
    }

    /**
     * Includes static fields.
     */
    public static List<Field> getFields(Class<?> clazz) {
        return getFields(clazz, true);
    }

    /**
     * The fields of clazz and its superclasses; static ones only when withStatic is set.
     */
    public static List<Field> getFields(Class<?> clazz, boolean withStatic) {
        List<Field> fields = new ArrayList<Field>();
        // Fields come subclass first. A field hidden by one of the same name in a subclass appears
        // twice, once per declaring class.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (withStatic || !Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    public static List<Method> getMethods(Class<?> clazz) {
        List<Method> methods = new ArrayList<Method>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            // Every declared method of every class in the chain, including overridden ones, which
            // appear once for each class that declares them.
            for (Method method : c.getDeclaredMethods()) {
                methods.add(method);
            }
        }
        return methods;
    }

    /**
     * The nearest declaration wins, so a subclass field hides a superclass field of the same name.
     */
    private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * getDeclaredMethod matches parameter types exactly, so an int parameter needs int.class, not
     * Integer.class.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>[] types) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    /**
     * The lookup starts at obj's runtime class, so a null obj throws NullPointerException.
     */
    public static Object getFieldValue(Object obj, String name) throws NoSuchFieldException, IllegalAccessException {
        return findField(obj.getClass(), name).get(obj);
    }

    public static void setFieldValue(Object obj, String name, Object value) throws NoSuchFieldException, IllegalAccessException {
        findField(obj.getClass(), name).set(obj, value);
    }

    public static Object invokeMethod(Object obj, String name, Class<?>[] types, Object[] args)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // An exception thrown by the called method comes back wrapped in
        // InvocationTargetException.
        return findMethod(obj.getClass(), name, types).invoke(obj, args);
    }

    public static Object invokeStaticMethod(Class<?> clazz, String name, Class<?>[] types, Object[] args)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // The null receiver only works for a static method. An instance method makes invoke throw
        // NullPointerException.
        return findMethod(clazz, name, types).invoke(null, args);
    }

    /**
     * Integer gives int, Boolean boolean and so on; other classes come back unchanged.
     */
    public static Class<?> mappingBackToPrimaryClass(Class<?> clazz) {
        // Integer.class gives int.class, while String.class is not in the map and comes back as it
        // is.
        Class<?> primary = sPrimaryClassMap.get(clazz);
        return primary != null ? primary : clazz;
    }
}
