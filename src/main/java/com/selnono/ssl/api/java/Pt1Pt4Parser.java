package com.selnono.ssl.api.java;

import com.selnono.ssl.api.SSLInputStream;
import com.selnono.ssl.api.SSLMsg;

import java.io.IOException;

final class Pt1Pt4Parser {

    /**
     * States 0 to 3 map to distinct status events; any other state value, including a negative
     * byte, falls to event type 10.
     */
    static void setStatusEventType(SSLMsg sSlMsg) {
        switch (sSlMsg.statusState) {
            case 0:
                sSlMsg.eventType = 11;
                break;
            case 1:
                sSlMsg.eventType = 12;
                break;
            case 2:
                sSlMsg.eventType = 9;
                break;
            case 3:
                sSlMsg.eventType = 8;
                break;
            default:
                sSlMsg.eventType = 10;
                break;
        }
    }

    /**
     * Group-status counterpart of the status mapping; states outside 0 to 3 fall to event type 5.
     */
    static void setGroupStatusEventType(SSLMsg sSlMsg) {
        switch (sSlMsg.statusState) {
            case 0:
                sSlMsg.eventType = 6;
                break;
            case 1:
                sSlMsg.eventType = 7;
                break;
            case 2:
                sSlMsg.eventType = 4;
                break;
            case 3:
                sSlMsg.eventType = 3;
                break;
            default:
                sSlMsg.eventType = 5;
                break;
        }
    }

    /**
     * Table used for protocol versions 4 and 6; unlisted types map to -1 and are therefore not
     * dispatched.
     */
    private static void setEventFromPT1MessageType(SSLMsg sSlMsg) {
        switch (sSlMsg.msg_type) {
            case 6:
                sSlMsg.eventType = 42;
                sSlMsg.eventClass = 0;
                break;
            case 10:
                sSlMsg.eventType = 36;
                sSlMsg.eventClass = 0;
                break;
            case 11:
                sSlMsg.eventType = 13;
                sSlMsg.eventClass = 2;
                break;
            case 12:
                sSlMsg.eventType = 24;
                sSlMsg.eventClass = 0;
                break;
            case 13:
                sSlMsg.eventType = 22;
                sSlMsg.eventClass = 5;
                break;
            case 14:
                sSlMsg.eventType = 21;
                sSlMsg.eventClass = 5;
                break;
            case 15:
                sSlMsg.eventType = 17;
                sSlMsg.eventClass = 5;
                break;
            case 16:
                sSlMsg.eventType = 26;
                sSlMsg.eventClass = 0;
                break;
            case 17:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 18:
                sSlMsg.eventType = 35;
                sSlMsg.eventClass = 0;
                break;
            case 19:
                // Status-type messages take their event type from statusState rather than from
                // msg_type, so statusState must already be set from the fixed header.
                Pt1Pt4Parser.setStatusEventType(sSlMsg);
                sSlMsg.eventClass = 0;
                break;
            case 20:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 21:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 22:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 23:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 24:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 25:
                sSlMsg.eventType = 45;
                sSlMsg.eventClass = 0;
                break;
            case 26:
                sSlMsg.eventType = 40;
                sSlMsg.eventClass = 0;
                break;
            case 27:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 28:
                sSlMsg.eventType = 14; 
                sSlMsg.eventClass = 2;
                break;
            case 29:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 30:
                sSlMsg.eventType = -1; 
                sSlMsg.eventClass = 0;
                break;
            // Types 31 and 32 share event type 45 with type 25 but also force statusState to 1 or
            // 0 respectively.
            case 31: 
                sSlMsg.eventType = 45;
                sSlMsg.eventClass = 0;
                sSlMsg.statusState = 1; 
                break;
            case 32: 
                sSlMsg.eventType = 45;
                sSlMsg.eventClass = 0;
                sSlMsg.statusState = 0;
                break;
            case 33:
                Pt1Pt4Parser.setGroupStatusEventType(sSlMsg);
                sSlMsg.eventClass = 6;
                break;
            case 34:
                sSlMsg.eventType = 33;
                sSlMsg.eventClass = 0;
                break;
            case 35:
                sSlMsg.eventType = 0;
                sSlMsg.eventClass = 1;
                break;
            case 36:
                sSlMsg.eventType = 1;
                sSlMsg.eventClass = 0;
                break;
            case 37:
                Pt1Pt4Parser.setStatusEventType(sSlMsg);
                sSlMsg.eventClass = 3;
                break;
            case 38:
                sSlMsg.eventType = 25; 
                sSlMsg.eventClass = 0;
                break;
            case 39:
                sSlMsg.eventType = 34; 
                sSlMsg.eventClass = 0;
                break;
            case 40:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 41:
                sSlMsg.eventType = 1;
                sSlMsg.eventClass = 1;
                break;
            case 42:
                sSlMsg.eventType = 50;
                sSlMsg.eventClass = 0;
                break;
            case 43:
                sSlMsg.eventType = 51;
                sSlMsg.eventClass = 0;
                break;
            case 44:
                sSlMsg.eventType = 52;
                sSlMsg.eventClass = 0;
                break;
            default:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
        }
    }

    static byte parsePT1Message(SSLInputStream sSlInputStream, SSLMsg sSlMsg) throws IOException {
        byte protocolVersion;
        // The mark at the message start is what every later reset() returns to, so the header,
        // fixed-header and variable-data passes all measure their offsets from the first byte of
        // the length field.
        sSlInputStream.mark(0);
        int messageLength = sSlInputStream.readUnsignedShort();
        byte headerLength = sSlInputStream.readByte();

        // A header length below 8 selects the compact update layout; 8 or more selects the
        // standard layout, which reads the protocol version from the header itself.
        if (headerLength < 8) {
            protocolVersion = Pt1Pt4Parser.parsePT1UpdateBE(sSlInputStream, sSlMsg);
        } else {
            protocolVersion = Pt1Pt4Parser.parsePT1StandardMsg(sSlInputStream, sSlMsg, messageLength, headerLength);
        }
        sSlInputStream.reset();
        // Skipping messageLength from the mark leaves the stream at the next message no matter how
        // many bytes the parsers below actually consumed, so a short or overlong field list cannot
        // desynchronise the stream.
        sSlInputStream.skip(messageLength);
        if (protocolVersion == 4) {
            Pt1Pt4Parser.setEventFromPT1MessageType(sSlMsg);
        } else if (protocolVersion == 5) {
            Pt1Pt4Parser.setEventFromPT4MessageType(sSlMsg);
        } else if(protocolVersion == 6
                || sSlMsg.msg_type == 14) {
        	Pt1Pt4Parser.setEventFromPT1MessageType(sSlMsg);
        }

        // Only messages whose mapping produced a type other than -1 are dispatched, so every table
        // entry set to -1 marks a message that is parsed but dropped.
        sSlMsg.shouldBeDispatched = sSlMsg.eventType != -1;
        return protocolVersion;
    }


    /**
     * Table used for protocol version 5; unlisted types map to -1 and are therefore not
     * dispatched.
     */
    private static void setEventFromPT4MessageType(SSLMsg sSlMsg) {
        switch (sSlMsg.msg_type) {
            case 1:
                sSlMsg.eventType = 25; 
                sSlMsg.eventClass = 0;
                break;
            case 2:
                sSlMsg.eventType = 42;
                sSlMsg.eventClass = 0;
                break;
            case 3:
                sSlMsg.eventType = 36;
                sSlMsg.eventClass = 0;
                break;
            case 4:
            	sSlMsg.eventType = 14; 
            	sSlMsg.eventClass = 2;
                break;
            case 5:
                sSlMsg.eventType = 13;
                sSlMsg.eventClass = 2;
                break;
            case 6:
                sSlMsg.eventType = 22;
                sSlMsg.eventClass = 5;
                break;
            case 7:
                sSlMsg.eventType = 21;
                sSlMsg.eventClass = 5;
                break;
            case 8:
                sSlMsg.eventType = 17;
                sSlMsg.eventClass = 5;
                break;
            case 9:
                sSlMsg.eventType = 26;
                sSlMsg.eventClass = 0;
                break;
            case 10:
                sSlMsg.eventType = 35;
                sSlMsg.eventClass = 0;
                break;
            case 11:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 12:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 13:
                sSlMsg.eventType = 45;
                sSlMsg.eventClass = 0;
                break;
            case 14: 
            	sSlMsg.eventType = 40;
            	sSlMsg.eventClass = 0;
                break;
            case 15:
                sSlMsg.eventType = 0;
                sSlMsg.eventClass = 1;
                break;
            case 16:
                sSlMsg.eventType = 1;
                sSlMsg.eventClass = 1;
                break;
            case 17:
                Pt1Pt4Parser.setStatusEventType(sSlMsg);
                sSlMsg.eventClass = 3;
                break;
            case 18:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 19:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 20:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 21:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 22:
                Pt1Pt4Parser.setGroupStatusEventType(sSlMsg);
                sSlMsg.eventClass = 6;
                break;
            case 23:
                sSlMsg.eventType = 34; 
                sSlMsg.eventClass = 0;
                break;
            case 24:
                sSlMsg.eventType = 33; 
                sSlMsg.eventClass = 0;
                break;
            case 25:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 26:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 27:
                sSlMsg.eventType = 44;
                sSlMsg.eventClass = 0;
                break;
            case 28:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 29:
                sSlMsg.eventType = 27;
                sSlMsg.eventClass = 0;
                break;
            case 30:
                sSlMsg.eventType = 29;
                sSlMsg.eventClass = 0;
                break;
            case 31:
                sSlMsg.eventType = 32;
                sSlMsg.eventClass = 0;
                break;
            case 32:
                sSlMsg.eventType = 31;
                sSlMsg.eventClass = 0;
                break;
            case 33:
                sSlMsg.eventType = 28;
                sSlMsg.eventClass = 0;
                break;
            case 34:
                sSlMsg.eventType = 30;
                sSlMsg.eventClass = 0;
                break;
            case 35:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
                break;
            case 36:
                sSlMsg.eventType = 19;
                sSlMsg.eventClass = 5;
                break;
            case 37:
                sSlMsg.eventType = 20; 
                sSlMsg.eventClass = 5;
                break;
            case 38:
                sSlMsg.eventType = 21; 
                sSlMsg.eventClass = 5;
                break;
            case 39:
                sSlMsg.eventType = 23;
                sSlMsg.eventClass = 5;
                break;
            case 40:
            	sSlMsg.eventType = 2;               
                sSlMsg.eventClass = 1;
                break;
            case 41:
                sSlMsg.eventType = 39;
                sSlMsg.eventClass = 0;
                break;
            case 42:
                sSlMsg.eventType = 43;
                sSlMsg.eventClass = 0;
                break;
            case 43:
                sSlMsg.eventType = 46;
                sSlMsg.eventClass = 0;
                break;
            case 44:
                sSlMsg.eventType = 49;
                sSlMsg.eventClass = 0;
                break;
            case 45:
                sSlMsg.eventType = 1;
                sSlMsg.eventClass = 0;
                break;
            case 46:
                sSlMsg.eventType = 50;
                sSlMsg.eventClass = 0;
                break;
            case 47:
                sSlMsg.eventType = 51;
                sSlMsg.eventClass = 0;
                break;
            case 48:
                sSlMsg.eventType = 52;
                sSlMsg.eventClass = 0;
                break;
            default:
                sSlMsg.eventType = -1;
                sSlMsg.eventClass = 0;
        }
    }

    /**
     * Each fixed-header entry is a one-byte tag followed by a value whose width the tag alone
     * decides; totalBytesRead must grow by exactly that width for the loop bound to stay aligned
     * with the data.
     */
    private static void parsePT1ParseFixedHeader(SSLInputStream sSlInputStream, byte fixedHeaderLength, SSLMsg sSlMsg) throws IOException {
        boolean positionFound = false;
        int totalBytesRead = 0;
        do {
            byte fixedDataFormat = sSlInputStream.readByte();
            totalBytesRead = totalBytesRead + 1;
            switch (fixedDataFormat) {
                case 20:
                    sSlMsg.statusState = sSlInputStream.readByte();
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 10:
                    sSlMsg.requestType = sSlInputStream.readByte();
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 2:
                    sSlMsg.statusCode = sSlInputStream.readByte();
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 1:
                case 3:
                case 13:
                case 18:
                case 30:
                    sSlInputStream.skipBytes(1);
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 4:
                    sSlMsg.requestId = sSlInputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 11:
                    sSlMsg.priorityClass = sSlInputStream.readShort();
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 12:
                    sSlMsg.priorityCount = sSlInputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 26:
                    sSlMsg.openLimit = sSlInputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 15:
                    sSlMsg.mount_flags = sSlInputStream.readShort();
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 22:
                    sSlMsg.dataTypeDescriptor = sSlInputStream.readShort();
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 21:
                    sSlMsg.dataTypeFormat = sSlInputStream.readShort();
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 37:
                    sSlMsg.numItems = sSlInputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 28:
                    sSlMsg.group = sSlInputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 31:
                    sSlMsg.group2 = sSlInputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 41:
                    sSlInputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 40:
                    sSlInputStream.skipBytes(1);
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 43:
                    sSlInputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 47:
                    sSlInputStream.skipBytes(1);
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 42:
                    sSlInputStream.skipBytes(1);
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 38:
                    sSlInputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 39:
                    sSlInputStream.skipBytes(1);
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 44:
                    sSlInputStream.skipBytes(1);
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 48:
                    sSlInputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 32:
                    sSlInputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 45:
                    sSlInputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 35:
                    sSlInputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 49:
                    sSlMsg.serviceId = sSlInputStream.readShort();
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 46:
                    sSlInputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 33:
                    sSlInputStream.skipBytes(2);
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 24:
                    sSlInputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 19:
                    sSlInputStream.skipBytes(2);
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 17:
                    sSlInputStream.readByte();
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 16:
                    sSlInputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 23:
                    sSlInputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 25:
                    sSlInputStream.readByte();
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 29:
                    sSlInputStream.readShort();
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 8:
                case 9:
                case 14:
                case 27:
                    sSlInputStream.skipBytes(2);
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 6:
                    sSlInputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 7:
                    sSlInputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 5:
                    sSlMsg.requestId = sSlInputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                default:
                    positionFound = fixedDataFormat > 66;
            }
        } while (totalBytesRead < fixedHeaderLength && !positionFound);
    }

    /**
     * The compact update layout carries no version byte: msg_type 45 is taken as version 5 and
     * every other type as version 4, and eventType starts at 1 before the table mapping runs.
     */
    private static byte parsePT1UpdateBE(SSLInputStream sSlInputStream, SSLMsg sSlMsg) throws IOException {
        sSlMsg.msg_type = sSlInputStream.readByte();
        if (sSlMsg.msg_type == 45) {
        	sSlMsg.protocolVersion = 5;
        } else {
        	sSlMsg.protocolVersion = 4;
        }
        sSlMsg.eventType = 1;
        sSlInputStream.readByte();
        sSlMsg.serviceId = sSlInputStream.readShort();
        sSlMsg.itemName = sSlInputStream.readString(false);
        sSlInputStream.readByteArray(sSlMsg, true);
        return sSlMsg.protocolVersion;
    }

    private static byte parsePT1StandardMsg(SSLInputStream sSlInputStream, SSLMsg sSlMsg, int messageLength, byte headerLength) throws IOException {
        byte fixedHeaderLength = sSlInputStream.readByte();
        // Bit value 2 of these flags marks that more data follows in later messages.
        byte messageFlags = sSlInputStream.readByte();
        sSlInputStream.readByte();
        sSlMsg.protocolVersion = sSlInputStream.readByte();

        sSlMsg.msg_type = sSlInputStream.readByte();
        // The header fields above are read sequentially, but the header may be longer than the
        // bytes consumed, so the stream is rewound and advanced by headerLength to land exactly on
        // the fixed header.
        sSlInputStream.reset();
        sSlInputStream.skip(headerLength);

        if ((messageFlags & 2) != 0) {
            sSlMsg.moreData = true;
        } else {
            sSlMsg.moreData = false;
        }
        if (fixedHeaderLength > 0) {
            Pt1Pt4Parser.parsePT1ParseFixedHeader(sSlInputStream, fixedHeaderLength, sSlMsg);
        }
        // Example: messageLength 40, headerLength 8 and fixedHeaderLength 12 leave 20 bytes of
        // variable data after the first 20 bytes of the message.
        int remainingBytes = messageLength - headerLength - fixedHeaderLength;
        if (remainingBytes > 0) {
            // Rewinding here discards wherever the fixed-header loop stopped, which may be short
            // of or past its declared length, and positions the read at the start of the variable
            // data.
            sSlInputStream.reset();
            sSlInputStream.skipBytes(headerLength + fixedHeaderLength);
            Pt1Pt4Parser.parsePT1VariableData(sSlInputStream, sSlMsg, remainingBytes);
        }
        return sSlMsg.protocolVersion;
    }

    /**
     * Each variable-data entry is a one-byte tag followed by a two-byte length and that many
     * bytes; processedBytes counts 1 + 2 + length per entry, so a string of 5 characters adds 8.
     */
    private static void parsePT1VariableData(SSLInputStream input, SSLMsg msg, int remainingBytes) throws IOException {
        int processedBytes = 0;
        do {
            byte byteType = input.readByte();
            processedBytes = processedBytes + 1;
            switch (byteType) {
                case 18:
                    msg.applicationName = input.readString(true);
                    // The count uses the decoded string length, which equals the encoded byte
                    // length only when each character took one byte.
                    processedBytes = processedBytes + (2 + msg.applicationName.length());
                    break;
                case 2:
                    msg.itemName = input.readString(true);
                    processedBytes = processedBytes + (2 + msg.itemName.length());
                    break;
                case 5:
                    msg.prevName = input.readString(true);
                    processedBytes = processedBytes + (2 + msg.prevName.length());
                    break;
                case 8:
                    String revision = input.readString(true);
                    processedBytes = processedBytes + (2 + revision.length());
                    break;
                case 6:
                    String messageText = input.readString(true);
                    processedBytes = processedBytes + (2 + messageText.length());
                    if (msg.text == null) {
                        msg.text = messageText;
                        break;
                    }
                    // Repeated text entries are joined in arrival order rather than replacing
                    // earlier text.
                    msg.text = msg.text.concat(messageText);
                    break;
                case 19:
                    msg.hostName = input.readString(true);
                    processedBytes = processedBytes + (2 + msg.hostName.length());
                    break;
                case 1:
                    msg.serviceName = input.readString(true);
                    processedBytes = processedBytes + (2 + msg.serviceName.length());
                    break;
                case 17:
                    msg.itemName = input.readString(true);
                    processedBytes = processedBytes + (2 + msg.itemName.length());
                    break;
                case 3:
                case 4:
                    msg.nextName = input.readString(true);
                    processedBytes = processedBytes + (2 + msg.nextName.length());
                    break;
                case 14:
                    msg.instanceId = input.readString(true);
                    processedBytes = processedBytes + (2 + msg.instanceId.length());
                    break;
                case 12:
                    msg.applicationKey = input.readString(true);
                    processedBytes = processedBytes + (2 + msg.applicationKey.length());
                    break;
                case 15:
                    String groupNames = input.readString(true);
                    processedBytes = processedBytes + (2 + groupNames.length());
                    break;
                case 13:
                    msg.position = input.readString(true);
                    processedBytes = processedBytes + (2 + msg.position.length());
                    break;
                case 9:
                    msg.userName = input.readString(true);
                    processedBytes = processedBytes + (2 + msg.userName.length());
                    break;
                case 7:
                    // While dataLength is 0 the payload is read into the message directly; once
                    // data is present, later entries are appended to it so chunks arrive as one
                    // contiguous array.
                    if (msg.dataLength == 0) {
                        input.readByteArray(msg, true);
                        processedBytes = processedBytes + (2 + msg.data.length);
                        break;
                    }
                    byte[] oneData = input.readByteArray(true);
                    processedBytes = processedBytes + (2 + oneData.length);
                    byte[] messageData = msg.data;
                    msg.data = new byte[messageData.length + oneData.length];
                    System.arraycopy(messageData, 0, msg.data, 0, messageData.length);
                    System.arraycopy(oneData, 0, msg.data, messageData.length, oneData.length);
                    msg.dataLength = msg.data.length;
                    break;
                case 10:
                    byte[] data = input.readByteArray(true);
                    processedBytes = processedBytes + (2 + data.length);
                    // The first flattened-data chunk is stored as is; later chunks are copied onto
                    // the end of the existing array.
                    if (msg.data == null) {
                        msg.data = data;
                        break;
                    }
                    byte[] flattenedData = msg.data;
                    msg.data = new byte[flattenedData.length + data.length];
                    System.arraycopy(flattenedData, 0, msg.data, 0, flattenedData.length);
                    System.arraycopy(data, 0, msg.data, flattenedData.length, data.length);
                    break;
                default:
                    // Unknown tags are skipped by their length prefix, masked to read it as
                    // unsigned so lengths above 32767 are not taken as negative.
                    int skip = input.readShort() & 0xFFFF;
                    input.skipBytes(skip);
                    processedBytes = processedBytes + (2 + skip);
            }
        } while (input.available() > 0 && processedBytes < remainingBytes);
    }
}
