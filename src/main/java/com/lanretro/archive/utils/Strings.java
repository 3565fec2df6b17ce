package com.lanretro.archive.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public final class Strings
{
   private Strings()
   {
   }

   /**
    * Null or "" is empty; blanks are not trimmed away.
    */
   public static boolean isEmpty(String s)
   {
      return s == null || s.isEmpty();
   }

   public static String trim(String s)
   {
      return s == null ? null : s.trim();
   }

   /**
    * Splits a comma separated list of names, trimmed, with empty names dropped.
    */
   public static List<String> split(String s)
   {
      List<String> list=new ArrayList<>();
      for (String name : s.split(","))
         if (!(name=name.trim()).isEmpty())
            list.add(name);
      return list;
   }

   /**
    * JSON text of a value. Arrays and collections become JSON arrays of their elements, and
    * objects that are not JSON values give their own toString().
    */
   public static String toString(Object o)
   {
      if (o instanceof Object[] || o instanceof Collection) {
         StringJoiner sj=new StringJoiner(",", "[", "]");
         for (Object e : (o instanceof Collection) ? (Collection<?>) o : Arrays.asList((Object[]) o))
            sj.add(toString(e));
         return sj.toString();
      }
      if (o == null || o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o instanceof Map)
         return Json.toString(o);
      return o.toString();
   }

   /**
    * The key under which a string value is counted: values differing only in case or surrounding
    * blanks share it.
    */
   public static String normalize(String s)
   {
      return s.trim().toLowerCase();
   }

   /**
    * One "name: value" line per field, sub-maps indented two more spaces under their name.
    */
   @SuppressWarnings("unchecked")
   public static String mapToString(int indent, Map<String, Object> map)
   {
      StringBuilder sb=new StringBuilder();
      String pad=" ".repeat(indent);
      map.forEach((name, value) -> {
         sb.append(pad).append(name).append(':');
         if (value instanceof Map)
            sb.append('\n').append(mapToString(indent+2, (Map<String, Object>) value));
         else
            sb.append(' ').append(value instanceof Date ? TimeUtils.toString((Date) value) : toString(value)).append('\n');
      });
      return sb.toString();
   }
}
