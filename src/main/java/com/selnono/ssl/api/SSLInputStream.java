package com.selnono.ssl.api;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 *   The SSLInputStream is a special DataInputStream used to read the data
 *   from a buffer in memory.
 */
public final class SSLInputStream extends DataInputStream
{
    /**
     * The stream covers only buffer[offset, offset+len); a read past that end throws EOFException.
     */
    public SSLInputStream( byte[] buffer, int offset, int len )
    {
        super(new ByteArrayInputStream( buffer, offset, len ));
    }

    public byte[] readByteArray(boolean shortLen) throws IOException
    {
        // readShort is signed, so a two-byte length above 32767 turns negative and checkLength
        // rejects it. A one-byte length is always 0 to 255.
        short len;
        if (shortLen)
            len = readShort();
        else
            len = (short) readUnsignedByte();
        checkLength(len);
        byte[] array = new byte[len];
        readFully(array, 0, len);
        return array;
    }

    public int readByteArray(SSLMsg msg, boolean shortLen) throws IOException
    {
        short len;
        if (shortLen)
            len = readShort();
        else
            len = (short) readUnsignedByte();
        checkLength(len);

        // The array is reused when it is large enough, so it may be longer than len. dataLength
        // marks how many bytes are valid.
        if (msg.data == null||len > msg.data.length)
            msg.data = new byte[len];
        readFully(msg.data, 0, len);
        msg.dataLength = len;
        return len;
    }

    public String readString(boolean shortLen) throws IOException
    {
        short len;
        if (shortLen)
            len = readShort();
        else
            len = (short) readUnsignedByte();
        checkLength(len);
        String str;
        synchronized(_byteBuffer)
        {
            ensureBuffer(len);
            readFully(_byteBuffer, 0, len);
            // This constructor sets each char's high byte to zero, so each byte maps to one char
            // with no charset decoding.
            str = new String(_byteBuffer, 0, 0, len);
        }
        return str;
    }



	/**
	 * Read a UTF-8 string from the input with a length field of 1 or 2 bytes
	 * (2 bytes when the high bit of the first byte is set).
	 * @param s Array that receives the characters; unused positions are filled with spaces
	 * @return Number of characters read
	 * @exception IOException If the string cannot be read as UTF-8
	 */
    public int readUTF8Field(char[] s) throws IOException
    {
        // readByte sign-extends, but masking with 0x80 and 0x7F still gives the right length.
        // Bytes 0x81 0x2C give 300, and the length is never negative.
        short len = readByte();
        if ((len & 0x80) != 0)
            len = (short)(((len & 0x7F) << 8) | (readByte() & 0xFF));

        int i = 0;
        int c, c2, c3;
        int count = 0;
        int outSz = s.length;

        ensureBuffer(len);
        readFully(_byteBuffer, 0, len);

        // Once s is full, the rest of the len bytes, already consumed, is dropped.
        while (count < len && i < outSz)
        {
            c = _byteBuffer[count] & 0xFF;
            if ((c >> 4) < 8) {
	            count++;
	            s[i++] = (char)c;
            }
            else
            {
				switch (c >> 4)
				{
				// A continuation byte in lead position, or a four-byte lead, is rejected, since
				// such characters do not fit in one char.
				case 8: case 9: case 10: case 11:
				case 0xF:
					throw new UTFDataFormatException();

				case 12: case 13:
					if (count + 2 > len)
						throw new UTFDataFormatException();
					count += 2;
					c2 = _byteBuffer[count-1];
					if ((c2 & 0xC0) != 0x80)
						throw new UTFDataFormatException();
					// Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
					s[i++] = (char)(((c & 0x1F) << 6) |
									((c2 & 0x3F)));
					break;

				case 14:
					if (count + 3 > len)
						throw new UTFDataFormatException();
					count += 3;
					c2 = _byteBuffer[count-2];
					c3 = _byteBuffer[count-1];
					if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
						throw new UTFDataFormatException();
					// Example: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
					s[i++] = (char)(((c & 0x0F) << 12) |
									((c2 & 0x3F) << 6) |
									((c3 & 0x3F) << 0));
					break;
				}
            }
        }

        // The returned count excludes this padding.
        for (int k = i; k < outSz; k++)
            s[k] = ' ';

        return i;
    }

	/**
	 * Read a UTF-8 string from the input with a length field of 1 or 2 bytes
	 * (2 bytes when the high bit of the first byte is set).
	 * @return String created from the UTF-8 characters
	 * @exception IOException If the string cannot be read as UTF-8
	 */
    public String readUTF8RecordString() throws IOException
    {
        int b = readByte();
        int len = 0;
        if ((b & 0x80) == 0)
            len = b;
        else
       	{
            len = ((b & 0x7F) << 8) | (readByte() & 0xFF);
       	}
        synchronized(_byteBuffer)
        {
            String str;
            ensureBuffer(len);
            readFully(_byteBuffer, 0, len);
            str = new String(_byteBuffer, 0, len, "UTF8");
            return str;
        }// synchronized
    }

    public String readUnicodeString() throws IOException
    {
        short len = readShort();
        checkLength(len);
        synchronized(_byteBuffer)
        {
            String str;
            ensureBuffer(len);
            readFully(_byteBuffer, 0, len);
            // Decodes with the platform default charset.
            str = new String(_byteBuffer, 0, len);
            return str;
        }// synchronized
    }


    public long readUnsigned32() throws java.io.IOException
    {
        // The bytes are big-endian and read into longs, so the result stays unsigned: FF FF FF FF
        // gives 4294967295.
        InputStream in = this.in;
        long ch1 = in.read();
        long ch2 = in.read();
        long ch3 = in.read();
        long ch4 = in.read();

        // read returns -1 at end of data, so the OR is negative if any byte is missing.
        if ((ch1 | ch2 | ch3 | ch4) < 0)
           throw new EOFException();
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    public boolean readBooleanByte() throws IOException
    {
        // Any non-zero byte is true.
        short b = readByte();
        if (b == 0x00)
           return false;
        else
           return true;
    }

    private static void checkLength(int len) throws IOException
    {
        if (len < 0)
            throw new IOException("Invalid length: " + len);
    }

    void ensureBuffer(int len)
    {
        synchronized(_byteBuffer)
        {
            // The buffer only grows, never shrinks, and does not keep its old contents.
            if (_byteBuffer == null || _byteBuffer.length < len)
            {
                _byteBuffer = new byte[len];
            }
        }
    }


    protected byte _byteBuffer[] = new byte[256];

}
