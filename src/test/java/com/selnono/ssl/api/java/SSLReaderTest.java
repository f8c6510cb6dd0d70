/*
 * Checks SSLReader's big-endian reads from an offset into a byte array: shorts, signed and
 * unsigned ints, strings and data with one- or two-byte lengths, boolean bytes, mark and reset,
 * and skipping. It also checks that a one-byte length above 127 is read as unsigned by both
 * SSLReader and SSLInputStream.
 */
package com.selnono.ssl.api.java;

import static org.junit.jupiter.api.Assertions.*;

import com.selnono.ssl.api.SSLInputStream;
import com.selnono.ssl.api.SSLMsg;
import org.junit.jupiter.api.Test;

class SSLReaderTest {

  @Test
  void readsBigEndianFieldsFromAnOffset() {
    byte[] data = {
      99, 99,                        // skipped by the offset
      (byte) 0xFF, (byte) 0xFE,      // short -2
      (byte) 0x80, 0, 0, 1,          // int, and as unsigned 2147483649
      (byte) 0x80, 0, 0, 1,
      3, 'A', 'B', 'C',              // string with a one byte length
      0, 2, 'h', 'i',                // string with a two byte length
      0, 3, 7, 8, 9,                 // data with a two byte length
      1, 42
    };
    // The reader starts at index 2, so available counts only the bytes after the two skipped ones.
    SSLReader reader = new SSLReader(data, 2, data.length - 2);
    assertEquals(data.length - 2, reader.available());
    assertEquals(-2, reader.readShort());
    assertEquals(0x80000001, reader.readInt());
    assertEquals(2147483649L, reader.readUnsigned32());
    assertEquals("ABC", reader.readString(false));
    assertEquals("hi", reader.readString(true));

    SSLMsg msg = new SSLMsg();
    // With a two-byte length, readByteArray fills the message's data and returns the length 3.
    assertEquals(3, reader.readByteArray(msg, true));
    assertArrayEquals(new byte[] {7, 8, 9}, msg.data);
    // The byte 1 reads as true, leaving only the final 42.
    assertTrue(reader.readBooleanByte());
    assertEquals(1, reader.available());

    reader.mark(2);
    // After mark and reset the reader starts again at array index 4: one int, four bytes skipped,
    // and then the string ABC with its one-byte length.
    reader.reset();
    assertEquals(0x80000001, reader.readInt());
    reader.skipBytes(4);
    assertArrayEquals(new byte[] {'A', 'B', 'C'}, reader.readByteArray(false));
  }

  @Test
  void oneByteLengthsAbove127() throws Exception {
    // The first character is the single byte 200 in ISO-8859-1, negative as a signed byte, so a
    // correct length shows it is read unsigned.
    byte[] data = ("\u00C8" + "x".repeat(200)).getBytes("ISO-8859-1");   // length 200
    String x200 = "x".repeat(200);
    assertEquals(x200, new SSLReader(data, 0, data.length).readString(false));
    assertEquals(200, new SSLReader(data, 0, data.length).readByteArray(false).length);
    assertEquals(x200, new SSLInputStream(data, 0, data.length).readString(false));
    assertEquals(200, new SSLInputStream(data, 0, data.length).readByteArray(false).length);
    assertEquals(200, new SSLInputStream(data, 0, data.length).readByteArray(new SSLMsg(), false));
  }
}
