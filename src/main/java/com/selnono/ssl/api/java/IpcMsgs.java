/*
 * Holds the byte codes of the SSL internal message protocol (protocol types, protocol versions,
 * message types for each version, header and option flag bits, and fixed- and variable-length
 * field identifiers) and turns version and message-type bytes back into their constant names as
 * strings. The constants are protected static final in a final class, so only code in this package
 * can read them, and the two public static methods are the only members usable from outside it.
 * Message-type numbers repeat across the PT1, PT4 and PT1BE sets: 0x0A is PT1_INSERT_REQ,
 * PT4_IMAGE_REQ and PT1BE_CHANGE_GROUP. A type byte therefore only has meaning together with a
 * protocol version, which is why messageTypeString takes both. Nothing here holds state; every
 * member is static and constant.
 */
package com.selnono.ssl.api.java;

/**
 * 
 * IpcMsgs is a mostly-internal class that is the repository for various
 * constants used for internal messages to the SSL system.
 * 
 */
public final class IpcMsgs {

    /**
     * Private and empty, so together with the final modifier the class can never be instantiated
     * or extended and serves only as a holder of static members.
     */
    private IpcMsgs() {

    }

// Protocol Types
    protected static final byte PT_SSL_TO_SNKDIST = 0x01;
    /**
     * Shares the value 0x04 with PV_SSL_4 and with FLG_ITEM_ID, so a byte is only meaningful when
     * it is compared against constants from the group its field belongs to.
     */
    protected static final byte PT_SSL_TO_SSL = 0x04;

    // protocol Versions
    // SSL 4.0 protocol
    protected static final byte PV_SSL_4 = 0x04;
    // SSL 4.5 protocol
    protected static final byte PV_SSL_45 = 0x05;
    /**
     * The four version codes run from 0x04 through 0x07 without a gap; this one selects the PT1BE
     * name set in messageTypeString, not the PT1 set, and PV_SSL_5 after it gets an empty string
     * from that method while protocolVersionString still names it.
     */
    protected static final byte PV_SSL_4BE = 0x06;
    // SSL 5.x protocol
    protected static final byte PV_SSL_5 = 0x07;

    protected static final byte PT1BE_HDR_LEN = 5;
    /**
     * Declared int rather than byte because 1024 lies outside the byte range of -128 to 127; like
     * every constant here it is a compile-time constant, so classes that use it carry the value
     * inlined and must be recompiled if it changes.
     */
    protected static final int PT1BE_MAX_TEXT_LEN = 1024;

    /**
     * The two header flag values sit in separate bits, 0x01 and 0x02, so both can be set in one
     * byte as 0x03 and each is tested on its own with a bitwise AND.
     */
    protected static final byte PT1BE_HDRFL_PARTIAL_DATA = 0x01;
    protected static final byte PT1BE_HDRFL_MSG_FLAGS = 0x02;

    /**
     * The value 4 is the same bit as FLG_ITEM_ID, so the PT1BE header flags and the FLG_ set
     * cannot be mixed in one byte test.
     */
    protected static final byte PT1BE_FLG_ROUTE_LIST = 4;

    /**
     * Each FLG_ value is a distinct single bit from 0x01 to 0x10, so they combine with OR into one
     * byte; for example FLG_ITEM_ID | FLG_SEQ_NUM gives 0x0C, and (flags & FLG_SEQ_NUM) != 0
     * checks one of them. A new flag needs a free bit such as 0x20 to stay independent, and 0x80
     * would not fit a byte constant without a cast.
     */
    protected static final byte FLG_MUX_CLI = 0x01;
    /**
     * Partial data is bit 0x02 here but bit 0x01 in PT1BE_HDRFL_PARTIAL_DATA, so a value read
     * under one header style cannot be tested with the other style's constant.
     */
    protected static final byte FLG_PARTIAL_DATA = 0x02;
    protected static final byte FLG_ITEM_ID = 0x04;
    protected static final byte FLG_SEQ_NUM = 0x08;
    protected static final byte FLG_CONF_SEQ_NUM = 0x10;

    // PT1 message types
    protected static final byte PT1_RENAME = 0x06;
    /**
     * PT1 codes do not start at 1. After PT1_RENAME at 0x06 they resume at 0x0A and run without
     * gaps to 0x2C, so 0x07 to 0x09 and anything below 0x06 fall to the Unknown PT1 branch of
     * messageTypeString.
     */
    protected static final byte PT1_INSERT_REQ = 0x0A;
    protected static final byte PT1_INSERT_ACK = 0x0B;
    protected static final byte PT1_ACCESS_LOCK = 0x0C;
    protected static final byte PT1_MOUNT_REQ = 0x0D;
    protected static final byte PT1_MOUNT_NAK = 0x0E;
    protected static final byte PT1_MOUNT_ACK = 0x0F;
    protected static final byte PT1_CLOSE_REQ = 0x10;
    protected static final byte PT1_CLOSE_NAK = 0x11;
    protected static final byte PT1_OPEN_REQ = 0x12;
    protected static final byte PT1_OPEN_NAK = 0x13;
    protected static final byte PT1_MUX_CLI_DISMOUNT = 0x14;
    protected static final byte PT1_MUX_CLI_FORCE_CLOSE = 0x15;
    protected static final byte PT1_PING_REQ = 0x16;
    /* Response to a PT1_PING_REQ */
    protected static final byte PT1_PING = 0x17;
    protected static final byte PT1_SRC_TBL_REQ = 0x18;
    protected static final byte PT1_SRC_TBL = 0x19;
    protected static final byte PT1_PRIORITY_REQ = 0x1A;
    protected static final byte PT1_PRIORITY_NAK = 0x1B;
    protected static final byte PT1_INSERT_NAK = 0x1C;

    protected static final byte PT1_CONNECT_REQ = 0x1D;
    protected static final byte PT1_DISCONNECT_REQ = 0x1E;
    protected static final byte PT1_SERVICE_UP = 0x1F;
    // Opposite of PT1_SERVICE_UP
    protected static final byte PT1_SERVICE_DOWN = 0x20;
    protected static final byte PT1_GROUP_STATUS = 0x21;
    protected static final byte PT1_CHANGE_GROUP = 0x22;
    protected static final byte PT1_ITEM_IMAGE = 0x23;
    protected static final byte PT1_ITEM_UPDATE = 0x24;
    protected static final byte PT1_ITEM_STATUS = 0x25;

    protected static final byte PT1_BROADCAST = 0x26;
    protected static final byte PT1_GROUP_MERGE = 0x27;
    protected static final byte PT1_CHANNEL_STATUS = 0x28;

    protected static final byte PT1_BE_ITEM_UPDATE = 0x29;

    protected static final byte PT1_APPENDIX_A_REQ = 0x2A;
    protected static final byte PT1_APPENDIX_A = 0x2B;
    protected static final byte PT1_APPENDIX_A_NAK = 0x2C;

    /**
     * An alias of the highest PT1 code, 0x2C (44); if a PT1 code is added above it, this must be
     * pointed at the new constant or it no longer names the highest code.
     */
    protected static final byte PT1_MAX_MSG_TYPE = PT1_APPENDIX_A_NAK;

// Begin Endian
    protected static final byte PT1BE_UPDATE = 0x01;
    /**
     * PT1BE codes run from 0x01 to 0x19 without gaps and reuse numbers from the PT1 and PT4 sets;
     * no PT1BE max constant is declared alongside them.
     */
    protected static final byte PT1BE_IMAGE = 0x02;
    protected static final byte PT1BE_UNSOL_IMAGE = 0x03;
    protected static final byte PT1BE_STATUS = 0x04;
    protected static final byte PT1BE_PING = 0x05;
    protected static final byte PT1BE_ACCESS_LOCK = 0x06;
    protected static final byte PT1BE_RENAME = 0x07;
    protected static final byte PT1BE_GROUP_STATUS = 0x08;

    protected static final byte PT1BE_GROUP_MERGE = 0x09;
    protected static final byte PT1BE_CHANGE_GROUP = 0x0A;
    protected static final byte PT1BE_SERVICE_INFO = 0x0B;
    protected static final byte PT1BE_BROADCAST = 0x0C;
    protected static final byte PT1BE_MOUNT_ACK = 0x0D;

    protected static final byte PT1BE_SRC_TABLE = 0x0E;
    protected static final byte PT1BE_SRC_TABLE_REQ = 0x0F;

    protected static final byte PT1BE_CONFIG_REQ = 0x10;
    protected static final byte PT1BE_CONFIG_ACK = 0x11;

    protected static final byte PT1BE_PING_RESP = 0x12;

    protected static final byte PT1BE_OPEN_REQ = 0x13;
    protected static final byte PT1BE_CLOSE_REQ = 0x14;
    protected static final byte PT1BE_PRIORITY_REQ = 0x15;

    protected static final byte PT1BE_INSERT_ACK = 0x16;
    protected static final byte PT1BE_INSERT_NAK = 0x17;
    protected static final byte PT1BE_INSERT = 0x18;

    protected static final byte PT1BE_CONFIG_NAK = 0x19;

// PT4 message types

    protected static final byte PT4_BROADCAST = 0x01;
    /**
     * PT4 codes run from 0x01 through 0x30 without gaps, in the same order as the PT4 cases of the
     * messageTypeString switch.
     */
    protected static final byte PT4_RENAME = 0x02;
    protected static final byte PT4_INSERT_REQ = 0x03;
    protected static final byte PT4_INSERT_NAK = 0x04;
    protected static final byte PT4_INSERT_ACK = 0x05;
    protected static final byte PT4_MOUNT_REQ = 0x06;
    protected static final byte PT4_MOUNT_NAK = 0x07;
    protected static final byte PT4_MOUNT_ACK = 0x08;

    protected static final byte PT4_CLOSE_REQ = 0x09;
    protected static final byte PT4_IMAGE_REQ = 0x0A;

    protected static final byte PT4_PING = 0x0B;
    protected static final byte PT4_PING_ACK = 0x0C;
    protected static final byte PT4_SERVICE_STATUS = 0x0D;

    protected static final byte PT4_PRIORITY_REQ = 0x0E;

    protected static final byte PT4_ITEM_IMAGE = 0x0F;
    protected static final byte PT4_ITEM_UPDATE = 0x10;
    protected static final byte PT4_ITEM_STATUS = 0x11;
    protected static final byte PT4_MUX_CLI_DISMOUNT = 0x12;
    protected static final byte PT4_MUX_CLI_FORCE_CLOSE = 0x13;
    protected static final byte PT4_MUX_CLI_START = 0x14;
    protected static final byte PT4_MUX_CLI_EXIT = 0x15;

    protected static final byte PT4_GROUP_STATUS = 0x16;
    protected static final byte PT4_GROUP_MERGE = 0x17;

    protected static final byte PT4_CHANGE_GROUP = 0x18;
    protected static final byte PT4_CHANNEL_STATUS = 0x19;
    protected static final byte PT4_HALT_UPDATES = 0x1A;
    protected static final byte PT4_LOAD_REQ = 0x1B;
    protected static final byte PT4_CONFIRM_DELIVERY = 0x1C;
    protected static final byte PT4_CRITERIA_ACK = 0x1D;
    protected static final byte PT4_CRITERIA_CLOSE = 0x1E;
    protected static final byte PT4_CRITERIA_NAK = 0x1F;
    protected static final byte PT4_CRITERIA_OPEN = 0x20;
    protected static final byte PT4_CRITERIA_ADD_ITEMS = 0x21;
    protected static final byte PT4_CRITERIA_DELETE_ITEMS = 0x22;
    protected static final byte PT4_SET_MAX_UNCONFIRMED = 0x23;
    protected static final byte PT4_DISMOUNT = 0x24;
    protected static final byte PT4_RECONNECT_ACK = 0x25;
    protected static final byte PT4_RECONNECT_NAK = 0x26;
    protected static final byte PT4_RECONNECT_REQ = 0x27;
    protected static final byte PT4_UNSOLICITED_IMAGE = 0x28;
    protected static final byte PT4_PERMISSION_DATA = 0x29;
    protected static final byte PT4_SRC_IMAGE_REQ_THROTTLE = 0x2A;
    protected static final byte PT4_SRC_SERVER_MODE = 0x2B;
    protected static final byte PT4_CRITERIA_INFO = 0x2C;
    protected static final byte PT4_BE_ITEM_UPDATE = 0x2D;

    protected static final byte PT4_CONFIG_REQ = 0x2E;
    protected static final byte PT4_CONFIG_ACK = 0x2F;
    protected static final byte PT4_CONFIG_NAK = 0x30;

    /**
     * Equals PT4_CONFIG_NAK, 0x30 (48); like PT1_MAX_MSG_TYPE it has to be pointed at any higher
     * PT4 code that is added later.
     */
    protected static final byte PT4_MAX_MSG_TYPE = PT4_CONFIG_NAK;

// Flags
    protected static final byte PT1BE_OPEN_FLAGS_PRI_CLASS = 0x01;
    /**
     * The open flags are single bits, 0x01 and 1 << 1 = 0x02, so one request can carry both as
     * 0x03.
     */
    protected static final byte PT1BE_OPEN_FLAGS_PRI_COUNT = (1 << 1);
    /**
     * Image flags take bits 0 to 3 (0x01, 0x02, 0x04, 0x08), so a byte with all four set is 0x0F;
     * the shift forms are constant expressions and fold to plain values at compile time.
     */
    protected static final byte PT1BE_IMAGE_FLAGS_REQ_ID = 0x01;
    protected static final byte PT1BE_IMAGE_FLAGS_NEXT_NAME = (1 << 1);
    protected static final byte PT1BE_IMAGE_FLAGS_PREV_NAME = (1 << 2);
    protected static final byte PT1BE_IMAGE_FLAGS_TEXT = (1 << 3);

    protected static final byte PT1BE_STATUS_FLAGS_REQ_ID = 0x01;
    /**
     * The source-info types 0x01 and 0x02 share their values with PT1BE_APPENDIXA_REQ and
     * PT1BE_ENUM_REQ just below, so it is the field being read that decides which group applies.
     */
    protected static final byte PT1BE_SRCINFO_TYPE_UP = 0x01;
    protected static final byte PT1BE_SRCINFO_TYPE_DOWN = 0x02;
    protected static final byte PT1BE_APPENDIXA_REQ = 0x01;
    protected static final byte PT1BE_ENUM_REQ = 0x02;
    /**
     * The config request values count from 0x00 to 0x03. Because 0x03 equals 0x01 | 0x02, a
     * bitwise test cannot tell PT1BE_APPENDIX_REQ_WITH_DDE_NAME apart from INLINE and WEB_SRVR set
     * together, so only a comparison by equality keeps them apart. GENERIC is 0x00, which no bit
     * test can detect.
     */
    protected static final byte PT1BE_CONFIG_REQ_GENERIC = 0x00;
    protected static final byte PT1BE_CONFIG_REQ_INLINE = 0x01;
    protected static final byte PT1BE_CONFIG_REQ_WEB_SRVR = 0x02;
    protected static final byte PT1BE_APPENDIX_REQ_WITH_DDE_NAME = 0x03;

    // Fixed-length field identifiers
    protected static final byte FIE_STATUS_FLAGS = 0x01;
    /**
     * The fixed-length identifiers count up from 0x01 to 0x31 without gaps, so a new identifier
     * takes the next value after FIE_SERVICE_ID.
     */
    protected static final byte FIE_STATUS_CODE = 0x02;
    protected static final byte FIE_UPDATE_TYPE = 0x03;
    protected static final byte FIE_ITEM_ID = 0x04;
    protected static final byte FIE_INSERT_ID = 0x05;
    protected static final byte FIE_DB_REQ_ID = 0x06;
    protected static final byte FIE_USER_REQ_ID = 0x07;
    protected static final byte FIE_REQ_NUM_ITEMS = 0x08;
    protected static final byte FIE_ACT_NUM_ITEMS = 0x09;
    protected static final byte FIE_OPEN_REQ_TYPE = 0x0A;
    protected static final byte FIE_PRIORITY_CLASS = 0x0B;
    protected static final byte FIE_PRIORITY_COUNT = 0x0C;
    protected static final byte FIE_MUX_TAG = 0x0D;
    protected static final byte FIE_CACHE_SIZE = 0x0E;
    protected static final byte FIE_MOUNT_FLAGS = 0x0F;
    protected static final byte FIE_LOAD = 0x10;
    protected static final byte FIE_MAP = 0x11;
    protected static final byte FIE_SPG_OPERATOR = 0x12;
    protected static final byte FIE_USER_ID = 0x13;
    protected static final byte FIE_STATUS_STATE = 0x14;

    protected static final byte FIE_DT_FORMAT = 0x15;
    protected static final byte FIE_DT_DESCRIPTOR = 0x16;

    protected static final byte FIE_SEQ_NUM = 0x17;
    protected static final byte FIE_CACHE_SIZE_V4 = 0x18;
    protected static final byte FIE_FLAGS = 0x19;
    protected static final byte FIE_OPEN_LIMIT = 0x1A;
    protected static final byte FIE_TRI_CNF_FLAGS = 0x1B;
    protected static final byte FIE_GROUP = 0x1C;
    protected static final byte FIE_PING_INTERVAL = 0x1D;
    protected static final byte FIE_TRI_CNF_MAX_ITEM_NAME = 0x1E;
    protected static final byte FIE_GROUP2 = 0x1F;
    protected static final byte FIE_FILTER_ID = 0x20;
    protected static final byte FIE_PROTOCOL = 0x21;
    protected static final byte FIE_OPEN_REQ_FLAGS = 0x22;
    protected static final byte FIE_MES_REQ_ID = 0x23;
    protected static final byte FIE_TBL_SZ = 0x24;
    protected static final byte FIE_NUMBER_OF_ITEMS = 0x25;
    protected static final byte FIE_CRITERIA_ID = 0x26;
    protected static final byte FIE_CRITERIA_OPEN_OPTION = 0x27;
    protected static final byte FIE_NAMES_LIST_FLAG = 0x28;
    protected static final byte FIE_SESSION_KEY = 0x29;
    protected static final byte FIE_SESSION_QUALITY = 0x2A;
    protected static final byte FIE_CONF_SEQ_NUM = 0x2B;
    protected static final byte FIE_DISMOUNT_TYPE = 0x2C;
    protected static final byte FIE_MAX_UNCONFIRMED = 0x2D;
    protected static final byte FIE_LAST_SEQ_RECV = 0x2E;
    protected static final byte FIE_CRITERIA_NAME_TYPE = 0x2F;
    protected static final byte FIE_CRITERIA_DATA_INFO = 0x30;
    protected static final byte FIE_SERVICE_ID = 0x31;
    /**
     * Unlike the two message-type max constants, this is a literal, 0x42 (66), and not an alias of
     * the last identifier, so adding FIE_ values leaves it unchanged.
     */
    protected static final byte FIE_MAX_ELMNT_TYPE = 0x42;

// Variable-length field identifiers
    protected static final byte VIE_SRC_NAME = 0x01;
    /**
     * Variable-length identifiers run from 0x01 to 0x14 and reuse the FIE_ numbers; for example
     * 0x02 is both VIE_ITEM_NAME and FIE_STATUS_CODE. The identifier byte alone therefore does not
     * say whether a field has a fixed or a variable length.
     */
    protected static final byte VIE_ITEM_NAME = 0x02;
    protected static final byte VIE_NEW_NAME = 0x03;
    protected static final byte VIE_NEXT_NAME = 0x04;
    protected static final byte VIE_PREV_NAME = 0x05;
    protected static final byte VIE_TEXT = 0x06;

    protected static final byte VIE_DATA = 0x07;
    protected static final byte VIE_ATTRIBUTES = 0x08;
    protected static final byte VIE_USER_NAME = 0x09;
    protected static final byte VIE_ACCESS_LOCK = 0x0A;
    protected static final byte VIE_SPG_LIST = 0x0B;
    protected static final byte VIE_APP_KEY = 0x0C;
    protected static final byte VIE_POSITION = 0x0D;
    protected static final byte VIE_INSTANCE_ID = 0x0E;
    protected static final byte VIE_TAG = 0x0F;
    protected static final byte VIE_DIST_NAME = 0x10;
    protected static final byte VIE_CRITERIA_NAME = 0x11;
    protected static final byte VIE_APP_NAME = 0x12;
    protected static final byte VIE_HOSTNAME = 0x13;
    protected static final byte VIE_SERVICE_NAME = 0x14;

    /*
     * Returns the name of a message type within the given protocol version;
     * PV_SSL_4 maps to PT1 names, PV_SSL_45 to PT4 names and PV_SSL_4BE to
     * PT1BE names. Any other version yields an empty string.
     */
    public static final String messageTypeString(byte protocolVersion,
            byte messageType) {
        // Each branch is an if or else-if without braces, and each holds one switch whose cases
        // all return, so no case falls through and every call returns exactly one string. For
        // example, version 0x05 with type 0x0A returns PT4_IMAGE_REQ, while version 0x06 with the
        // same type returns PT1BE_CHANGE_GROUP.
        if (protocolVersion == IpcMsgs.PV_SSL_4)
            switch (messageType) {
            // Java requires case labels to be compile-time constants, which these byte constants
            // are. Two constants of equal value in one switch would not compile, so each set's
            // codes are checked for uniqueness as long as every constant has a case here. The
            // returned text is a literal, so renaming a constant does not change it.
            case IpcMsgs.PT1_RENAME:
                return "PT1_RENAME";

            case IpcMsgs.PT1_INSERT_REQ:
                return "PT1_INSERT_REQ";

            case IpcMsgs.PT1_INSERT_ACK:
                return "PT1_INSERT_ACK";

            case IpcMsgs.PT1_ACCESS_LOCK:
                return "PT1_ACCESS_LOCK";

            case IpcMsgs.PT1_MOUNT_REQ:
                return "PT1_MOUNT_REQ";

            case IpcMsgs.PT1_MOUNT_NAK:
                return "PT1_MOUNT_NAK";

            case IpcMsgs.PT1_MOUNT_ACK:
                return "PT1_MOUNT_ACK";

            case IpcMsgs.PT1_CLOSE_REQ:
                return "PT1_CLOSE_REQ";

            case IpcMsgs.PT1_CLOSE_NAK:
                return "PT1_CLOSE_NAK";

            case IpcMsgs.PT1_OPEN_REQ:
                return "PT1_OPEN_REQ";

            case IpcMsgs.PT1_OPEN_NAK:
                return "PT1_OPEN_NAK";

            case IpcMsgs.PT1_MUX_CLI_DISMOUNT:
                return "PT1_MUX_CLI_DISMOUNT";

            case IpcMsgs.PT1_MUX_CLI_FORCE_CLOSE:
                return "PT1_MUX_CLI_FORCE_CLOSE";

            case IpcMsgs.PT1_PING_REQ:
                return "PT1_PING_REQ";

            case IpcMsgs.PT1_PING:
                return "PT1_PING";

            case IpcMsgs.PT1_SRC_TBL_REQ:
                return "PT1_SRC_TBL_REQ";

            case IpcMsgs.PT1_SRC_TBL:
                return "PT1_SRC_TBL";

            case IpcMsgs.PT1_PRIORITY_REQ:
                return "PT1_PRIORITY_REQ";

            case IpcMsgs.PT1_PRIORITY_NAK:
                return "PT1_PRIORITY_NAK";

            case IpcMsgs.PT1_INSERT_NAK:
                return "PT1_INSERT_NAK";

            case IpcMsgs.PT1_CONNECT_REQ:
                return "PT1_CONNECT_REQ";

            case IpcMsgs.PT1_DISCONNECT_REQ:
                return "PT1_DISCONNECT_REQ";

            case IpcMsgs.PT1_SERVICE_UP:
                return "PT1_SERVICE_UP";

            case IpcMsgs.PT1_SERVICE_DOWN:
                return "PT1_SERVICE_DOWN";

            case IpcMsgs.PT1_GROUP_STATUS:
                return "PT1_GROUP_STATUS";

            case IpcMsgs.PT1_CHANGE_GROUP:
                return "PT1_CHANGE_GROUP";

            case IpcMsgs.PT1_ITEM_IMAGE:
                return "PT1_ITEM_IMAGE";

            case IpcMsgs.PT1_ITEM_UPDATE:
                return "PT1_ITEM_UPDATE";

            case IpcMsgs.PT1_ITEM_STATUS:
                return "PT1_ITEM_STATUS";

            case IpcMsgs.PT1_BROADCAST:
                return "PT1_BROADCAST";

            case IpcMsgs.PT1_GROUP_MERGE:
                return "PT1_GROUP_MERGE";

            case IpcMsgs.PT1_CHANNEL_STATUS:
                return "PT1_CHANNEL_STATUS";

            case IpcMsgs.PT1_BE_ITEM_UPDATE:
                return "PT1_BE_ITEM_UPDATE";

            case IpcMsgs.PT1_APPENDIX_A_REQ:
                return "PT1_APPENDIX_A_REQ";

            case IpcMsgs.PT1_APPENDIX_A:
                return "PT1_APPENDIX_A";

            case IpcMsgs.PT1_APPENDIX_A_NAK:
                return "PT1_APPENDIX_A_NAK";

            default:
                // Reached by a PT1-version message whose type byte matches no PT1 code, such as
                // 0x07; the text differs from the empty string returned for an unmatched version,
                // so a caller can tell which of the two lookups failed.
                return "Unknown PT1";
            }
        else if (protocolVersion == IpcMsgs.PV_SSL_45)
            switch (messageType) {
            case IpcMsgs.PT4_BROADCAST:
                return "PT4_BROADCAST";

            case IpcMsgs.PT4_RENAME:
                return "PT4_RENAME";

            case IpcMsgs.PT4_INSERT_REQ:
                return "PT4_INSERT_REQ";

            case IpcMsgs.PT4_INSERT_NAK:
                return "PT4_INSERT_NAK";

            case IpcMsgs.PT4_INSERT_ACK:
                return "PT4_INSERT_ACK";

            case IpcMsgs.PT4_MOUNT_REQ:
                return "PT4_MOUNT_REQ";

            case IpcMsgs.PT4_MOUNT_NAK:
                return "PT4_MOUNT_NAK";

            case IpcMsgs.PT4_MOUNT_ACK:
                return "PT4_MOUNT_ACK";

            case IpcMsgs.PT4_CLOSE_REQ:
                return "PT4_CLOSE_REQ";

            case IpcMsgs.PT4_IMAGE_REQ:
                return "PT4_IMAGE_REQ";

            case IpcMsgs.PT4_PING:
                return "PT4_PING";

            case IpcMsgs.PT4_PING_ACK:
                return "PT4_PING_ACK";

            case IpcMsgs.PT4_SERVICE_STATUS:
                return "PT4_SERVICE_STATUS";

            case IpcMsgs.PT4_PRIORITY_REQ:
                return "PT4_PRIORITY_REQ";

            case IpcMsgs.PT4_ITEM_IMAGE:
                return "PT4_ITEM_IMAGE";

            case IpcMsgs.PT4_ITEM_UPDATE:
                return "PT4_ITEM_UPDATE";

            case IpcMsgs.PT4_ITEM_STATUS:
                return "PT4_ITEM_STATUS";

            case IpcMsgs.PT4_MUX_CLI_DISMOUNT:
                return "PT4_MUX_CLI_DISMOUNT";

            case IpcMsgs.PT4_MUX_CLI_FORCE_CLOSE:
                return "PT4_MUX_CLI_FORCE_CLOSE";

            case IpcMsgs.PT4_MUX_CLI_START:
                return "PT4_MUX_CLI_START";

            case IpcMsgs.PT4_MUX_CLI_EXIT:
                return "PT4_MUX_CLI_EXIT";

            case IpcMsgs.PT4_GROUP_STATUS:
                return "PT4_GROUP_STATUS";

            case IpcMsgs.PT4_GROUP_MERGE:
                return "PT4_GROUP_MERGE";

            case IpcMsgs.PT4_CHANGE_GROUP:
                return "PT4_CHANGE_GROUP";

            case IpcMsgs.PT4_CHANNEL_STATUS:
                return "PT4_CHANNEL_STATUS";

            case IpcMsgs.PT4_HALT_UPDATES:
                return "PT4_HALT_UPDATES";

            case IpcMsgs.PT4_LOAD_REQ:
                return "PT4_LOAD_REQ";

            case IpcMsgs.PT4_CONFIRM_DELIVERY:
                return "PT4_CONFIRM_DELIVERY";

            case IpcMsgs.PT4_CRITERIA_ACK:
                return "PT4_CRITERIA_ACK";

            case IpcMsgs.PT4_CRITERIA_CLOSE:
                return "PT4_CRITERIA_CLOSE";

            case IpcMsgs.PT4_CRITERIA_NAK:
                return "PT4_CRITERIA_NAK";

            case IpcMsgs.PT4_CRITERIA_OPEN:
                return "PT4_CRITERIA_OPEN";

            case IpcMsgs.PT4_CRITERIA_ADD_ITEMS:
                return "PT4_CRITERIA_ADD_ITEMS";

            case IpcMsgs.PT4_CRITERIA_DELETE_ITEMS:
                return "PT4_CRITERIA_DELETE_ITEMS";

            case IpcMsgs.PT4_SET_MAX_UNCONFIRMED:
                return "PT4_SET_MAX_UNCONFIRMED";

            case IpcMsgs.PT4_DISMOUNT:
                return "PT4_DISMOUNT";

            case IpcMsgs.PT4_RECONNECT_ACK:
                return "PT4_RECONNECT_ACK";

            case IpcMsgs.PT4_RECONNECT_NAK:
                return "PT4_RECONNECT_NAK";

            case IpcMsgs.PT4_RECONNECT_REQ:
                return "PT4_RECONNECT_REQ";

            case IpcMsgs.PT4_UNSOLICITED_IMAGE:
                return "PT4_UNSOLICITED_IMAGE";

            case IpcMsgs.PT4_PERMISSION_DATA:
                return "PT4_PERMISSION_DATA";

            case IpcMsgs.PT4_SRC_IMAGE_REQ_THROTTLE:
                return "PT4_SRC_IMAGE_REQ_THROTTLE";

            case IpcMsgs.PT4_SRC_SERVER_MODE:
                return "PT4_SRC_SERVER_MODE";

            case IpcMsgs.PT4_CRITERIA_INFO:
                return "PT4_CRITERIA_INFO";

            case IpcMsgs.PT4_BE_ITEM_UPDATE:
                return "PT4_BE_ITEM_UPDATE";

            case IpcMsgs.PT4_CONFIG_REQ:
                return "PT4_CONFIG_REQ";

            case IpcMsgs.PT4_CONFIG_ACK:
                return "PT4_CONFIG_ACK";

            case IpcMsgs.PT4_CONFIG_NAK:
                return "PT4_CONFIG_NAK";

            default:
                // Returned for PT4-version types outside 0x01 to 0x30, for example 0x31 or any
                // negative byte.
                return "Unknown PT4";
            }
        else if (protocolVersion == IpcMsgs.PV_SSL_4BE)
            switch (messageType) {
            case IpcMsgs.PT1BE_UPDATE:
                return "PT1BE_UPDATE";

            case IpcMsgs.PT1BE_IMAGE:
                return "PT1BE_IMAGE";

            case IpcMsgs.PT1BE_UNSOL_IMAGE:
                return "PT1BE_UNSOL_IMAGE";

            case IpcMsgs.PT1BE_STATUS:
                return "PT1BE_STATUS";

            case IpcMsgs.PT1BE_PING:
                return "PT1BE_PING";

            case IpcMsgs.PT1BE_ACCESS_LOCK:
                return "PT1BE_ACCESS_LOCK";

            case IpcMsgs.PT1BE_RENAME:
                return "PT1BE_RENAME";

            case IpcMsgs.PT1BE_GROUP_STATUS:
                return "PT1BE_GROUP_STATUS";

            case IpcMsgs.PT1BE_GROUP_MERGE:
                return "PT1BE_GROUP_MERGE";

            case IpcMsgs.PT1BE_CHANGE_GROUP:
                return "PT1BE_CHANGE_GROUP";

            case IpcMsgs.PT1BE_SERVICE_INFO:
                return "PT1BE_SERVICE_INFO";

            case IpcMsgs.PT1BE_BROADCAST:
                return "PT1BE_BROADCAST";

            case IpcMsgs.PT1BE_MOUNT_ACK:
                return "PT1BE_MOUNT_ACK";

            case IpcMsgs.PT1BE_SRC_TABLE:
                return "PT1BE_SRC_TABLE";

            case IpcMsgs.PT1BE_SRC_TABLE_REQ:
                return "PT1BE_SRC_TABLE_REQ";

            case IpcMsgs.PT1BE_CONFIG_REQ:
                return "PT1BE_CONFIG_REQ";

            case IpcMsgs.PT1BE_CONFIG_ACK:
                return "PT1BE_CONFIG_ACK";

            case IpcMsgs.PT1BE_PING_RESP:
                return "PT1BE_PING_RESP";

            case IpcMsgs.PT1BE_OPEN_REQ:
                return "PT1BE_OPEN_REQ";

            case IpcMsgs.PT1BE_CLOSE_REQ:
                return "PT1BE_CLOSE_REQ";

            case IpcMsgs.PT1BE_PRIORITY_REQ:
                return "PT1BE_PRIORITY_REQ";

            case IpcMsgs.PT1BE_INSERT_ACK:
                return "PT1BE_INSERT_ACK";

            case IpcMsgs.PT1BE_INSERT_NAK:
                return "PT1BE_INSERT_NAK";

            case IpcMsgs.PT1BE_INSERT:
                return "PT1BE_INSERT";

            case IpcMsgs.PT1BE_CONFIG_NAK:
                return "PT1BE_CONFIG_NAK";

            default:
                // Returned for PT1BE-version types outside 0x01 to 0x19, including 0x00.
                return "Unknown PT1BE";
            }
        else
            return "";
    }

    /**
     * Names each of the four PV_ codes, including PV_SSL_5, which messageTypeString does not
     * handle; any other byte is reported with its value instead of failing.
     */
    public static final String protocolVersionString(byte protoVer) {
        switch (protoVer) {
        case IpcMsgs.PV_SSL_4:
            return "PV_SSL_4";
            
        case IpcMsgs.PV_SSL_45:
            return "PV_SSL_45";
            
        case IpcMsgs.PV_SSL_4BE:
            return "PV_SSL_4BE";
            
        case IpcMsgs.PV_SSL_5:
            return "PV_SSL_5";
            
        default:
            // The byte is promoted to int and printed in signed decimal, so 0x08 gives UNKNOWN:(8)
            // and 0xFF read as a byte gives UNKNOWN:(-1).
            return "UNKNOWN:("+ protoVer + ")";
        }
    }
}
