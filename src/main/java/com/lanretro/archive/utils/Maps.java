package com.lanretro.archive.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class Maps
{
   private Maps()
   {
   }

   /**
    * Value at a dotted path such as "geo.city": a key holding the whole rest of the path wins over
    * descending into a sub-map.
    */
   @SuppressWarnings("unchecked")
   public static Object getNested(Map<String, Object> map, String path)
   {
      if (map.containsKey(path))
         return map.get(path);
      int dot=path.indexOf('.');
      if (dot > 0) {
         Object sub=map.get(path.substring(0, dot));
         if (sub instanceof Map)
            return getNested((Map<String, Object>) sub, path.substring(dot+1));
      }
      return null;
   }

   /**
    * Copy with every field name, in sub-maps too, in lower case.
    */
   @SuppressWarnings("unchecked")
   public static Map<String, Object> toLowerCase(Map<String, Object> map)
   {
      Map<String, Object> result=new HashMap<>(map.size()*2);
      map.forEach((name, value) -> result.put(name.toLowerCase(),
         value instanceof Map ? toLowerCase((Map<String, Object>) value) : value));
      return result;
   }

   /**
    * Copy with sub-maps replaced by their fields under dotted names.
    */
   public static Map<String, Object> flatten(Map<String, Object> map)
   {
      Map<String, Object> result=new HashMap<>(map.size()*2);
      flatten("", map, result);
      return result;
   }

   @SuppressWarnings("unchecked")
   private static void flatten(String prefix, Map<String, Object> map, Map<String, Object> result)
   {
      map.forEach((name, value) -> {
         if (value instanceof Map)
            flatten(prefix+name+'.', (Map<String, Object>) value, result);
         else
            result.put(prefix+name, value);
      });
   }

   /**
    * Copy, sorted by name, with dotted names turned into sub-maps: "geo.city" becomes "city" in
    * the map "geo".
    */
   @SuppressWarnings("unchecked")
   public static Map<String, Object> unflatten(Map<String, Object> map)
   {
      Map<String, Object> result=new TreeMap<>();
      map.forEach((name, value) -> {
         Map<String, Object> node=result;
         int dot;
         while ((dot=name.indexOf('.')) > 0) {
            node=(Map<String, Object>) node.computeIfAbsent(name.substring(0, dot), k -> new TreeMap<>());
            name=name.substring(dot+1);
         }
         node.put(name, value);
      });
      return result;
   }

   public static long getLong(Map<String, Object> map, String name)
   {
      Object o=map.get(name);
      return o instanceof Number ? ((Number) o).longValue() : 0L;
   }

   public static int getInt(Map<String, Object> map, String name)
   {
      Object o=map.get(name);
      return o instanceof Number ? ((Number) o).intValue() : 0;
   }
}
