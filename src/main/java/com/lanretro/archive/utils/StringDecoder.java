/*
 * Reads strings stored as an unsigned 2-byte length followed by that many UTF-8 bytes, the layout
 * StringEncoder.encode writes. Each thread gets its own Decoder, whose char array and
 * CharsetDecoder are reused for every string, since a CharsetDecoder keeps state and must not be
 * shared between threads.
 */
package com.lanretro.archive.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public final class StringDecoder
{
    public static final String NULL = "";

    private static final ThreadLocalDecoder threadDecoder = new ThreadLocalDecoder();

    public static Decoder getDecoder() {
        return threadDecoder.get();
    }

    public final static String decode(ByteBuffer buffer) {
        // Masking makes the length unsigned: a stored short of -1 reads as 65535. A length of 0
        // returns the shared empty string after consuming only the prefix.
        final int len = buffer.getShort() & 0xFFFF;
        return (len > 0 ? getDecoder().decodeString(buffer, len) : NULL);
    }

    public static class Decoder {
        /**
         * 65536 chars, enough for any 65535-byte UTF-8 string, since each byte yields at most one
         * char.
         */
        final char[] chars = new char[StringEncoder.MaxStringSize];
        final CharBuffer charBuffer = CharBuffer.wrap(chars);
        final CharsetDecoder decoder = Charset.forName(StringEncoder.CHAR_CODING).newDecoder();

        public final String decode(byte[] bytes, int off, int len) {
            if (len > 0) {
                ByteBuffer buf = ByteBuffer.wrap(bytes, off, len);
                charBuffer.clear();
                decoder.reset();
                decoder.decode(buf, charBuffer, true);
                decoder.flush(charBuffer);
                len = charBuffer.position();
                return new String(chars, 0, len);
            }
            return NULL;
        }

        final String decodeString(ByteBuffer buf, int len) {
            if (len > 0) {
                int limit = buf.limit();
                // Narrowing the limit stops decoding at the end of this string and leaves the
                // position just past it; the old limit is put back afterwards.
                buf.limit(buf.position() + len);
                charBuffer.clear();
                decoder.reset();
                decoder.decode(buf, charBuffer, true);
                decoder.flush(charBuffer);
                len = charBuffer.position();
                buf.limit(limit);
                return new String(chars, 0, len);
            }
            return NULL;
        }
    }

    private static class ThreadLocalDecoder extends ThreadLocal<Decoder> {
        @Override
        public Decoder initialValue() {
            return new Decoder();
        }
    }
}
