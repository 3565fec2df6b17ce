package com.lanretro.archive.utils;

/**
 * Blocks of one index entry that may hold matching events, with the file offset where reading
 * starts. The offset belongs to the first selected block or to an earlier block of the same entry.
 */
public class Hits
{
   private final BitArray mask;
   private int offset=-1;

   public Hits(int size)
   {
      mask=new BitArray(size);
   }

   public final Hits clear()
   {
      mask.clear();
      offset=-1;
      return this;
   }

   public final Hits or(Hits r)
   {
      return or(r.mask, r.offset);
   }

   /**
    * The offset comes from blocks when they start before the blocks already held.
    */
   public final Hits or(BitArray blocks, int offset)
   {
      if (!blocks.empty() && (mask.empty() || blocks.first() < mask.first()))
         this.offset=offset;

      mask.or(blocks);
      return this;
   }

   public final Hits and(Hits r)
   {
      mask.and(r.mask);

      if (mask.first() > r.mask.first())
         offset=r.offset;
      return this;
   }

   public final boolean empty()
   {
      return mask.empty();
   }

   public final int getOffset()
   {
      return offset;
   }

   public final BitArray getBlocks()
   {
      return mask;
   }
}
