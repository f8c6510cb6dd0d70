/*
 * Decodes one incoming message from an SSLInputStream into a reusable SSLMsg. parseMessage reads
 * the header and uses its header-length byte to place the stream at the body. It then hands off to
 * parseMsgType, which chooses a body parser by message type, and finally leaves the stream at the
 * start of the next message however much the body parser read. Messages that can arrive in
 * fragments are parsed in two modes: while msg.firstPart is true the fixed fields and the first
 * data block are read, and later fragments only append data. shouldBeDispatched marks when a
 * message is ready to deliver.
 */
package com.selnono.ssl.api.java;

import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SSLInputStream;
import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.ssl.api.SSLMsg;
import com.selnono.ssl.api.SapiException;

import java.io.IOException;

/**
 * Static helpers that parse input messages arriving from the transport
 * into SSLMsg objects.
 */
final class Pt1beParser
{

    /**
     * Fragmentable types (config ack, image, update, broadcast, access lock, insert ack and nak,
     * unsolicited image) are dispatched only once the partial-data flag is clear; the other parsed
     * types always are. Ping is never dispatched. A type with no case reads no body and leaves
     * shouldBeDispatched unchanged.
     */
    private static final void parseMsgType(SSLInputStream dis, SSLMsg msg)
    throws IOException, SapiException
    {
        switch (msg.msg_type)
        {
            case IpcMsgs.PT1BE_CONFIG_ACK:
                parseConfigAck(dis, msg);
                if (!msg.moreData)
                    msg.shouldBeDispatched = true;
                break;

            case IpcMsgs.PT1BE_STATUS:
                parseStatus(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case IpcMsgs.PT1BE_IMAGE:
                parseImage(dis, msg);
                if (!msg.moreData)
                    msg.shouldBeDispatched = true;
                break;

            case IpcMsgs.PT1BE_UPDATE:
                parseUpdate(dis, msg);
                if (!msg.moreData)
                    msg.shouldBeDispatched = true;
                break;

            case IpcMsgs.PT1BE_RENAME:
                parseRename(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case IpcMsgs.PT1BE_SERVICE_INFO:
                parseServiceInfo(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case IpcMsgs.PT1BE_GROUP_MERGE:
                parseGroupMerge(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case IpcMsgs.PT1BE_GROUP_STATUS:
                parseGroupStatus(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case IpcMsgs.PT1BE_CHANGE_GROUP:
                parseChangeGroup(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case IpcMsgs.PT1BE_BROADCAST:
                parseBroadcast(dis, msg);
                if (!msg.moreData)
                    msg.shouldBeDispatched = true;
                break;

            case IpcMsgs.PT1BE_ACCESS_LOCK:
                parseAccessLock(dis, msg);
                if (!msg.moreData)
                    msg.shouldBeDispatched = true;
                break;

            case IpcMsgs.PT1BE_INSERT_ACK:
                parseInsertAck(dis, msg);
                if (!msg.moreData)
                {
                    msg.shouldBeDispatched = true;

                    // Once every fragment has arrived, the collected bytes become text. The
                    // deprecated hibyte constructor with hibyte 0 maps each byte to the char with
                    // that low byte. The data buffer is then released.
                    msg.text = new String(msg.data, 0, 0, msg.dataLength);
                    msg.data = null;
                    msg.dataLength = 0;
                }
                break;

            case IpcMsgs.PT1BE_INSERT_NAK:
                parseInsertNak(dis, msg);
                if (!msg.moreData)
                {
                    msg.shouldBeDispatched = true;
                    msg.text = new String(msg.data, 0, 0, msg.dataLength);
                    msg.data = null;
                    msg.dataLength = 0;
                }
                break;

            case IpcMsgs.PT1BE_PING:
                msg.shouldBeDispatched = false;
                break;

            case IpcMsgs.PT1BE_CONFIG_NAK:
                parseConfigNak(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case IpcMsgs.PT1BE_UNSOL_IMAGE:
                parseUnsolicitedImage(dis, msg);
                if (!msg.moreData)
                    msg.shouldBeDispatched = true;
                break;
        }
    }

    /**
     * The first fragment reads the service id, item name and first data block; later fragments
     * carry only another data block to append.
     */
    private static void parseAccessLock(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        if (msg.firstPart)
        {
            msg.eventType = SSL.ET_ACCESS_LOCK;
            msg.eventClass = SSL.EC_DEFAULT_HANDLER;

            msg.serviceId = dis.readShort();
            msg.itemName = dis.readString(false);
            msg.setData(dis.readByteArray(true));
        }
        else
            msg.appendData(dis.readByteArray(true));
    }

    /**
     * Same pattern as access lock, except that the first fragment carries format and descriptor
     * shorts instead of an item name.
     */
    private static void parseBroadcast(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        if (msg.firstPart)
        {
            msg.eventType = SSL.ET_BROADCAST;
            msg.eventClass = SSL.EC_DEFAULT_HANDLER;

            msg.serviceId = dis.readShort();
            msg.dataTypeFormat = dis.readShort();
            msg.dataTypeDescriptor = dis.readShort();
            msg.setData(dis.readByteArray(true));
        }
        else
            msg.appendData(dis.readByteArray(true));
    }

    /**
     * Single-part message: service id, the group id as an int, then the item name.
     */
    private static void parseChangeGroup(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        msg.eventType = SSL.ET_GROUP_ID;
        msg.eventClass = SSL.EC_DEFAULT_HANDLER;

        msg.serviceId = dis.readShort();
        msg.group = dis.readInt();
        msg.itemName = dis.readString(false);
    }

    /**
     * DataLength counts the two-byte FormatID that follows it, so the blob is len - 2 bytes; a
     * DataLength of 10 leaves 8 bytes of encoded data. Continuation fragments use the
     * length-prefixed form instead.
     */
    private static void parseConfigAck(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        if (msg.firstPart)
        {
            msg.eventType = SSL.ET_CONFIG_DATA_ACK;
            msg.eventClass = SSL.EC_DEFAULT_HANDLER;

            msg.requestId = dis.readInt();  // "RequestTag"
            msg.requestType = dis.readShort();  // "RequestType"
            short len = dis.readShort();  // "DataLength"
            msg.dataTypeFormat = dis.readShort();  // "FormatID"
            byte[] blob = new byte[len-2];  // "EncodedRDMByteArray"
            dis.readFully(blob);
            msg.setData(blob);
        }
        else
            msg.appendData(dis.readByteArray(true));
    }

    /**
     * Carries the rejected request's tag and type, followed by a reason string.
     */
    private static void parseConfigNak(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        msg.eventType = SSL.ET_CONFIG_DATA_NAK;
        msg.eventClass = SSL.EC_DEFAULT_HANDLER;

        msg.requestId = dis.readInt();
        msg.requestType = dis.readShort();
        msg.text = dis.readString(true);
    }

    /**
     * Two group ids are reported, stored in group and group2.
     */
    private static void parseGroupMerge(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        msg.eventType = SSL.ET_GROUP_MERGE;
        msg.eventClass = SSL.EC_DEFAULT_HANDLER;

        msg.serviceId = dis.readShort();
        msg.group = dis.readInt();
        msg.group2 = dis.readInt();
    }

    /**
     * The helper derives the event type from the state and code read here, so those fields must be
     * filled before the call.
     */
    private static void parseGroupStatus(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        msg.serviceId = dis.readShort();
        msg.statusState = dis.readByte();
        msg.statusCode = dis.readByte();

        msg.group = dis.readInt();
        msg.text = dis.readString(true);

        msg.eventClass = SSL.EC_GROUP_STATUS;
        Pt1Pt4Parser.setGroupStatusEventType(msg);
    }

    /**
     * Optional fields follow the item name in a fixed order, each present only when its msgflags
     * bit is set: 1 request id, 2 previous name, 4 next name, 8 text. For example, msgflags 5
     * reads the request id and the next name. The data block always comes last.
     */
    private static void parseImage(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        if (msg.firstPart)
        {
            msg.eventType = SSL.ET_ITEM_IMAGE;
            msg.eventClass = SSL.EC_DATA;

            msg.serviceId = dis.readShort();
            msg.statusState = dis.readByte();
            msg.statusCode = dis.readByte();
            msg.group = dis.readInt();
            msg.dataTypeFormat = dis.readShort();
            msg.dataTypeDescriptor = dis.readShort();
            msg.itemName = dis.readString(false);
            if ((msg.msgflags&1) != 0)
                msg.requestId = dis.readInt();
            if ((msg.msgflags&2) != 0)
                msg.prevName = dis.readString(false);
            if ((msg.msgflags&4) != 0)
                msg.nextName = dis.readString(false);
            if ((msg.msgflags&8) != 0)
                msg.text = dis.readString(true);
            msg.setData(dis.readByteArray(true));
        }
        else
            msg.appendData(dis.readByteArray(true));
    }

    /**
     * The old name goes into itemName and the new name into nextName.
     */
    private static void parseRename(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        msg.eventType = SSL.ET_RENAME;
        msg.eventClass = SSL.EC_DEFAULT_HANDLER;

        msg.serviceId = dis.readShort();
        msg.requestId = dis.readInt();
        msg.itemName = dis.readString(false);
        msg.nextName = dis.readString(false);
    }

    /**
     * infoType selects the trailing fields: up carries a name and a format, down carries only a
     * name. Any other value throws SapiException after the service id, type and request id have
     * already been read.
     */
    private static void parseServiceInfo(SSLInputStream dis, SSLMsg msg)
    throws SapiException, IOException
    {
        msg.serviceId = dis.readShort();
        short infoType = dis.readShort();
        msg.requestId = dis.readInt();

        msg.eventClass = SSL.EC_DEFAULT_HANDLER;
        msg.eventType = SSL.ET_SERVICE_INFO;

        switch (infoType)
        {
            case IpcMsgs.PT1BE_SRCINFO_TYPE_UP:
                msg.serviceName = dis.readString(false);
                msg.dataTypeFormat = dis.readShort();
                msg.statusState = SSL.SS_SERVER_UP;
                msg.text = "Service Up";
                break;

            case IpcMsgs.PT1BE_SRCINFO_TYPE_DOWN:
                msg.serviceName = dis.readString(false);
                msg.statusState = SSL.SS_SERVER_DOWN;
                msg.text = "Service Down";
                break;

            default:
                throw new SapiException(SSLMessageKey.UNKNOWN_SERVICE_INFO_TYPE.format(Integer.toString(infoType)));
        }
    }

    /**
     * The request id, present when msgflags bit 1 is set, comes after the text on the wire. It is
     * therefore read after the event type has been set from the state and code.
     */
    private static void parseStatus(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        msg.serviceId = dis.readShort();
        msg.statusState = dis.readByte();
        msg.statusCode = dis.readByte();
        msg.itemName = dis.readString(false);
        msg.text = dis.readString(true);

        msg.eventClass = SSL.EC_ITEM_STATUS;
        Pt1Pt4Parser.setStatusEventType(msg);

        if ((msg.msgflags&1) != 0)
            msg.requestId = dis.readInt();
    }

    /**
     * Reuses the image layout, then overrides the event type on the first fragment only; later
     * fragments just append data.
     */
    private static void parseUnsolicitedImage(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        parseImage(dis, msg);
        if (msg.firstPart)
        {
            msg.eventType = SSL.ET_UNSOLICITED_IMAGE;
            msg.eventClass = SSL.EC_DATA;
        }
    }

    private static void parseUpdate(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        if (msg.firstPart)
        {
            msg.eventType = SSL.ET_ITEM_UPDATE;
            msg.eventClass = SSL.EC_DATA;
            msg.serviceId = dis.readShort();
            msg.itemName = dis.readString(false);
            msg.setData(dis.readByteArray(true));
        }
        else
            msg.appendData(dis.readByteArray(true));
    }

    private static void parseInsertAck(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        if (msg.firstPart)
        {
            msg.eventType = SSL.ET_INSERT_ACK;
            msg.eventClass = SSL.EC_INSERT_RESPONSE;
            msg.serviceId = dis.readShort();
            msg.requestId = dis.readInt();
            msg.itemName = dis.readString(false);
            msg.setData(dis.readByteArray(true));
        }
        else
            msg.appendData(dis.readByteArray(true));
    }

    private static void parseInsertNak(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        if (msg.firstPart)
        {
            msg.eventType = SSL.ET_INSERT_NAK;
            msg.eventClass = SSL.EC_INSERT_RESPONSE;
            msg.serviceId = dis.readShort();
            msg.requestId = dis.readInt();
            // The status code arrives as a short, and only its low byte is kept.
            msg.statusCode = (byte)dis.readShort();
            msg.itemName = dis.readString(false);
            msg.setData(dis.readByteArray(true));
        }
        else
            msg.appendData(dis.readByteArray(true));
    }

    /**
     * Reads exactly one message and returns with the stream positioned at the next one. The
     * protocol version is always set to the 4BE value.
     */
    static final void parseMessage(SSLInputStream dis, SSLMsg msg)
    throws SapiException, IOException
    {
        dis.mark(0);   // guarantee that we can reset back to the message start

        msg.protocolVersion = IpcMsgs.PV_SSL_4BE;
        short len_msg         = dis.readShort();  // "MessageLength"
        msg.flags             = dis.readByte();   // "Flags"
        msg.msg_type          = dis.readByte();   // "MessageType"
        byte hdrLen           = dis.readByte();   // offset of the message body

        // The message-flags byte is present only when this header flag is set.
        if ((msg.flags & IpcMsgs.PT1BE_HDRFL_MSG_FLAGS) != 0)
            msg.msgflags      = dis.readByte();        // "FlagsMessage1"

        // A route list is skipped using its one-byte length; its content is not used.
        if ((msg.flags & IpcMsgs.PT1BE_FLG_ROUTE_LIST) != 0)
            dis.skip(dis.readByte());

        // now move to the correct position for the body
        dis.reset(); // ...to the start of the message
        dis.skip(hdrLen);  // ...to the message body

        // The partial-data flag tells parseMsgType whether more fragments follow.
        if ((msg.flags & IpcMsgs.PT1BE_HDRFL_PARTIAL_DATA) != 0)
            msg.moreData = true;
        else
            msg.moreData = false;

        parseMsgType(dis, msg);

        // Rewinding and then skipping the declared length moves past the whole message even when
        // the body parser read less, as for ping or an unknown type.
        dis.reset();
        dis.skip(len_msg);
    }
}
