package com.obvovan.mfc.g3tiff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The fax sending conversions: ARGB pixels to a grayscale BMP, a grayscale BMP to a black-and-white
 * BMP, a black-and-white BMP to modified Huffman (MH) data as ITU-T T.4 one-dimensional coding,
 * and raw buffers to files. Every method returns a negative value on failure.
 *
 * <p>MH data: an EOL before each scan line, the line's runs (alternating white and black, starting
 * with white, make-up codes then a terminating code each), and RTC (six EOLs) after the last line;
 * bits are written most significant first and the last byte is padded with zeros.
 */
public class FaxModJNI {

    private static final int ERR_ARGS = -1;
    private static final int ERR_READ = -2;
    private static final int ERR_WRITE = -3;

    private static final int GRAY_THRESHOLD = 128;

    /**
     * Writes an 8-bit grayscale BMP of width x height ARGB pixels (one int each). BMP rows run
     * bottom-up, so data's first row becomes the bottom row of the picture. Returns 0.
     */
    public int MakeGrayScaleBMP(int[] data, int width, int height, String outputBmp) {
        if (data == null || outputBmp == null || width <= 0 || height <= 0 || (long) width * height > data.length) {
            return ERR_ARGS;
        }
        byte[][] rows = new byte[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rows[y][x] = (byte) grayOf(data[y * width + x]);
            }
        }
        return writeBmp(outputBmp, width, height, rows, 8);
    }

    /** Turns a BMP into a black-and-white (1-bit) BMP: pixels darker than mid-gray become black. Returns 0. */
    public int MakeBWBMP(String inputBmp, String outputBmp) {
        if (inputBmp == null || outputBmp == null) {
            return ERR_ARGS;
        }
        Bmp bmp = Bmp.read(inputBmp);
        if (bmp == null) {
            return ERR_READ;
        }
        byte[][] rows = new byte[bmp.height][bmp.width];
        for (int y = 0; y < bmp.height; y++) {
            for (int x = 0; x < bmp.width; x++) {
                rows[y][x] = (byte) (bmp.gray(x, y) < GRAY_THRESHOLD ? 1 : 0);
            }
        }
        return writeBmp(outputBmp, bmp.width, bmp.height, rows, 1);
    }

    /** Codes a BMP (black where darker than mid-gray) as MH data, top row first. Returns the byte count. */
    public int MakeMHBIN(String inputBmp, String outputMh) {
        if (inputBmp == null || outputMh == null) {
            return ERR_ARGS;
        }
        Bmp bmp = Bmp.read(inputBmp);
        if (bmp == null) {
            return ERR_READ;
        }
        BitWriter out = new BitWriter();
        for (int top = 0; top < bmp.height; top++) {
            int y = bmp.height - 1 - top;
            out.write(EOL);
            boolean black = false;
            int x = 0;
            while (x < bmp.width) {
                int end = x;
                while (end < bmp.width && (bmp.gray(end, y) < GRAY_THRESHOLD) == black) {
                    end++;
                }
                writeRun(out, end - x, black);
                x = end;
                black = !black;
            }
        }
        for (int i = 0; i < 6; i++) {
            out.write(EOL);
        }
        byte[] mh = out.toByteArray();
        return DumpData(outputMh, mh, mh.length, 0) < 0 ? ERR_WRITE : mh.length;
    }

    /** Writes len bytes of buf to the file: mode 0 replaces the file, any other mode appends. Returns len. */
    public int DumpData(String path, byte[] buf, int len, int mode) {
        if (path == null || buf == null || len < 0 || len > buf.length) {
            return ERR_ARGS;
        }
        try (OutputStream os = new FileOutputStream(path, mode != 0)) {
            os.write(buf, 0, len);
        } catch (IOException e) {
            return ERR_WRITE;
        }
        return len;
    }

    /** ARGB to gray (ITU-R BT.601 weights), laid over white where the pixel is not opaque. */
    private static int grayOf(int argb) {
        int a = argb >>> 24;
        int lum = (299 * ((argb >> 16) & 0xff) + 587 * ((argb >> 8) & 0xff) + 114 * (argb & 0xff)) / 1000;
        return (lum * a + 255 * (255 - a)) / 255;
    }

    // ------------------------------------------------------------------------------------------
    // T.4 codes (tables 2 and 3): terminating codes for runs 0-63, make-up codes for 64-1728 and
    // the extended make-up codes for 1792-2560 shared by both colours.

    private static final String EOL = "000000000001";

    private static final String[] WHITE_TERMINATING = {
            "00110101", "000111", "0111", "1000", "1011", "1100", "1110", "1111", "10011", "10100",
            "00111", "01000", "001000", "000011", "110100", "110101", "101010", "101011", "0100111",
            "0001100", "0001000", "0010111", "0000011", "0000100", "0101000", "0101011", "0010011",
            "0100100", "0011000", "00000010", "00000011", "00011010", "00011011", "00010010",
            "00010011", "00010100", "00010101", "00010110", "00010111", "00101000", "00101001",
            "00101010", "00101011", "00101100", "00101101", "00000100", "00000101", "00001010",
            "00001011", "01010010", "01010011", "01010100", "01010101", "00100100", "00100101",
            "01011000", "01011001", "01011010", "01011011", "01001010", "01001011", "00110010",
            "00110011", "00110100"};

    private static final String[] WHITE_MAKEUP = {
            "11011", "10010", "010111", "0110111", "00110110", "00110111", "01100100", "01100101",
            "01101000", "01100111", "011001100", "011001101", "011010010", "011010011", "011010100",
            "011010101", "011010110", "011010111", "011011000", "011011001", "011011010",
            "011011011", "010011000", "010011001", "010011010", "011000", "010011011"};

    private static final String[] BLACK_TERMINATING = {
            "0000110111", "010", "11", "10", "011", "0011", "0010", "00011", "000101", "000100",
            "0000100", "0000101", "0000111", "00000100", "00000111", "000011000", "0000010111",
            "0000011000", "0000001000", "00001100111", "00001101000", "00001101100", "00000110111",
            "00000101000", "00000010111", "00000011000", "000011001010", "000011001011",
            "000011001100", "000011001101", "000001101000", "000001101001", "000001101010",
            "000001101011", "000011010010", "000011010011", "000011010100", "000011010101",
            "000011010110", "000011010111", "000001101100", "000001101101", "000011011010",
            "000011011011", "000001010100", "000001010101", "000001010110", "000001010111",
            "000001100100", "000001100101", "000001010010", "000001010011", "000000100100",
            "000000110111", "000000111000", "000000100111", "000000101000", "000001011000",
            "000001011001", "000000101011", "000000101100", "000001011010", "000001100110",
            "000001100111"};

    private static final String[] BLACK_MAKEUP = {
            "0000001111", "000011001000", "000011001001", "000001011011", "000000110011",
            "000000110100", "000000110101", "0000001101100", "0000001101101", "0000001001010",
            "0000001001011", "0000001001100", "0000001001101", "0000001110010", "0000001110011",
            "0000001110100", "0000001110101", "0000001110110", "0000001110111", "0000001010010",
            "0000001010011", "0000001010100", "0000001010101", "0000001011010", "0000001011011",
            "0000001100100", "0000001100101"};

    private static final String[] EXTENDED_MAKEUP = {
            "00000001000", "00000001100", "00000001101", "000000010010", "000000010011",
            "000000010100", "000000010101", "000000010110", "000000010111", "000000011100",
            "000000011101", "000000011110", "000000011111"};

    private static void writeRun(BitWriter out, int run, boolean black) {
        while (run > 2560) {
            out.write(EXTENDED_MAKEUP[EXTENDED_MAKEUP.length - 1]);
            run -= 2560;
        }
        if (run >= 64) {
            int makeup = run / 64;
            out.write(makeup <= 27 ? (black ? BLACK_MAKEUP : WHITE_MAKEUP)[makeup - 1] : EXTENDED_MAKEUP[makeup - 28]);
            run %= 64;
        }
        out.write((black ? BLACK_TERMINATING : WHITE_TERMINATING)[run]);
    }

    private static final class BitWriter {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current;
        private int count;

        void write(String bits) {
            for (int i = 0; i < bits.length(); i++) {
                current = current << 1 | (bits.charAt(i) - '0');
                if (++count == 8) {
                    bytes.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        byte[] toByteArray() {
            if (count > 0) {
                bytes.write(current << (8 - count));
                current = 0;
                count = 0;
            }
            return bytes.toByteArray();
        }
    }

    // ------------------------------------------------------------------------------------------
    // BMP files: written with 8-bit (gray palette) or 1-bit (white, black) pixels, bottom-up;
    // read uncompressed with 1, 4 or 8 bits (palette) or 24 or 32 bits per pixel.

    /** rows[y][x]: a palette index; row 0 is stored first (the bottom row). */
    private static int writeBmp(String path, int width, int height, byte[][] rows, int bits) {
        int colors = 1 << bits;
        int stride = ((width * bits + 31) / 32) * 4;
        int offset = 14 + 40 + colors * 4;
        byte[] file = new byte[offset + stride * height];
        file[0] = 'B';
        file[1] = 'M';
        put32(file, 2, file.length);
        put32(file, 10, offset);
        put32(file, 14, 40);
        put32(file, 18, width);
        put32(file, 22, height);
        put16(file, 26, 1);
        put16(file, 28, bits);
        put32(file, 34, stride * height);
        put32(file, 46, colors);
        for (int i = 0; i < colors; i++) {
            int level = bits == 1 ? (i == 0 ? 255 : 0) : i;
            put32(file, 54 + i * 4, level << 16 | level << 8 | level);
        }
        for (int y = 0; y < height; y++) {
            int at = offset + y * stride;
            for (int x = 0; x < width; x++) {
                if (bits == 8) {
                    file[at + x] = rows[y][x];
                } else if (rows[y][x] != 0) {
                    file[at + (x >> 3)] |= (byte) (0x80 >> (x & 7));
                }
            }
        }
        return new FaxModJNI().DumpData(path, file, file.length, 0) < 0 ? ERR_WRITE : 0;
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void put32(byte[] b, int at, int v) {
        put16(b, at, v);
        put16(b, at + 2, v >> 16);
    }

    private static final class Bmp {
        int width;
        int height;
        private byte[] data;
        private int bits;
        private int offset;
        private int stride;
        private boolean topDown;
        private int[] palette;

        /** Null when the file is missing, short or not an uncompressed BMP. */
        static Bmp read(String path) {
            byte[] d;
            try (RandomAccessFile f = new RandomAccessFile(new File(path), "r")) {
                if (f.length() > Integer.MAX_VALUE) {
                    return null;
                }
                d = new byte[(int) f.length()];
                f.readFully(d);
            } catch (IOException e) {
                return null;
            }
            if (d.length < 54 || d[0] != 'B' || d[1] != 'M') {
                return null;
            }
            Bmp bmp = new Bmp();
            bmp.data = d;
            int headerSize = get32(d, 14);
            bmp.width = get32(d, 18);
            int h = get32(d, 22);
            bmp.topDown = h < 0;
            bmp.height = Math.abs(h);
            bmp.bits = get16(d, 28);
            int compression = get32(d, 30);
            bmp.offset = get32(d, 10);
            boolean bitfields32 = compression == 3 && bmp.bits == 32;
            if ((compression != 0 && !bitfields32) || bmp.width <= 0 || bmp.height == 0
                    || (bmp.bits != 1 && bmp.bits != 4 && bmp.bits != 8 && bmp.bits != 24 && bmp.bits != 32)) {
                return null;
            }
            bmp.stride = (int) (((long) bmp.width * bmp.bits + 31) / 32) * 4;
            if (bmp.offset < 0 || (long) bmp.offset + (long) bmp.stride * bmp.height > d.length) {
                return null;
            }
            if (bmp.bits <= 8) {
                int colors = get32(d, 46);
                if (colors <= 0 || colors > 1 << bmp.bits) {
                    colors = 1 << bmp.bits;
                }
                bmp.palette = new int[1 << bmp.bits];
                for (int i = 0; i < colors && 14 + headerSize + i * 4 + 4 <= d.length; i++) {
                    bmp.palette[i] = get32(d, 14 + headerSize + i * 4);
                }
            }
            return bmp;
        }

        /** Gray level of pixel (x, y), y counted from the bottom row. */
        int gray(int x, int y) {
            int at = offset + (topDown ? height - 1 - y : y) * stride;
            int rgb;
            switch (bits) {
                case 1:
                    rgb = palette[(data[at + (x >> 3)] >> (7 - (x & 7))) & 1];
                    break;
                case 4:
                    rgb = palette[(data[at + (x >> 1)] >> ((x & 1) == 0 ? 4 : 0)) & 0xf];
                    break;
                case 8:
                    rgb = palette[data[at + x] & 0xff];
                    break;
                default:
                    int p = at + x * (bits / 8);
                    rgb = (data[p + 2] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | (data[p] & 0xff);
                    break;
            }
            return grayOf(0xff000000 | rgb);
        }

        private static int get16(byte[] b, int at) {
            return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
        }

        private static int get32(byte[] b, int at) {
            return get16(b, at) | get16(b, at + 2) << 16;
        }
    }
}
