package com.lanretro.archive.utils;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public final class StringEncoder
{
    /**
     * 32767 + 32767 + 2 = 65536 chars, the buffer size shared with StringDecoder.
     */
    static final int MaxStringSize = Short.MAX_VALUE + Short.MAX_VALUE + 2;
    static final String CHAR_CODING = "UTF-8";

    /**
     * One encoder per thread, because its char array and CharsetEncoder are reused.
     */
    private static final ThreadLocalEncoder threadEncoder = new ThreadLocalEncoder();

    private static Encoder getEncoder() {
        return threadEncoder.get();
    }

    public final static void encode(ByteBuffer buf, String text) {

        int pos=buf.position();
        // Placeholder length. Null or empty text leaves it at 0, which decodes as NULL.
        buf.putShort((short)0);

        if ((text != null) && !text.isEmpty()) {
            getEncoder().encodeString(buf, text);
            // back-fill the length prefix with the encoded byte count
            buf.putShort(pos, (short) (buf.position() - pos - 2));
        }
    }

    static class Encoder {
        final char[] dst = new char[MaxStringSize];
        final CharsetEncoder encoder = Charset.forName(CHAR_CODING).newEncoder();

        final void encodeString(ByteBuffer buffer, String text) {
            int len=text.length();
            // Text over 65536 chars is first cut to 65535 chars.
            if (len>dst.length) len=dst.length-1;
            text.getChars(0, len, dst, 0);
            CharBuffer cb = CharBuffer.wrap(dst, 0, len);
            encoder.reset();
            // At most 65535 bytes, the most the 2-byte length holds: longer text is cut at a
            // character. Too little room in the buffer itself throws BufferOverflowException.
            int limit = buffer.limit();
            int max = buffer.position() + 0xFFFF;
            buffer.limit(Math.min(limit, max));
            CoderResult result = encoder.encode(cb, buffer, true);
            encoder.flush(buffer);
            buffer.limit(limit);
            if (result.isOverflow() && max > limit) {
                throw new BufferOverflowException();
            }
        }
    }

    static class ThreadLocalEncoder extends ThreadLocal<Encoder> {
        @Override
        public Encoder initialValue() {
            return new Encoder();
        }
    }
}
