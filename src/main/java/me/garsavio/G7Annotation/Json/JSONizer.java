/*
 * Converts between org.json values and objects whose fields carry JSONDict, using reflection, and
 * works on plain objects as well as JSONableObject subclasses. J2O fills a given object field by
 * field: it tries each annotated key in order and converts the value it finds with JSON2Obj, which
 * parses strings into wrapper types, recurses into nested objects and builds lists from arrays.
 * O2J goes the other way: it writes each field under its first key through Obj2JSON, which
 * recurses into lists and into non-primary objects. The primitive-to-wrapper map is filled once in
 * a static block and drives mapJavaPrimaryToClass and isJavaPrimary.
 */
package me.garsavio.G7Annotation.Json;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.garsavio.G7Annotation.Annotation.JSONDict;
import me.garsavio.G7Annotation.Utils.LogUtils;
import me.garsavio.G7Annotation.Utils.ReflectUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe：核心操作类——json与实体类转化。
 *                     与JSONableObject是并列的，为了更加方便使用，使用JSONableObject这个父类的方式
 */
public class JSONizer
{

    /**
     * Maps int, boolean, long and double to their wrapper classes; any class not in the map maps
     * to itself.
     */
    private static Map<Class<?>, Class<?>> sJavaPrimary2ClassMap;

    static
    {
        sJavaPrimary2ClassMap = new HashMap<Class<?>, Class<?>>();
        sJavaPrimary2ClassMap.put(int.class, Integer.class);
        sJavaPrimary2ClassMap.put(boolean.class, Boolean.class);
        sJavaPrimary2ClassMap.put(long.class, Long.class);
        sJavaPrimary2ClassMap.put(double.class, Double.class);
    }

    /**
     * Json 2 Class Object
     *
     * @param jObj  json对象
     * @param javaObj 需要填充的对象
     * @return 填充属性的对象
     */
    public static Object J2O(JSONObject jObj, Object javaObj )
    {
        // find fields which are annotated by JSONDict.
        List<Field> fields = ReflectUtils.getFields(javaObj.getClass(), false);

        for (Field field : fields)
        {
            JSONDict ann = field.getAnnotation(JSONDict.class);
            if (null != ann && null != ann.key())
            {
                String[] keys = ann.key();
                // With keys {"uid","user_id"} and JSON {"user_id":5}, "uid" is missing, so
                // "user_id" sets 5. A non-empty defValue applies only when every key is missing.
                for ( String key : keys )
                {
                    // opt returns JSONObject.NULL rather than null for an explicit JSON null;
                    // JSON2Obj turns that into null, so the next key is tried and defValue is not
                    // used.
                    Object jsonValue = jObj.opt(key);
                    // For the last key a null still reaches JSON2Obj, which is the only point
                    // where defValue can apply.
                    if (null == jsonValue && !key.equals(keys[keys.length - 1]))
                    {
                        continue;
                    }
                    Object value = JSON2Obj(field, jsonValue, ann.defValue());
                    // A null result, from a missing value with no defValue or from a failed
                    // conversion, leaves the field's current value and moves on to the next key.
                    if (value != null)
                    {
                        try
                        {
                            ReflectUtils.setFieldValue(javaObj, field.getName(), value);
                        } catch (NoSuchFieldException e) {
                            // A failed set also moves on to the next key instead of ending the
                            // field.
                            e.printStackTrace();
                            continue;
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            continue;
                        }
                        // The first key whose converted value is stored successfully ends the
                        // search for this field.
                        break;
                    }
                }
            }
        }
        // The same object that was passed in, now filled; the fields of a missing key without
        // defValue keep their previous values.
        return javaObj;
    }

    /**
     * 根据注解JSONDict将对象的一些字段属性，生成JSON
     * Class Object 2 JSON
     */
    public static JSONObject O2J(Object object)
    {
        // The output only includes fields that have a JSONDict annotation.
        JSONObject retJObj = new JSONObject();
        // find fields which are annotated by JSONDict.
        List<Field> fields = ReflectUtils.getFields(object.getClass());

        for (Field field : fields)
        {
            JSONDict ann = field.getAnnotation(JSONDict.class);
            if (null != ann && null != ann.key())
            {
                String[] keys = ann.key();
                // An empty key array skips the field; otherwise only keys[0] names the output
                // entry.
                if (keys.length == 0)
                {
                    continue;
                }

                Object field_v = null;
                try
                {
                    field_v = ReflectUtils.getFieldValue(object, field.getName());
                    // A null field value or a null Obj2JSON result is left out instead of being
                    // written as JSON null.
                    Object jobj = Obj2JSON(field_v);
                    if ( null != jobj )
                    {
                        retJObj.put(keys[0], jobj);
                    }
                }
                catch (NoSuchFieldException e2)
                {
                    // Failures are printed per field, and the loop goes on with the remaining
                    // fields.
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
     * Converts one value for output: null stays null, lists become JSONArrays, primary values pass
     * through, and any other object is converted by a recursive O2J.
     */
    protected static Object Obj2JSON(Object object)
    {
        Object jobj = null;
        // A null field or element is left out, as toJSONObject does.
        if (null == object)
        {
            return jobj;
        }
        // Elements are converted recursively and nulls are dropped, so a list holding [1,2], then
        // null, then 3 gives [[1,2],3]; nested lists are kept here, unlike in
        // JSONableObject.toJSONObject.
        if (List.class.isAssignableFrom(object.getClass())) // 得到List对象，不过还是转化成jsonArray
        {
            JSONArray jArray = new JSONArray();
            jobj = jArray;
            List<?> list = (List<?>) object;
            for (Object obj : list)
            {
                Object jobjj = Obj2JSON(obj);
                if (null != jobjj)
                {
                    jArray.put(jobjj);
                }
            }
        }
        else
        {
            // An object with no JSONDict fields, such as a Map, becomes an empty JSONObject here
            // and is still written, not dropped.
            jobj = isJSONPrimary( object.getClass() ) ? object : O2J(object) ;
        }
        return jobj;
    }


    /**
     * Chooses a conversion by the kind of JSON value: missing, primary, JSONObject or JSONArray;
     * any other value, including JSONObject.NULL, gives null.
     */
    protected static Object JSON2Obj(Field field, Object jsonValue, String defValue)
    {
        Object objValue = null;
        Class<?> fieldClz = field.getType();
        if (jsonValue == null)
        {
            // An empty defValue means a missing key leaves the field unset.
            if (!TextUtils.isEmpty(defValue))
            {
                try
                {
                    Class<?> clz = mapJavaPrimaryToClass(fieldClz);
                    // Non-String fields parse defValue through the wrapper's static
                    // valueOf(String), for example "7" for an int field gives Integer.valueOf("7")
                    // = 7; the exceptions caught below are printed and the result stays null.
                    objValue = clz.equals(String.class) ? defValue : ReflectUtils.invokeStaticMethod(clz, "valueOf", new Class[]{String.class}, new Object[]{defValue});
                }
                catch (NoSuchMethodException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e1)
                {
                    e1.printStackTrace();
                }
                catch (IllegalAccessException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
        // jsonvalue即需要赋值的字段值来自json端。此处，若转换成的是java基本数据类型，则转换类型。
        else if (isJSONPrimary( jsonValue.getClass()) )
        {
            // Every primary JSON value goes into a String field as its text, for example 12 gives
            // "12" and true gives "true".
            if (field.getType().equals(String.class))
            {
                objValue = jsonValue.toString();
            }
            else if ( jsonValue.getClass().equals(String.class)
                    || (isJSONPrimary(fieldClz) && !mapJavaPrimaryToClass(fieldClz).isInstance(jsonValue)) )
            {
                // A JSON string going into a non-String field is parsed, e.g. "12" into an int
                // field gives Integer 12. So is a value of another type than the field's, e.g. 12
                // into a Long field gives Long 12.
                Class<?> clz = mapJavaPrimaryToClass( field.getType() );
                try
                {
                    // valueOf receives the value's text, so that text must parse as the field's
                    // wrapper type; for example 12 into a double field gives Double.valueOf("12")
                    // = 12.0.
                    objValue = ReflectUtils.invokeStaticMethod(clz, "valueOf", new Class[]{String.class}, new Object[]{jsonValue.toString()});
                }
                catch (NoSuchMethodException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e1)
                {
                    e1.printStackTrace();
                }
                catch (IllegalAccessException e1)
                {
                    e1.printStackTrace();
                }
            }
            else
            {
                // Values of the field's type, or going into a field of a type not listed in
                // isJSONPrimary, are passed through.
                objValue = jsonValue;
            }
        }
        else if (jsonValue instanceof JSONObject)
        {
            // 如果实现了JSONable，会去fromJSONObject方法解析
            if (JSONable.class.isAssignableFrom(fieldClz))
            {
                try
                {
                    // The field type needs a no-argument constructor; the result of fromJSONObject
                    // is stored, and any failure is only logged through LogUtils.debug, which
                    // leaves null.
                    JSONable jsonable = (JSONable) fieldClz.newInstance();
                    JSONObject child = (JSONObject) jsonValue;
                    objValue = jsonable.fromJSONObject(child);
                }
                catch (Exception e)
                {
                    LogUtils.debug(e);
                }
            }
            else // 保证即使没有实现JSONable，也能进行简单的json解析
            {
                try
                {
                    // Other classes get a new instance that a recursive J2O fills from its own
                    // JSONDict fields; instantiation failures are printed and leave null.
                    objValue = J2O((JSONObject) jsonValue, fieldClz.newInstance() );
                }
                catch (InstantiationException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (jsonValue instanceof JSONArray)
        {
            Class<?> fClz = field.getType();
            // Only fields declared exactly as List or ArrayList are converted; fields of any other
            // type receive the JSONArray itself.
            if (fClz.equals(List.class) || fClz.equals(ArrayList.class))
            {
                try
                {
                    // The element type comes from the field's generic declaration, so List<User>
                    // gives User; a raw List makes this cast throw, and the catch leaves null.
                    Class<?> genericClz = (Class<?>) (((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]);
                    List<Object> l = new ArrayList<Object>();

                    // 如果泛型是JSONableObject的子类，逐个用J2O解析组装
                    if (JSONableObject.class.isAssignableFrom(genericClz))
                    {
                        // Each entry is built with the element type's no-argument constructor and
                        // filled by J2O; an entry that is not a JSONObject makes getJSONObject
                        // throw, and the whole list is discarded.
                        JSONArray jArray = (JSONArray) jsonValue;
                        for (int v = 0; v < jArray.length(); v++)
                        {
                            l.add(J2O( jArray.getJSONObject(v), genericClz.newInstance() ));
                        }
                    }
                    else
                    {
                        JSONArray jsonArray = (JSONArray) jsonValue;
                        for (int v2 = 0; v2 < jsonArray.length(); v2++)
                        {
                            // Other element types receive the raw org.json values, so [1,"a"]
                            // gives Integer 1 and String "a", with no conversion to the declared
                            // element type.
                            l.add(jsonArray.get(v2));
                        }
                    }
                    objValue = l;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                objValue = jsonValue;
            }
        }
        return objValue;
    }

    // 只能转化int/double/long/boolean及其包装类型和String
    protected static boolean isJSONPrimary(Class<?> clz)
    {
        // The same nine classes that JSONableObject's map holds, matched exactly, so Float, Short
        // or Character are not primary.
        return (clz.equals(Integer.class)
                || clz.equals(Double.class)
                || clz.equals(String.class)
                || clz.equals(Long.class)
                || clz.equals(Boolean.class)
                || clz.equals(int.class)
                || clz.equals(double.class)
                || clz.equals(long.class)
                || clz.equals(boolean.class));
    }

    protected static Object memberToJSON(Object obj)
    {
        Object retObj = null;
        // Unlike the JSONableObject version there is no null check, so obj must not be null.
        Class<?> objClz = obj.getClass();
        if (JSONableObject.class.isAssignableFrom(objClz))
        {
            JSONableObject jsonObj = (JSONableObject) obj;
            retObj = jsonObj.toJSONObject();
        }
        else if ( isJSONPrimary(objClz) )
        {
            retObj = obj;
        }
        return retObj;
    }

    // 将int/double等java基本类型映射为对应的包装类
    protected static Class<?> mapJavaPrimaryToClass(Class<?> javaPrimary)
    {
        // For example long.class gives Long.class, while Long.class or String.class come back
        // unchanged.
        Class<?> clz = sJavaPrimary2ClassMap.get(javaPrimary);
        if (clz == null)
        {
            clz = javaPrimary;
        }
        return clz;
    }

    protected static boolean isJavaPrimary(Class<?> clz)
    {
        // True only for int, boolean, long and double, not for their wrappers or String.
        return sJavaPrimary2ClassMap.get(clz) != null;
    }

    @SuppressWarnings("unused")
    protected static Object classObjectFromJSONObject(Class<?> clz, JSONObject jObject)
    {
        Object objField = null;
        // A null object returns null without creating an instance; otherwise clz must be a
        // JSONableObject subclass with a no-argument constructor.
        if (null == jObject)
        {
            return objField;
        }
        try
        {
            JSONableObject jsonable = (JSONableObject) clz.newInstance();
            objField = jsonable.fromJSONObject(jObject);
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return objField;
    }

    @SuppressWarnings("unused")
    protected static List<?> listObjectFromJSONArray(Class<?> clz, JSONArray jArray)
    {
        List<?> list = null;
        if (null == jArray)
        {
            return list;
        }
        try
        {
            // clz must be a concrete List class with a no-argument constructor; a null array
            // returns null, and an instantiation failure is printed and returns null.
            list = (List<?>) clz.newInstance();
            for (int i = 0; i < jArray.length(); i++)
            {
                Object listObj = jArray.opt(i);
                if (listObj instanceof JSONArray)
                {

                }
            }
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
            list = null;
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            list = null;
        }
        return list;
    }
}
