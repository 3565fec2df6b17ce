/*
 * Holds the network as a masked 32-bit address and tests membership by masking a candidate the
 * same way. A prefix outside 0..32 or a malformed address throws IllegalArgumentException.
 */
package com.lanretro.archive.utils;

/**
 * An IPv4 network written as address/prefix, e.g. 10.1.0.0/16; an address alone is a /32.
 */
public final class Network
{
   private final int address;

   private final int mask;

   private final String text;

   public Network(String text)
   {
      int slash=text.indexOf('/');
      int bits=slash < 0 ? 32 : Integer.parseInt(text.substring(slash+1));
      if (bits < 0 || bits > 32)
         throw new IllegalArgumentException("Invalid network: "+text);
      // The shift -1 << (32-bits) keeps the top bits, so /16 gives 0xFFFF0000. A zero prefix is
      // handled on its own because an int shift by 32 shifts by 0 and would keep every bit.
      this.mask=bits == 0 ? 0 : -1 << (32-bits);
      this.address=toInt(slash < 0 ? text : text.substring(0, slash)) & mask;
      this.text=text;
   }

   /**
    * Parses a dotted IPv4 address into its 32 bits.
    */
   private static int toInt(String ip)
   {
      String[] parts=ip.split("\\.");
      if (parts.length != 4)
         throw new IllegalArgumentException("Invalid IPv4 address: "+ip);
      int n=0;
      for (String part : parts) {
         int b=Integer.parseInt(part);
         if (b < 0 || b > 255)
            throw new IllegalArgumentException("Invalid IPv4 address: "+ip);
         n=(n << 8) | b;
      }
      return n;
   }

   public boolean hasMember(String ip)
   {
      try {
         return hasMember(toInt(ip.trim()));
      }
      catch (IllegalArgumentException e) {
         // Text that does not parse as an address is reported as not a member instead of raising
         // an error.
         return false;
      }
   }

   public boolean hasMember(int ip)
   {
      return (ip & mask) == address;
   }

   public boolean hasMember(long ip)
   {
      return ip >= 0 && ip <= 0xFFFFFFFFL && hasMember((int) ip);
   }

   @Override
   public String toString()
   {
      return text;
   }
}
