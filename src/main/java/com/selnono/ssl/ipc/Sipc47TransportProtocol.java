package com.selnono.ssl.ipc;

import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.ssl.api.TransportClient;
import com.selnono.ssl.api.TransportData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Sipc47TransportProtocol implements TransportProtocol
{
    /***** Settings for the IPC Header *****/

    final static int MIN_ACK_HDR_LEN = 5;  /* min header len for anything but IPC_DATA messages */
    /**
     * The header is the 2-byte length, then opcode, bitmap, header length and protocol id.
     */
    final static int MIN_HDR_LEN = 6;      /* min header length for IPC_DATA messages */

    /* Does not include 2 byte length that goes before the header. To
       get the max message size from header add length of header
       and the two byte length to 0xFFFF. */
    final static int MAX_HDR_LEN = 6;

    /* Bit and header offsets for the IPC header flags */
    final static byte DEFAULT_BITMAP = 0;
    final static int  OP_OFF   = 2;          /* opcode byte offset */
    final static int  BMAP_OFF = (OP_OFF+1); /* bitmap field byte offset */
    final static int  HDR_LEN_OFF = (BMAP_OFF+1); /* byte offset that contains header length */
    final static int  PID_OFF  = (HDR_LEN_OFF+1); /* protocol id (IPC_PID_*) byte offset */

    final static byte BITM_MORE = 1;         /* Bitmap flag indicating a message that is being packed */
    final static byte BITM_PARTCOMP = 2;     /* PBE packet contains a portion of a compound message */

    public Sipc47TransportProtocol() {}

    public byte version() { return Sipc.CONNECTION_VERSION_47; }

    public byte[] encodeMountReq(int compressionType) throws TransportException
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(128);
        DataOutputStream dos = new DataOutputStream(byteStream);

        try
        {
            dos.writeInt(Sipc.CONNECTION_VERSION_47);
            dos.writeInt(Sipc.SIPC_VERSION_47);

            // When compressionType is set, the mount request carries one more byte, and the length
            // grows from 12 to 13.
            if (compressionType == 0)
            {
                dos.writeShort(12);
                dos.writeByte(0);
                dos.writeByte(0);
            }
            else
            {
                dos.writeShort(12+1);
                dos.writeByte(0);
                dos.writeByte(1);
                dos.writeByte(compressionType);
            }
        }
        catch (IOException e)
        {
            throw new TransportException(SSLMessageKey.SIPC_ENCODING_ERROR.format("4.7"), e);
        }
        return byteStream.toByteArray();
    }

    public void encodeSipcHeader(DataOutputStream dos, byte[] data) throws TransportException
    {
        try {
            // The length counts the six header bytes plus the payload; writeShort keeps only the
            // low 16 bits.
            dos.writeShort(data.length + MIN_HDR_LEN); // 0: two byte message length
            dos.writeByte(Sipc.IPC_DATA);   // 2: IPC op code
            dos.writeByte(0x00);            // 3: IPC high bitmap
            dos.writeByte(MIN_HDR_LEN);     // 4: IPC header length
            dos.writeByte(0x00);            // 5: IPC protocol id
        }
        catch (IOException e)
        {
            throw new TransportException(SSLMessageKey.SIPC_ENCODING_ERROR.format("4.7"), e);
        }
    }

    public void encodeSipcMagic(DataOutputStream dos) throws TransportException
    {
        // no magic stuff to encode in 4.7
    }

    public TransportData parseMessage(byte buf[], int bytes, TransportClient client,
         TransportData packet)
    {
        // The header length byte is signed; a value above 127 would be negative.
        int hdrLen = buf[HDR_LEN_OFF];
        // A null packet starts a new message; otherwise the payload is appended to a compound
        // message still in progress.
        if (packet == null)
        {
            packet = client.transportData();
            packet.setDataCopy(buf, hdrLen, bytes-hdrLen);
        }
        else
        {
            packet.appendDataCopy(buf, hdrLen, bytes-hdrLen);
        }
        return packet;
    }

    public byte opcode(byte[] buf) { return buf[OP_OFF]; }

    public boolean moreDataAvailable(byte[] buf)
    {
        if (opcode(buf) == Sipc.IPC_COMP_DATA)
            return ((buf[BMAP_OFF] & BITM_PARTCOMP) == BITM_PARTCOMP);
        else
            return false;
    }

    public ConnectionData parseConnectReply(byte[] buf) throws TransportException
    {
        ConnectionData cdata = null;

        // Replies shorter than five bytes return null instead of a ConnectionData.
        if( buf.length < MIN_ACK_HDR_LEN )
            return cdata;

        byte opcode = buf[OP_OFF];
        // The header length is read from BMAP_OFF here, unlike parseMessage, which uses
        // HDR_LEN_OFF.
        byte hdrLen = buf[BMAP_OFF];
        int payLen = buf.length-hdrLen;

        cdata = new ConnectionData();
        try
        {
            if (hdrLen < 0 || hdrLen > buf.length)
                throw new IOException("invalid header length: " + hdrLen);

            switch(opcode)
            {
            case Sipc.IPC_CONACK:
            {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, hdrLen, payLen));
                cdata._ipcVersion = dis.readInt();
                // The ack order is a 4-byte version, a 2-byte max size, then a 2-byte
                // decompression flag.
                cdata.setMaxUserMsgSize(dis.readShort(), MAX_HDR_LEN);
                cdata._decompression = (dis.readShort() != 0);
                return cdata;
            }
            case Sipc.IPC_CONNAK:
            {
                // At most a two-byte payload cannot carry any reject text, so it falls through to
                // a rejection without text.
                if ((payLen) > 2)
                {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, hdrLen, payLen));
                    short length = dis.readShort();
                    if (length < 0 || length > dis.available())
                        throw new IOException("invalid reject text length: " + length);
                    byte[] msg = new byte[length];
                    dis.read(msg, 0, length);
                    cdata.setRejected(msg);
                    return cdata;
                }
                break;
            }
            default:
                break;
            }
            cdata.setRejected(null);
            return cdata;
        }
        catch (IOException e)
        {
            throw new TransportException(SSLMessageKey.SIPC_PARSING_ERROR.format("4.7"), e);
        }
    }

    public int msgLenSize() { return 2; }

    public int readLength(SipcSession session) throws TransportException { return session.readShort(); }

    public void insertLength(byte buf[], int length)
    {
        // Only the low 16 bits are stored, big-endian.
        buf[0] = (byte)((length & 0x0000ff00) >> 8);
        buf[1] = (byte)((length & 0x000000ff));
    }
}
