package com.selnono.ssl.ipc;

import com.selnono.ssl.api.SSLMessageKey;

import java.io.DataInputStream;
import java.io.IOException;

/** Abstract SIPC session for the underlying protocol. Think of
* this as the SIPC blocking socket implementation. All the SIPC
* protocol uses is basic read and write semantics (and open/close).
* Concrete subclasses determine the kind of "connection" that is
* established (i.e. raw socket or http) 
*/

public abstract class SipcStreamSession implements SipcSession {

  /** Default receive size granted for this session */
  public abstract int receiveSize();

  protected DataInputStream _in;

  /** Get a short.
   *
   * @throws TransportException an encapsulation of IOException and its 
   * kind in error codes.
   */
  public int readShort() throws TransportException {
    try {
      return _in.readShort();
    } catch (IOException e) {
      throw new TransportException(SSLMessageKey.SIPC_PARSING_ERROR.format(""), e);
    }
  }

  /** Get an integer.
   *
   * @throws TransportException an encapsulation of IOException and its 
   * kind in error codes.
   */
  public int readInt() throws TransportException {
    try {
      return _in.readInt();
    } catch (IOException e) {
      throw new TransportException(SSLMessageKey.SIPC_PARSING_ERROR.format(""), e);
    }
  }

  /** Consume the rest of the bytes in the stream. */
  public void readSkip() throws TransportException {
    try {
      // Only the bytes available now are consumed; later arrivals stay unread.
      byte[] buf = new byte[_in.available()];
      readData(buf, 0, buf.length);
    } catch (IOException e) {
      throw new TransportException(SSLMessageKey.SIPC_PARSING_ERROR.format(""), e);
    }
  }

  /** Get data.
   *
   * @throws TransportException an encapsulation of IOException and its 
   * kind in error codes.
   */
  public void readData(byte[] buf, int offset, int length) throws TransportException {
    try {
      // readFully blocks until length bytes are read, and throws at end of stream.
      _in.readFully(buf, offset, length);
    } catch (IOException e) {
      throw new TransportException(SSLMessageKey.COULD_NOT_READ_FULL_MESSAGE.format(), e);
    }
  }
}
