package com.lanretro.archive.utils;

public class Result
{
   private final BitArray mask=new BitArray();
   private int offset=-1;


   public final void or(Result r)
   {
      // Offset comes from r when r's mask has the higher first() value.
      if (mask.first() < r.mask.first())
         offset=r.offset;

      mask.or(r.mask);
   }

   public final void and(Result r)
   {
      mask.and(r.mask);

      if (mask.first() > r.mask.first())
         offset=r.offset;
   }

   public final boolean empty()
   {
      return mask.empty();
   }
}
