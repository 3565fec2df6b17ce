package com.lanretro.archive.utils;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a stream of top-level JSON values one at a time.
 */
public final class JsonStreamParser
{
   private static final Logger logger = LoggerFactory.getLogger(JsonStreamParser.class);

   private final com.fasterxml.jackson.core.JsonParser parser;

   public JsonStreamParser(InputStream in) throws IOException
   {
      parser = Json.mapper.getFactory().createParser(in);
   }

   /**
    * Returns the next value, a Map for an object and a List for an array, or null at the end.
    */
   public Object parse() throws IOException
   {
      return parser.nextToken() == null ? null : parser.readValueAs(Object.class);
   }

   /**
    * Bytes consumed from the stream so far.
    */
   public long position()
   {
      return parser.currentLocation().getByteOffset();
   }

   public void close()
   {
      try {
         parser.close();
      }
      catch (IOException e) {
         logger.warn("close failed", e);
      }
   }
}
