/*
 * Converts between Java text and a single-byte printer character set for MIB strings. One table,
 * indexed by byte minus 0xA0, drives both directions: the decoder reads it directly, and the
 * encoder uses a reverse map built from it once at class load. Both loops look at an element
 * before consuming it, so on an error or full output the input stays on the offending element.
 */
package com.obvovan.mfc.mfcpcontrol.mib;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Map;

/**
 * HP Roman-8 (IANA MIBenum 2004), the single-byte character set printers report text in. Bytes
 * 0x00-0x9F are the same code points; 0xA0-0xFE are the table below; 0xFF is not assigned.
 */
public class CharsetRoman8 extends Charset {
    /**
     * 95 chars, so bytes 0xA0 to 0xFE are covered; byte 0xFF gives index 95 and is refused.
     */
    private static final String HIGH =
            "\u00A0\u00C0\u00C2\u00C8\u00CA\u00CB\u00CE\u00CF\u00B4\u02CB\u02C6\u00A8\u02DC\u00D9\u00DB\u20A4" +
            "\u00AF\u00DD\u00FD\u00B0\u00C7\u00E7\u00D1\u00F1\u00A1\u00BF\u00A4\u00A3\u00A5\u00A7\u0192\u00A2" +
            "\u00E2\u00EA\u00F4\u00FB\u00E1\u00E9\u00F3\u00FA\u00E0\u00E8\u00F2\u00F9\u00E4\u00EB\u00F6\u00FC" +
            "\u00C5\u00EE\u00D8\u00C6\u00E5\u00ED\u00F8\u00E6\u00C4\u00EC\u00D6\u00DC\u00C9\u00EF\u00DF\u00D4" +
            "\u00C1\u00C3\u00E3\u00D0\u00F0\u00CD\u00CC\u00D3\u00D2\u00D5\u00F5\u0160\u0161\u00DA\u0178\u00FF" +
            "\u00DE\u00FE\u00B7\u00B5\u00B6\u00BE\u2014\u00BC\u00BD\u00AA\u00BA\u00AB\u25A0\u00BB\u00B1";
    private static final int FIRST_HIGH = 0xA0;
    private static final Map<Character, Byte> ENCODE = new HashMap<Character, Byte>();

    static {
        // Reverse of HIGH, e.g. the char at index 3 maps back to (byte) 0xA3.
        for (int i = 0; i < HIGH.length(); i++) {
            ENCODE.put(HIGH.charAt(i), (byte) (FIRST_HIGH + i));
        }
    }

    public CharsetRoman8() {
        super("hp-roman8", new String[] {"roman8", "r8", "csHPRoman8"});
    }

    @Override
    public boolean contains(Charset cs) {
        // Only ASCII and this charset count as subsets, since bytes below 0x80 keep their code
        // points.
        return cs instanceof CharsetRoman8 || "US-ASCII".equals(cs.name());
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new CharsetDecoder(this, 1f, 1f) {
            @Override
            protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                while (in.hasRemaining()) {
                    // Peeks without advancing; e.g. 0x41 gives high -95, a negative index, so it
                    // decodes unchanged as 'A'.
                    int b = in.get(in.position()) & 0xff;
                    int high = b - FIRST_HIGH;
                    if (high >= HIGH.length()) {
                        return CoderResult.unmappableForLength(1);
                    }
                    // Checked after the mapping, so a byte is consumed only when it both maps and
                    // fits.
                    if (!out.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    in.get();
                    out.put(high < 0 ? (char) b : HIGH.charAt(high));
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
                    // Chars below 0xA0 cast to the same byte; any other char needs an entry in
                    // ENCODE, else it is unmappable.
                    Byte mapped = c < FIRST_HIGH ? Byte.valueOf((byte) c) : ENCODE.get(c);
                    if (mapped == null) {
                        return CoderResult.unmappableForLength(1);
                    }
                    if (!out.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    in.get();
                    out.put(mapped);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }
}
