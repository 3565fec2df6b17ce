package com.lanretro.archive.utils;

import java.io.IOException;

/**
 * Big-endian reads from an index file, relative at the current position or absolute at a given
 * one.
 */
public interface BufferedIndexReader extends AutoCloseable
{
   byte get(int pos) throws IOException;

   byte get() throws IOException;

   int getInt(int pos) throws IOException;

   int getInt() throws IOException;

   short getShort(int pos) throws IOException;

   short getShort() throws IOException;

   long getLong(int pos) throws IOException;

   long getLong() throws IOException;

   double getDouble(int pos) throws IOException;

   double getDouble() throws IOException;

   String getString() throws IOException;

   void skipString() throws IOException;

   int size();

   int position();

   void position(int pos);

   void advance(int bytes);

   void rewind();

   int remaining();

   boolean hasRemaining();

   @Override
   void close();
}
