package com.lanretro.archive.utils;

/**
 * Unchecked failure to parse JSON text.
 */
public class JsonParseException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public JsonParseException(Throwable cause)
   {
      super(cause.getMessage(), cause);
   }
}
