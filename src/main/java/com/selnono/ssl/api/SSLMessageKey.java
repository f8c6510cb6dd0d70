/*
 * Defines the fixed set of message identifiers used by the SSL layer and resolves each one to text
 * from a single resource bundle. Each public constant is an instance built from a string that is
 * handed to the MessageKey superclass, and message() looks up the key() string in the bundle. The
 * bundle is loaded once, when the class initializes, and is shared by every key. Other code uses
 * the constants directly; for example, SSLLogger formats COULD_NOT_CREATE_LOG_HANDLER when it
 * cannot open a log file.
 */
package com.selnono.ssl.api;

import com.selnono.util.MessageKey;

import java.util.ResourceBundle;

/**
 *  The SSLMessageKey is a class which provides unique keys for specific messages 
 *  which can be reported to the user.
 */
public class SSLMessageKey extends MessageKey
{
   
    /**
     * Each constant passes its own field name as its identifier, so that exact name must exist as
     * a key in the bundle named below. Adding a constant without a matching bundle entry compiles
     * fine and fails only when message() is called for it.
     */
    public static final MessageKey SINK_MOUNT_ALREADY_CALLED = 
        new SSLMessageKey("SINK_MOUNT_ALREADY_CALLED");
    public static final MessageKey UNSUPPORTED_MOUNT_VER = 
        new SSLMessageKey("UNSUPPORTED_MOUNT_VER");
    public static final MessageKey MOUNT_OPT_OUT_OF_RANGE = 
        new SSLMessageKey("MOUNT_OPT_OUT_OF_RANGE");
    public static final MessageKey INVALID_MOUNT_OPT_TYPE = 
        new SSLMessageKey("INVALID_MOUNT_OPT_TYPE");
    public static final MessageKey MOUNT_OPT_NOT_SUPPORTED = 
        new SSLMessageKey("MOUNT_OPT_NOT_SUPPORTED");
    public static final MessageKey MISSING_REQ_MOUNT_OPT = 
        new SSLMessageKey("MISSING_REQ_MOUNT_OPT");
    public static final MessageKey APPL_KEY_OUT_OF_RANGE = 
        new SSLMessageKey("APPL_KEY_OUT_OF_RANGE");
    public static final MessageKey INVALID_MOUNT_OPTION = 
        new SSLMessageKey("INVALID_MOUNT_OPTION");
    public static final MessageKey SSL_SEND_MESSAGE_FAILED = 
        new SSLMessageKey("SSL_SEND_MESSAGE_FAILED");
    public static final MessageKey UNKNOWN_POSITION = 
        new SSLMessageKey("UNKNOWN_POSITION");
    public static final MessageKey SEND_WHEN_NOT_CONNECTED = 
        new SSLMessageKey("SEND_WHEN_NOT_CONNECTED");
    public static final MessageKey UNKNOWN_SERVICE_INFO_TYPE = 
        new SSLMessageKey("UNKNOWN_SERVICE_INFO_TYPE");
    public static final MessageKey EMPTY_INSERT = 
        new SSLMessageKey("EMPTY_INSERT");
    public static final MessageKey EMPTY_PARAM = 
        new SSLMessageKey("EMPTY_PARAM");
    public static final MessageKey PARAM_TOO_LONG = 
        new SSLMessageKey("PARAM_TOO_LONG");
    public static final MessageKey UNSUPPORTED_PUB_EVENT_TYPE = 
        new SSLMessageKey("UNSUPPORTED_PUB_EVENT_TYPE");
    public static final MessageKey SERVICE_ID_ERROR = 
        new SSLMessageKey("SERVICE_ID_ERROR");
    public static final MessageKey ENCODING_ERROR = 
        new SSLMessageKey("ENCODING_ERROR");
    public static final MessageKey UNKNOWN_SERVICE_ID = 
        new SSLMessageKey("UNKNOWN_SERVICE_ID");
    public static final MessageKey LOAD_FIDDB_ERR = 
        new SSLMessageKey("LOAD_FIDDB_ERR");
    public static final MessageKey VERSION_MISMATCH = 
        new SSLMessageKey("VERSION_MISMATCH");
    public static final MessageKey DICT_DOWNLOAD_NOT_SUPPORTED = 
        new SSLMessageKey("DICT_DOWNLOAD_NOT_SUPPORTED");
    public static final MessageKey PERM_DATA_NOT_SUPPORTED = 
        new SSLMessageKey("PERM_DATA_NOT_SUPPORTED");
    /**
     * SSLLogger.initLogger formats this key with the logger's name and the IOException message
     * from FileHandler and prints the result to standard error. It then returns without adding any
     * handler, so that connection logs nothing.
     */
    public static final MessageKey COULD_NOT_CREATE_LOG_HANDLER = 
        new SSLMessageKey("COULD_NOT_CREATE_LOG_HANDLER");
    public static final MessageKey TRANSPORT_DISCONNECTED_REASON = 
        new SSLMessageKey("TRANSPORT_DISCONNECTED_REASON");
    public static final MessageKey SENDING_SINKMOUNT = 
        new SSLMessageKey("SENDING_SINKMOUNT");
    public static final MessageKey TRANSPORT_CONNECTED = 
        new SSLMessageKey("TRANSPORT_CONNECTED");
    public static final MessageKey CANNOT_LOAD_JSSL_JNI_LIBRARY = 
        new SSLMessageKey("CANNOT_LOAD_JSSL_JNI_LIBRARY");
    public static final MessageKey JNI_DOES_NOT_SUPPORT_TRANSCLIENT = 
        new SSLMessageKey("JNI_DOES_NOT_SUPPORT_TRANSCLIENT");
    public static final MessageKey WILL_TRY_TO_RECONNECT = 
        new SSLMessageKey("WILL_TRY_TO_RECONNECT");
    public static final MessageKey RECEIVED_MOUNT_ACK = 
        new SSLMessageKey("RECEIVED_MOUNT_ACK");
    public static final MessageKey RECEIVED_MOUNT_NAK = 
        new SSLMessageKey("RECEIVED_MOUNT_NAK");
    public static final MessageKey RECEIVED_PT1BE_MOUNT_ACK = 
        new SSLMessageKey("RECEIVED_PT1BE_MOUNT_ACK");
    public static final MessageKey MOUNT_RESPONSE_VERSION = 
        new SSLMessageKey("MOUNT_RESPONSE_VERSION");
    public static final MessageKey AUTOMOUNTING_VERSION = 
        new SSLMessageKey("AUTOMOUNTING_VERSION");
    public static final MessageKey ENCODING_SINKMOUNT = 
        new SSLMessageKey("ENCODING_SINKMOUNT");
    public static final MessageKey PARSING_MOUNT_RESPONSE = 
        new SSLMessageKey("PARSING_MOUNT_RESPONSE");
    public static final MessageKey JAVASAPISUBSCRIBER_SINKMOUNT = 
        new SSLMessageKey("JAVASAPISUBSCRIBER_SINKMOUNT");
    public static final MessageKey NOT_CONNECTED_REASON = 
        new SSLMessageKey("NOT_CONNECTED_REASON");
    public static final MessageKey SESSION_REJECTED_REASON = 
        new SSLMessageKey("SESSION_REJECTED_REASON");
    public static final MessageKey EXCEPTION_PARSING_MESSAGE_REASON = 
        new SSLMessageKey("EXCEPTION_PARSING_MESSAGE_REASON");
    public static final MessageKey SESSION_DISMOUNT_REASON = 
        new SSLMessageKey("SESSION_DISMOUNT_REASON");
    public static final MessageKey PACKED_MESSAGE_COUNT = 
        new SSLMessageKey("PACKED_MESSAGE_COUNT");
    public static final MessageKey TRYING_TO_CONNECT = 
        new SSLMessageKey("TRYING_TO_CONNECT");
    public static final MessageKey NO_MORE_SIPC_VERSIONS_TO_TRY = 
        new SSLMessageKey("NO_MORE_SIPC_VERSIONS_TO_TRY");
    public static final MessageKey TRYING_TO_READ_CONNECT_REPLY = 
        new SSLMessageKey("TRYING_TO_READ_CONNECT_REPLY");
    public static final MessageKey FAILED_TO_CONNECT = 
        new SSLMessageKey("FAILED_TO_CONNECT");
    public static final MessageKey INVALID_SIPC_SIZE = 
        new SSLMessageKey("INVALID_SIPC_SIZE");
    public static final MessageKey NO_PROTOCOL_SPECIFIED = 
        new SSLMessageKey("NO_PROTOCOL_SPECIFIED");
    public static final MessageKey SIPC_PARSING_ERROR = 
        new SSLMessageKey("SIPC_PARSING_ERROR");
    public static final MessageKey SIPC_ENCODING_ERROR = 
        new SSLMessageKey("SIPC_ENCODING_ERROR");
    public static final MessageKey ERROR_SENDING_DATA = 
        new SSLMessageKey("ERROR_SENDING_DATA");
    public static final MessageKey HTTP_DISCONNECT_FAILED = 
        new SSLMessageKey("HTTP_DISCONNECT_FAILED");
    public static final MessageKey HTTP_CONNECT_FAILED = 
        new SSLMessageKey("HTTP_CONNECT_FAILED");
    public static final MessageKey COULD_NOT_READ_FULL_MESSAGE = 
        new SSLMessageKey("COULD_NOT_READ_FULL_MESSAGE");
    public static final MessageKey TCP_DISCONNECT_FAILED = 
        new SSLMessageKey("TCP_DISCONNECT_FAILED");
    public static final MessageKey TCP_CONNECT_FAILED = 
        new SSLMessageKey("TCP_CONNECT_FAILED");
    public static final MessageKey DECOMPRESSION_FAILED = 
        new SSLMessageKey("DECOMPRESSION_FAILED");
    public static final MessageKey NO_HOST = 
        new SSLMessageKey("NO_HOST");
    public static final MessageKey NO_DELIMITER = 
        new SSLMessageKey("NO_DELIMITER");
    public static final MessageKey MESSAGE_TOO_BIG = 
        new SSLMessageKey("MESSAGE_TOO_BIG");
    public static final MessageKey ILLEGAL_PROTOCOL = 
        new SSLMessageKey("ILLEGAL_PROTOCOL");
    public static final MessageKey CONNECTION_PING_TIMEOUT = 
        new SSLMessageKey("CONNECTION_PING_TIMEOUT");
    public static final MessageKey CONNECT_ATTEMPT_TIMEOUT = 
        new SSLMessageKey("CONNECT_ATTEMPT_TIMEOUT");
    public static final MessageKey NOT_ENOUGH_DATA = 
        new SSLMessageKey("NOT_ENOUGH_DATA");
    /**
     * Static fields initialize in textual order, so every constant above is built before
     * ResourceFile and Bundle are assigned. That is harmless because the constructor only calls
     * super and never reads Bundle. A constructor that touched Bundle would see null at that
     * point.
     */
    public static final MessageKey COULD_NOT_READ_DATA = 
        new SSLMessageKey("COULD_NOT_READ_DATA");
    
    
    /**
     * Base name of the bundle, resolved through the class loader as a fully qualified resource
     * name. It is read only once, by the initializer on the next line, so changing it later has no
     * effect on lookups.
     */
    static String ResourceFile = "com.selnono.ssl.api.SSLMessages";
    /**
     * The one-argument getBundle uses the JVM default locale at class-initialization time, so the
     * language is fixed for the life of the class. If no bundle with this base name is found,
     * getBundle throws MissingResourceException, which fails class initialization and makes every
     * constant here unusable.
     */
    static ResourceBundle Bundle = ResourceBundle.getBundle(ResourceFile);
    
    /**
     * Private, so the only instances are the constants declared in this class and callers cannot
     * make keys of their own.
     */
    private SSLMessageKey(String str)
    {
        super(str);
    }

    /**
     * Resolves the text on every call from the bundle cached in the static field, so repeated
     * calls do no new loading.
     */
    public String message()
    {
        // ResourceBundle.getString throws MissingResourceException when the bundle has no entry
        // for the key, and ClassCastException when the entry is not a String.
        return Bundle.getString(key());
    }
}
