package com.obvovan.mfc.mfcpcontrol.mib;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * A character set the device names by a MIB code (IANA MIBenum) that this platform does not have.
 * It carries the code; each code gives a charset of its own name, so two codes never compare
 * equal. Text in it is read as US-ASCII: other bytes are malformed input.
 */
public class CharsetUnknown extends Charset {
    private final int mibval;

    public CharsetUnknown(int mibval) {
        super("x-mib-unknown-" + mibval, new String[0]);
        this.mibval = mibval;
    }

    public int getMibval() {
        return mibval;
    }

    @Override
    public boolean contains(Charset cs) {
        return cs == this;
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new CharsetDecoder(this, 1f, 1f) {
            @Override
            protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                while (in.hasRemaining()) {
                    int b = in.get(in.position()) & 0xff;
                    if (b >= 0x80) {
                        return CoderResult.malformedForLength(1);
                    }
                    if (!out.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    in.get();
                    out.put((char) b);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new CharsetEncoder(this, 1f, 1f) {
            @Override
            protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                while (in.hasRemaining()) {
                    char c = in.get(in.position());
                    if (c >= 0x80) {
                        return CoderResult.unmappableForLength(1);
                    }
                    if (!out.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    in.get();
                    out.put((byte) c);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }
}
