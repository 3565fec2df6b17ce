/*
 * Parses whole JSON documents into plain Java values with the mapper that Json shares. The parse
 * methods turn an IOException into the unchecked JsonParseException, while to passes it on and
 * casts the result to whatever type the caller expects.
 */
package com.lanretro.archive.utils;

import java.io.IOException;

/**
 * Reads JSON text into maps, lists, strings, numbers and booleans through Jackson.
 */
public final class JsonParser
{
   private JsonParser()
   {
   }

   public static Object parse(byte[] data)
   {
      try {
         return to(data);
      }
      catch (IOException e) {
         throw new JsonParseException(e);
      }
   }

   public static Object parse(String text)
   {
      try {
         return Json.mapper.readValue(text, Object.class);
      }
      catch (IOException e) {
         throw new JsonParseException(e);
      }
   }

   @SuppressWarnings("unchecked")
   public static <T> T to(byte[] data) throws IOException
   {
      return (T) Json.mapper.readValue(data, Object.class);
   }
}
