package com.selnono.util;

import java.io.PrintWriter;
import java.io.Writer;

/**
 *  Writes bytes as a hex dump: per line the offset, sixteen bytes in hex and
 *  the same bytes as printable characters.
 */
public final class HexDump
{
    private HexDump() {}

    /** Writes the first len bytes of data to out. */
    public static void hexDump(byte[] data, int len, Writer out)
    {
        PrintWriter pw = new PrintWriter(out);
        // Each line covers sixteen bytes, so a len of 24 gives lines at 0000 and 0010.
        for (int line = 0; line < len; line += 16)
        {
            pw.printf("%04X: ", line);
            StringBuilder chars = new StringBuilder(16);
            for (int i = line; i < line + 16; i++)
            {
                if (i < len)
                {
                    pw.printf("%02X ", data[i] & 0xFF);
                    // Bytes outside 0x20 to 0x7E, negative ones included, show as '.'.
                    chars.append(data[i] >= 0x20 && data[i] < 0x7F ? (char)data[i] : '.');
                }
                else
                    pw.print("   ");
            }
            pw.print(' ');
            pw.println(chars);
        }
        // The writer is flushed but not closed, so out stays open.
        pw.flush();
    }
}
