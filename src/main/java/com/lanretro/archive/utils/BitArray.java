/*
 * Keeps the bits in an array of 64-bit words. Setting a bit or or-ing in a longer set grows the
 * array on demand, while get and clear treat bits past its end as unset. The write and read
 * methods move the set in and out of an index file in the layout the class comment gives, and read
 * keeps the same one-word minimum as the constructor.
 */
package com.lanretro.archive.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Growable set of block numbers. Stored as a short word count followed by that many longs, with
 * trailing empty words left out.
 */
public final class BitArray
{
   private long[] words;

   public BitArray(int bits)
   {
      // Rounding up with (bits+63)>>>6 gives whole words, never fewer than one: 0 or 64 bits give
      // one word, and 65 give two.
      words=new long[Math.max(1, (bits+63) >>> 6)];
   }

   private BitArray(long[] words)
   {
      this.words=words;
   }

   public final void set(int bit)
   {
      int i=bit >>> 6;
      // The array grows just to the word holding the bit. set(70) makes it two words long and sets
      // bit 6 of word 1, because a long shift uses only the low six bits of its count.
      if (i >= words.length)
         words=Arrays.copyOf(words, i+1);
      words[i]|=1L << bit;
   }

   public final boolean get(int bit)
   {
      int i=bit >>> 6;
      return i < words.length && (words[i] & (1L << bit)) != 0;
   }

   public final void clear(int bit)
   {
      int i=bit >>> 6;
      if (i < words.length)
         words[i]&=~(1L << bit);
   }

   final void clear()
   {
      Arrays.fill(words, 0L);
   }

   /**
    * Returns the lowest set bit, or -1 when no bit is set.
    */
   public final int first()
   {
      for (int i=0; i < words.length; i++)
         if (words[i] != 0)
            return (i << 6)+Long.numberOfTrailingZeros(words[i]);
      return -1;
   }

   public final boolean empty()
   {
      return first() < 0;
   }

   public final BitArray copy()
   {
      return new BitArray(words.clone());
   }

   public final void or(BitArray other)
   {
      if (other.words.length > words.length)
         words=Arrays.copyOf(words, other.words.length);
      for (int i=0; i < other.words.length; i++)
         words[i]|=other.words[i];
   }

   public final void and(BitArray other)
   {
      // Words past the end of other count as zero, so those bits are cleared, but the array itself
      // is never shortened.
      for (int i=0; i < words.length; i++)
         words[i]&=(i < other.words.length) ? other.words[i] : 0L;
   }

   public final void write(ByteBuffer buf)
   {
      int n=words.length;
      // Trailing zero words are not written, so an empty set writes only a zero count.
      while (n > 0 && words[n-1] == 0)
         n--;
      buf.putShort((short) n);
      for (int i=0; i < n; i++)
         buf.putLong(words[i]);
   }

   public static BitArray read(BufferedIndexReader in) throws IOException
   {
      int n=in.getShort();
      // At least one word is kept even for a zero count, so get, first and set see the same shape
      // as a new set.
      long[] words=new long[Math.max(1, n)];
      for (int i=0; i < n; i++)
         words[i]=in.getLong();
      return new BitArray(words);
   }

   @Override
   public String toString()
   {
      StringBuilder sb=new StringBuilder("[");
      for (int i=0; i < words.length << 6; i++)
         if (get(i))
            sb.append(sb.length() > 1 ? "," : "").append(i);
      return sb.append(']').toString();
   }
}
