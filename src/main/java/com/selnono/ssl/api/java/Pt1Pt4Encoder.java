/*
 * Builds the binary request frames a sink sends: open, close, ping, priority change, sink mount,
 * source table and data insert. Each encoder first calls encodePT1Header, which resets the
 * caller's ByteArrayOutputStream and writes a 12-byte header. It then appends tag-prefixed
 * sections through a DataOutputStream over that same stream. Last, finishEncode patches the frame
 * length and header flags into the finished bytes. Because the stream is reset on every call, a
 * caller must take each returned array before encoding again with that stream. Inserts pass
 * through encodeFragmentedData, which splits data that does not fit in requestedMaxMsgSize across
 * several frames.
 */
package com.selnono.ssl.api.java;

import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SapiException;
import com.selnono.ssl.api.SinkMountOptions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * All members are static, so the instance-id counter below is shared by every caller of this
 * class.
 */
final class Pt1Pt4Encoder {
    /**
     * Copies the stream into a new array and patches the header in place, so the length, size and
     * fragment flag are only known once every section has been written.
     */
    private static byte[] finishEncode(
            ByteArrayOutputStream byteOutStream,
            int size,
            boolean frag) {
        byte[] arrayOutput = byteOutStream.toByteArray();
        // Writes the total frame length, header included, big-endian into bytes 0 and 1. Only the
        // low 16 bits are kept, so a frame longer than 65535 bytes gets a wrapped length.
        arrayOutput[0] = (byte) ((arrayOutput.length >>> 8) & 0xff);
        arrayOutput[1] = (byte) ((arrayOutput.length >>> 0) & 0xff);
        // A size of zero leaves byte 3 at the 0 that encodePT1Header wrote there. Any other size
        // is cast to a byte, so only its low 8 bits survive.
        if (size != 0) {
            arrayOutput[3] = (byte) size;
        }
        // The value 2 is ORed into byte 4, which is the byte encodePT1Header filled with the minor
        // version. encodeFragmentedData sets it on every frame that still has more data to follow.
        if (frag) {
            arrayOutput[4] |= 2;
        }
        return arrayOutput;
    }

    static byte[] encodePT1Close(byte sinkVersion, ByteArrayOutputStream stream, String serviceName, String itemName)
            throws IOException {
        // Write the header
        DataOutputStream outStream = encodePT1Header(sinkVersion, stream, CLOSE_TYPE_V1, CLOSE_TYPE_V2);

        // Write the service name section
        if (serviceName.length() > 0) {
            // Empty names are left out entirely here. The short is the char count, and writeBytes
            // keeps only the low byte of each char, so every char becomes one byte on the wire.
            outStream.writeByte(PT_SOURCE_SERVER);
            outStream.writeShort(serviceName.length());
            outStream.writeBytes(serviceName);
        }
        // Write the item name section
        if (itemName.length() > 0) {
            outStream.writeByte(PT_CODE_SERVER);
            outStream.writeShort(itemName.length());
            outStream.writeBytes(itemName);
        }
        return finishEncode(stream, 0, false);

    }

    /**
     * Writes exactly 12 bytes, which matches HeaderSize. Bytes 0-1 are a length placeholder, and
     * byte 3 is later overwritten by finishEncode when a size is given.
     */
    static DataOutputStream encodePT1Header(byte sinkVersion, ByteArrayOutputStream stream, byte header_1, byte header_2)
            throws IOException {
        // Discards whatever the stream held from the previous encode, so any frame from an earlier
        // call must already have been copied out.
        stream.reset();
        DataOutputStream outStream = new DataOutputStream(stream);
        outStream.writeShort(0); // length
        outStream.writeByte(HeaderSize); // header size
        outStream.writeByte(0); // protocol id
        outStream.writeByte(0); // protocol minor version
        // Versions above 4 get major version 4 and the V2 pack type. Versions 4 and below get
        // major version 1 and the V1 pack type.
        if (sinkVersion > 4) {
            outStream.writeByte(4); // protocol major version
            outStream.writeByte(sinkVersion); // sink version
            outStream.writeByte(header_2); // pack type
        } else {
            outStream.writeByte(1); // protocol major version
            outStream.writeByte(sinkVersion); // sink version
            outStream.writeByte(header_1); // pack type
        }
        // The sequence id is written as 0, and nothing in this class changes it afterwards.
        outStream.writeInt(0); // sequence id
        return outStream;
    }

    static byte[] encodePT1Open(byte sinkVersion,
            ByteArrayOutputStream stream,
            String serviceName,
            String itemName,
            int requestType,
            int requestId,
            short priorityClass,
            int priorityCount)
            throws IOException {
        // Write the header

        int size = 0;
        DataOutputStream outStream = encodePT1Header(sinkVersion, stream, OPEN_TYPE_V1, OPEN_TYPE_V2);

        // A normal (streaming) request is the default, so its request type is left out. Each option
        // adds its tag byte plus value width to size, which finishEncode writes into header byte 3.
        if (requestType != SSL.REQ_NORMAL) {
            outStream.writeByte(PT_REQUEST_TYPE);
            outStream.writeByte(requestType);
            size += 2;
        }
        // A zero request id is treated as absent. For example, a non-normal type with request id 7
        // and no priorities gives size 2 + 5 = 7.
        if (requestId != 0) {
            outStream.writeByte(PT_REQUEST_ID);
            outStream.writeInt(requestId);
            size += 5;
        }
        if (priorityClass > 0) {
            outStream.writeByte(PT_PRIORITY_CLASS);
            outStream.writeShort(priorityClass);
            size += 3;
        }
        if (priorityCount > 0) {
            outStream.writeByte(PT_PRIORITY_COUNT);
            outStream.writeInt(priorityCount);
            size += 5;
        }

        // Write the signatures
        outStream.writeByte(PT_SOURCE_SERVER);
        // Unlike the close request, both name sections are always written here, even when a name
        // is empty (length 0, no bytes).
        outStream.writeShort(serviceName.length());
        outStream.writeBytes(serviceName);
        outStream.writeByte(PT_CODE_SERVER);
        outStream.writeShort(itemName.length());
        outStream.writeBytes(itemName);
        return finishEncode(stream, size, false);

    }

    static byte[] encodePT1Ping(byte sinkVersion, ByteArrayOutputStream stream)
            throws IOException {
        // Write the header
        encodePT1Header(sinkVersion, stream, PING_TYPE_V1, PING_TYPE_V2);
        return finishEncode(stream, 0, false);
    }

    /**
     * Builds the login-style mount frame. It uses the local host name, the triarch user, key and
     * position from opt, and an instance id, and it adds extra fixed fields when sinkVersion is 5.
     */
    static byte[] encodePT1SinkMount(ByteArrayOutputStream stream, int sinkVersion, SinkMountOptions opt)
            throws IOException, SapiException {
        StringBuffer tmpBuffer;
        short len;
        DataOutputStream outStream = null;

        // get inet address IP and Hostname
        String localIP = "Unknown";
        String hostname;
        // If the first getLocalHost call throws SecurityException, hostname falls back to
        // "Unknown". If only the second call throws, it falls back to the IP address.
        // UnknownHostException is an IOException, so it propagates to the caller.
        try {
            localIP = InetAddress.getLocalHost().getHostAddress();
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (SecurityException e) {
            hostname = localIP;
        }
        // Here the header is chosen by the IpcMsgs protocol constant rather than by the caller's
        // sinkVersion.
        if (sinkVersion > 1) {
            outStream = Pt1Pt4Encoder.encodePT1Header(IpcMsgs.PV_SSL_45, stream, SINKMOUNT_TYPE_V1, SINKMOUNT_TYPE_V2);
        } else {
            outStream = Pt1Pt4Encoder.encodePT1Header(IpcMsgs.PV_SSL_4, stream, SINKMOUNT_TYPE_V1, SINKMOUNT_TYPE_V2);
        }

        // encode the interestFlag section
        outStream.write(PT_SPECIFY_NAME_TYPE);
        // The -1 is written as the two bytes 0xFF 0xFF.
        outStream.writeShort(LENGTH_UNINITIALISED);
        outStream.write(PT_FLAGS);
        // Only the low 16 bits of the flags are sent.
        outStream.writeShort((short) opt.getFlags());
        // encode the sub source variant
        outStream.write(PT_SUB_SOURCE_VARIANT);
        short subSourceName = 0;
        // write(int) emits a single byte, so this is a one-byte zero and not a short.
        outStream.write(subSourceName);
        // build up the required variables for the header
        String instanceName;
        String triarchApplicationKey;
        String triarchUserName;
        String triarchPosition;

        // This is the value finishEncode puts into byte 3: 8 by default, or 8 + 2 + 1 = 11 when a
        // ping interval is set.
        int headerSize = HEADER_SIZE;

        // encode the options section
        if (opt.isSet(SSL.SNK_MO_PING_INTERVAL)) {
            outStream.write(PT_PING_INTERVAL);
            outStream.writeShort(opt.getInt(SSL.SNK_MO_PING_INTERVAL));
            headerSize += UNSGN16_FNCT_SIZE + 1;
        }

        if (sinkVersion == 5) {
            // fixed attributes sent only by version 5 sinks
            outStream.writeByte(IpcMsgs.FIE_SESSION_QUALITY);
            outStream.writeByte(SSL.SESSION_QUALITY_NORMAL);
            outStream.writeByte(IpcMsgs.FIE_SESSION_KEY);
            // The session key and max-unconfirmed fields are always sent as 4-byte zeros.
            outStream.writeInt(0);
            outStream.writeByte(IpcMsgs.FIE_MAX_UNCONFIRMED);
            outStream.writeInt(0);
        }

        // save these results for lower down
        triarchUserName = opt.getTriarchUserName();

        triarchApplicationKey = opt.getTriarchApplicationKey();
        triarchPosition = opt.getTriarchPosition();

        // check TriarchUserName string contains @ character if not add hostname
        if (triarchUserName.indexOf('@') == -1) {
            // A user name without an '@' is qualified with the host. For example, "user" on host
            // "h1" becomes "user@h1", while "user@h2" is sent unchanged.
            triarchUserName = triarchUserName.concat("@").concat(hostname);
        }

        // encode the TriarchUserName section
        len = (short) triarchUserName.length();
        outStream.write(PT_TRIARCHLOGIN_FLAG);
        // The length is cast to short, so strings longer than 32767 chars would carry a negative
        // length.
        outStream.writeShort(len);
        outStream.writeBytes(triarchUserName);

        // encode the TRIARCH_CODE section
        len = (short) triarchApplicationKey.length();
        outStream.write(PT_TRIARCH_DATA_TYPE);
        outStream.writeShort(len);
        outStream.writeBytes(triarchApplicationKey);

        // encode the POSITION section
        len = (short) triarchPosition.length();
        outStream.write(PT_POSITION);
        outStream.writeShort(len);
        outStream.writeBytes(triarchPosition);

        // encode the instance id section
        instanceName = null;
        if (opt.isSet(SSL.SNK_MO_APPLICATION_INSTANCE_ID)) {
            instanceName = opt.getString(SSL.SNK_MO_APPLICATION_INSTANCE_ID);
        }
        // Version 5 sinks send the instance id only when ApplicationInstanceId is set, and then
        // without the hostname prefix.
        if (sinkVersion == 5) {
            if (instanceName != null) {
                outStream.writeByte(PT_INSTANCE_ID);
                outStream.writeShort(instanceName.length());
                outStream.writeBytes(instanceName);
            }
        } else {
            // The initial capacity only sizes the buffer; the + 12 leaves room for the host-name
            // prefix and a counter.
            tmpBuffer = new StringBuffer((instanceName == null ? 0 : instanceName.length()) + 12);
            if (instanceName == null || instanceName.equals("")) {
                // With no instance id, or an empty one, each call takes the next counter value.
                // For example, on host "h1" the first mount sends "h1.1" and the next sends
                // "h1.2".
                tmpBuffer.append(hostname).append('.').append(Snk_num_instanceid++);
            } else {
                // A set id is prefixed with the host name, so "app" on host "h1" is sent as
                // "h1.app".
                tmpBuffer.append(hostname).append('.').append(instanceName);
            }
            outStream.writeByte(PT_INSTANCE_ID);
            outStream.writeShort(tmpBuffer.length());
            outStream.writeBytes(tmpBuffer.toString());
        }
        // For version 5, the application key is sent a second time as the alias, and the host name
        // is sent as the outbound sink name.
        if (sinkVersion == 5) {
            if (triarchApplicationKey != null) {
                outStream.writeByte(PT_TRIARCH_ALIAS);
                outStream.writeShort(triarchApplicationKey.length());
                outStream.writeBytes(triarchApplicationKey);
            }
            if (hostname != null) {
                outStream.writeByte(PT_OUTBOUND_SINK_NAME);
                outStream.writeShort(hostname.length());
                outStream.writeBytes(hostname);
            }
        }
        // headerSize counts only the ping-interval option. The other sections appended above do
        // not add to it.
        return finishEncode(stream, headerSize, false);
    }

    static byte[] encodePT1SourceTable(byte sinkVersion, ByteArrayOutputStream stream)
            throws IOException {
        // Write the header
        encodePT1Header(sinkVersion, stream, SRCTBL_TYPE_V1, SRCTBL_TYPE_V2);
        return finishEncode(stream, 0, false);
    }

    /**
     * Unlike encodePT1Open, both priority fields are always written here, even when they are zero
     * or negative, so size is always 3 + 5 = 8.
     */
    static byte[] encodePriority(byte sinkVersion,
            ByteArrayOutputStream stream,
            String sourceName,
            String code,
            short priorityClass,
            int priorityCount)
            throws IOException {
        // Write the header
        int size = 0;
        DataOutputStream outStream = encodePT1Header(sinkVersion, stream, PRIORITY_TYPE_V1, PRIORITY_TYPE_V2);

        outStream.writeByte(PT_PRIORITY_CLASS);
        outStream.writeShort(priorityClass);
        size += 3;

        outStream.writeByte(PT_PRIORITY_COUNT);
        outStream.writeInt(priorityCount);
        size += 5;

        // Write the signatures
        outStream.writeByte(PT_SOURCE_SERVER);
        outStream.writeShort(sourceName.length());
        outStream.writeBytes(sourceName);

        outStream.writeByte(PT_CODE_SERVER);
        outStream.writeShort(code.length());
        outStream.writeBytes(code);
        return finishEncode(stream, size, false);
    }

    /**
     * Returns one or more frames, see encodeFragmentedData. size covers only the insert id section.
     * The source and code sections are not counted.
     */
    static ArrayList encodeInsert(byte sinkVersion, ByteArrayOutputStream stream, int requestedMaxMsgSize,
            String sourceName, String name, int requestId, byte data[], int data_length)
            throws IOException {
        // The insert id section is 1 tag byte plus a 4-byte int, so size is 5. The source and code
        // sections follow without being counted.
        DataOutputStream outStream = encodePT1Header(sinkVersion, stream, UPDATE_TYPE_V1, UPDATE_TYPE_V2);
        // Insert the request id
        outStream.writeByte(PT_INSERT_ID);
        outStream.writeInt(requestId);
        int size = INT32_FNCT_SIZE + 1;

        // Write out the source and code
        outStream.writeByte(PT_SOURCE_SERVER);
        outStream.writeShort(sourceName.length());
        outStream.writeBytes(sourceName);

        outStream.writeByte(PT_CODE_SERVER);
        outStream.writeShort(name.length());
        outStream.writeBytes(name);

        return encodeFragmentedData(UPDATE_TYPE_V1, UPDATE_TYPE_V2, sinkVersion, stream, requestedMaxMsgSize, data, data_length,
                outStream, size);
    }

    /**
     * Appends the data overlay to the frame already begun in stream and returns a list of byte
     * arrays, one per frame, in send order. Each frame is at most requestedMaxMsgSize bytes long.
     */
    private static ArrayList encodeFragmentedData(byte headerV1, byte headerV2, byte sinkVersion,
            ByteArrayOutputStream stream,
            int requestedMaxMsgSize,
            byte[] data,
            int data_length,
            DataOutputStream outStream,
            int size)
            throws IOException {
        ArrayList retCode;

        outStream.writeByte(PT_OVERLAY);
        int ddHdrSize = OVERLAY_FNCT_SIZE;
        int bytesLeft = data_length;
        int dataOverlayOfs = 0;

        // leftOver is the data room left in the current frame once the 2-byte overlay length is
        // reserved.
        int leftOver = requestedMaxMsgSize - outStream.size() - ddHdrSize;

        // Data that fits is sent in a single frame with the fragment flag clear.
        if (bytesLeft <= leftOver) {
            // all data will fit into this buffer
            outStream.writeShort(data_length);
            outStream.write(data, 0, data_length);
            retCode = new ArrayList(1);
            retCode.add(finishEncode(stream, size, false));
        } else {
            // We need to fragment
            outStream.writeShort(leftOver);
            // The first frame is filled exactly to requestedMaxMsgSize, and it keeps the caller's
            // size in byte 3.
            outStream.write(data, dataOverlayOfs, leftOver);
            dataOverlayOfs += leftOver;
            bytesLeft -= dataOverlayOfs;
            // fragmentCount only sets the list's starting capacity; the loop decides how many
            // frames are actually produced.
            int fragmentCount = (bytesLeft / (requestedMaxMsgSize - HeaderSize - ddHdrSize))
                    + 1; // for number overflow
            fragmentCount++; // for unlucky division
            retCode = new ArrayList(fragmentCount);
            retCode.add(finishEncode(stream, size, true));
            while (bytesLeft > 0) {
                // Each continuation frame starts with a fresh 12-byte header that resets the
                // stream. This is safe because finishEncode has already copied the previous frame
                // out.
                outStream = Pt1Pt4Encoder.encodePT1Header(sinkVersion, stream, headerV1, headerV2);
                outStream.writeByte(PT_OVERLAY);
                // Worked example with requestedMaxMsgSize 100 and 200 data bytes, where the first
                // frame is at 40 bytes after its overlay tag. The first frame takes 100 - 40 - 2 =
                // 58 bytes. Each continuation frame has room for 100 - 13 - 2 = 85 bytes, so the
                // frames carry 58, 85 and 57 bytes.
                leftOver = requestedMaxMsgSize - outStream.size() - ddHdrSize;
                int dataAvailable = Math.min(leftOver, bytesLeft);

                outStream.writeShort(dataAvailable);
                outStream.write(data, dataOverlayOfs, dataAvailable);
                dataOverlayOfs += dataAvailable;
                bytesLeft = data_length - dataOverlayOfs;
                // Continuation frames leave byte 3 alone (size 0). The fragment flag is set while
                // bytes remain, so only the final frame has it clear.
                retCode.add(finishEncode(stream, 0, bytesLeft > 0));
            }
        }

        return retCode;
    }

    // Static variable to assign instance id's automatically
    private static int Snk_num_instanceid = 1;

    /**
     * Matches the 12 bytes written by encodePT1Header; it is used here only in the fragment-count
     * estimate.
     */
    private static int HeaderSize = 12;

    // Requests
    private static final byte OPEN_TYPE_V1 = (byte) 18;    // Open request

    /**
     * Each V2 pack type is used when sinkVersion is above 4, and the matching V1 type otherwise.
     */
    private static final byte OPEN_TYPE_V2 = (byte) 10;

    private static final byte CLOSE_TYPE_V1 = (byte) 16;    // Close request

    private static final byte CLOSE_TYPE_V2 = (byte) 9;

    private static final byte PING_TYPE_V1 = (byte) 23;    // Keep-alive ping request

    private static final byte PING_TYPE_V2 = (byte) 12;

    private static final byte PRIORITY_TYPE_V1 = (byte) 26;    // Port Priority change

    private static final byte PRIORITY_TYPE_V2 = (byte) 14;

    private static final byte SINKMOUNT_TYPE_V1 = (byte) 13;    // Sink Mount request

    private static final byte SINKMOUNT_TYPE_V2 = (byte) 6;

    private static final byte UPDATE_TYPE_V1 = (byte) 10;    // Insert/update

    private static final byte UPDATE_TYPE_V2 = (byte) 3;

    private static final byte SRCTBL_TYPE_V1 = (byte) 24;

    /**
     * The source-table request uses the same pack type for both header versions.
     */
    private static final byte SRCTBL_TYPE_V2 = (byte) 24;

    /**
     * The starting size value that encodePT1SinkMount reports in header byte 3.
     */
    private static final int HEADER_SIZE = 8;
    private static final int PT_SPECIFY_NAME_TYPE = 8; // Name type
    private static final int PT_FLAGS = 15; // FLAGS
    private static final int PT_SUB_SOURCE_VARIANT = 13; // Subsource name

    private static final int PT_TRIARCHLOGIN_FLAG = 9; // PT_TRIARCHLOGIN_FLAG
    private static final int PT_TRIARCH_DATA_TYPE = 12; // TRIARCH_DATA_TYPE
    private static final int PT_POSITION = 13; // POSITION
    private static final int PT_INSTANCE_ID = 14; // SNCINSTANCEID

    private static final int PT_CODE_SERVER = 2;
    private static final int PT_REQUEST_TYPE = 10;  // Request type.
    private static final int PT_SOURCE_SERVER = 1;
    private static final int PT_REQUEST_ID = 4; // request id
    private static final int PT_OVERLAY = 7; // data overlay
    private static final int PT_PRIORITY_COUNT = 12; // priority count
    private static final int PT_PRIORITY_CLASS = 11;    // priority class
    private static final int PT_PING_INTERVAL = 29;    // Ping interval
    private static final int PT_INSERT_ID = 5;       // request id of an insert
    private static final int PT_TRIARCH_ALIAS = 18;    // TRIARCH alias to identify the application
    private static final int PT_OUTBOUND_SINK_NAME = 19;    // Host name of the Sink


    private static final int OVERLAY_FNCT_SIZE = 2;
    private static final int UNSGN16_FNCT_SIZE = 2;
    private static final int INT32_FNCT_SIZE = 4;
    /**
     * Sent as the length of the name-type section in the sink mount frame.
     */
    private static final int LENGTH_UNINITIALISED = -1;

}
