/*
 * Builds outgoing wire messages in a caller-supplied ByteArrayOutputStream and returns each one as
 * a byte array. Every encoder first calls encodeHeader, which resets the stream and writes a
 * five-byte header with a zero length placeholder. It then appends its body through the returned
 * DataOutputStream and calls finishEncode to write the big-endian total length into the first two
 * bytes. The stream is reset at the start of every encoding, so it can be reused across calls but
 * cannot serve two encodings at once. encodeInsert splits a large payload into several messages
 * and marks every one except the last as having more to follow.
 */
package com.selnono.ssl.api.java;

import com.selnono.ssl.api.SSL;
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


    /**
     * Close request body is the service id, then the item name with a one-byte length prefix;
     * writeBytes keeps only the low byte of each char.
     */
    static final byte[] encodeClose(ByteArrayOutputStream bos, short serviceID, String itemName)
    throws IOException
    {
        DataOutputStream dos = encodeHeader(bos, IpcMsgs.PT1BE_CLOSE_REQ, IpcMsgs.PT1BE_HDR_LEN);
        dos.writeShort(serviceID);
        dos.write((byte)itemName.length());
        dos.writeBytes(itemName);
        return finishEncode(bos,false);
    }


    /**
     * Config request body has a fixed size: minor version 1 as an int, then two shorts, so the
     * message is 5 + 4 + 2 + 2 = 13 bytes.
     */
    static final byte[] encodeConfig(ByteArrayOutputStream bos, short configDataType, short dictionaryId)
    throws IOException
    {
        DataOutputStream dos = encodeHeader(bos, IpcMsgs.PT1BE_CONFIG_REQ, IpcMsgs.PT1BE_HDR_LEN);
        dos.writeInt(1);  // MinorVersion
        dos.writeShort(configDataType);  // config data type
        dos.writeShort(dictionaryId);  // dictionary id
        return finishEncode(bos,false);
    }

    /**
     * Resetting discards whatever an earlier encoding left in the stream. The header is length
     * (two zero bytes, filled in by finishEncode), flags, message type and header length. The
     * returned DataOutputStream writes straight through to bos, so finishEncode sees every byte
     * written to it.
     */
    private static final DataOutputStream encodeHeader(ByteArrayOutputStream bos, byte type, byte hdrLen)
    throws IOException
    {
        bos.reset();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.write(0);
        dos.write(0);
        dos.write(0);  // flags
        dos.write(type);
        dos.write(hdrLen);  // offset of the message body
        return dos;
    }

    /**
     * Copies the buffer and stores its total length, header included, big-endian in bytes 0 and 1;
     * a 300-byte message gets 0x01 then 0x2C. Only the low 16 bits are kept. Bit 0 of the flags
     * byte marks a fragment that has another fragment after it.
     */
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


    /**
     * When either priority value is above 1, the header length becomes 6 and an extra flags byte
     * follows the five header bytes, saying which priority fields come after the item name;
     * otherwise neither field is sent. Example: priorityClass 3 and priorityCount 0 become 3 and
     * 1, so only PRI_CLASS is set and a two-byte class of 3 follows the name.
     */
    static final byte[] encodeOpen(ByteArrayOutputStream bos, short serviceID, String itemName, int requestType, int requestId, short priorityClass, int priorityCount)
    throws SapiException, IOException
    {
        DataOutputStream dos;

        // auto-default to min values if <1
        if (priorityClass < 1)
            priorityClass = 1;
        if (priorityCount < 1)
            priorityCount = 1;
        byte flags = (byte)0;

        int actual_len_name   = itemName.length(); // save for exception

        // Throws SapiException for an empty or over-long name before anything is written to the
        // stream.
        checkItemNameLength (actual_len_name);

        if (priorityClass > 1 || priorityCount > 1)
        {
            if (priorityClass > 1) flags |= IpcMsgs.PT1BE_OPEN_FLAGS_PRI_CLASS;
            if (priorityCount > 1) flags |= IpcMsgs.PT1BE_OPEN_FLAGS_PRI_COUNT;

            // A body offset of 6 covers the five header bytes plus the flags byte written next.
            dos = encodeHeader(bos, IpcMsgs.PT1BE_OPEN_REQ, (byte)6);
            dos.write(flags);
        }
        else
            dos = encodeHeader(bos, IpcMsgs.PT1BE_OPEN_REQ, IpcMsgs.PT1BE_HDR_LEN);

        dos.writeShort(serviceID);
        dos.writeInt(requestId);
        dos.write(requestType);

        dos.write(actual_len_name);
        if (actual_len_name > 0)
            dos.writeBytes(itemName);

        if ((flags & IpcMsgs.PT1BE_OPEN_FLAGS_PRI_CLASS) != 0) dos.writeShort(priorityClass);
        if ((flags & IpcMsgs.PT1BE_OPEN_FLAGS_PRI_COUNT) != 0) dos.writeInt(priorityCount);

        return finishEncode(bos,false);
    }

    /**
     * Ping response carries only minor version 1, so it is 9 bytes in total.
     */
    static final byte[] encodePing(ByteArrayOutputStream bos)
    throws IOException
    {
        DataOutputStream dos = encodeHeader(bos, IpcMsgs.PT1BE_PING_RESP, IpcMsgs.PT1BE_HDR_LEN);
        dos.writeInt(1);  // MinorVersion
        return finishEncode(bos,false);
    }

    /**
     * encodeHeader is used here only for the reset and the length placeholder: type and header
     * length are written as 0, and after finishEncode bytes 2 and 3 are overwritten with 12 and
     * the line count. Each field is a type byte followed by its value; string fields carry a
     * two-byte length. An unsupported major_version throws SapiException and leaves partial bytes
     * in bos, which the next reset discards.
     */
    static final byte[] encodeSinkMount(ByteArrayOutputStream bos, int major_version, SinkMountOptions options)
    throws IOException,SapiException
    {
        DataOutputStream dos;

        // First line
        dos = encodeHeader(bos, (byte)0, (byte)0);
        dos.write(1);      // SSL_CATEGORY_CODE = 1 (Subscriber API Connectivity Data)

        if (major_version == SSL.MOUNT_VERSION_40BE) {
            dos.write(IpcMsgs.PV_SSL_4BE);      // MountVersion = 6
        }
        else if (major_version == SSL.MOUNT_VERSION_40) {
            dos.write(IpcMsgs.PV_SSL_4);      // MountVersion = 4
        }
        else throw new SapiException(SSLMessageKey.UNSUPPORTED_MOUNT_VER.format(Integer.toString(major_version)));

        // Second line
        dos.write(13);     // FieldType= 13(Reserved)
        dos.writeInt(0);   // Version
        // Third line
        dos.write(8);      // FieldType= 8(RequestTag)
        dos.writeShort(-1);    // RequestTag
        // Fourth line
        dos.write(15);     // FieldType= 15(Flags)
        dos.writeShort(options.getFlags());      // Flags
        // Fifth line
        dos.write(13);     // FieldType= 13(Reserved)
        dos.write(0);
        int num_lines = 8;
        // optional field 29, only when PingInterval is set
        if (options.isSet(SSL.SNK_MO_PING_INTERVAL)) {
            dos.write(29);     // FieldType= 29(PingInterval)
            dos.writeShort(options.getInt(SSL.SNK_MO_PING_INTERVAL));
            num_lines = 11;
        }
        // Sixth line
        String triarchUserName = options.getTriarchUserName();
        String triarchAppKey   = options.getTriarchApplicationKey();
        String triarchPosition = options.getTriarchPosition();
        // Lengths are cast to short and written as two bytes, and writeBytes emits one byte per
        // char, so the prefix matches the byte count.
        short len    = (short)triarchUserName.length();
        dos.write(9);      // FieldType= 9(UserID)
        dos.writeShort(len);        // Length of UserID
        dos.writeBytes(triarchUserName); // UserID
        // Seventh line
        len    = (short)triarchAppKey.length();
        dos.write(12);     // FieldType= 12(ApplicationKey)
        dos.writeShort(len);        // Length of ApplicationKey
        dos.writeBytes(triarchAppKey);   // ApplicationKey
        // Eighth line
        len    = (short)triarchPosition.length();
        dos.write(13);     // FieldType= 13
        dos.writeShort(len);        // Length of Position
        dos.writeBytes(triarchPosition); // Position
        // Ninth line
        String instanceId=null;
        if (options.isSet(SSL.SNK_MO_APPLICATION_INSTANCE_ID)) {
            instanceId = options.getString(SSL.SNK_MO_APPLICATION_INSTANCE_ID);
        }

        // The instance id field is added only when the option is set, and it does not change
        // num_lines.
        if (instanceId!=null) {
            len  = (short)instanceId.length();
            dos.write(14);     // FieldType= 14
            dos.writeShort(len);
            dos.writeBytes(instanceId);
        }
        byte[] outArray = finishEncode(bos,false);
        // These bytes exist only after finishEncode has built the array; the length in bytes 0 and
        // 1 keeps its computed value.
        outArray[2] = (byte)12;
        outArray[3] = (byte)num_lines;
        return outArray;
    }

    /**
     * Source table request uses the same 9-byte layout as the ping response, with a different
     * type.
     */
    static final byte[] encodeSourceTable(ByteArrayOutputStream bos)
    throws IOException
    {
        DataOutputStream dos = encodeHeader(bos, IpcMsgs.PT1BE_SRC_TABLE_REQ, IpcMsgs.PT1BE_HDR_LEN);
        dos.writeInt(1);  // MinorVersion
        return finishEncode(bos,false);
      }    


    /**
     * Values below 1 are raised to 1. Unlike encodeOpen, both fields are always sent, and they
     * come before the name: service id, class as a short, count as an int, then the name with a
     * one-byte length prefix.
     */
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

        dos = encodeHeader(bos, IpcMsgs.PT1BE_PRIORITY_REQ, IpcMsgs.PT1BE_HDR_LEN);

        dos.writeShort(serviceID);
        dos.writeShort(priorityClass);
        dos.writeInt(priorityCount);

        dos.write(actual_len_name);
        if (actual_len_name > 0)
            dos.writeBytes(itemName);

        return finishEncode(bos,false);
    }

    /**
     * Returns byte[] messages of at most maxLength bytes each, in data order. Example: maxLength
     * 100 and a 5-char name give 17 bytes of header and fixed fields, so each fragment holds 100 -
     * 17 - 2 = 81 data bytes; 200 bytes become fragments of 81, 81 and 38. A dataLen of 0 returns
     * an empty list.
     */
    static final ArrayList encodeInsert(
        ByteArrayOutputStream bos,
        int maxLength,
        short serviceID,
        String itemName,
        int requestId,
        byte[] data,
        int dataLen)
    throws IOException, SapiException
    {
        ArrayList msgs = new ArrayList(10);
        int offset = 0;
        while (offset < dataLen) {
            offset = encodeInsert(bos, maxLength, serviceID, itemName, requestId, data, dataLen, offset);
            // The test runs after the fragment has been built, so it is true exactly when data
            // remains for another fragment, and only then is the more-to-follow bit set.
            msgs.add(finishEncode(bos, offset < dataLen));
        }
        return msgs;
    }

    /**
     * Rebuilds one fragment in bos, repeating the service id, request id and name. Returns the
     * offset just past the data it copied.
     */
    private static final int encodeInsert(
        ByteArrayOutputStream bos,
        int maxLength,
        short serviceID,
        String itemName,
        int requestId,
        byte[] data,
        int dataLen,
        int offset)
    throws IOException, SapiException
    {
        int actual_len_name   = itemName.length(); // save for exception
        int remainingSpace = 0;

        checkItemNameLength(actual_len_name);

        DataOutputStream dos = encodeHeader(bos, IpcMsgs.PT1BE_INSERT, IpcMsgs.PT1BE_HDR_LEN);

        dos.writeShort(serviceID);
        dos.writeInt(requestId);
        
        dos.write(actual_len_name);
        if (actual_len_name > 0)
            dos.writeBytes(itemName);

        if (dataLen > 0)
        {
            
            // Write out the variable sized data section of the insert
            remainingSpace = maxLength-dos.size()-2; // 2 accounts for short field in write operation
            // If the rest fits, this fragment takes all of it; otherwise the fragment is filled to
            // exactly maxLength.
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

    /**
     * Rejects a name of length 0, or longer than SSL.MAX_ITEM_NAME, and reports both the actual
     * and the maximum length.
     */
    private static final void checkItemNameLength(int actual_len_name)
    throws SapiException
    {
        if (actual_len_name == 0)
            throw new SapiException (SSLMessageKey.EMPTY_PARAM.format("ItemName"));

        if (actual_len_name > SSL.MAX_ITEM_NAME)
        {
            Object[] params = new Object[]
            {
                "ItemName",
                Integer.toString(actual_len_name),
                Integer.toString(SSL.MAX_ITEM_NAME)
            };

            throw new SapiException(SSLMessageKey.PARAM_TOO_LONG.format(params));
        }
    }
}
