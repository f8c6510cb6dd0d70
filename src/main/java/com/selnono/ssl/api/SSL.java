/*
 * Holds the numeric codes, bit flags, option identifiers and size limits shared by the subscriber
 * and publish-server APIs, all as static constants of an uninstantiable holder. A set of lookup
 * methods turns a raw code back into a printable name for logging. Each of those switches lists
 * literal numbers rather than the constants, so changing a constant's value or adding a new code
 * means editing the matching switch by hand. Two factory methods pick the native-backed or the
 * pure Java implementation from a boolean flag.
 */
package com.selnono.ssl.api;

import com.selnono.ssl.api.java.JavaSapiSubscriber;
import com.selnono.ssl.api.jni.JniSapiPublishServer;
import com.selnono.ssl.api.jni.JniSapiSubscriber;

/**
 * This class is a place to put module level constants and data.
 * <p> This class cannot be instantiated.
 * <p> This class supports module level methods
 *  for class creation.
 */
public final class SSL {

    /**
     * These limits are only declared here, and nothing in this class checks any length against
     * them.
     */
    public static final int MAX_ITEM_NAME = 255;
    public static final int MAX_APPL_ATTRIBUTE = 32;
    public static final int MAX_APPL_NUMBER = 512;
    public static final int MAX_TEXT_SIZE = 80;
    public static final int MAX_PERMISSION_FIELD = 255;
    public static final int MAX_SOURCE_NAME = 24;

    // State codes
    public static final byte S_OK = 0;
    /**
     * State codes run from 0 to 4, and stateString maps exactly that range to names, returning
     * "Unknown State" for any other byte. A new state code needs a matching case there.
     */
    public static final byte S_STALE = 1;
    public static final byte S_CLOSED_RECOVER = 2;
    public static final byte S_CLOSED = 3;
    public static final byte S_NO_CHANGE = 4;

    // Information codes
    public static final byte IC_NONE = 0;
    /**
     * Information codes run from 0 to 6. infoCodeString gives their names without the IC_ prefix
     * and returns an empty string for any other value.
     */
    public static final byte IC_PREEMPTED = 1;
    public static final byte IC_NO_RESOURCES = 2;
    public static final byte IC_NO_PERMISSION = 3;
    public static final byte IC_NON_UPDATING_ITEM = 4;
    public static final byte IC_FAILOVER_START = 5;
    public static final byte IC_FAILOVER_COMPLETE = 6;

    // watched/server/copied items mode
    public static final byte OM_STANDBY                 = (byte)1; // open multiple
    /**
     * The mode values start at 1, so 0 is not one of these modes.
     */
    public static final byte OM_ACTIVE                  = (byte)2; // open multiple
    public static final byte OM_ACTIVE_NO_STANDBY       = (byte)3; // open multiple, MAINTAIN data

    // Insert codes
    public static final byte IN_ACCESS_DENIED           = (byte)1;
    /**
     * Insert codes start at 1 with no zero code. insertCodeString returns an empty string for 0
     * and for anything above 7.
     */
    public static final byte IN_DENIED_BY_SRC           = (byte)2;
    public static final byte IN_SRC_DOWN                = (byte)3;
    public static final byte IN_SRC_UNKNOWN             = (byte)4;
    public static final byte IN_NO_RESOURCES            = (byte)5;
    public static final byte IN_NO_RESP                 = (byte)6;
    public static final byte IN_GATEWAY_DOWN            = (byte)7;
    /**
     * MAX_IN_CODE is an alias of IN_GATEWAY_DOWN, not a separate value. If an insert code is added
     * after 7, this alias has to be moved to it and insertCodeString given a new case.
     */
    public static final byte MAX_IN_CODE                = IN_GATEWAY_DOWN;
 
    // General
    public static final byte NO_ITEM_IDENTIFIER         = (byte)0; // use with setSnkGroupItemIdentifier
    /**
     * Both this and NO_ITEM_IDENTIFIER reserve 0 to mean "none", so a real request id or item
     * identifier of 0 could not be told apart from that.
     */
    public static final byte NO_REQ_ID                  = (byte)0; // for snk with unknown db reqId

    //
    // Flags passed on REQ_MSG
    //
    public static final byte PF_ITEM_IDENTIFIER                 = (byte)0x01;
    /**
     * The REQ_MSG flags are single bits from 0x01 to 0x20, meant to be ORed into one byte. For
     * example, PF_ITEM_IDENTIFIER | PF_PRIORITY_CLASS gives 0x09. Because Java widens byte OR to
     * int, the result must be cast back with (byte).
     */
    public static final byte PF_REQUEST_TYPE                    = (byte)0x02;
    public static final byte PF_ATTRIBUTES                      = (byte)0x04;
    public static final byte PF_PRIORITY_CLASS                  = (byte)0x08;
    public static final byte PF_PRIORITY_COUNT                  = (byte)0x10;
    public static final byte PF_BUFFERED_IO                     = (byte)0x20;


    //
    // Flags passes on  REF_MSG
    //
    public static final byte PF_STATUS_TEXT                     = (byte)0x01;
    /**
     * These REF_MSG flags reuse bits 0x01 and 0x02, which mean item identifier and request type in
     * the REQ_MSG group. A flag byte can only be read together with the kind of message it came
     * with.
     */
    public static final byte PF_STATUS_CODE                     = (byte)0x02;
    public static final byte PF_DB_REQ_ID                       = (byte)0x04;



    //
    // Flags passes on SetProperty
    //
    public static final byte PF_FUNC_LOG_OFF                    = (byte)0x01 ;
    /**
     * The SetProperty flags again start from bit 0x01. Setting all four gives 0x0F.
     */
    public static final byte PF_NAK_LOG_OFF                     = (byte)0x02 ;
    public static final byte PF_LOG_FILE                        = (byte)0x04 ;
    public static final byte PF_LOG_SIZE                        = (byte)0x08 ;

    //
    // Additional REQ and REF member flags
    //
    public static final byte PF_CHANNEL                         = (byte)0x01;

    /**
     * This has the same value, 0x01, as PF_CHANNEL above. The two are told apart only by the
     * member field they are written into.
     */
    public static final byte PF_ADD_ITEM_TO_CACHE               = (byte)0x01; 




    // Session SNK Options
    public static final short SNK_ACCESS_LOCK                = (short)0x0001 ;
    /**
     * The session options are shorts because thirteen bits, up to 0x1000, do not fit in a byte.
     * For example, SNK_SERVER | SNK_SESSION_QUALITY is 0x0022, and the int result of the OR needs
     * a (short) cast.
     */
    public static final short SNK_SERVER                     = (short)0x0002 ;
    public static final short SNK_REVERSE_PING               = (short)0x0004 ;
    public static final short SNK_APPLICATION_INSTANCE_ID    = (short)0x0008 ;
    public static final short SNK_WATCHLIST_DISABLED         = (short)0x0010 ;
    public static final short SNK_SESSION_QUALITY            = (short)0x0020 ;
    public static final short SNK_SESSION_RESUME             = (short)0x0040 ;
    public static final short SNK_PERMISSION_DATA            = (short)0x0080 ;
    public static final short SNK_SINGLE_OPEN                = (short)0x0100 ;
    public static final short SNK_SRC_LOAD                   = (short)0x0200 ;
    public static final short SNK_NO_RECALL                  = (short)0x0400 ;
    public static final short SNK_APPLICATION_NAME           = (short)0x0800 ;
    public static final short SNK_ENTITLEMENTS               = (short)0x1000 ;

    //
    // MRN and Grouping Options
    //
    public static final byte COO_DATA                     = (byte)0x01 ;
    /**
     * The grouping options are bits 0x01 to 0x10. For example, COO_DATA | COO_UNIQUE_DATA_STREAM
     * gives 0x09.
     */
    public static final byte COO_PERMISSIONED_NAMES       = (byte)0x02 ;
    public static final byte COO_NONPERMISSIONED_NAMES    = (byte)0x04 ;
    public static final byte COO_UNIQUE_DATA_STREAM       = (byte)0x08 ;
    public static final byte COO_SNAPSHOT_ONLY            = (byte)0x10;


    //
    // Item Watch Info
    //
    public static final byte CAI_ITEM_WATCHED           = (byte)0x01 ;
    /**
     * These two watch-info bits can be set together, giving 0x03.
     */
    public static final byte CAI_ITEM_NOT_PERMISSIONED  = (byte)0x02 ;



    /**
     * Mount versions run from 1 to 4. mountVersionString names these four and otherwise appends
     * the raw number, so 7 yields "UNKNOWN VERSION: 7".
     */
    public static final byte MOUNT_VERSION_40             = (byte)1 ;
    public static final byte MOUNT_VERSION_45             = (byte)2 ;
    public static final byte MOUNT_VERSION_40BE           = (byte)3 ;
    public static final byte MOUNT_VERSION_AUTO           = (byte)4 ;


    /**
     * The request types are 0, 2 and 3. No constant here uses the value 1.
     */
    public static final byte REQ_SNAPSHOT                = (byte)0;
    public static final byte REQ_NORMAL                  = (byte)2;
    public static final byte REQ_HOST                    = (byte)3;

    /**
     * Session quality levels run from 1 to 3, and 0 is not defined among them.
     */
    public static final byte SESSION_QUALITY_NORMAL      = (byte)1;
    public static final byte SESSION_QUALITY_RECOVERABLE = (byte)2;
    public static final byte SESSION_QUALITY_PERSISTENT  = (byte)3;


    /**
     * Trace options are separate bits. For example, TRACE_IN | TRACE_OUT | TRACE_DATA is 0x07.
     */
    public static final byte TRACE_IN                    = (byte)0x01 ;
    public static final byte TRACE_OUT                   = (byte)0x02 ;
    public static final byte TRACE_DATA                  = (byte)0x04 ;
    public static final byte TRACE_HEX                   = (byte)0x08 ;
    public static final byte TRACE_ALL_HEX               = (byte)0x10 ;

    // Server State codes
    public static final int SS_SERVER_DOWN = 0;
    /**
     * These server states are ints, but serviceStateString takes a byte. Passing SS_SERVER_UP to
     * it directly needs a (byte) cast.
     */
    public static final int SS_SERVER_UP = 1;

    // Data Format Codes
    public static final int DF_UNKNOWN = 0;
    /**
     * The data format codes are ints from 0 to 5, while dataFormatString takes a short, so passing
     * one of them directly needs a (short) cast.
     */
    public static final int DF_ANSI_PAGE = 1;
    public static final int DF_MARKETFEED_RECORD = 2;
    public static final int DF_BE_MARKETFEED_RECORD = 3;
    public static final int DF_QFORM = 4;
    public static final int DF_TIBMSG = 5;

    // Default App Num
    public static final String DEFAULT_APPL_NUM = "256";


    // Config Data Request types 
    public static final short CONFIG_APPENDIXA_REQ      =  (short)1;
    /**
     * Config request types start at 1 and run to 3.
     */
    public static final short CONFIG_ENUM_REQ           =  (short)2;
    public static final short CONFIG_FULLAPPENDIXA_REQ  =  (short)3;


    // event type codes

    // if there is an error, the event type will be ET_UNKNOWN
    public static final byte ET_UNKNOWN                  =  (byte)-1;
    // instance events for MRN user instances
    public static final byte ET_ITEM_IMAGE               =  (byte)0;
    /**
     * Event types form one unbroken run from 0 to 52. eventTypeString covers exactly that run, and
     * ET_UNKNOWN (-1) falls to its empty-string default. A new event type fits at 53 together with
     * a new case there.
     */
    public static final byte ET_ITEM_UPDATE              =  (byte)1;
 
    /**
     * Values 3 to 7 are the group statuses and 8 to 12 the item statuses, each group in the order
     * closed, closed-recover, info, OK, stale.
     */
    public static final byte ET_UNSOLICITED_IMAGE        =  (byte)2;
    public static final byte ET_GROUP_STATUS_CLOSED      =  (byte)3;
    public static final byte ET_GROUP_STATUS_CLOSED_RECOVER =  (byte)4;
    public static final byte ET_GROUP_STATUS_INFO        =  (byte)5;
    public static final byte ET_GROUP_STATUS_OK          =  (byte)6;
    public static final byte ET_GROUP_STATUS_STALE       =  (byte)7;                       
    public static final byte ET_ITEM_STATUS_CLOSED       =  (byte)8;
    public static final byte ET_ITEM_STATUS_CLOSED_RECOVER =  (byte)9;                       
    public static final byte ET_ITEM_STATUS_INFO         =  (byte)10;                       
    public static final byte ET_ITEM_STATUS_OK           =  (byte)11;                       
    public static final byte ET_ITEM_STATUS_STALE        =  (byte)12;                       
    public static final byte ET_INSERT_ACK               =  (byte)13;                       
    public static final byte ET_INSERT_NAK               =  (byte)14;                       
    public static final byte ET_MESSAGE_STATUS_CLOSED    =  (byte)15;                       
    public static final byte ET_MESSAGE_STATUS_INFO      =  (byte)16;                       
    public static final byte ET_SESSION_ACCEPTED         =  (byte)17;                       
    public static final byte ET_SESSION_DISCONNECTED     =  (byte)18;                       
    public static final byte ET_SESSION_DISMOUNT         =  (byte)19;                       
    public static final byte ET_SESSION_RECONNECTED      =  (byte)20;                       
    public static final byte ET_SESSION_REJECTED         =  (byte)21;                       
    public static final byte ET_SESSION_REQ              =  (byte)22;                       
    public static final byte ET_SESSION_RESUME_REQ       =  (byte)23;                       
    public static final byte ET_ACCESS_LOCK              =  (byte)24;                       
    public static final byte ET_BROADCAST                =  (byte)25;                       
    public static final byte ET_CLOSE_REQ                =  (byte)26;                       
    public static final byte ET_CRITERIA_ACK             =  (byte)27;                       
    public static final byte ET_CRITERIA_ADD_ITEMS       =  (byte)28;                       
    public static final byte ET_CRITERIA_CLOSE           =  (byte)29;                       
    public static final byte ET_CRITERIA_DELETE_ITEMS    =  (byte)30; 
    public static final byte ET_CRITERIA_OPEN            =  (byte)31; // distinct from ET_CRITERIA_DELETE_ITEMS
    public static final byte ET_CRITERIA_NAK             =  (byte)32;                       
    public static final byte ET_GROUP_ID                 =  (byte)33;                       
    public static final byte ET_GROUP_MERGE              =  (byte)34;                       
    public static final byte ET_IMAGE_REQ                =  (byte)35;                       
    public static final byte ET_INSERT                   =  (byte)36;                       
    public static final byte ET_MESSAGE                  =  (byte)37;                       
    public static final byte ET_PARTIAL_IMAGE_REQ        =  (byte)38;                       
    public static final byte ET_PERMISSION_DATA          =  (byte)39;                       
    public static final byte ET_PRIORITY                 =  (byte)40;                       
    public static final byte ET_PROPERTY_CHANGE          =  (byte)41;                       
    public static final byte ET_RENAME                   =  (byte)42;                       
    public static final byte ET_SRC_IMAGE_REQ_THROTTLE   =  (byte)43;                       
    public static final byte ET_SRC_LOAD                 =  (byte)44;                       
    public static final byte ET_SERVICE_INFO             =  (byte)45;                       
    public static final byte ET_SRC_SERVER_MODE          =  (byte)46; 
    public static final byte ET_UNCONFIRMED_MSG_COUNT    =  (byte)47;   
 
    /**
     * Codes 48 to 52 carry on directly from 47 without a gap.
     */
    public static final byte ET_CLOSE_BY_TAG_REQ         =  (byte)48;   
    public static final byte ET_CRITERIA_INFO            =  (byte)49;  // distinct from cai 
    public static final byte ET_CONFIG_DATA_REQ          =  (byte)50;   
    public static final byte ET_CONFIG_DATA_ACK          =  (byte)51;   
    public static final byte ET_CONFIG_DATA_NAK          =  (byte)52;   


    // eventManager subscribe codes

    public static final byte EC_DEFAULT_HANDLER          =  (byte)0;
    /**
     * Event class codes run from 0 to 6. eventClassString returns them with the "SSL." prefix and
     * returns an empty string otherwise.
     */
    public static final byte EC_DATA                     =  (byte)1;
    public static final byte EC_INSERT_RESPONSE          =  (byte)2;
    public static final byte EC_ITEM_STATUS              =  (byte)3;
    public static final byte EC_MESSAGE_STATUS           =  (byte)4;
    public static final byte EC_SESSION_CTL              =  (byte)5;
    public static final byte EC_GROUP_STATUS             =  (byte)6 ;

  

    // sapi options to set
    public static final byte OPT_APPLICATION_INSTANCE_ID =  (byte)0;
    /**
     * The option identifiers are not contiguous: 0, 1, 3, 5, 6, 12, 13, 21, 23, 28 and 31. The
     * SRC_ and SESSION_/SNK_ entries share this numbering space even though they lack the OPT_
     * prefix.
     */
    public static final byte OPT_APPLICATION_NAME        =  (byte)1;
    public static final byte OPT_CHANNEL_FD              =  (byte)3;
    public static final byte OPT_IPC_HOST_NAME           =  (byte)5;
    public static final byte OPT_IPC_SERVER_NAME         =  (byte)6;
    public static final byte OPT_SESSION_OPTIONS         =  (byte)12;
    public static final byte OPT_SESSION_TIMEOUT         =  (byte)13;
    public static final byte SRC_MAX_SESSIONS            =  (byte)21;
    public static final byte SESSION_SNK_VERSION         =  (byte)23;
    public static final byte SNK_MOUNT_VERSION           =  (byte)28;
    public static final byte OPT_ENTITLEMENTS            =  (byte)31;

    // sapi options for options to set and get

    // Standard modifiers
    public static final byte SNK_MO_IPC_ROUTE_NAME             = (byte)1; 
    /**
     * The standard modifiers run from 1 to 28 without gaps.
     */
    public static final byte SNK_MO_WATCHLIST                  = (byte)2;
    public static final byte SNK_MO_SESSION_QUALITY            = (byte)3;
    public static final byte SNK_MO_SESSION_RESUME             = (byte)4;
    public static final byte SNK_MO_APPLICATION_NAME           = (byte)5;
    public static final byte SNK_MO_APPLICATION_INSTANCE_ID    = (byte)6;
    public static final byte SNK_MO_ENTITLEMENTS               = (byte)7;
    public static final byte SNK_MO_SINGLE_OPEN                = (byte)8;
    public static final byte SNK_MO_SRC_LOAD                   = (byte)9;
    public static final byte SNK_MO_RENAME_RECALL              = (byte)10;
    public static final byte SNK_MO_MOUNT_VERSION              = (byte)11;
    public static final byte SNK_MO_PORT_NUMBER                = (byte)12;
    public static final byte SNK_MO_HOST_LIST                  = (byte)13;
    public static final byte SNK_MO_TRACE                      = (byte)14;
    public static final byte SNK_MO_CONNECTION_TIMEOUT         = (byte)15;
    public static final byte SNK_MO_MAX_REMOUNT_DELAY          = (byte)16;
    public static final byte SNK_MO_MIN_REMOUNT_DELAY          = (byte)17;
    public static final byte SNK_MO_NUM_IPC_IN_BUF             = (byte)18;
    public static final byte SNK_MO_NUM_IPC_OUT_BUF            = (byte)19;
    public static final byte SNK_MO_PING_INTERVAL              = (byte)20;
    public static final byte SNK_MO_UNCONFIRMED_MSG            = (byte)21;
    public static final byte SNK_MO_SNK_RESPONSE_THROTTLE      = (byte)22;
    public static final byte SNK_MO_BANDWIDTH_ENHANCEMENT      = (byte)23;
    public static final byte SNK_MO_URL                        = (byte)24;
    public static final byte SNK_MO_COMPRESSION_TYPE           = (byte)25;
    public static final byte SNK_MO_TUNNEL_CONTROL             = (byte)26;
    public static final byte SNK_MO_HOST_NAME                  = (byte)27;
    public static final byte SNK_MO_IPC_TRACE_FLAGS            = (byte)28;

    
    /**
     * SNK_MO_MAX is 29, one more than the highest standard modifier (28). A loop from 1 while
     * below it therefore visits all 28 modifiers, and a valid modifier m satisfies 1 <= m <
     * SNK_MO_MAX.
     */
    public static final byte SNK_MO_MAX                        = (byte)29;

    // Special modifiers

    public static final byte SRC_MO_APPLICATION_INSTANCE_ID  = (byte)1; 
    /**
     * The special modifiers reuse the numbers 1 to 11 that the SNK_MO_ set also uses. A modifier
     * value only has meaning together with whether it is applied to the source side or the sink
     * side.
     */
    public static final byte SRC_MO_APPLICATION_NAME         = (byte)2;
    public static final byte SRC_MO_MAX_MOUNTS               = (byte)3;
    public static final byte SRC_MO_CONNECTION_TIMEOUT       = (byte)4;
    public static final byte SRC_MO_NUM_IPC_IN_BUF           = (byte)5;
    public static final byte SRC_MO_NUM_IPC_OUT_BUF          = (byte)6;
    public static final byte SRC_MO_PING_INTERVAL            = (byte)7;
    public static final byte SRC_MO_UNCONFIRMED_MSG          = (byte)8;
    public static final byte SRC_MO_BANDWIDTH_ENHANCEMENT    = (byte)9;
    public static final byte SRC_MO_IPC_TRACE_FLAGS          = (byte)10;
    public static final byte SRC_MO_TCP_NODELAY              = (byte)11;
    /**
     * SRC_MO_MAX is 12, one more than the last special modifier (11), so it works as an exclusive
     * upper bound in the same way as SNK_MO_MAX.
     */
    public static final byte SRC_MO_MAX                      = (byte)12;



    // response context codes
    public static final byte LATENCY_NONE  = (byte)0;
    /**
     * Response context codes run from 0 (none) to 3.
     */
    public static final byte LATENCY_SAPI  = (byte)1;
    public static final byte LATENCY_SIPC  = (byte)2;
    public static final byte LATENCY_READ  = (byte)3;


    // Java version numbers
    public static final String SSLJ_MAJOR_VERSION = "2";
    /**
     * The major and minor numbers are kept as strings, so SSLJ_MAJOR_VERSION + "." +
     * SSLJ_MINOR_VERSION concatenates to "2.1" instead of adding.
     */
    public static final String SSLJ_MINOR_VERSION = "1";

    /**
     * This text ends in "F31" while ReleaseVersion holds 31 as an int. The two are separate
     * literals, so a release change has to edit both.
     */
    public static final String SSLJ_FROZEN_NODE = "1.0.F31";


    /**
     * ReleaseVersion is an int, so it can be compared numerically, unlike the string version
     * fields above.
     */
    public static final int ReleaseVersion = 31;

    /**
     * Private Constructor.
     * This class cannot be instantiated.
     */
    private SSL(){}

    /**
     * Maps data format codes 1 to 5 to their constant names using literal case labels. For
     * example, dataFormatString((short)2) returns "DF_MARKETFEED_RECORD".
     */
    public static final String dataFormatString (short dataFormat) {
      switch (dataFormat) {
        case 1:
          return "DF_ANSI_PAGE";
        case 2:
          return "DF_MARKETFEED_RECORD";
        case 3:
          return "DF_BE_MARKETFEED_RECORD";
        case 4:
          return "DF_QFORM";
        case 5:
          return "DF_TIBMSG";
        default:
           // The default branch also handles DF_UNKNOWN (0), so 0, negative values and anything
           // above 5 all produce "UNKNOWN".
           return "UNKNOWN";
      }
    }

   /**
    * Returns the fully qualified constant name, such as "SSL.EC_DATA" for 1. Callers can recognize
    * an unmapped class by the empty string it returns.
    */
   public static  String eventClassString (byte eventClass) {
     switch (eventClass) {
      case 0:
       return "SSL.EC_DEFAULT_HANDLER";
      case 1:
       return "SSL.EC_DATA";
      case 2:
       return "SSL.EC_INSERT_RESPONSE";
      case 3:
       return "SSL.EC_ITEM_STATUS";
      case 4:
       return "SSL.EC_MESSAGE_STATUS";
      case 5:
       return "SSL.EC_SESSION_CTL";
      case 6:
       return "SSL.EC_GROUP_STATUS";
      default:
       // An unknown class yields an empty string rather than null, so the result can be
       // concatenated without a null check.
       return "";
      }
    }



   /**
    * Unlike eventClassString, the names drop the IC_ prefix. For example,
    * infoCodeString(SSL.IC_NO_PERMISSION) returns "NO_PERMISSION".
    */
   public static  String infoCodeString (byte infoCode) {
     switch (infoCode) {
      case 0:
       return "NONE";
      case 1:
       return "PREEMPTED";
     case 2:
       return "NO_RESOURCES";
     case 3:
       return "NO_PERMISSION";
     case 4:
       return "NON_UPDATING_ITEM";
     case 5:
       return "FAILOVER_START";
     case 6:
       return "FAILOVER_COMPLETE";
     default:
       return "";
     }
   }

   /**
    * The names keep the IN_ prefix, for example "IN_SRC_DOWN" for 3. The range checked is 1 to 7,
    * matching IN_ACCESS_DENIED through MAX_IN_CODE.
    */
   public static  String insertCodeString (byte insertCode) {
    switch (insertCode) {
     case 1:
      return "IN_ACCESS_DENIED";
     case 2:
      return "IN_DENIED_BY_SRC";
     case 3:
      return "IN_SRC_DOWN";
     case 4:
      return "IN_SRC_UNKNOWN";
     case 5:
      return "IN_NO_RESOURCES";
    case 6:
     return "IN_NO_RESP";
    case 7:
     return "IN_GATEWAY_DOWN";
    default:
     // Zero is not an insert code, so it lands here along with every value above 7.
     return "";
   }
  }

   /**
    * This is the only lookup whose fallback includes the unrecognized value itself, which keeps
    * unexpected versions visible in log output.
    */
   public static final String mountVersionString (byte mv) {
    switch (mv) {
     case 1:
      return "MOUNT_VERSION_40";
    case 2:
      return "MOUNT_VERSION_45";
    case 3:
      return "MOUNT_VERSION_40BE";
    case 4:
      return "MOUNT_VERSION_AUTO";
    default:
      return "UNKNOWN VERSION: " + mv;
    }
  }

   /**
    * Only 0 and 1 are mapped. Any other byte, including a negative one, gives "Unknown State".
    */
   public static final String serviceStateString (byte serviceState) {
     switch (serviceState) {
      case 0:
       return "SS_SERVER_DOWN";
      case 1:
       return "SS_SERVER_UP";
      default:
       return "Unknown State";
     }
   }

   /**
    * Covers all five state codes, including S_NO_CHANGE (4). Its fallback text is the same
    * "Unknown State" that serviceStateString uses.
    */
   public static final String stateString (byte state) {
     switch (state) {
      case 0:
       return "S_OK";
      case 1:
       return "S_STALE";
      case 2:
       return "S_CLOSED_RECOVER";
      case 3:
       return "S_CLOSED";
      case 4:
       return "S_NO_CHANGE";
      default:
       return "Unknown State";
     }
   }


    /**
     * Returns the "SSL."-qualified name for each event type from 0 to 52. For example,
     * eventTypeString(SSL.ET_RENAME) passes 42 and returns "SSL.ET_RENAME".
     */
    public static String eventTypeString (byte eventType) {
      switch (eventType) {
      case 0:
       return "SSL.ET_ITEM_IMAGE";
      case 1:
       return "SSL.ET_ITEM_UPDATE";
      case 2:
       return "SSL.ET_UNSOLICITED_IMAGE";
      case 3:
       return "SSL.ET_GROUP_STATUS_CLOSED";
      case 4:
       return "SSL.ET_GROUP_STATUS_CLOSED_RECOVER";
      case 5:
       return "SSL.ET_GROUP_STATUS_INFO";
      case 6: 
       return "SSL.ET_GROUP_STATUS_OK"; 
      case 7: 
       return "SSL.ET_GROUP_STATUS_STALE";  
      case 8:
       return "SSL.ET_ITEM_STATUS_CLOSED";
      case 9:
       return "SSL.ET_ITEM_STATUS_CLOSED_RECOVER";            
      case 10: 
       return "SSL.ET_ITEM_STATUS_INFO";                      
      case 11: 
       return "SSL.ET_ITEM_STATUS_OK";  
      case 12: 
       return "SSL.ET_ITEM_STATUS_STALE";                   
      case 13: 
       return "SSL.ET_INSERT_ACK";                           
      case 14: 
       return "SSL.ET_INSERT_NAK";                           
      case 15: 
       return "SSL.ET_MESSAGE_STATUS_CLOSED";                
      case 16: 
       return "SSL.ET_MESSAGE_STATUS_INFO";                  
      case 17: 
       return "SSL.ET_SESSION_ACCEPTED";                     
      case 18: 
       return "SSL.ET_SESSION_DISCONNECTED";                 
      case 19: 
       return "SSL.ET_SESSION_DISMOUNT";                     
      case 20: 
       return "SSL.ET_SESSION_RECONNECTED";                  
      case 21: 
       return "SSL.ET_SESSION_REJECTED";                     
      case 22: 
       return "SSL.ET_SESSION_REQ";                          
      case 23: 
       return "SSL.ET_SESSION_RESUME_REQ";                   
      case 24: 
       return "SSL.ET_ACCESS_LOCK";                          
      case 25: 
       return "SSL.ET_BROADCAST";                            
      case 26: 
       return "SSL.ET_CLOSE_REQ";                            
      case 27: 
       return "SSL.ET_CRITERIA_ACK";                         
      case 28: 
       return "SSL.ET_CRITERIA_ADD_ITEMS";                   
      case 29: 
       return "SSL.ET_CRITERIA_CLOSE";                       
      case 30: 
       return "SSL.ET_CRITERIA_DELETE_ITEMS";                
      case 31: 
       return "SSL.ET_CRITERIA_OPEN";   
      case 32: 
       return "SSL.ET_CRITERIA_NAK";                     
      case 33: 
       return "SSL.ET_GROUP_ID";                         
      case 34: 
       return "SSL.ET_GROUP_MERGE";                      
      case 35: 
       return "SSL.ET_IMAGE_REQ";                        
      case 36: 
       return "SSL.ET_INSERT";                           
      case 37: 
       return "SSL.ET_MESSAGE";                          
      case 38: 
       return "SSL.ET_PARTIAL_IMAGE_REQ";                
      case 39: 
       return "SSL.ET_PERMISSION_DATA";                  
      case 40: 
       return "SSL.ET_PRIORITY";                         
      case 41: 
       return "SSL.ET_PROPERTY_CHANGE";                  
      case 42: 
       return "SSL.ET_RENAME";                           
      case 43: 
       return "SSL.ET_SRC_IMAGE_REQ_THROTTLE";           
      case 44: 
       return "SSL.ET_SRC_LOAD";                         
      case 45: 
       return "SSL.ET_SERVICE_INFO";                     
      case 46: 
       return "SSL.ET_SRC_SERVER_MODE";             
      case 47: 
       return "SSL.ET_UNCONFIRMED_MSG_COUNT";  
      case 48: 
       return "SSL.ET_CLOSE_BY_TAG_REQ";  
      case 49: 
       return "SSL.ET_CRITERIA_INFO";
      case 50: 
       return "SSL.ET_CONFIG_DATA_REQ";
      case 51: 
       return "SSL.ET_CONFIG_DATA_ACK";
      case 52: 
       return "SSL.ET_CONFIG_DATA_NAK";
       // ET_UNKNOWN (-1) and any value above 52 reach this branch and produce an empty string.
       default:
      return "";
     }
   }

   /**
    * Returns a reference to a new instance of type SapiSubscriber.
    *
    * @param useJni boolean value indicating use of java or c subsystem
    * To create class using the c subsystem use a
    * true value.
    * @return Reference to a new instance of type SapiSubscriber.
    */

    public static SapiSubscriber createSapiSubscriber (boolean useJni) {
	// true builds the JNI-backed subscriber and false the pure Java one. Each call constructs a
	// new object, so nothing is shared between the instances returned.
	if (useJni)
	    return new JniSapiSubscriber () ;
	else 
	    return new JavaSapiSubscriber () ;
    }

    /**
     * Returns a reference to a new instance of type SapiPublishServer.
     *
     * @param useJni boolean value indicating use of java or c subsystem
     *  To create class using the c subsystem use a
     *  true value.
     * @return Reference to a new instance of type SapiPublishServer.
     */
    public static SapiPublishServer createSapiPublishServer (boolean useJni) {
	// Only the JNI-backed publish server can be created. Passing false raises
	// UnsupportedOperationException, so callers must pass true or handle that exception.
	if (useJni)
	    return new JniSapiPublishServer () ;
	else 
	    throw new UnsupportedOperationException () ;
    }
}
