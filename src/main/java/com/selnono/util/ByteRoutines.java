/*
 * Assembles big-endian numbers from a byte array at an offset, masking each byte to 0..255 so
 * Java's sign extension cannot spill into higher bits.
 */
package com.selnono.util;

/** Reads numbers stored in network byte order (big-endian) from a byte array. */
public final class ByteRoutines
{
    private ByteRoutines() {}

    public static short getShort(byte[] data, int offset)
    {
        return (short)(((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static int getInt(byte[] data, int offset)
    {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
             | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static long getUnsignedInt(byte[] data, int offset)
    {
        // Bytes 80 00 00 01 give int -2147483647 from getInt but 2147483649 here.
        return getInt(data, offset) & 0xFFFFFFFFL;
    }
}
