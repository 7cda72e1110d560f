/*
 * Converts between JSON text and plain Java collections using fastjson. Maps and lists are
 * serialized as they are, and parsed objects are copied recursively into HashMaps and ArrayLists,
 * so callers never get fastjson types back.
 */
package com.jalratro.crosslink.victor.interfacemonitor.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON texts of the center platform messages (fastjson): maps and lists out, plain HashMaps and
 * ArrayLists in.
 */
public class JsonHelper {

    public static String map2json(Map<String, ?> map) {
        return JSON.toJSONString(map);
    }

    /**
     * Serializes a list into JSON array text.
     */
    public static String map2jsonArray(List<?> list) {
        return JSON.toJSONString(list);
    }

    /** The JSON object as a HashMap; nested objects become HashMaps and arrays ArrayLists. */
    public static Map<String, Object> parseJSON2Map(String json) {
        return toMap(JSON.parseObject(json));
    }

    private static HashMap<String, Object> toMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            map.put(entry.getKey(), plain(entry.getValue()));
        }
        return map;
    }

    /**
     * Recurses through nested objects and arrays; scalars such as strings, numbers, booleans and
     * null are kept as fastjson parsed them.
     */
    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (JSONArray) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
