package com.selnono.ssl.api.java;

import com.selnono.ssl.api.SSLMsg;

/**
 *  Class to hold entry in service table
 */
class ServiceTableEntry
{
    int _id;
    String _serviceName;
    String _text;
    boolean _stale;

    /**
     * An entry takes its id, name and text from the message; statusState 1 means not stale, and
     * every other value means stale.
     */
    ServiceTableEntry(SSLMsg msg) {
        _id            = msg.serviceId;
        _serviceName   = msg.serviceName;

        // state 1 means the service is OK
        if (msg.statusState == 1) {
            _stale = false;
        } else {
            _stale = true;
        }

        _text = msg.text;
    }
}
