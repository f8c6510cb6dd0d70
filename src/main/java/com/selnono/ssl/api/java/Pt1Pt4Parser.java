/*
 * Decodes one framed message from an SSLInputStream into an SSLMsg, then classifies it by setting
 * eventType, eventClass and the dispatch flag. parsePT1Message is the entry point. It marks the
 * start of the frame and uses the header-length byte to choose between the compact item-update
 * layout and the standard layout. It always finishes by rewinding and skipping the declared
 * message length. The standard layout is a fixed header of one-byte tags with fixed-width values,
 * followed by variable data of tags with length-counted values; both loops write straight into
 * fields of the shared SSLMsg. Classification runs only after parsing, because the status mappings
 * read the statusState that parsing may fill in, and the table used depends on the parsed protocol
 * version.
 */
package com.selnono.ssl.api.java;

import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SSLInputStream;
import com.selnono.ssl.api.SSLMsg;

import java.io.IOException;

final class Pt1Pt4Parser {

    /**
     * Maps the item status byte in msg.statusState to an item-status event type. The four listed
     * states get their own types, and every other value falls back to ET_ITEM_STATUS_INFO. Only
     * eventType is written, so each table case that calls this sets eventClass itself right after
     * the call.
     */
    static void setStatusEventType(SSLMsg msg) {
        switch (msg.statusState) {
            case SSL.S_OK:
                msg.eventType = SSL.ET_ITEM_STATUS_OK;
                break;
            case SSL.S_STALE:
                msg.eventType = SSL.ET_ITEM_STATUS_STALE;
                break;
            case SSL.S_CLOSED_RECOVER:
                msg.eventType = SSL.ET_ITEM_STATUS_CLOSED_RECOVER;
                break;
            case SSL.S_CLOSED:
                msg.eventType = SSL.ET_ITEM_STATUS_CLOSED;
                break;
            default:
                msg.eventType = SSL.ET_ITEM_STATUS_INFO;
                break;
        }
    }

    /**
     * Same mapping as setStatusEventType, but onto the group-status event types, with
     * ET_GROUP_STATUS_INFO for any state outside the four listed. It reads statusState as already
     * parsed, so it only gives a meaningful result after the fixed header has been read.
     */
    static void setGroupStatusEventType(SSLMsg msg) {
        switch (msg.statusState) {
            case SSL.S_OK:
                msg.eventType = SSL.ET_GROUP_STATUS_OK;
                break;
            case SSL.S_STALE:
                msg.eventType = SSL.ET_GROUP_STATUS_STALE;
                break;
            case SSL.S_CLOSED_RECOVER:
                msg.eventType = SSL.ET_GROUP_STATUS_CLOSED_RECOVER;
                break;
            case SSL.S_CLOSED:
                msg.eventType = SSL.ET_GROUP_STATUS_CLOSED;
                break;
            default:
                msg.eventType = SSL.ET_GROUP_STATUS_INFO;
                break;
        }
    }

    /**
     * Classifies a message of the older numbering by its msg_type, setting both eventType and
     * eventClass so no earlier values survive. Code 6 and codes 10 to 44 are listed; anything else
     * takes ET_UNKNOWN with the default handler class. The same numbers mean different things in
     * setEventFromPT4MessageType, so the table used must match the parsed protocol version.
     */
    private static void setEventFromPT1MessageType(SSLMsg msg) {
        switch (msg.msg_type) {
            case 6:
                msg.eventType = SSL.ET_RENAME;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 10:
                msg.eventType = SSL.ET_INSERT;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 11:
                msg.eventType = SSL.ET_INSERT_ACK;
                msg.eventClass = SSL.EC_INSERT_RESPONSE;
                break;
            case 12:
                msg.eventType = SSL.ET_ACCESS_LOCK;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 13:
                msg.eventType = SSL.ET_SESSION_REQ;
                msg.eventClass = SSL.EC_SESSION_CTL;
                break;
            case 14:
                msg.eventType = SSL.ET_SESSION_REJECTED;
                msg.eventClass = SSL.EC_SESSION_CTL;
                break;
            case 15:
                msg.eventType = SSL.ET_SESSION_ACCEPTED;
                msg.eventClass = SSL.EC_SESSION_CTL;
                break;
            case 16:
                msg.eventType = SSL.ET_CLOSE_REQ;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 17:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 18:
                msg.eventType = SSL.ET_IMAGE_REQ;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 19:
                // Types 19 and 37 both derive the event type from statusState, but only 37 is put
                // in the item-status class; 19 goes to the default handler.
                setStatusEventType(msg);
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 20:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 21:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 22:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 23:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 24:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 25:
                msg.eventType = SSL.ET_SERVICE_INFO;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 26:
                msg.eventType = SSL.ET_PRIORITY;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 27:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 28:
                msg.eventType = SSL.ET_INSERT_NAK; 
                msg.eventClass = SSL.EC_INSERT_RESPONSE;
                break;
            case 29:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 30:
                msg.eventType = SSL.ET_UNKNOWN; 
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 31: 
                msg.eventType = SSL.ET_SERVICE_INFO;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                // Types 31 and 32 share ET_SERVICE_INFO with type 25 and differ only in the server
                // state written here. That write overwrites any statusState read from the fixed
                // header.
                msg.statusState = SSL.SS_SERVER_UP;
                break;
            case 32: 
                msg.eventType = SSL.ET_SERVICE_INFO;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                msg.statusState = SSL.SS_SERVER_DOWN;
                break;
            case 33:
                // Group status gets its own class, EC_GROUP_STATUS, rather than the item-status
                // class used for type 37.
                setGroupStatusEventType(msg);
                msg.eventClass = SSL.EC_GROUP_STATUS;
                break;
            case 34:
                msg.eventType = SSL.ET_GROUP_ID;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 35:
                msg.eventType = SSL.ET_ITEM_IMAGE;
                msg.eventClass = SSL.EC_DATA;
                break;
            case 36:
                msg.eventType = SSL.ET_ITEM_UPDATE;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 37:
                setStatusEventType(msg);
                msg.eventClass = SSL.EC_ITEM_STATUS;
                break;
            case 38:
                msg.eventType = SSL.ET_BROADCAST; 
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 39:
                msg.eventType = SSL.ET_GROUP_MERGE; 
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 40:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 41:
                // Types 36 and 41 both become ET_ITEM_UPDATE, but only 41 is given the data class
                // EC_DATA; 36 goes to the default handler.
                msg.eventType = SSL.ET_ITEM_UPDATE;
                msg.eventClass = SSL.EC_DATA;
                break;
            case 42:
                msg.eventType = SSL.ET_CONFIG_DATA_REQ;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 43:
                msg.eventType = SSL.ET_CONFIG_DATA_ACK;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 44:
                msg.eventType = SSL.ET_CONFIG_DATA_NAK;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            default:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
        }
    }

    /**
     * Reads exactly one frame starting at the current stream position, fills msg, classifies it,
     * and returns the protocol version. That version is the byte the frame carried, or for the
     * compact layout the one derived from its type. The frame begins with an unsigned two-byte
     * total length that counts from the first byte of the frame itself, followed by a one-byte
     * header length that selects the layout. An IOException from a short or failing read leaves
     * the stream wherever that read stopped, since the final reset and skip are not reached.
     */
    static byte parsePT1Message(SSLInputStream inputStream, SSLMsg msg) throws IOException {
        byte protocolVersion;
        // The mark taken before the length field anchors every later reset in this class. The
        // standard-layout parser resets to it twice to jump to absolute offsets, and the final
        // reset here uses it to step over the whole frame.
        inputStream.mark(0);
        // Read as unsigned so lengths from 32768 to 65535 stay positive for the skip at the end.
        int messageLength = inputStream.readUnsignedShort();
        byte headerLength = inputStream.readByte();

        // A header of at least 8 bytes covers offsets 3 to 7, which parsePT1StandardMsg reads.
        // Shorter headers are read as the compact item-update layout. Because headerLength is a
        // signed byte, raw values of 128 and up are negative and also take this path.
        if (headerLength < 8) {
            protocolVersion = parsePT1UpdateBE(inputStream, msg);
        } else {
            protocolVersion = parsePT1StandardMsg(inputStream, msg, messageLength, headerLength);
        }
        // Rewinding and skipping messageLength puts the stream at the first byte of the next frame
        // however many bytes the layout parsers consumed, for example when the fixed-header walk
        // stops early on an unknown tag. For a frame with messageLength 40, the stream ends 40
        // bytes past the mark.
        inputStream.reset();
        inputStream.skip(messageLength);
        // Version PV_SSL_45 uses the newer numbering. PV_SSL_4, PV_SSL_4BE and any frame whose
        // msg_type equals PT1_MOUNT_NAK use the older one. For any other version, eventType and
        // eventClass are not assigned here, so the dispatch flag below depends on whatever
        // eventType msg already held.
        if (protocolVersion == IpcMsgs.PV_SSL_4) {
            setEventFromPT1MessageType(msg);
        } else if (protocolVersion == IpcMsgs.PV_SSL_45) {
            setEventFromPT4MessageType(msg);
        } else if(protocolVersion == IpcMsgs.PV_SSL_4BE
                || msg.msg_type == IpcMsgs.PT1_MOUNT_NAK) {
        	setEventFromPT1MessageType(msg);
        }

        // Only messages whose mapping produced a type other than ET_UNKNOWN are dispatched, so every
        // table entry set to ET_UNKNOWN marks a message that is parsed but dropped.
        msg.shouldBeDispatched = msg.eventType != SSL.ET_UNKNOWN;
        return protocolVersion;
    }


    /**
     * Classifies a message of the newer numbering by msg_type; the numbers are independent of the
     * older table, so type 6 is a rename there and a session request here. Codes 1 to 48 are
     * listed, and anything else becomes ET_UNKNOWN with the default handler class.
     */
    private static void setEventFromPT4MessageType(SSLMsg msg) {
        switch (msg.msg_type) {
            case 1:
                msg.eventType = SSL.ET_BROADCAST; 
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 2:
                msg.eventType = SSL.ET_RENAME;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 3:
                msg.eventType = SSL.ET_INSERT;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 4:
            	msg.eventType = SSL.ET_INSERT_NAK; 
            	msg.eventClass = SSL.EC_INSERT_RESPONSE;
                break;
            case 5:
                msg.eventType = SSL.ET_INSERT_ACK;
                msg.eventClass = SSL.EC_INSERT_RESPONSE;
                break;
            case 6:
                msg.eventType = SSL.ET_SESSION_REQ;
                msg.eventClass = SSL.EC_SESSION_CTL;
                break;
            case 7:
                msg.eventType = SSL.ET_SESSION_REJECTED;
                msg.eventClass = SSL.EC_SESSION_CTL;
                break;
            case 8:
                msg.eventType = SSL.ET_SESSION_ACCEPTED;
                msg.eventClass = SSL.EC_SESSION_CTL;
                break;
            case 9:
                msg.eventType = SSL.ET_CLOSE_REQ;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 10:
                msg.eventType = SSL.ET_IMAGE_REQ;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 11:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 12:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 13:
                msg.eventType = SSL.ET_SERVICE_INFO;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 14: 
            	msg.eventType = SSL.ET_PRIORITY;
            	msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 15:
                msg.eventType = SSL.ET_ITEM_IMAGE;
                msg.eventClass = SSL.EC_DATA;
                break;
            case 16:
                // In this numbering, item updates of type 16 go to the data class, while type 45
                // below maps to the same event type with the default handler class.
                msg.eventType = SSL.ET_ITEM_UPDATE;
                msg.eventClass = SSL.EC_DATA;
                break;
            case 17:
                setStatusEventType(msg);
                msg.eventClass = SSL.EC_ITEM_STATUS;
                break;
            case 18:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 19:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 20:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 21:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 22:
                setGroupStatusEventType(msg);
                msg.eventClass = SSL.EC_GROUP_STATUS;
                break;
            case 23:
                msg.eventType = SSL.ET_GROUP_MERGE; 
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 24:
                msg.eventType = SSL.ET_GROUP_ID; 
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 25:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 26:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 27:
                msg.eventType = SSL.ET_SRC_LOAD;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 28:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 29:
                msg.eventType = SSL.ET_CRITERIA_ACK;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 30:
                msg.eventType = SSL.ET_CRITERIA_CLOSE;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 31:
                msg.eventType = SSL.ET_CRITERIA_NAK;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 32:
                msg.eventType = SSL.ET_CRITERIA_OPEN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 33:
                msg.eventType = SSL.ET_CRITERIA_ADD_ITEMS;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 34:
                msg.eventType = SSL.ET_CRITERIA_DELETE_ITEMS;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 35:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 36:
                msg.eventType = SSL.ET_SESSION_DISMOUNT;
                msg.eventClass = SSL.EC_SESSION_CTL;
                break;
            case 37:
                msg.eventType = SSL.ET_SESSION_RECONNECTED; 
                msg.eventClass = SSL.EC_SESSION_CTL;
                break;
            case 38:
                // Type 38 yields the same session-rejected event as type 7, both in the
                // session-control class.
                msg.eventType = SSL.ET_SESSION_REJECTED; 
                msg.eventClass = SSL.EC_SESSION_CTL;
                break;
            case 39:
                msg.eventType = SSL.ET_SESSION_RESUME_REQ;
                msg.eventClass = SSL.EC_SESSION_CTL;
                break;
            case 40:
            	// Unsolicited images share the data class with ET_ITEM_IMAGE and the type 16
            	// ET_ITEM_UPDATE.
            	msg.eventType = SSL.ET_UNSOLICITED_IMAGE;               
                msg.eventClass = SSL.EC_DATA;
                break;
            case 41:
                msg.eventType = SSL.ET_PERMISSION_DATA;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 42:
                msg.eventType = SSL.ET_SRC_IMAGE_REQ_THROTTLE;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 43:
                msg.eventType = SSL.ET_SRC_SERVER_MODE;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 44:
                msg.eventType = SSL.ET_CRITERIA_INFO;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 45:
                msg.eventType = SSL.ET_ITEM_UPDATE;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 46:
                msg.eventType = SSL.ET_CONFIG_DATA_REQ;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 47:
                msg.eventType = SSL.ET_CONFIG_DATA_ACK;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            case 48:
                msg.eventType = SSL.ET_CONFIG_DATA_NAK;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
                break;
            default:
                msg.eventType = SSL.ET_UNKNOWN;
                msg.eventClass = SSL.EC_DEFAULT_HANDLER;
        }
    }

    /**
     * Walks the fixed header as a run of one-byte tags, each followed by a value whose width (0,
     * 1, 2 or 4 bytes) depends only on the tag. Selected values are copied into msg and the rest
     * are read past. totalBytesRead counts tag and value bytes, and the loop stops once the count
     * reaches fixedHeaderLength. It can read past that length if the last value straddles it; the
     * caller absorbs this by repositioning from the mark afterwards. Example: with length 7, tag
     * 20 plus one status byte counts 2, then tag 4 plus a four-byte request id reaches 7 and ends
     * the loop.
     */
    private static void parsePT1ParseFixedHeader(SSLInputStream inputStream, byte fixedHeaderLength, SSLMsg msg) throws IOException {
        boolean positionFound = false;
        int totalBytesRead = 0;
        // A do-while runs at least once; the caller only calls this when fixedHeaderLength is
        // positive.
        do {
            byte fixedDataFormat = inputStream.readByte();
            totalBytesRead = totalBytesRead + 1;
            switch (fixedDataFormat) {
                case 20:
                    msg.statusState = inputStream.readByte();
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 10:
                    msg.requestType = inputStream.readByte();
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 2:
                    msg.statusCode = inputStream.readByte();
                    totalBytesRead = totalBytesRead + 1;
                    break;
                // Tags 1, 3, 13, 18 and 30 carry one byte that is not kept. It is stepped over but
                // still counted, so the count stays in line with the bytes consumed.
                case 1:
                case 3:
                case 13:
                case 18:
                case 30:
                    inputStream.skipBytes(1);
                    totalBytesRead = totalBytesRead + 1;
                    break;
                // Tags 4 and 5 both write requestId as a four-byte int, so when a header carries
                // both, the later one wins.
                case 4:
                    msg.requestId = inputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 11:
                    msg.priorityClass = inputStream.readShort();
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 12:
                    msg.priorityCount = inputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 26:
                    msg.openLimit = inputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 15:
                    msg.mount_flags = inputStream.readShort();
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 22:
                    msg.dataTypeDescriptor = inputStream.readShort();
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 21:
                    msg.dataTypeFormat = inputStream.readShort();
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 37:
                    msg.numItems = inputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 28:
                    msg.group = inputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 31:
                    msg.group2 = inputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 41:
                    inputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 40:
                    inputStream.skipBytes(1);
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 43:
                    inputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 47:
                    inputStream.skipBytes(1);
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 42:
                    inputStream.skipBytes(1);
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 38:
                    inputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 39:
                    inputStream.skipBytes(1);
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 44:
                    inputStream.skipBytes(1);
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 48:
                    inputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 32:
                    inputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 45:
                    inputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 35:
                    inputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 49:
                    msg.serviceId = inputStream.readShort();
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 46:
                    inputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 33:
                    inputStream.skipBytes(2);
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 24:
                    inputStream.skipBytes(4);
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 19:
                    inputStream.skipBytes(2);
                    totalBytesRead = totalBytesRead + 2;
                    break;
                // The values of these tags are read and discarded rather than skipped. Either way,
                // the width added to totalBytesRead must match the bytes consumed, or the next tag
                // would be taken from the middle of a value.
                case 17:
                    inputStream.readByte();
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 16:
                    inputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 23:
                    inputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 25:
                    inputStream.readByte();
                    totalBytesRead = totalBytesRead + 1;
                    break;
                case 29:
                    inputStream.readShort();
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 8:
                case 9:
                case 14:
                case 27:
                    inputStream.skipBytes(2);
                    totalBytesRead = totalBytesRead + 2;
                    break;
                case 6:
                    inputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 7:
                    inputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                case 5:
                    msg.requestId = inputStream.readInt();
                    totalBytesRead = totalBytesRead + 4;
                    break;
                // An unlisted tag consumes only its own byte. Tags above 66 end the loop at once,
                // while other unlisted tags are treated as having no value and the walk goes on
                // with the next byte. The test is on the signed byte, so raw tags 128 to 255 are
                // negative here and take the continue path.
                default:
                    positionFound = fixedDataFormat > 66;
            }
        } while (totalBytesRead < fixedHeaderLength && !positionFound);
    }

    /**
     * Reads the compact item-update layout used when the header length is under 8. After the
     * length and header-length bytes come the message type, one unused byte, a two-byte service
     * id, the item name, and a data block handed to readByteArray to fill msg. The version is not
     * on the wire in this layout but derived from the type, so the returned value always picks one
     * of the first two table branches in parsePT1Message.
     */
    private static byte parsePT1UpdateBE(SSLInputStream inputStream, SSLMsg msg) throws IOException {
        // The type sits at offset 3 in this layout, where the standard layout keeps its
        // fixed-header length.
        msg.msg_type = inputStream.readByte();
        if (msg.msg_type == IpcMsgs.PT4_BE_ITEM_UPDATE) {
        	msg.protocolVersion = IpcMsgs.PV_SSL_45;
        } else {
        	msg.protocolVersion = IpcMsgs.PV_SSL_4;
        }
        msg.eventType = SSL.ET_ITEM_UPDATE;
        inputStream.readByte();
        msg.serviceId = inputStream.readShort();
        msg.itemName = inputStream.readString(false);
        inputStream.readByteArray(msg, true);
        return msg.protocolVersion;
    }

    /**
     * Reads the standard layout. Header bytes at offsets 3 to 7 give the fixed-header length, the
     * flags, one unused byte, the protocol version and the message type; any further header bytes
     * up to headerLength are skipped. The fixed header and the variable data are then parsed from
     * offsets headerLength and headerLength plus fixedHeaderLength, both measured from the mark.
     * Returns the version it wrote to msg.protocolVersion.
     */
    private static byte parsePT1StandardMsg(SSLInputStream inputStream, SSLMsg msg, int messageLength, byte headerLength) throws IOException {
        byte fixedHeaderLength = inputStream.readByte();
        byte messageFlags = inputStream.readByte();
        inputStream.readByte();
        msg.protocolVersion = inputStream.readByte();

        msg.msg_type = inputStream.readByte();
        // Jumping from the mark past headerLength steps over any header bytes beyond offset 7, so
        // the fixed header is always read at its declared offset.
        inputStream.reset();
        inputStream.skip(headerLength);

        // moreData records the partial-data flag and is written in both cases, so no earlier value
        // carries over.
        if ((messageFlags & IpcMsgs.FLG_PARTIAL_DATA) != 0) {
            msg.moreData = true;
        } else {
            msg.moreData = false;
        }
        // fixedHeaderLength is a signed byte, so only lengths 1 to 127 are walked. Zero or a raw
        // value of 128 or more skips the walk, though the value still enters the remaining-bytes
        // sum below.
        if (fixedHeaderLength > 0) {
            parsePT1ParseFixedHeader(inputStream, fixedHeaderLength, msg);
        }
        // The variable data is what is left of the frame after both headers. Example:
        // messageLength 40, headerLength 12 and fixedHeaderLength 10 give 18 bytes starting at
        // offset 22. A zero or negative result means no variable data is read.
        int remainingBytes = messageLength - headerLength - fixedHeaderLength;
        if (remainingBytes > 0) {
            // Repositioning from the mark, rather than continuing from the current position, makes
            // the variable data start at its declared offset even if the fixed-header walk stopped
            // early or read past its declared length.
            inputStream.reset();
            inputStream.skipBytes(headerLength + fixedHeaderLength);
            parsePT1VariableData(inputStream, msg, remainingBytes);
        }
        return msg.protocolVersion;
    }

    /**
     * Walks variable data as one-byte tags, each followed by a length-prefixed value. Strings come
     * from readString(true) and are counted as 2 bytes plus their character count; unknown tags
     * are skipped using their two-byte length. Most tags overwrite one msg field, so a repeated
     * tag keeps the last value, while text and data accumulate. The loop ends when processedBytes
     * reaches remainingBytes or the stream reports nothing available. Example: with 18 bytes, tag
     * 2 with "ABC" counts 6, tag 6 with "hello" brings it to 14, and tag 19 with "h" reaches 18
     * and stops.
     */
    private static void parsePT1VariableData(SSLInputStream input, SSLMsg msg, int remainingBytes) throws IOException {
        int processedBytes = 0;
        // Being a do-while, the loop reads at least one tag; the caller only calls this when
        // remainingBytes is positive.
        do {
            byte byteType = input.readByte();
            processedBytes = processedBytes + 1;
            switch (byteType) {
                case 18:
                    msg.applicationName = input.readString(true);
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
                // Revision strings here and group names under tag 15 are read only so their size
                // can be counted; nothing is stored.
                case 8:
                    String revision = input.readString(true);
                    processedBytes = processedBytes + (2 + revision.length());
                    break;
                // Text may arrive as several tag-6 segments. The first is stored as is and later
                // ones are appended in order with no separator, so "ab" then "cd" gives "abcd".
                case 6:
                    String messageText = input.readString(true);
                    processedBytes = processedBytes + (2 + messageText.length());
                    if (msg.text == null) {
                        msg.text = messageText;
                        break;
                    }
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
                // Tags 2 and 17 both set itemName, so whichever appears later in the data wins.
                case 17:
                    msg.itemName = input.readString(true);
                    processedBytes = processedBytes + (2 + msg.itemName.length());
                    break;
                // Tags 3 and 4 both fill nextName, and the later one wins.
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
                // When msg.dataLength is zero, the block is read straight into msg by
                // readByteArray(msg, true). Otherwise the new block is appended by copying both
                // into an array sized to their sum, and dataLength is set to the new total.
                // Example: an existing 5-byte block plus a 3-byte block gives an 8-byte array with
                // dataLength 8.
                case 7:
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
                // Tag 10 blocks also build up msg.data. When data is null the block becomes the
                // array itself; otherwise it is appended after the bytes already there, including
                // any that came from tag 7.
                case 10:
                    byte[] data = input.readByteArray(true);
                    processedBytes = processedBytes + (2 + data.length);
                    if (msg.data == null) {
                        msg.data = data;
                        break;
                    }
                    byte[] flattenedData = msg.data;
                    msg.data = new byte[flattenedData.length + data.length];
                    System.arraycopy(flattenedData, 0, msg.data, 0, flattenedData.length);
                    System.arraycopy(data, 0, msg.data, flattenedData.length, data.length);
                    break;
                // Unknown tags carry a two-byte length, masked to 0 to 65535 so a set top bit is
                // not read as negative. That many bytes are skipped and counted, which keeps the
                // walk aligned on the next tag.
                default:
                    int skip = input.readShort() & 0xFFFF;
                    input.skipBytes(skip);
                    processedBytes = processedBytes + (2 + skip);
            }
        } while (input.available() > 0 && processedBytes < remainingBytes);
    }
}
