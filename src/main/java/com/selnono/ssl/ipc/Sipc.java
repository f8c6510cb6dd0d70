/*
 * Holds process-wide settings and protocol constants for SIPC. A static initializer reads the
 * java.vendor property to set browser flags, and two helpers turn connection and SIPC version
 * bytes into names for messages.
 */
package com.selnono.ssl.ipc;

/** General class for setting and other miscellaneous purposes
*/

final class Sipc {

    public static boolean _netscapeEnabled = false;
    public static boolean _microsoftEnabled = false;
    public static boolean _useGetWorkaround = false;
    public static boolean disableGetWorkaround = false; // Flag used to force not using the workaround

    public static boolean _mustEnablePrivilege = false;     // UniversalConnect privileges

    static
    {
        // Facilitate browser specific configurations
        String vendor = System.getProperty("java.vendor");
        // A missing vendor property leaves every flag false.
        if (vendor != null) {
            // Matching ignores case and looks for a substring, so any vendor string containing
            // netscape counts. Only that case turns on the GET workaround, which makes
            // ConnectionData cut the packed message size to a third.
            vendor = vendor.toLowerCase();
            if (vendor.indexOf("netscape") != -1) {
                _netscapeEnabled = true;
                if (!disableGetWorkaround)
                _useGetWorkaround = true;
            } else if (vendor.indexOf("microsoft") != -1) {
                _microsoftEnabled = true;
            }
        }

    }

    /**
     * The body is empty, so calling it has no effect here.
     */
    public static void enablePriv() throws SecurityException {}

    /**
     * Each transport protocol returns one of these from version() and writes it as the first int
     * of its mount request.
     */
    static final int CONNECTION_VERSION_451 = 0x10;
    static final int CONNECTION_VERSION_46 = 0x11;
    static final int CONNECTION_VERSION_47 = 0x12;

    static final int IPC_CONACK = 0x02;
    static final int IPC_CONNAK = 0x03;
    static final int IPC_DATA = 0x04;
    static final int IPC_COMP_DATA = 0x05;

    public final static String sipcConnectionVersionString(byte val)
    {
        // Values that are not listed, such as 0x13, give UNKNOWN rather than an exception.
        switch ( val )
        {
        case CONNECTION_VERSION_451: return "CONNECTION_VERSION_451";
        case CONNECTION_VERSION_46:  return "CONNECTION_VERSION_46";
        case CONNECTION_VERSION_47:  return "CONNECTION_VERSION_47";
        }
        return "UNKNOWN";
    }

    /**
     * These consecutive numbers from 0 are separate from the connection versions above. The 4.7
     * transport sends SIPC_VERSION_47 as the second int of its mount request.
     */
    static final int SIPC_VERSION_3XX = 0;
    static final int SIPC_VERSION_45X = 1;
    static final int SIPC_VERSION_46 = 2;
    static final int SIPC_VERSION_461 = 3;
    static final int SIPC_VERSION_47 = 4;

    public final static String sipcVersionString(byte val)
    {
        switch (val) {
        case SIPC_VERSION_3XX: return "SIPC_VERSION_3XX";
        case SIPC_VERSION_45X: return "SIPC_VERSION_45X";
        case SIPC_VERSION_46:  return "SIPC_VERSION_46";
        case SIPC_VERSION_461: return "SIPC_VERSION_461";
        case SIPC_VERSION_47:  return "SIPC_VERSION_47";
        }
        return "UNKNOWN";
    }

    /* Flow control water marks. */
    static int IPC_HIGH_WATER = 128;
    /**
     * Unlike the constants above, these two marks are not final.
     */
    static int IPC_LOW_WATER = 64;
}
