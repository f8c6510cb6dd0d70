package com.selnono.ssl.ipc;

/** Reader thread that dispatches data from the server while the
*  transport is connected.
*/
class SipcReaderThread extends Thread {

  /**
   * Launch a dispatch thread to wait for data from the server and dispatch the data
   * to the connector
   */
  SipcReaderThread(SipcTransport transport) {
    String name = this.getClass().getName();
    this.setName(name.substring(name.lastIndexOf('.')+1) + " " + transport.options.id);

    _transport = transport;
    start();
  }

  public void run() {
    try {
      // Loops until the transport reports disconnection; any exception ends the thread by way of
      // processDisconnected.
      while (_transport.isConnected()) {
        _transport.readDispatch();
      }
    } catch (Exception e) {
      _transport.processDisconnected(e);
    }
  }

  private SipcTransport _transport;
}
