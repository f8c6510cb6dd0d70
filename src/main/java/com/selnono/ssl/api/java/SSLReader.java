package com.selnono.ssl.api.java;

import com.selnono.ssl.api.SSLMsg;
import com.selnono.util.ByteRoutines;

/**
 * Provides the read methods for reading fields from an
 * SSL byte array.
 */
public final class SSLReader
{

    /**
     * Creates a reader over the given data.
     *
     * @param data
     * @param offset
     * @param len
     */
    public SSLReader(byte[] data, int offset, int len)
    {
        setData(data, offset, len);
    }

    /**
     * Set the data to be parsed.
     * @param   data    byte array which contains SSL data to be parsed
     * @param   offset  starting offset into the data
     * @param   len     length of the data to be processed
     */
    public void setData(byte[] data, int offset, int len)
    {
        // _position and _mark are absolute indexes into _data, starting at offset. Reads do no
        // window checks; only array bounds apply.
        _data = data;
        _offset = offset;
        _len = len;
        _position = offset;
        _mark = _offset;
    }

    /**
     * Reads a length-prefixed byte field.
     * 
     * <p>
     * 
     * @returns byte[]             byte array containing the read bytes
     * @param   wideLen            boolean flag to determine if the length prefix is 1 or 2 bytes long
     */
    public byte[] readByteArray(boolean wideLen)
    {
        short length = readSize(wideLen);

        // A wide length over 32767 reads as a negative short.
        byte[] array = new byte[length];

        readFully(length, array);

        return array;
    }

    void readFully(int length, byte[] array)
    {
        System.arraycopy(_data, _position, array, 0, length);
        _position += length;
    }

    private short readSize(boolean wideLen)
    {
        short length;

        if (wideLen)
        {
            length = ByteRoutines.getShort(_data, _position);
            _position += 2;
        }
        else
        {
            // Masking makes the one-byte length 0-255 instead of negative.
            length = (short)(_data[_position] & 0xFF);
            _position += 1;
        }

        return length;
    }

    /**
     * Reads a length-prefixed byte field into the message's data buffer.
     * 
     * <p>
     * 
     * @returns length             number of bytes read
     * @param   wideLen            boolean flag to determine if the length prefix is 1 or 2 bytes long
     * @param   msg                SSLMsg into which the byte array will be put
     */
    public int readByteArray(SSLMsg msg, boolean wideLen)
    {
        short length = readSize(wideLen);

        // The existing buffer is reused when large enough, so msg.data may be longer than the
        // field. msg.dataLength holds the valid count.
        if (msg.data == null || length > msg.data.length)
            msg.data = new byte[length];

        readFully(length, msg.data);

        msg.dataLength = length;

        return length;
    }

    public String readString(boolean wideLen)
    {
        String ret_string = null;

        short length = readSize(wideLen);

        // _byteBuffer is a shared scratch area; the lock keeps concurrent string reads from mixing
        // bytes.
        synchronized (_byteBuffer)
        {
            ensureBuffer(length);

            readFully(length, _byteBuffer);

            // The hibyte constructor maps each byte to a char 0-255.
            ret_string = new String(_byteBuffer, 0, 0, length);
        }

        return ret_string;
    }

    public String readUnicodeString()
    {
        String ret_string;

        short length = ByteRoutines.getShort(_data, _position);
        _position += 2;

        synchronized (_byteBuffer)
        {
            ensureBuffer(length);

            readFully(length, _byteBuffer);

            // This constructor decodes with the platform default charset; length counts bytes, not
            // chars.
            ret_string = new String(_byteBuffer, 0, length);
        }

        return ret_string;
    }
    
    public long readUnsigned32()
    {
        long i32 = ByteRoutines.getUnsignedInt(_data,_position);
        _position+=4;
        
        return i32;
    }

    public boolean readBooleanByte()
    {
        byte theByte = _data[_position++];

        // Any nonzero byte reads as true.
        boolean boolField = (theByte == ((byte)0)) ? false : true;
        return boolField;
    }

    void ensureBuffer(int length)
    {
        synchronized (_byteBuffer)
        {
            if (_byteBuffer == null || _byteBuffer.length < length)
                _byteBuffer = new byte[length];
        }
    }

    protected byte[] _byteBuffer = new byte[256];
    byte[] _data;
    int _offset;
    int _len;
    int _position;
    int _mark;

    public int available()
    {
        // Bytes left in the window from offset to offset+len.
        return _len - (_position - _offset);
    }

    public void mark(int limit)
    {
        // The mark is relative to the window start, not the current position. mark(0) makes reset
        // return to offset.
        _mark = (_offset + limit);
    }

    public short readShort()
    {
        short i16 = ByteRoutines.getShort(_data, _position);
        _position += 2;

        return i16;
    }

    public int readInt()
    {
        int i32 = ByteRoutines.getInt(_data, _position);
        _position += 4;

        return i32;
    }

    public void reset()
    {
        _position = _mark;
    }

    public byte readByte()
    {
        return _data[_position++];
    }

    public void skipBytes(int skip)
    {
        _position += skip;
    }
}
