/*
 * Holds the limits and status read from a connect reply. setMaxUserMsgSize derives the
 * whole-message limit and the packed limit from the user limit, and setRejected marks a refused
 * connection with optional reason text.
 */
package com.selnono.ssl.ipc;

final class ConnectionData {

    void setMaxUserMsgSize(int msgsizelen, int overhead)
    {
        _maxUserMsgSize = msgsizelen;
        // Example: a user size of 100 with overhead 10 gives 110, and with the GET workaround a
        // packed size of 36 after integer division.
        _maxMsgSize = _maxUserMsgSize + overhead;

        if (Sipc._useGetWorkaround == true)
            _maxPackMsgSize = _maxMsgSize/3;
        else
            _maxPackMsgSize = _maxMsgSize;
    }

    void setRejected(byte[] text)
    {
        _rejected = true;
        _rejectedText = text;
    }

    // accessed directly from package
    int _ipcVersion;
    int _maxMsgSize;
    int _maxUserMsgSize;
    int _maxPackMsgSize;
    boolean _decompression;
    boolean _rejected = false;
    byte[] _rejectedText = null;

    public ConnectionData() {}
}
