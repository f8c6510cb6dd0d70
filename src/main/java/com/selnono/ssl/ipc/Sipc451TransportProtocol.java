/*
 * Implements the SIPC 4.5.1 wire format: a 4-byte big-endian length, a 2-byte opcode and 2 bytes
 * of padding ahead of the payload. encodeMountReq builds the connection request, and
 * parseConnectReply turns the CONACK or CONNAK answer into ConnectionData. parseMessage copies the
 * payload of each later message into a new TransportData obtained from the client. Messages are
 * never split in this format, so moreDataAvailable always returns false.
 */
package com.selnono.ssl.ipc;

import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.ssl.api.TransportClient;
import com.selnono.ssl.api.TransportData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Sipc451TransportProtocol implements TransportProtocol {

    public Sipc451TransportProtocol()
    {
    }

    // SIPC 4.5.1 header size: length, opcode and padding
    static final int IPC_451_HEADER_SIZE = 8;
    /**
     * This equals the 8-byte header plus the two bytes written by encodeSipcMagic. It is added to
     * the length field and also to the user message size limit.
     */
    static final int MAX_OVERHEAD = 10;

    public byte version() { return Sipc.CONNECTION_VERSION_451; }

    /**
     * The length field is 4 bytes, matching the writeInt in encodeSipcHeader and the readInt in
     * readLength.
     */
    public int msgLenSize() { return 4; }

    /**
     * The 4.5.1 mount request is only the version int; compressionType is ignored.
     */
    public byte[] encodeMountReq(int compressionType) throws TransportException
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(128);
        DataOutputStream dos = new DataOutputStream(byteStream);

        try {

            // leaving off hostname and username for now
            dos.writeInt(Sipc.CONNECTION_VERSION_451);
        } catch (IOException e) {
            throw new TransportException(SSLMessageKey.SIPC_ENCODING_ERROR.format("4.5.1"), e);
        }
        return byteStream.toByteArray();
    }

    public void encodeSipcHeader(DataOutputStream dos, byte[] data) throws TransportException
    {
        try {
            // The length field covers the data bytes plus the overhead, so 20 bytes give 30.
            dos.writeInt(data.length + MAX_OVERHEAD);
            dos.writeShort(Sipc.IPC_DATA);
            dos.writeShort(0); // padding
        } catch (IOException e) {
            throw new TransportException(SSLMessageKey.SIPC_ENCODING_ERROR.format("4.5.1"), e);
        }
    }

    public void encodeSipcMagic(DataOutputStream dos) throws TransportException
    {
        try {
            dos.writeByte(3);
            dos.writeByte(5);
        } catch (IOException e) {
            throw new TransportException(SSLMessageKey.SIPC_ENCODING_ERROR.format("4.5.1"), e);
        }
    }

    public int readLength(SipcSession session) throws TransportException
    {
        return session.readInt();
    }

    public void insertLength(byte buf[], int length)
    {
        // Writes the value big-endian into the first four bytes. For example, 300 (0x12C) becomes
        // 0, 0, 1, 0x2C.
        buf[0] = (byte)((length & 0xff000000) >> 24);
        buf[1] = (byte)((length & 0x00ff0000) >> 16);
        buf[2] = (byte)((length & 0x0000ff00) >> 8);
        buf[3] = (byte)((length & 0x000000ff));
    }

    public TransportData parseMessage(byte buf[], int bytes, TransportClient client,
         TransportData packet) throws TransportException
    {
        try {
            int msglenSize = msgLenSize();

            // The stream starts after the length field, so the first short read is the opcode.
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(buf, msglenSize, bytes - msglenSize));

            short opcode = dis.readShort();
            @SuppressWarnings("unused")
            short padding = dis.readShort();
            // Any packet passed in is replaced, so each message gets a fresh TransportData.
            packet = client.transportData();

            // For IPC_DATA, the length excludes the header and the two magic bytes. With bytes =
            // 30, 20 bytes are copied from offset 8. For other opcodes, everything after the
            // 8-byte header is copied.
            if (opcode == Sipc.IPC_DATA)
                packet.setDataCopy(buf, IPC_451_HEADER_SIZE, bytes - MAX_OVERHEAD);
            else
                packet.setDataCopy(buf, IPC_451_HEADER_SIZE, bytes - IPC_451_HEADER_SIZE);
            return packet;
        } catch (IOException e) {
            throw new TransportException(SSLMessageKey.SIPC_PARSING_ERROR.format("4.5.1"), e);
        }
    }

    /**
     * Byte 5 is the low byte of the big-endian opcode short at offset 4, and the opcode values fit
     * in that byte.
     */
    public byte opcode(byte[] buf) { return buf[4+1]; }

    public boolean moreDataAvailable(byte[] buf) { return false; }

    public ConnectionData parseConnectReply(byte[] buf) throws TransportException
    {
        try
        {
            int msglenSize = msgLenSize();

            DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(buf, msglenSize, buf.length - msglenSize));

            short opcode = dis.readShort();
            ConnectionData cdata = null;

            // CONACK yields usable limits, and CONNAK yields a rejection with its text. Any other
            // opcode falls through to a rejection with null text.
            switch (opcode)
            {
            case Sipc.IPC_CONACK:
            {
                @SuppressWarnings("unused")
                short sessionId = dis.readShort();
                cdata = new ConnectionData();
                cdata._ipcVersion = Sipc.CONNECTION_VERSION_451;

                @SuppressWarnings("unused")
                short intervalMs = dis.readShort();
                // The value is read as a signed short, so a size above 32767 arrives as a negative
                // number.
                short maxSize = dis.readShort();

                cdata.setMaxUserMsgSize(maxSize, MAX_OVERHEAD);
                return cdata;
            }
            case Sipc.IPC_CONNAK:
            {
                short length = dis.readShort();
                // The declared text length is checked against the bytes that remain before the
                // array is allocated. A negative or oversized length becomes a parsing
                // TransportException.
                if (length < 0 || length > dis.available())
                    throw new IOException("invalid reject text length: " + length);
                byte[] msg = new byte[length];
                dis.read(msg, 0, length);
                cdata = new ConnectionData();
                cdata.setRejected(msg);
                return cdata;
            }
            default:
                break;
            }
            cdata = new ConnectionData();
            cdata.setRejected(null);
            return cdata;
        }
        catch (IOException e)
        {
            throw new TransportException(SSLMessageKey.SIPC_PARSING_ERROR.format("4.5.1"), e);
        }
    }
}
