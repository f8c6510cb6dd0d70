/*
 * Runs the transport's connectImpl on its own thread, which the constructor starts after naming it
 * with the class's simple name and the transport id. Any exception from the attempt is passed to
 * processDisconnected.
 */
package com.selnono.ssl.ipc;

class SipcConnectorThread extends Thread {
    /** Creates a new instance of SipcConnectorThread */
    protected SipcConnectorThread(SipcTransport transport) {
        String name = this.getClass().getName();
        this.setName(name.substring(name.lastIndexOf('.')+1) + " " + transport.options.id);
        _transport = transport;
        // The transport field is assigned before start, so run always sees it.
        start();
    }

    public void run() {
        try {
            _transport.connectImpl();
        } catch (Exception e) {
            _transport.processDisconnected(e);
        }
    }

    private SipcTransport _transport;
}
