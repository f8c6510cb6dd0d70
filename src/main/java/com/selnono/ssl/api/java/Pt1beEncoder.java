package com.selnono.ssl.api.java;

import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.ssl.api.SapiException;
import com.selnono.ssl.api.SinkMountOptions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Static helpers that encode outgoing protocol messages into byte arrays
 * ready to be written to the transport.
 */
final class Pt1beEncoder
{


    static final byte[] encodeClose(ByteArrayOutputStream bos, short serviceID, String itemName)
    throws IOException
    {
        DataOutputStream dos = encodeHeader(bos, (byte)20, (byte)5);
        dos.writeShort((int)serviceID);
        dos.write((byte)itemName.length());
        dos.writeBytes(itemName);
        return finishEncode(bos,false);
    }


    static final byte[] encodeConfig(ByteArrayOutputStream bos, short req_tag, short entitlement)
    throws IOException
    {
        DataOutputStream dos = encodeHeader(bos, (byte)16, (byte)5);
        dos.writeInt(1);  // MinorVersion
        dos.writeShort((int)req_tag);  // request tag
        dos.writeShort((int)entitlement);  // entitlement
        return finishEncode(bos,false);
    }

    private static final DataOutputStream encodeHeader(ByteArrayOutputStream bos, byte type, byte version)
    throws IOException
    {
        bos.reset();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.write(0);
        dos.write(0);
        dos.write(0);  // flags
        dos.write(type);
        dos.write(version);
        return dos;
    }

    private static final byte[] finishEncode(ByteArrayOutputStream bos, boolean more_to_follow)
    {
        byte[] bb = bos.toByteArray();
        bb[0] = (byte)((bb.length >>> 8) & 0xff);
        bb[1] = (byte)((bb.length >>> 0) & 0xff);

        if (more_to_follow)
        {
            // set the MORE bit in the flags field
            bb[2] |= 1;
        }

        return bb;
    }


    static final byte[] encodeOpen(ByteArrayOutputStream bos, short serviceID, String itemName, int msgModel, int reqTag, short batchSize, int viewSize)
    throws SapiException, IOException
    {
        DataOutputStream dos;

        // detect batch and auto-default to min sizes if <1
        if (batchSize < 1)
            batchSize = 1;
        if (viewSize < 1)
            viewSize = 1;
        byte flags = (byte)0;

        int actual_len_name   = itemName.length(); // save for exception

        checkItemNameLength (actual_len_name);

        if (batchSize > 1 || viewSize > 1)
        {
            if (batchSize > 1) flags |= 1;
            if (viewSize  > 1) flags |= 2;

            dos = encodeHeader(bos, (byte)19, (byte)6);
            dos.write(flags);
        }
        else
            dos = encodeHeader(bos, (byte)19, (byte)5);

        dos.writeShort((int)serviceID);
        dos.writeInt(reqTag);
        dos.write((byte)msgModel);

        dos.write(actual_len_name);
        if (actual_len_name > 0)
            dos.writeBytes(itemName);

        if ((flags&(byte)1) != (byte)0) dos.writeShort((int)batchSize);
        if ((flags&(byte)2) != (byte)0) dos.writeInt(viewSize);

        return finishEncode(bos,false);
    }

    static final byte[] encodePing(ByteArrayOutputStream bos)
    throws IOException
    {
        DataOutputStream dos = encodeHeader(bos, (byte)18, (byte)5);
        dos.writeInt(1);  // MinorVersion
        return finishEncode(bos,false);
    }

    static final byte[] encodeSinkMount(ByteArrayOutputStream bos, int major_version, SinkMountOptions options)
    throws IOException,SapiException
    {
        DataOutputStream dos;

        // First line
        dos = encodeHeader(bos, (byte)0, (byte)0);
        dos.write(1);      // SSL_CATEGORY_CODE = 1 (Subscriber API Connectivity Data)

        if (major_version == 3) {
            dos.write(6);      // MountVersion = 6
        }
        else if (major_version == 1) {
            dos.write(4);      // MountVersion = 4
        }
        else throw new SapiException(SSLMessageKey.UNSUPPORTED_MOUNT_VER.format(Integer.toString(major_version)));

        // Second line
        dos.write(13);     // FieldType= 13(Reserved)
        dos.writeInt(0);   // Version
        // Third line
        dos.write(8);      // FieldType= 8(RequestTag)
        short req_tag = (short)-1;
        dos.writeShort((int)req_tag);    // RequestTag
        // Fourth line
        dos.write(15);     // FieldType= 15(Flags)
        short flags = (short)options.getFlags();
        dos.writeShort((int)flags);      // Flags
        // Fifth line
        dos.write(13);     // FieldType= 13(Reserved)
        dos.write(0);
        int num_lines = 8;
        // optional field 29, only when option 20 is set
        if (options.isSet((byte)20)) {
            dos.write(29);     // FieldType= 29
            dos.writeShort((int)(short)options.getInt((byte)20));
            num_lines = 11;
        }
        // Sixth line
        String triarchUserName = options.getTriarchUserName();
        String triarchAppKey   = options.getTriarchApplicationKey();
        String triarchPosition = options.getTriarchPosition();
        short len    = (short)triarchUserName.length();
        dos.write(9);      // FieldType= 9(UserID)
        dos.writeShort((int)len);        // Length of UserID
        dos.writeBytes(triarchUserName); // UserID
        // Seventh line
        len    = (short)triarchAppKey.length();
        dos.write(12);     // FieldType= 12(ApplicationKey)
        dos.writeShort((int)len);        // Length of ApplicationKey
        dos.writeBytes(triarchAppKey);   // ApplicationKey
        // Eigth line
        len    = (short)triarchPosition.length();
        dos.write(13);     // FieldType= 13
        dos.writeShort((int)len);        // Length of Position
        dos.writeBytes(triarchPosition); // Position
        // Ninth line
        String ipAddress=null;
        if (options.isSet((byte)6)) {
            ipAddress = options.getString((byte)6);
        }

        if (ipAddress!=null) {
            len  = (short)ipAddress.length();
            dos.write(14);     // FieldType= 14
            dos.writeShort((int)len);
            dos.writeBytes(new String(ipAddress));
        }
        byte[] outArray = finishEncode(bos,false);
        outArray[2] = (byte)12;
        outArray[3] = (byte)num_lines;
        return outArray;
    }

    static final byte[] encodeSourceTable(ByteArrayOutputStream bos)
    throws IOException
    {
        DataOutputStream dos = encodeHeader(bos, (byte)15, (byte)5);
        dos.writeInt(1);  // MinorVersion
        return finishEncode(bos,false);
      }    


    static final byte[] encodePriority(
        ByteArrayOutputStream bos,
        short serviceID,
        String itemName,
        short priorityClass,
        int priorityCount)
    throws IOException, SapiException
    {
        DataOutputStream dos;

        // auto-default to min values if <1
        if (priorityClass < 1)
            priorityClass = 1;
        if (priorityCount < 1)
            priorityCount = 1;

        int actual_len_name   = itemName.length(); // save for exception

        checkItemNameLength(actual_len_name);

        dos = encodeHeader(bos, (byte)21, (byte)5);

        dos.writeShort((int)serviceID);
        dos.writeShort((int)priorityClass);
        dos.writeInt(priorityCount);

        dos.write(actual_len_name);
        if (actual_len_name > 0)
            dos.writeBytes(itemName);

        return finishEncode(bos,false);
    }

    static final ArrayList encodeInsert(
        ByteArrayOutputStream bos,
        int maxLength,
        short serviceID,
        String itemName,
        int reqTag,
        byte[] data,
        int dataLen)
    throws IOException, SapiException
    {
        ArrayList msgs = new ArrayList(10);
        int offset = 0;
        while (offset < dataLen) {
            offset = encodeInsert(bos, maxLength, serviceID, itemName, reqTag, data, dataLen, offset);
            msgs.add(finishEncode(bos, offset < dataLen));
        }
        return msgs;
    }

    private static final int encodeInsert(
        ByteArrayOutputStream bos,
        int maxLength,
        short serviceID,
        String itemName,
        int reqTag,
        byte[] data,
        int dataLen,
        int offset)
    throws IOException, SapiException
    {
        int actual_len_name   = itemName.length(); // save for exception
        int remainingSpace = 0;

        checkItemNameLength(actual_len_name);

        DataOutputStream dos = encodeHeader(bos, (byte)24, (byte)5);

        dos.writeShort((int)serviceID);
        dos.writeInt(reqTag);
        
        dos.write(actual_len_name);
        if (actual_len_name > 0)
            dos.writeBytes(itemName);

        if (dataLen > 0)
        {
            
            // Write out the variable sized data section of the insert
            remainingSpace = maxLength-dos.size()-2; // 2 accounts for short field in write operation
            if(remainingSpace > dataLen-offset) {
                dos.writeShort(dataLen-offset);
                dos.write(data, offset, dataLen-offset);
                offset += dataLen-offset;
            } else {
                dos.writeShort(remainingSpace);
                dos.write(data, offset, remainingSpace);
                offset += remainingSpace;
            }
        }
        return offset;
    }

    private static final void checkItemNameLength(int actual_len_name)
    throws SapiException
    {
        if (actual_len_name == 0)
            throw new SapiException (SSLMessageKey.EMPTY_PARAM.format("ItemName"));

        if (actual_len_name > 255)
        {
            Object[] params = new Object[]
            {
                "ItemName",
                Integer.toString(actual_len_name),
                Integer.toString(255)
            };

            throw new SapiException(SSLMessageKey.PARAM_TOO_LONG.format(params));
        }
    }
}
