package com.selnono.ssl.api.java;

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

    private static final void parseMsgType(SSLInputStream dis, SSLMsg msg)
    throws IOException, SapiException
    {
        switch (msg.msg_type)
        {
            case 17: // config ack
                parseConfigAck(dis, msg);
                if (!msg.moreData)
                    msg.shouldBeDispatched = true;
                break;

            case 4: // status
                parseStatus(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case 2: // image
                parseImage(dis, msg);
                if (!msg.moreData)
                    msg.shouldBeDispatched = true;
                break;

            case 1: // update
                parseUpdate(dis, msg);
                if (!msg.moreData)
                    msg.shouldBeDispatched = true;
                break;

            case 7: // rename
                parseRename(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case 11: // service info
                parseServiceInfo(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case 9: // group merge
                parseGroupMerge(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case 8: // group status
                parseGroupStatus(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case 10: // group change
                parseChangeGroup(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case 12: // broadcast
                parseBroadcast(dis, msg);
                if (!msg.moreData)
                    msg.shouldBeDispatched = true;
                break;

            case 6: // access lock
                parseAccessLock(dis, msg);
                if (!msg.moreData)
                    msg.shouldBeDispatched = true;
                break;

            case 22: // insert ack
                parseInsertAck(dis, msg);
                if (!msg.moreData)
                {
                    msg.shouldBeDispatched = true;

                    msg.text = new String(msg.data, 0, 0, msg.dataLength);
                    msg.data = null;
                    msg.dataLength = 0;
                }
                break;

            case 23: // insert nak
                parseInsertNak(dis, msg);
                if (!msg.moreData)
                {
                    msg.shouldBeDispatched = true;
                    msg.text = new String(msg.data, 0, 0, msg.dataLength);
                    msg.data = null;
                    msg.dataLength = 0;
                }
                break;

            case 5: // ping
                msg.shouldBeDispatched = false;
                break;

            case 25: // config nak
                parseConfigNak(dis, msg);
                msg.shouldBeDispatched = true;
                break;

            case 3: // unsolicited image
                parseUnsolicitedImage(dis, msg);
                if (!msg.moreData)
                    msg.shouldBeDispatched = true;
                break;
        }
    }

    private static void parseAccessLock(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        if (msg.firstPart)
        {
            msg.eventType = 24;
            msg.eventClass = 0;

            msg.serviceId = dis.readShort();
            msg.itemName = dis.readString(false);
            msg.setData(dis.readByteArray(true));
        }
        else
            msg.appendData(dis.readByteArray(true));
    }

    private static void parseBroadcast(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        if (msg.firstPart)
        {
            msg.eventType = 25;
            msg.eventClass = 0;

            msg.serviceId = dis.readShort();
            msg.dataTypeFormat = dis.readShort();
            msg.dataTypeDescriptor = dis.readShort();
            msg.setData(dis.readByteArray(true));
        }
        else
            msg.appendData(dis.readByteArray(true));
    }

    private static void parseChangeGroup(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        msg.eventType = 33;
        msg.eventClass = 0;

        msg.serviceId = dis.readShort();
        msg.group = dis.readInt();
        msg.itemName = dis.readString(false);
    }

    private static void parseConfigAck(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        if (msg.firstPart)
        {
            msg.eventType = 51;
            msg.eventClass = 0;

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

    private static void parseConfigNak(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        msg.eventType = 52;
        msg.eventClass = 0;

        msg.requestId = dis.readInt();
        msg.requestType = dis.readShort();
        msg.text = dis.readString(true);
    }

    private static void parseGroupMerge(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        msg.eventType = 34;
        msg.eventClass = 0;

        msg.serviceId = dis.readShort();
        msg.group = dis.readInt();
        msg.group2 = dis.readInt();
    }

    private static void parseGroupStatus(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        msg.serviceId = dis.readShort();
        msg.statusState = dis.readByte();
        msg.statusCode = (byte)dis.readByte();

        msg.group = dis.readInt();
        msg.text = dis.readString(true);

        msg.eventClass = 6;
        Pt1Pt4Parser.setGroupStatusEventType(msg);
    }

    private static void parseImage(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        if (msg.firstPart)
        {
            msg.eventType = 0;
            msg.eventClass = 1;

            msg.serviceId = dis.readShort();
            msg.statusState = dis.readByte();
            msg.statusCode = (byte)dis.readByte();
            msg.group = dis.readInt();
            msg.dataTypeFormat = dis.readShort();
            msg.dataTypeDescriptor = dis.readShort();
            msg.itemName = dis.readString(false);
            if ((msg.msgflags&1) != 0)
                msg.requestId = dis.readInt();
            if ((msg.msgflags&2) != (byte)0)
                msg.prevName = dis.readString(false);
            if ((msg.msgflags&4) != (byte)0)
                msg.nextName = dis.readString(false);
            if ((msg.msgflags&8) != (byte)0)
                msg.text = dis.readString(true);
            msg.setData(dis.readByteArray(true));
        }
        else
            msg.appendData(dis.readByteArray(true));
    }

    private static void parseRename(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        msg.eventType = 42;
        msg.eventClass = 0;

        msg.serviceId = dis.readShort();
        msg.requestId = dis.readInt();
        msg.itemName = dis.readString(false);
        msg.nextName = dis.readString(false);
    }

    private static void parseServiceInfo(SSLInputStream dis, SSLMsg msg)
    throws SapiException, IOException
    {
        msg.serviceId = dis.readShort();
        short infoType = dis.readShort();
        msg.requestId = dis.readInt();

        msg.eventClass = 0;
        msg.eventType = 45;

        switch (infoType)
        {
            case 1: // Service Up Info
                msg.serviceName = dis.readString(false);
                msg.dataTypeFormat = dis.readShort();
                msg.statusState = 1;
                msg.text = "Service Up";
                break;

            case 2: // Service Down Info
                msg.serviceName = dis.readString(false);
                msg.statusState = 0;
                msg.text = "Service Down";
                break;

            default:
                throw new SapiException(SSLMessageKey.UNKNOWN_SERVICE_INFO_TYPE.format(Integer.toString(infoType)));
        }
    }

    private static void parseStatus(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        msg.serviceId = dis.readShort();
        msg.statusState = dis.readByte();
        msg.statusCode = (byte)dis.readByte();
        msg.itemName = dis.readString(false);
        msg.text = dis.readString(true);

        msg.eventClass = 3;
        Pt1Pt4Parser.setStatusEventType(msg);

        if ((msg.msgflags&1) != 0)
            msg.requestId = dis.readInt();
    }

    private static void parseUnsolicitedImage(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        parseImage(dis, msg);
        if (msg.firstPart)
        {
            msg.eventType = 2;
            msg.eventClass = 1;
        }
    }

    private static void parseUpdate(SSLInputStream dis, SSLMsg msg)
    throws IOException
    {
        if (msg.firstPart)
        {
            msg.eventType = 1;
            msg.eventClass = 1;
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
            msg.eventType = 13;
            msg.eventClass = 2;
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
            msg.eventType = 14;
            msg.eventClass = 2;
            msg.serviceId = dis.readShort();
            msg.requestId = dis.readInt();
            msg.statusCode = (byte)dis.readShort();
            msg.itemName = dis.readString(false);
            msg.setData(dis.readByteArray(true));
        }
        else
            msg.appendData(dis.readByteArray(true));
    }

    static final void parseMessage(SSLInputStream dis, SSLMsg msg)
    throws SapiException, IOException
    {
        dis.mark(0);   // guarantee that we can reset back to the message start

        msg.protocolVersion = 6;
        short len_msg         = dis.readShort();  // "MessageLength"
        msg.flags             = dis.readByte();   // "Flags"
        msg.msg_type          = dis.readByte();   // "MessageType"
        byte flags_msg        = dis.readByte();   // offset of the message body

        if ((msg.flags&2) != 0)
            msg.msgflags      = dis.readByte();        // "FlagsMessage1"

        if ((msg.flags&4) != 0)
            dis.skip(dis.readByte());

        // now move to the correct position for the body
        dis.reset(); // ...to the start of the message
        dis.skip(flags_msg);  // ...to the message body

        if ((msg.flags&1) != 0)
            msg.moreData = true;
        else
            msg.moreData = false;

        parseMsgType(dis, msg);

        dis.reset();
        dis.skip(len_msg);
    }
}
