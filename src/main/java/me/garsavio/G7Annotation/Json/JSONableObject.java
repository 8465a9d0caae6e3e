/*
 * Base class for objects that convert to and from org.json objects through JSONDict field
 * annotations. Reading goes through fromJSONString or fromJSONObject, which hand this instance to
 * JSONizer.J2O to be filled. Writing goes through toJSONObject, which walks the fields from
 * ReflectUtils.getFields and writes each non-null annotated value under its first key.
 * memberToJSON turns nested JSONableObject values into JSONObjects recursively and passes primary
 * values through, and toString prints the toJSONObject result.
 */
package me.garsavio.G7Annotation.Json;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.garsavio.G7Annotation.Annotation.JSONDict;
import me.garsavio.G7Annotation.Utils.ReflectUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe：JSON转换操作核心类，可将java类对象转换成JSON，也可将json转换成java类对象，不过要求：
 *                   必要要注解加@JSONDict(key={"json字段名称"})注解
 */
public class JSONableObject implements JSONable, Serializable
{
    /**
     * Maps the four primitive types to their wrapper classes, for mapJavaPrimaryToClass.
     */
    private static Map<Class<?>, Class<?>> sJavaPrimaryClassMap;

    // used for fetching java primary type from JSONObject.
    private static Map<Class<?>, String> sJSONPrimaryGetMethodMap = null;

    /**
     * Both maps are filled once, at class initialisation, before any method can read them; their
     * keys define what isJSONPrimary accepts: the four primitives, their wrappers and String.
     */
    static
    {
        sJSONPrimaryGetMethodMap = new HashMap<Class<?>, String>();
        sJSONPrimaryGetMethodMap.put(int.class, "optInt");
        sJSONPrimaryGetMethodMap.put(boolean.class, "optBoolean");
        sJSONPrimaryGetMethodMap.put(long.class, "optLong");
        sJSONPrimaryGetMethodMap.put(double.class, "optDouble");
        sJSONPrimaryGetMethodMap.put(String.class, "optString");
        sJSONPrimaryGetMethodMap.put(Integer.class, "optInt");
        sJSONPrimaryGetMethodMap.put(Boolean.class, "optBoolean");
        sJSONPrimaryGetMethodMap.put(Long.class, "optLong");
        sJSONPrimaryGetMethodMap.put(Double.class, "optDouble");
        sJavaPrimaryClassMap = new HashMap<Class<?>, Class<?>>();
        sJavaPrimaryClassMap.put(int.class, Integer.class);
        sJavaPrimaryClassMap.put(boolean.class, Boolean.class);
        sJavaPrimaryClassMap.put(long.class, Long.class);
        sJavaPrimaryClassMap.put(double.class, Double.class);
    }

    protected static boolean isJSONPrimary(Class<?> clz)
    {
        // Lookup is by exact class, so values such as Float or Short are not primary and
        // memberToJSON turns them into null.
        return sJSONPrimaryGetMethodMap.get(clz) != null;
    }

    /**
     * Returns null for null and for anything that is neither a JSONableObject nor a primary type,
     * and callers drop those values.
     */
    protected static Object memberToJSON(Object obj)
    {
        Object retObj = null;
        if (null == obj)
        {
            return retObj;
        }
        Class<?> objClz = obj.getClass();
        if (JSONableObject.class.isAssignableFrom(objClz))
        {
            JSONableObject jsonObj = (JSONableObject) obj;
            retObj = jsonObj.toJSONObject();
        }
        else if (isJSONPrimary(objClz))
        {
            retObj = obj;
        }
        return retObj;
    }

    protected static Class<?> mapJavaPrimaryToClass(Class<?> javaPrimary)
    {
        // For example int.class gives Integer.class; wrappers, String and any other class come
        // back unchanged.
        Class<?> clz = sJavaPrimaryClassMap.get(javaPrimary);
        if (clz == null)
            clz = javaPrimary;
        return clz;
    }

    /**
     * fills this instance from a given json string
     */
    public Object fromJSONString(String jsonStr)
    {
        Object targetObject = null;
        try
        {
            JSONObject jObj = new JSONObject(jsonStr);
            // Returns what fromJSONObject returns, which on the default path is this instance,
            // filled; any exception, for example a JSONException for malformed text, is printed
            // and null is returned.
            targetObject = this.fromJSONObject(jObj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            targetObject = null;
        }
        return targetObject;
    }


    @Override
    public Object fromJSONObject(JSONObject jObj)
    {
        // J2O sets the annotated fields on this object and returns the same object.
        return JSONizer.J2O(jObj, this);
    }

    /**
     * 根据注解JSONDict将类的一些字段属性，生成JSON
     */
    @Override
    public JSONObject toJSONObject()
    {
        JSONObject retJObj = new JSONObject();
        // find fields which are annotated by JSONDict.
        List<Field> fields = ReflectUtils.getFields(this.getClass());

        for (Field field : fields)
        {
            JSONDict ann = field.getAnnotation(JSONDict.class);
            if (null != ann && null != ann.key())
            {
                String[] keys = ann.key();
                // An explicit empty key array skips the field; otherwise only keys[0] is written,
                // so key {"uid","user_id"} writes under uid.
                if (keys.length == 0)
                {
                    continue;
                }
                try
                {
                    Object obj = ReflectUtils.getFieldValue(this, field.getName());
                    // Null field values are left out instead of being written as JSON null.
                    if (null != obj)
                    {
                        // 得到List对象，不过还是转化成jsonArray
                        if (List.class.isAssignableFrom(obj.getClass()))
                        {
                            // Lists become JSONArray. Null elements and those that are neither
                            // JSONableObject nor primary, including nested lists, are dropped.
                            JSONArray jArray = new JSONArray();
                            @SuppressWarnings("rawtypes")
                            List list = (List) obj;
                            for (Object obje : list)
                            {
                                // Nested lists are not JSONableObject or primary, so memberToJSON
                                // drops them here, along with null elements.
                                Object jobj = memberToJSON(obje);
                                if (null != jobj)
                                {
                                    jArray.put(jobj);
                                }
                            }
                            // The array is written even when every element was dropped, which
                            // gives an empty array.
                            retJObj.put(keys[0], jArray);
                            continue;
                        }
                        // A value that is neither a JSONableObject nor primary, such as a Map,
                        // makes memberToJSON return null and is left out.
                        Object jobj = memberToJSON(obj);
                        if (null != jobj)
                        {
                            retJObj.put(keys[0], jobj);
                        }
                    }
                }
                catch (NoSuchFieldException e2)
                {
                    // Each of these failures is printed and the loop moves on to the next field,
                    // so one bad field does not stop the rest.
                    e2.printStackTrace();
                }
                catch (IllegalAccessException e1)
                {
                    e1.printStackTrace();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return retJObj;
    }

    /**
     * Creates a new instance of the field's declared type with its no-argument constructor, fills
     * it from child and stores the result in this object's field; a null child leaves the field
     * unchanged, and a field type that is not a JSONableObject makes the cast throw.
     */
    protected void setClassMemberFromJSONObject(Field field, JSONObject child)
    {
        if (null != child)
        {
            try
            {
                JSONableObject jsonable = (JSONableObject) field.getType().newInstance();
                Object value = jsonable.fromJSONObject(child);
                ReflectUtils.setFieldValue(this, field.getName(), value);
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchFieldException e)
            {
                e.printStackTrace();
            }
        }
    }

    protected void setPrimaryMemberFromJSONObject(Field field, JSONDict ann, JSONObject jObject)
    {

    }

    @Override
    public String toString()
    {
        // Builds a new JSONObject on each call, so the text always shows the current field values.
        return toJSONObject().toString();
    }
}
