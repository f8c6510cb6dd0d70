package com.selnono.ssl.ipc;

/** Abstract SIPC session for the underlying protocol. Think of
 *  this as the SIPC blocking socket implementation. All the SIPC
 *  protocol uses is basic read and write semantics (and open/close).
 *  Concrete subclasses determine the kind of "connection" that is
 *  established (i.e. raw socket or http)
 */
interface SipcSession {

  /**
   * Opens the connection using the mount request bytes built by the transport protocol.
   */
  void connectImpl(SipcURL surl, byte[] mountreq) throws TransportException;
  void disconnect() throws TransportException;
  void sendData(byte[] data) throws TransportException;

  /** Reads 4 bytes from the session as an integer. */
  int readInt() throws TransportException;

  /** Reads 2 bytes from the session as a short. */
  int readShort() throws TransportException;

  /** Reads the rest the bytes in the session and throws them away. */
  void readSkip() throws TransportException;

  /** Reads n bytes from the session. */
  void readData(byte[] buf, int offset, int length) throws TransportException;

}
