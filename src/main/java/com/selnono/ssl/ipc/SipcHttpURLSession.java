package com.selnono.ssl.ipc;

import com.selnono.ssl.api.SSLMessageKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.net.URLEncoder;

final class SipcHttpURLSession extends SipcStreamSession {
  
  /**
   * Gets the default receive size.
   *
   * @return a default receive buffer size for listening to data
   */
  public int receiveSize() { return 256; }

  /**
   * Filled by the server's reply on connect and sent in front of every later request.
   */
  protected byte[] _sessionId = new byte[SESSION_ID_LEN];
  protected int _maxMsgSize = -1;
  protected int _maxPackMsgSize = -1;

  public void setMaxMsgSize(int maxMessage, int packedMessage) {
    _maxMsgSize = maxMessage;
    _maxPackMsgSize = packedMessage;
  }

  protected DataOutputStream _out;

  /** The url for this session */
  SipcURL _surl;
  /** The connection */
  URLConnection _connection;

  static final int SESSION_ID_LEN = 8;

  protected SipcHttpURLSession() {}

  /** Uses the given protocol to establish a connection to the server */
  public void connectImpl(SipcURL url, byte[] mountreq) throws TransportException {
    // These receive-size defaults (256) size the buffers until setMaxMsgSize is called.
    _maxMsgSize = receiveSize();
    _maxPackMsgSize = receiveSize();

    _surl = url;
    try {
      _connection = getConnection(_out, mountreq);
      _in = new DataInputStream(_connection.getInputStream());

      //  Use Buffered Input Stream if we are not running in the Microsoft VM
      if (!Sipc._microsoftEnabled) {
        // The unbuffered stream just created is dropped and its input stream is reopened inside a
        // buffer.
        _in = null;
        _in = new DataInputStream(new BufferedInputStream(_connection.getInputStream(),_maxMsgSize));
      }

      // read back the session ID
      _in.readFully(_sessionId);
    } catch (IOException e) {
      throw new TransportException(SSLMessageKey.HTTP_CONNECT_FAILED.format(_surl.toString()), e);
    }
  }

  public void disconnect() throws TransportException {
    try {
      if(_in != null) {
        _in.close();
        _in = null;
      }

      if(_out != null) {
        _out.close();
        _out = null;
      }
    } catch (IOException e) {
      throw new TransportException(SSLMessageKey.HTTP_DISCONNECT_FAILED.format(), e);
    }
  }

  public void sendData(byte[] data) throws TransportException {
    if (Sipc._mustEnablePrivilege) {
        Sipc.enablePriv();
    }

    // send the data over a new HTTP connection
    try {
      // Each send opens a new HTTP connection, and the response body is drained and discarded.
      URLConnection connection = getConnection(_out, data);

      // read back the reply
      String inputline;
      BufferedReader dis = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      while ((inputline = dis.readLine()) != null) { }
      dis.close();
    } catch (IOException e) {
      throw new TransportException(SSLMessageKey.ERROR_SENDING_DATA.format(), e);
    }
  }

  /** Closes the given stream if there is one, opens a new HTTP connection
   *  and sends the session id and the data on it, either in the URL query
   *  or in the posted body. */
  protected URLConnection getConnection(DataOutputStream out, byte[] data)
    throws TransportException {
    try {
      // kill the old stream if is there
      if (out != null) out.close();

      URLConnection connection = null;

      // small messages are sent in the URL query
      if (Sipc._useGetWorkaround && data.length <= _maxPackMsgSize) {
        connection = null;
        ByteArrayOutputStream temp_out;
        DataOutputStream temp_data;
        temp_out = new ByteArrayOutputStream(data.length+2+_sessionId.length);
        temp_data = new DataOutputStream(temp_out);

        // write the session id
        temp_data.write(_sessionId, 0, _sessionId.length);

        // write the data length
        temp_data.writeShort(data.length);

        // write the data bytes
        temp_data.write(data, 0, data.length);
        // Each byte becomes one ISO-8859-1 character, which URL encoding turns back into that byte.
        String postdata = temp_out.toString("ISO-8859-1");

        // create the URL for this application, plus the posted query
        SipcURL url = new SipcURL(_surl + URLEncoder.encode(postdata, "ISO-8859-1").toString());

        // set the output to null since all data was send via the URL
        out = null;
        temp_out = null;
        temp_data = null;

        // create a URL connection
        connection = url.getURL().openConnection();
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Content-Type", "x-www-form-urlencoded");
      } else {
        connection = _surl.getURL().openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setAllowUserInteraction(true);
        connection.setRequestProperty("Connection", "close");

        // create a new output stream
        out = null;

        // unbuffered output on the Microsoft VM
        if (Sipc._microsoftEnabled) {
          out = new DataOutputStream(connection.getOutputStream());
        } else {
          // The output buffer size follows _maxMsgSize, so it must be positive when this runs.
          out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream(), _maxMsgSize));
        }

        // write the session id
        out.write(_sessionId, 0, _sessionId.length);

        // write the data length and the data
        out.writeShort(data.length);
        out.write(data, 0, data.length);

        // flush and close the data stream
        out.flush();
        out.close();
        out = null;
      }

      return connection;
    } catch (IOException e) {
      throw new TransportException(SSLMessageKey.HTTP_CONNECT_FAILED.format(), e);
    }
  }
}
