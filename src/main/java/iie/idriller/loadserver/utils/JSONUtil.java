package iie.idriller.loadserver.utils;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
* JSON工具类
*/
public class JSONUtil {

    /**
     * 对数组对象处理的转换
     *
     * @param data
     *            List
     * @return JSONArray.toString();
     */
    public static String toJsonStringForArray(List<? extends Object> data) {
        // A null list returns null rather than "[]"; an empty list returns "[]".
        if (data == null)
            return null;

        JSONArray array = new JSONArray();
        array.addAll(data);
        return array.toString();
    }

    /**
     * 将json数组字符串转化为List对象<br/>
     *
     * @param jsonArrayString
             ：String 所要转化的字符
     * @param classz
     *            ：Class 所要处理的类对象（转化为List<classz>）
     * @return List<T>
     */
    public static <T> List<T> fromJsonString(String jsonArrayString, Class<T> classz) {
        JSONArray arraya = JSONArray.fromObject(jsonArrayString);
        return JSONArray.toList(arraya, classz);
    }

    /**
     * 对象处理的转换
     *
     * @param obj
             ：JSON 对象
     * @return toJSONString(obj, 0, false)
     */
    public static String toJSONString(Object obj) {
        // The ordering flag is passed on, but the three-argument overload never reads it.
        return toJSONString(obj, 0, false);
    }

    /**
     * 对象处理的转换
     *
     * @param obj
    ：JSON 对象
     * @param useDefaultSequence
            ：boolean 是否使用默认属性排序（当前未使用）
     * @return String
     */
    public static String toJSONString(Object obj, boolean useDefaultSequence) {
        return toJSONString(obj, 0, useDefaultSequence);
    }

    /**
     * 对象处理的转换
     *
     * @param obj
     ：JSON Object对象
     * @param indentFactor
             ：如果obj中某个属性是JSONObject或JSONArray则obj.toString(indentFactor)相当于该属性也调用toString(indentFactor)<br/>
     *            ；
     * @param useDefaultSequence
     ：boolean 是否使用默认属性排序（当前未使用）
     * @return JSON String
     */
    public static String toJSONString(Object obj, int indentFactor, boolean useDefaultSequence) {
        // fromObject accepts a bean, a map or JSON object text; an array or collection is rejected
        // here, so toJsonStringForArray is for those.
        JSONObject fromObject = JSONObject.fromObject(obj);
        // A factor of 0 gives compact one-line output; a positive factor also indents nested
        // objects and arrays by that many spaces per level.
        return fromObject.toString(indentFactor);
    }

    /**
     * 将json字符串转化为JavaBean 对象<br/>
     *
     * @param json
             ：String 使用该参数时，一定要保证json字符串属性的顺序和java对象的属性顺序一致
     * @param clazz
             ：java 类对象
     * @param refClass
     ：Map 该参数的 key为：java 类对象中的集合属性名称<br/>
     *            ；<br/>
     *            * value为：集合属性中对象的java 类对象；
     * @return T
     */
    public static <T> T toBean(String json, Class<T> clazz, Map<String, Class<?>> refClass) {
        // refClass maps each collection property name to its element class; a property without an
        // entry has its elements returned by json-lib as generic dynamic beans rather than typed
        // objects.
        return (T) JSONObject.toBean(JSONObject.fromObject(json), clazz, refClass);
    }


    /**
     * 处理json对象以与传入java的类属性顺序一致
     *
     * @param clazz
     *            Class
     * @param jsonObject
     *            JSONObject
     */
    private static void reSort(Class clazz, JSONObject jsonObject) {
        // Entries are copied to an insertion-ordered map first because the object is cleared
        // before being rebuilt.
        Map<Object, Object> map = new LinkedHashMap<Object, Object>();
        Set keySet = jsonObject.keySet();
        for (Object object : keySet) {
            map.put(object, jsonObject.get(object));
        }

        // Only keys that match a field declared directly in clazz are put back, in declaration
        // order; other keys are dropped and inherited fields are not visited.
        jsonObject.clear();

        Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; i++) {
            String attrName = declaredFields[i].getName();
            if (map.containsKey(attrName)) {
                Object object = map.get(attrName);
                if (object instanceof JSONArray) {
                    // For an array field, the elements are reordered against the array's component
                    // type.
                    Class valueClass = getValueClass(clazz, attrName);
                    reSort(valueClass.getComponentType(), (JSONArray) object);
                } else if (object instanceof JSONObject) {
                    reSort(getValueClass(clazz, attrName), (JSONObject) object);
                }
                // The value is put back after its own nested keys have been reordered, so the
                // whole tree follows field order.
                jsonObject.put(attrName, object);
            }
        }
    }

    /**
     * 处理json数组以与传入java的类属性顺序一致
     *
     * @param clazz
     *            Class
     * @param jsonArray
     *            JSONArray
     */
    private static void reSort(Class clazz, JSONArray jsonArray) {
        // Element order is kept; only objects inside the array, at any depth, are reordered using
        // the same class.
        int size = jsonArray.size();
        for (int j = 0; j < size; j++) {
            Object object = jsonArray.get(j);
            if (object instanceof JSONObject) {
                reSort(clazz, (JSONObject) object);
            } else if (object instanceof JSONArray) {
                reSort(clazz, (JSONArray) object);
            }
        }
    }

    /**
     * 获取类的属性值 的 java类对象
     *
     * @param clazz
             ：Class
     * @param attrName
     ：java类的属性名称
     * @return属性值 的 java类对象 Class
     */
    private static Class getValueClass(Class clazz, String attrName) {
        Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; i++) {
            if (attrName.equals(declaredFields[i].getName())) {
                Field field = declaredFields[i];
                return field.getType();
            }
        }
        // Returns null when clazz itself declares no field of that name; superclasses are not
        // searched.
        return null;
    }
}
