package com.obvovan.mfc.bbeam.nfc;

/**
 * Narrowing of unsigned wire values: the low 8 or 16 bits, so 0x80 becomes (byte) -128 and 0x8000
 * becomes (short) -32768.
 */
class Cast {

    static byte unsignedByte(int value) {
        return (byte) (value & 0xFF);
    }

    static short unsignedShort(int value) {
        return (short) (value & 0xFFFF);
    }
}
