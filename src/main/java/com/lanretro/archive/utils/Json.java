/*
 * Turns values into JSON text or bytes with one shared Jackson ObjectMapper. Jackson's checked
 * JsonProcessingException is rethrown inside the unchecked JsonParseException, so callers need no
 * try block.
 */
package com.lanretro.archive.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes values as JSON text through Jackson.
 */
public final class Json
{
   /**
    * This field is package-private so JsonParser and JsonStreamParser read through the same mapper
    * and its configuration.
    */
   static final ObjectMapper mapper = new ObjectMapper();

   private Json()
   {
   }

   /**
    * Compact one-line JSON.
    */
   public static String toString(Object value)
   {
      try {
         return mapper.writeValueAsString(value);
      }
      catch (JsonProcessingException e) {
         throw new JsonParseException(e);
      }
   }

   /**
    * Indented JSON; maps keep their own key order.
    */
   public static String format(Object value)
   {
      try {
         return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
      }
      catch (JsonProcessingException e) {
         throw new JsonParseException(e);
      }
   }

   public static byte[] toBytes(Object value)
   {
      try {
         return mapper.writeValueAsBytes(value);
      }
      catch (JsonProcessingException e) {
         throw new JsonParseException(e);
      }
   }
}
