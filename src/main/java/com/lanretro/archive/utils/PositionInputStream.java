/*
 * Wraps another InputStream and counts the bytes actually consumed through it, so callers can ask
 * for the current offset with position(). Skipped bytes count too, and mark and reset save and
 * restore the count along with the underlying stream.
 */
package com.lanretro.archive.utils;

import java.io.IOException;
import java.io.InputStream;

public class PositionInputStream extends InputStream
{
    private final InputStream in;
    private long pos = 0;
    private long mark = 0;

    public PositionInputStream(InputStream in)
    {
        this.in = in;
    }

    public long position()
    {
        return pos;
    }

    public int read() throws IOException {
         int b = in.read();
         // End of stream returns -1 and leaves the count unchanged.
         if (b >= 0) pos++;
         return b;
    }

    public int read(byte[] b, int off, int len) throws IOException 
    {
        int n = in.read(b, off, len);

        if (n > 0) pos += n;
        return n;
    }

    public long skip(long skip) throws IOException 
    {
        long n = in.skip(skip);

        if (n > 0) pos += n;
        return n;
    }

    public void mark(int readlimit)
    {
        in.mark(readlimit);
        mark = pos;
    }

    public boolean markSupported()
    {
        return in.markSupported();
    }

    public void reset() throws IOException 
    {
        if (!markSupported()) {
            throw new IOException("Mark not supported");
        }
        in.reset();
        // The count is restored only after in.reset returns, so a failing reset leaves it
        // untouched.
        pos = mark;
    }

    public void close() throws IOException 
    {
        in.close();
    }
}
