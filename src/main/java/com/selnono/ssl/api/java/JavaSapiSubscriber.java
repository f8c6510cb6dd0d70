/*
 * Connects a subscriber to a server over an SipcTransport, negotiates a protocol version, and
 * relays traffic between the transport and the SapiClient. sinkMount saves the options, builds the
 * logger and creates the transport; when the transport reports a connection, a sink mount message
 * is encoded and sent. The first incoming data is read as a mount response that sets
 * _protocolVersion and _isMounted, and later data is parsed into a reused SSLMsg and dispatched by
 * protocol. A failed connection moves on to the next host in the list. cleanup disconnects at once
 * but clears shared state one second later on a daemon timer.
 */
package com.selnono.ssl.api.java;

import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SSLInputStream;
import com.selnono.ssl.api.SSLLogger;
import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.ssl.api.SSLMsg;
import com.selnono.ssl.api.SapiClient;
import com.selnono.ssl.api.SapiException;
import com.selnono.ssl.api.SapiSubscriber;
import com.selnono.ssl.api.SinkMountOptions;
import com.selnono.ssl.api.TransportClient;
import com.selnono.ssl.api.TransportData;
import com.selnono.ssl.ipc.SipcTransport;
import com.selnono.ssl.ipc.SipcTransportOptions;
import com.selnono.ssl.ipc.Transport;
import com.selnono.ssl.ipc.TransportException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the SapiSubscriber interface for use in Java environments.
 * <p>
 * The JavaSapiSubscriber will create a transport connection to the
 * server using the connection options set on the SinkMountOptions
 * parameter in {@link SapiSubscriber#sinkMount}.
 * </p>
 *
 * <p><b>Note:</b>The SapiSubscriber requires a SapiClient class be 
 * passed by calling {@link #setSapiSubscriberClient}.
 * </p>
 * @see #setSapiSubscriberClient
 * @see SapiSubscriber
 * @see SapiClient
 */

public final class JavaSapiSubscriber
  implements SapiSubscriber, TransportClient
{
  /**
   * Returns the counter and then increments it, so the first subscriber gets 0 and the next gets
   * 1. Class-level synchronization gives concurrent constructors distinct values, and the value
   * becomes the transport and logger id.
   */
  static synchronized int getNextId()
  {
    return Id++;
  }

  /**
   * Sets the SapiClient used to dispatch events to the user application.
   * @param sSubscriberClient The SapiClient used by the subscriber to dispatch messages
   * @see SapiClient
   */
  public void setSapiSubscriberClient(SapiClient sSubscriberClient)
  { _sclient = sSubscriberClient; }
  
  /**
   * Constructs a SapiSubscriber.
   * @see JavaSapiSubscriber#setSapiSubscriberClient
   */
  public JavaSapiSubscriber()
  {
    super();
    _id = getNextId();
    // The transport callbacks default to this object. setTransportClient can replace them before
    // createTransport runs.
    _tclient = this;
    _timerTask = new ReconnectDelayTimer(this);
  } 

  /**
   * This method opens a connection to the server using
   * options set on the SinkMountOptions parameter.
   * <p><b>Note:</b>The SapiClient must be set before calling sinkMount().
   * </p>
   * @param opts The mount options.
   * @exception SapiException Thrown if sinkMount was already called or the
   * options are not valid.
   * @see SapiClient
   * @see SinkMountOptions
   */
  public void sinkMount(SinkMountOptions opts) throws SapiException 
  {
    // A non-null transport is the only sign of an earlier mount. cleanup and a final disconnect
    // both set _transport to null, so sinkMount passes this check again after them.
    if (_transport != null)
      throw new SapiException(SSLMessageKey.SINK_MOUNT_ALREADY_CALLED.format());

    // This must come first because it validates the options and creates _serverList, _portNumber
    // and _logger, which are read by the trace check below and by createTransport.
    saveSinkMountOptions(opts);
    _timerTask.init();

    if (_logger.shouldTraceMount())
      _logger.traceMount(SSLMessageKey.JAVASAPISUBSCRIBER_SINKMOUNT.format());

    createTransport();
  }

  void createTransport()
  {
    try {
      // These are the defaults used when the mount options cannot supply a value.
      SipcTransportOptions topts = new SipcTransportOptions();
      topts.compressionType = 0;
      topts.pingInterval = 30;
      topts.connectionTimeout = 30;

      // _serverListIndex starts at 0 and is advanced by processTransportDisconnected, so each call
      // connects to the currently selected host.
      _hostName = _serverList[_serverListIndex];
      topts.url = hostURL();

      // All three reads share one try block. If compression is read but the ping interval throws,
      // compression keeps the read value while the ping interval and timeout keep their defaults.
      try {
        topts.compressionType = _mountOptions.getInt(SSL.SNK_MO_COMPRESSION_TYPE);
        topts.pingInterval = _mountOptions.getInt(SSL.SNK_MO_PING_INTERVAL);
        topts.connectionTimeout = _mountOptions.getInt(SSL.SNK_MO_CONNECTION_TIMEOUT);
      }
      catch (SapiException e) {/* use default values */}

      topts.id = _id;
      topts.logger = _logger;
      topts.latencyMeasure = _latencyMeasure;

      // The transport reports back to the current transport client, or to this object if none is
      // set.
      if (_tclient != null)
        _transport = new SipcTransport(topts, _tclient); 
      else
        _transport = new SipcTransport(topts, this);    
    }
    catch (NullPointerException e) {
      // After processCleanup has nulled the shared fields, a late call here can hit a null, such
      // as _serverList. That exception is dropped only in that state; otherwise it is rethrown.
      if (!_isProcessedCleanup)
        throw e;
    }
  }

  /**
   * This method disconnects the underlying transport if it exists, and then
   * schedules the release of the subscriber's resources.
   * @see com.selnono.ssl.ipc.Transport#disconnect
   */
  public void cleanup()
  {
    // The transport is disconnected and _isMounted is cleared first. The other fields stay set so
    // that callbacks already in flight can still run.
    cleanupSinkMount();

    // The daemon timer does not keep the JVM alive. processCleanup runs after 1000 ms unless a
    // callback that sees _isCleanup runs it sooner.
    _cleanupTimer = new Timer(true);
    CleanupTask ctask = new CleanupTask();
    _cleanupTimer.schedule(ctask, 1000);

    // From here on, postMsg, processTransportConnected, processTransportDisconnected and
    // processTransportData call processCleanup instead of doing their normal work.
    _isCleanup = true;
    _timerTask.cleanup();
  }

  /**
   * Synchronized and guarded by _isProcessedCleanup, so the body runs once whether the timer or a
   * callback gets here first. Nulling the fields makes later access throw NullPointerException,
   * which the callbacks' catch blocks swallow once this flag is set.
   */
  private synchronized void processCleanup()
  {
    if (!_isProcessedCleanup) {
      _isProcessedCleanup = true;
      _serviceTable = null;
      _msg = null;
      _tclient = null;
      _sclient = null;
      _transportData = null;
      _serverList = null;
      if (_logger != null) {
        _logger.cleanup();
        _logger = null;
      }

      // Stops the cleanup timer. When a callback runs this before the 1000 ms delay ends, the
      // pending CleanupTask no longer fires.
      _cleanupTimer.cancel();
    }
  }

  /**
   * The inner class reaches processCleanup on the enclosing subscriber from the timer thread.
   */
  class CleanupTask extends TimerTask
  {
    public void run()
    {
      processCleanup();
    }
  }

  private void cleanupSinkMount()
  {
    cleanupTransport();
    _isMounted = false;
  }

  private void cleanupTransport()
  {
    // Clearing the host name before disconnecting means getHostName returns an empty string while
    // no transport exists.
    _hostName = "";
    if (_transport != null) {
      _transport.disconnect();
      _transport = null; 
    }
  }

  /**
   * @return True if sinkMount was called and a MountAck received; False otherwise.
   */
  public boolean isConnected() { return _isMounted; }

  protected SSLLogger getLogger()
  { return _logger; }

  protected int getId()
  { return _id; }

  public boolean isDictionaryDownloadSupported()
  {
    // Dictionary download is tied to the 4BE protocol. encodeConfigDataReq rejects the request for
    // any other negotiated version.
    return _protocolVersion == IpcMsgs.PV_SSL_4BE;
  }

  public boolean isCriteriaRequestSupported()
  {
    return false;
  }

  /**
   * Sends the bytes as one DATA packet and wraps a TransportException as a SapiException, keeping
   * the cause.
   */
  private void sendMessage(byte[] msg) throws SapiException
  { 
    try {
      _transport.sendMessage(new TransportData(TransportData.DATA, msg));
    }
    catch (TransportException e) {
      throw new SapiException(SSLMessageKey.SSL_SEND_MESSAGE_FAILED.format(), e);
    }
  }

  public SinkMountOptions getSinkMountOptions()
  {
    // Returns a new options object on each call, not the options saved by sinkMount.
    return new SinkMountOptions(false);
  }

  private void saveSinkMountOptions(SinkMountOptions opts) throws SapiException
  {
    // Validation runs before anything is stored, so invalid options throw without changing the
    // subscriber.
    opts.validate();
    _mountOptions = opts; 
    transportProtocol();

    // The host list is split on single spaces. For example, "hostA hostB" gives two entries, which
    // are tried in that order.
    _serverList = opts.getString(SSL.SNK_MO_HOST_LIST).split(" ");
    _portNumber = opts.getInt(SSL.SNK_MO_PORT_NUMBER);
    _latencyMeasure = opts.getLatencyMeasure();    

    boolean toConsole = opts.getBoolean(SSL.SNK_MO_TRACE);

    // Each trace bit is tested separately, so any combination of in, out, data, hex and all-hex
    // tracing can be turned on.
    int traceFlags = opts.getInt(SSL.SNK_MO_IPC_TRACE_FLAGS);
    _logger = new SSLLogger(_id, opts.logFileName(), opts.isLogEnabled(), toConsole,
                            (traceFlags & SSL.TRACE_IN) != 0,
                            (traceFlags & SSL.TRACE_OUT) != 0,
                            (traceFlags & SSL.TRACE_DATA) != 0,
                            (traceFlags & SSL.TRACE_HEX) != 0,
                            (traceFlags & SSL.TRACE_ALL_HEX) != 0);
  }

  private String transportProtocol()
  {
    String protocol = "tcp";
    try {
      if (_mountOptions.isSet(SSL.SNK_MO_URL)) {
        protocol = _mountOptions.getString(SSL.SNK_MO_URL);
        int i = protocol.indexOf(':') + 1;
        if (i == 0)
          i = protocol.length();

        protocol = protocol.substring(0, i);
      }
    }
    catch (SapiException e) {
      // ignore and return tcp if it couldn't be found
    }

    return protocol;
  }

  private String hostURL()
  {
    StringBuffer buffer = new StringBuffer(transportProtocol());

    buffer.append("://");
    buffer.append(this.getHostName());
    buffer.append(":");     
    buffer.append(_portNumber);

    return buffer.toString();
  }

  public void requestSourceTable() throws SapiException
  {
    // A source table request is only valid after a mount ack has set _isMounted.
    if (!_isMounted)
      throw new SapiException(SSLMessageKey.SEND_WHEN_NOT_CONNECTED.format());

    byte[] msg = null;
    java.io.ByteArrayOutputStream buf_msg = new java.io.ByteArrayOutputStream();

    try {
      // 4BE has its own encoder. Every other version goes through the PT1/PT4 encoder, which takes
      // the version as an argument.
      if (_protocolVersion == IpcMsgs.PV_SSL_4BE)
        msg = Pt1beEncoder.encodeSourceTable(buf_msg);
      else
        msg = Pt1Pt4Encoder.encodePT1SourceTable(_protocolVersion, buf_msg);
    }
    catch (IOException e) {
      throw new SapiException(SSLMessageKey.ENCODING_ERROR.format("SourceTableReq"), e);
    }

    sendMessage(msg);
  }

  public void postMsg(SSLMsg item_msg) throws SapiException
  {
    // Once cleanup has been requested, the message is neither sent nor released.
    if (_isCleanup) {
      processCleanup();
      return;
    }

    try {
      // This SapiException is not caught below, so it reaches the caller and item_msg is not
      // released.
      if (!_isMounted) 
        throw new SapiException(SSLMessageKey.SEND_WHEN_NOT_CONNECTED.format());

      if (_logger.shouldTraceOut())
        _logger.traceData(item_msg.toString(SSL.TRACE_OUT, _logger.shouldTraceData(), _logger.shouldTraceHex()));

      byte[] msg = null;
      ArrayList insMsgList = null;

      // Event types not listed here are neither sent nor rejected, but the message is still
      // released.
      switch(item_msg.eventType) { 
        case SSL.ET_IMAGE_REQ:
          msg = encodeImageReq(item_msg.serviceName, item_msg.itemName, 
                item_msg.requestType, item_msg.requestId, 
                item_msg.priorityClass, item_msg.priorityCount);
          sendMessage(msg);
          break;
        case SSL.ET_CLOSE_REQ:
          msg = encodeCloseReq(item_msg.serviceName, item_msg.itemName);
          sendMessage(msg);
          break;
        case SSL.ET_PRIORITY:
          msg = encodePriority(item_msg.serviceName, item_msg.itemName, 
                item_msg.priorityClass, item_msg.priorityCount);          
          sendMessage(msg);
          break;
        case SSL.ET_INSERT:
          // An insert can produce several messages, sized against the transport's message size.
          // They are sent in list order, and a failed send stops the rest and propagates.
          insMsgList = encodeInsert(item_msg.serviceName, item_msg.itemName, item_msg.requestId, 
                item_msg.data, item_msg.dataLength);
          for (int i = 0; i < insMsgList.size(); i++) {
            byte[] insMsg = (byte[])insMsgList.get(i);
            sendMessage(insMsg);
          }
          break;
        case SSL.ET_CONFIG_DATA_REQ:
          msg = encodeConfigDataReq(item_msg.requestType);
          sendMessage(msg);
          break;
      }
      // The message goes back to the one-slot pool only after a successful send.
      release(item_msg);
    }
    catch(NullPointerException e) {
      if (!_isProcessedCleanup)
        throw e;
    }
  }

  private byte[] encodeConfigDataReq(int requestType) throws SapiException
  {
    short dictionaryId = 0;
    
    if (!isDictionaryDownloadSupported())
      throw new SapiException(SSLMessageKey.DICT_DOWNLOAD_NOT_SUPPORTED.format(IpcMsgs.protocolVersionString(_protocolVersion)));

    // APPENDIXA and FULLAPPENDIXA both map to the APPENDIXA request type, and any other request
    // type maps to ENUM. FULLAPPENDIXA differs only in the dictionaryId, 3 instead of 0.
    short configDataType = (((requestType == SSL.CONFIG_APPENDIXA_REQ) || (requestType == SSL.CONFIG_FULLAPPENDIXA_REQ))
                            ? SSL.CONFIG_APPENDIXA_REQ : SSL.CONFIG_ENUM_REQ);

    try {
      java.io.ByteArrayOutputStream buf_msg = new java.io.ByteArrayOutputStream();
      if (requestType == SSL.CONFIG_FULLAPPENDIXA_REQ)
        dictionaryId = 3;
      return Pt1beEncoder.encodeConfig(buf_msg, configDataType, dictionaryId);
    }
    catch (IOException e) {
      throw new SapiException(SSLMessageKey.ENCODING_ERROR.format("ConfigDataReq"), e);
    }
  }

  /**
   * Answers a server ping in the negotiated protocol's format. Pings arriving before the mount ack
   * raise SEND_WHEN_NOT_CONNECTED.
   */
  private void sendPing() throws SapiException
  {
    byte[] msg = null;

    if (_isMounted) {
      java.io.ByteArrayOutputStream buf_msg = new java.io.ByteArrayOutputStream();
      try {
        if (_protocolVersion == IpcMsgs.PV_SSL_4BE)
          msg = Pt1beEncoder.encodePing(buf_msg);
        else
          msg  = Pt1Pt4Encoder.encodePT1Ping(_protocolVersion, buf_msg);
      }
      catch (IOException e) {
        throw new SapiException(SSLMessageKey.ENCODING_ERROR.format("Ping"), e);
      }

      sendMessage(msg);
    }
    else {
      throw new SapiException(SSLMessageKey.SEND_WHEN_NOT_CONNECTED.format());
    }
  }

  private byte[] encodeImageReq(String serviceName, String itemName, int requestType,
                                int requestId, short priorityClass, int priorityCount) throws SapiException 
  {
    byte[]  msg = null;
    // 100 bytes is only the starting capacity; the stream grows as needed.
    ByteArrayOutputStream  buf_msg = new ByteArrayOutputStream(100);

    try {
      // 4BE addresses the service by the numeric id learned from the service table, cast to a
      // short. The other versions send the service name itself.
      if (_protocolVersion == IpcMsgs.PV_SSL_4BE)
        msg = Pt1beEncoder.encodeOpen(buf_msg, (short)_serviceTable.getServiceId(serviceName), itemName, requestType, 
                                    requestId, priorityClass, priorityCount);
      else
        msg = Pt1Pt4Encoder.encodePT1Open(_protocolVersion, buf_msg, serviceName, itemName, requestType, requestId, 
                                priorityClass, priorityCount);

      return msg;
    }
    catch (IOException e) {
      throw new SapiException(SSLMessageKey.ENCODING_ERROR.format("ImageReq"), e);
    }
  }

  private byte[] encodeCloseReq(String serviceName, String itemName) throws SapiException 
  {
    // A null item name counts as length 0 and passes the check. A name one character over
    // SSL.MAX_ITEM_NAME fails with the field name, its length and the limit.
    int itemNameLen = (itemName != null) ? itemName.length() : 0;
    if (itemNameLen > SSL.MAX_ITEM_NAME) {
      Object[] objs = new Object[3];
      objs[0] = "ItemName";
      objs[1] = Integer.toString(itemNameLen);
      objs[2] = Integer.toString(SSL.MAX_ITEM_NAME);
      throw new SapiException(SSLMessageKey.PARAM_TOO_LONG.format(objs));
    }

    byte[] msg = null;
    java.io.ByteArrayOutputStream buf_msg = new java.io.ByteArrayOutputStream();

    try {
      if (_protocolVersion == IpcMsgs.PV_SSL_4BE)
        msg = Pt1beEncoder.encodeClose(buf_msg, (short)_serviceTable.getServiceId(serviceName), itemName);
      else
        msg = Pt1Pt4Encoder.encodePT1Close(_protocolVersion, buf_msg, serviceName, itemName);
    }
    catch (IOException e) {
      throw new SapiException(SSLMessageKey.ENCODING_ERROR.format("CloseReq"), e);
    }

    return msg;
  }

  public void processTransportConnected ()
  {
    if (_isCleanup)
      processCleanup();
    else {
      try {

        // A null transport means cleanup or a final disconnect came first, so a late connect
        // notice is ignored.
        if (_transport == null)
          return;

        if (_logger.shouldTraceMount())
          _logger.traceMount(SSLMessageKey.TRANSPORT_CONNECTED.format());

        sinkMountImpl();
      }
      catch (SapiException e) {
        // An encode or send failure during the mount is handled like a dropped connection, so the
        // next host in the list may be tried.
        processTransportDisconnected(e.getMessage());
      }
      catch(NullPointerException e) {
        if (!_isProcessedCleanup)
          throw e;
      }    
    }
  }

  private void sinkMountImpl() throws SapiException
  {
    byte[] msg = null;
    // The configured mount version picks the encoder. AUTO is replaced by the 40BE version below.
    int sslVersion = _mountOptions.getInt(SSL.SNK_MO_MOUNT_VERSION);

    java.io.ByteArrayOutputStream buf_msg = new java.io.ByteArrayOutputStream();
    try {
      if (_logger.shouldTraceMount())
        _logger.traceMount(SSLMessageKey.ENCODING_SINKMOUNT.format(SSL.mountVersionString((byte)sslVersion)));

      if (sslVersion == SSL.MOUNT_VERSION_AUTO) {
        // _automount relaxes the version check in parseMountResponse and turns on the mount_flags
        // remapping in dispatchPT1Message.
        _automount = true;
        sslVersion = SSL.MOUNT_VERSION_40BE;
        if (_logger.shouldTraceMount())
          _logger.traceMount(SSLMessageKey.AUTOMOUNTING_VERSION.format(SSL.mountVersionString((byte)sslVersion)));
      }

      if (sslVersion == SSL.MOUNT_VERSION_40BE)
        msg = Pt1beEncoder.encodeSinkMount(buf_msg, sslVersion, _mountOptions);
      else
        msg = Pt1Pt4Encoder.encodePT1SinkMount(buf_msg, sslVersion, _mountOptions);
    }
    catch (IOException e) {
      throw new SapiException(SSLMessageKey.ENCODING_ERROR.format("SinkMount"), e);
    }

    // Clearing _isMounted makes processTransportData read the next incoming data as the mount
    // response.
    _isMounted = false;
    if (_logger.shouldTraceMount())
      _logger.traceMount(SSLMessageKey.SENDING_SINKMOUNT.format());

    sendMessage(msg);
  }

  public void processTransportDisconnected (String reason )
  {
    if (_isCleanup)
      processCleanup();
    else {
      try {
        if (_logger.shouldTraceMount())
          _logger.traceMount(SSLMessageKey.TRANSPORT_DISCONNECTED_REASON.format(reason));

        // Losing an established session gives up right away: the transport is dropped and the
        // client is told, without moving to another host.
        if (_isMounted) {
          _timerTask.setDisconnected(true);

          cleanupSinkMount();
          _sclient.processDisconnected(SSLMessageKey.NOT_CONNECTED_REASON.format(reason));
        }
        else {
          // Before a mount, each failure moves to the next host, wrapping with modulo. With three
          // hosts, index 0 becomes 1 and a new transport is created, while index 2 becomes 0,
          // which ends the attempt.
          _serverListIndex = (_serverListIndex + 1)%_serverList.length;

          // Wrapping back to 0 means every host has been tried. The mount is cleaned up, and the
          // index stays at 0 for the next sinkMount.
          if (_serverListIndex == 0) {
            _timerTask.setDisconnected(false);

            cleanupSinkMount();
            // After a session reject, the client has already received the reject text from
            // dispatchPT1Message, so it is not told a second time.
            if (!_mountNak)
              _sclient.processDisconnected(SSLMessageKey.NOT_CONNECTED_REASON.format(reason));
          }
          else {
            cleanupTransport();
            createTransport();
          }

          // The reject flag only covers the current failure, so a later failure is reported
          // normally.
          _mountNak = false;
        }
      }
      catch(NullPointerException e) {
        if (!_isProcessedCleanup)
          throw e;
      }
    }
  }

  public void processTransportData (TransportData transportData)
  {
    SSLInputStream inputStream = new SSLInputStream(transportData.getData(),
                                                    transportData.offset(),
                                                    transportData.length());

    try {
      // Messages are read while more than 5 bytes remain. A shorter tail of the buffer is not
      // parsed.
      while(inputStream.available() > 5) {
        if (_isCleanup) {
          processCleanup();
          break;
        }

        if (!_isMounted) {
          // While not mounted, the first data is treated as the mount response, which sets
          // _protocolVersion and _isMounted.
          parseMountResponse(inputStream);

          if (_isMounted) {
            // Version 4 needs an explicit source table request before the client is told it is
            // connected, and version 4.5 is reported as connected at once. 4BE waits for its own
            // mount ack message, handled in dispatchPT1BEMessage.
            if (_protocolVersion == IpcMsgs.PV_SSL_4) {
              requestSourceTable();
              _sclient.processConnected();
            }
            else {
              if (_protocolVersion == IpcMsgs.PV_SSL_45)
                _sclient.processConnected();
            }
          }
          else {
            // On a nak, the buffer is rewound and parsed as a version 4 message to get the
            // server's reason text. That text is then passed to the disconnect handling.
            inputStream.reset();
            _protocolVersion = IpcMsgs.PV_SSL_4;

            getSSLMsg(transportData);
            parseMessage(inputStream);
            processTransportDisconnected(_msg.text);
          }

          if (_isCleanup)
            processCleanup();
          // Parsing stops after the mount response, so any later messages in the same buffer are
          // not read.
          break;
        }

        getSSLMsg(transportData);
        parseMessage(inputStream);
      }
    }
    catch (java.io.EOFException e) {
      // An EOF and other parse or dispatch failures are all turned into a disconnect carrying the
      // failure text.
      processTransportDisconnected(SSLMessageKey.EXCEPTION_PARSING_MESSAGE_REASON.format("EOF"));
    }
    catch (java.io.IOException e) {
      processTransportDisconnected(SSLMessageKey.EXCEPTION_PARSING_MESSAGE_REASON.format( e.getMessage()));
    }
    catch (SapiException e) {
      processTransportDisconnected(SSLMessageKey.EXCEPTION_PARSING_MESSAGE_REASON.format(e.getMessage() ));
    }
    catch(NullPointerException e) {
      if (!_isProcessedCleanup)
        throw e;
    }
  }

  private void getSSLMsg(TransportData transportData)
  {
    // A continuation part keeps filling the same _msg and only clears firstPart. A new message is
    // taken from the client, reset and given a latency time.
    if ((_msg != null) && _msg.moreData)
      _msg.firstPart = false;
    else {
      _msg = _sclient.getSSLMsg();
      _msg.reset();
      setLatency(transportData);
    }
  }

  private void setLatency(TransportData transportData)
  { // If there is a creation time, use this time for latency timestamps
    // A creation time from the transport takes priority. Otherwise the current time is used only
    // when latency is measured in SAPI, and if neither applies the value is left as reset left it.
    long creationTime = transportData.getCreationTime();  
    if (creationTime > 0)  
      _msg.creationTime = creationTime;
    else if (_latencyMeasure == SSL.LATENCY_SAPI)
      _msg.creationTime = System.currentTimeMillis();
  }

  private void parseMessage(SSLInputStream inputStream) throws java.io.IOException, SapiException
  {
    // Versions 4 and 4.5 use the PT1/PT4 parser. Every other version, including 4BE, uses the 4BE
    // parser.
    switch(_protocolVersion) {
      case IpcMsgs.PV_SSL_4:
      case IpcMsgs.PV_SSL_45:
        byte version = Pt1Pt4Parser.parsePT1Message(inputStream, _msg);
        if (_protocolVersion == 0)
          _protocolVersion = version;
        dispatchPT1Message();
          break;
      default:
        Pt1beParser.parseMessage(inputStream, _msg);
        dispatchPT1BEMessage();
        break;
    }
  }

  /**
   * Only the mount ack returns early. Ping and service info messages also continue to the moreData
   * and shouldBeDispatched checks below.
   */
  private void dispatchPT1BEMessage() throws SapiException
  {
    // Ping, service info and mount ack messages are handled here and never passed to the client.
    if (_msg.msg_type == IpcMsgs.PT1BE_PING)
      sendPing();
    else if (_msg.msg_type == IpcMsgs.PT1BE_SERVICE_INFO)
      _serviceTable.addServiceTableEntry(_msg);
    else if (_msg.msg_type == IpcMsgs.PT1BE_MOUNT_ACK) {
      if (_logger.shouldTraceMount())
        _logger.traceMount(SSLMessageKey.RECEIVED_PT1BE_MOUNT_ACK.format());

      // The 4BE mount ack arrives as a normal message after the mount response. Setting _isMounted
      // here lets requestSourceTable pass its check before the client is told it is connected.
      _isMounted = true;
      _timerTask.setConnected();

      requestSourceTable();
      _sclient.processConnected();

      return;
    }

    // A partial message is not dispatched. getSSLMsg keeps _msg so the next part is added to it.
    if (_msg.moreData) 
      return;
    else if (_msg.shouldBeDispatched) {
      _serviceTable.populateServiceIdAndName(_msg);

      // Clearing the flag before the callback stops the same message from being dispatched twice.
      _msg.shouldBeDispatched = false;
      if (_logger.shouldTraceIn())
        _logger.traceData(_msg.toString(SSL.TRACE_IN, _logger.shouldTraceData(), _logger.shouldTraceHex()));

      _sclient.processDataReceived(_msg);
    }
  }

  private void dispatchPT1Message() throws SapiException, java.io.IOException
  {
    // Partial messages wait for their last part, and pings are answered without reaching the
    // client.
    if (_msg.moreData ) 
      return;
    else if (isPing(_msg.msg_type, _protocolVersion)) { 
      sendPing();
      return;
    }
    else if (!_msg.shouldBeDispatched)
      return;
    else {

      _msg.shouldBeDispatched = false;

      // With automount, the mount flag bits are remapped for the negotiated version. Under 4.5,
      // bit 0x01 moves to 0x80, so 0x03 becomes 0x82. Under other versions, 0x80 moves to 0x01 and
      // 0x100 is cleared, so 0x181 becomes 0x01.
      if (_automount && (_msg.mount_flags != 0)) {
        if (_protocolVersion == IpcMsgs.PV_SSL_45) {
          if ((_msg.mount_flags & 1) != 0) {
            _msg.mount_flags -= 1;
            _msg.mount_flags |= 0x80;
          }
        }
        else {
          if ((_msg.mount_flags & 0x80) != 0) {
            _msg.mount_flags -= 0x80;
            _msg.mount_flags |= 1;
          }

          if ((_msg.mount_flags & 0x100) != 0) {
            _msg.mount_flags -= 0x100;
          }
        }
      }
    }

    // A source table holds several services and is split into one message per service.
    if (_msg.msg_type == IpcMsgs.PT1_SRC_TBL)
      dispatchPT1ServiceInfos();
    else if (_msg.eventType == SSL.ET_SESSION_REJECTED) {
      // The flag tells processTransportDisconnected that the client already has the reject reason.
      _mountNak = true;

      if (_logger.shouldTraceMount())
        _logger.traceMount(SSLMessageKey.SESSION_REJECTED_REASON.format(_msg.text));

      _sclient.processDisconnected(_msg.text);
    }
    else if (_msg.eventType == SSL.ET_SESSION_DISMOUNT) {
      // A dismount is handled like losing an established session: the transport is dropped without
      // trying another host.
      _timerTask.setDisconnected(true);

      cleanupSinkMount();
      if (_logger.shouldTraceMount())
        _logger.traceMount(SSLMessageKey.SESSION_DISMOUNT_REASON.format(_msg.text));

      _sclient.processDisconnected(_msg.text);      
    }
    else {
      // Service info updates the table. Any other message gets its service id and name filled in
      // from that table before it is dispatched.
      if (_msg.eventType == SSL.ET_SERVICE_INFO) {
          _serviceTable.addServiceTableEntry(_msg);
      }
      else
        _serviceTable.populateServiceIdAndName(_msg);

      if (_logger.shouldTraceIn())
        _logger.traceData(_msg.toString(SSL.TRACE_IN, _logger.shouldTraceData(), _logger.shouldTraceHex()));

      _sclient.processDataReceived(_msg);
    }
  }

  private boolean isPing(byte msgType, short protocolType)
  {
    // Each version has two ping message types. 4BE pings never match here because they are handled
    // in dispatchPT1BEMessage.
    return (protocolType == IpcMsgs.PV_SSL_4 && 
                (msgType == IpcMsgs.PT1_PING || msgType == IpcMsgs.PT1_PING_REQ))
            ||
               (protocolType == IpcMsgs.PV_SSL_45 && 
                (msgType == IpcMsgs.PT4_PING_ACK || msgType == IpcMsgs.PT4_PING));
  }

  private void dispatchPT1ServiceInfos() throws java.io.IOException
  {
    // The body holds a one-byte service count. Each service then has a name string, a data format
    // byte and a status byte.
    SSLInputStream inputStream = new SSLInputStream(_msg.data, 0 , _msg.dataLength);
    short serviceCount = inputStream.readByte();
    for (int i = 0; i < serviceCount; i++) {
      // Each service gets its own message from the client. These messages are not returned through
      // release.
      SSLMsg msg = _sclient.getSSLMsg();
      msg.reset();

      msg.eventClass = SSL.EC_DEFAULT_HANDLER;
      msg.eventType  = SSL.ET_SERVICE_INFO;
      msg.serviceName = inputStream.readString(false);
      msg.dataTypeFormat = inputStream.readByte();
      msg.statusState = inputStream.readByte();

      // Only up and down states get text; other states keep the text that reset left.
      if (msg.statusState == SSL.SS_SERVER_UP)
        msg.text = "Service Up";
      else if (msg.statusState == SSL.SS_SERVER_DOWN)
        msg.text = "Service Down";

      _serviceTable.addServiceTableEntry(msg);
      if (_logger.shouldTraceIn())
        _logger.traceData(msg.toString(SSL.TRACE_IN, _logger.shouldTraceData(), _logger.shouldTraceHex()));

      _sclient.processDataReceived(msg);
    }
  }

  private void parseMountResponse(SSLInputStream inputStream) throws java.io.IOException, SapiException
  {
    if (_logger.shouldTraceMount())
      _logger.traceMount(SSLMessageKey.PARSING_MOUNT_RESPONSE.format());

    // The header is a short length, four skipped bytes, a version byte and a result byte, which is
    // 8 bytes in all.
    short headerLen   = inputStream.readShort(); 
    // skip four unused header bytes
    inputStream.readByte();
    inputStream.readByte();
    inputStream.readByte();
    inputStream.readByte();
    _protocolVersion  = inputStream.readByte();
    byte result       = inputStream.readByte();

    if (_logger.shouldTraceMount())
      _logger.traceMount(SSLMessageKey.MOUNT_RESPONSE_VERSION.format(IpcMsgs.protocolVersionString(_protocolVersion)));

    int sslVersion = _mountOptions.getInt(SSL.SNK_MO_MOUNT_VERSION);
    // Without automount, a configured mount version v must come back as protocol version v + 3, or
    // the mount fails with VERSION_MISMATCH.
    if (!_automount && (sslVersion + 3 != _protocolVersion))
      throw new SapiException(SSLMessageKey.VERSION_MISMATCH.format(SSL.mountVersionString((byte)sslVersion),
                              IpcMsgs.protocolVersionString(_protocolVersion)));

    // The ack code differs per protocol: PT4_MOUNT_ACK for version 5, PT1_MOUNT_ACK for the others.
    if (_protocolVersion == IpcMsgs.PV_SSL_45)
      _isMounted = result == IpcMsgs.PT4_MOUNT_ACK;
    else
      _isMounted = result == IpcMsgs.PT1_MOUNT_ACK;

    if (_isMounted) {
      // The reconnect timer is told about the connection only when the result matches the ack code
      // for the negotiated version.
      _timerTask.setConnected();
      if (_logger.shouldTraceMount())
        _logger.traceMount(SSLMessageKey.RECEIVED_MOUNT_ACK.format());
    }
    else {
      if (_logger.shouldTraceMount())
        _logger.traceMount(SSLMessageKey.RECEIVED_MOUNT_NAK.format());
    }

    // A header length of 0 is treated as 8. The stream is rewound and skipped past the header so
    // that the next read starts at the body.
    short hdrLen = headerLen == 0 ? 8 : headerLen;

    inputStream.reset();
    inputStream.skip(hdrLen);
  }

  public String getHostName() { return _hostName; }

  public void setClient(SapiClient client) { } 

  public void setTransportClient(TransportClient transportClient)
  { _tclient = transportClient; }

  public TransportData transportData()
  {
    // One TransportData(1) is created lazily and the same instance is returned each time, until
    // processCleanup clears it.
    if (_transportData == null)
      _transportData = new TransportData(1);

    return _transportData;
  }

  private byte[] encodePriority(String serviceName, String itemName, short priorityClass, int priorityCount) throws SapiException
  {
    byte[] msg = null;
    java.io.ByteArrayOutputStream buf_msg = new java.io.ByteArrayOutputStream();

    try {
      // As with the other encoders, 4BE uses the numeric service id and the other versions send
      // the name.
      if (_protocolVersion == IpcMsgs.PV_SSL_4BE)
        msg = Pt1beEncoder.encodePriority(buf_msg, (short)_serviceTable.getServiceId(serviceName), itemName,
                                        priorityClass, priorityCount);
      else
        msg = Pt1Pt4Encoder.encodePriority(_protocolVersion, buf_msg, serviceName, itemName, 
                                        priorityClass, priorityCount);
    }
    catch(IOException e) {
      throw new SapiException(SSLMessageKey.ENCODING_ERROR.format("Priority"), e);
    }

    return msg;
  }

  private java.util.ArrayList encodeInsert(String serviceName, String itemName, int requestId, byte[] encodedData, int encodedDataLength) throws SapiException
  {
    // A null data array is rejected before any encoding. A zero length is passed on to the encoder
    // unchanged.
    if (encodedData == null)
      throw new SapiException(SSLMessageKey.EMPTY_INSERT.format());

    java.util.ArrayList insertMsg = null;
    // The starting capacity is the data length plus 50 bytes, so the stream usually does not need
    // to grow.
    java.io.ByteArrayOutputStream buf_msg = new java.io.ByteArrayOutputStream(50+encodedData.length);
    try {  
      if (_protocolVersion == IpcMsgs.PV_SSL_4BE)  {
        short serviceId = (short)_serviceTable.getServiceId(serviceName);
        // A service id of 0 from the table is rejected with SERVICE_ID_ERROR instead of being
        // encoded.
        if (serviceId == 0)
          throw new SapiException(SSLMessageKey.SERVICE_ID_ERROR.format(serviceName));

        // The transport's message size is passed so the encoder can split large data into several
        // messages.
        insertMsg = Pt1beEncoder.encodeInsert(buf_msg, _transport.msgSize(), serviceId,
                                        itemName, requestId, encodedData, encodedDataLength);
      }
      else
        insertMsg = Pt1Pt4Encoder.encodeInsert(_protocolVersion, 
              buf_msg, _transport.msgSize(), serviceName, itemName, requestId, encodedData, encodedDataLength);
    }
    catch(IOException e) {
      throw new SapiException(SSLMessageKey.ENCODING_ERROR.format("Insert"), e);
    }
    return insertMsg;
  }

  public synchronized SSLMsg getSSLMsg()
  {
    SSLMsg msg = null;
    // This is a one-slot pool: the parked message is handed out once and the slot is emptied,
    // otherwise a new message is created.
    if (_sslPostMsg != null) { 
      msg = _sslPostMsg;
      _sslPostMsg = null;
    }
    else { 
      msg = new SSLMsg();
    }
    return msg;
  }

  // Keeps at most one message for reuse by getSSLMsg
  public synchronized void release(SSLMsg msg) {
    // Only the first released message is kept, reset before it is stored. A message released while
    // the slot is full is simply not kept.
    if (_sslPostMsg == null) { 
      msg.reset();
      _sslPostMsg = msg;
    }
  }

  /**
   * Taken from the static counter in the constructor and passed to the transport and logger.
   */
  private int                   _id = 0;
  private ServiceTable          _serviceTable = new ServiceTable(); 
  private SapiClient            _sclient;
  SinkMountOptions              _mountOptions;
  SSLMsg                        _sslPostMsg;
  /**
   * Set from the mount response, or forced to version 4 after a nak. It selects the encoder and
   * parser for every later message.
   */
  private byte                  _protocolVersion;
  private SSLLogger             _logger;
  private String                _hostName;
  private String[]              _serverList;
  private boolean               _automount = false;
  private boolean               _mountNak = false;
  /**
   * Index into _serverList of the host used by createTransport. It wraps to 0 after the last host.
   */
  private int                   _serverListIndex;
  private byte                  _latencyMeasure;
  private int                   _portNumber;
  ReconnectDelayTimer           _timerTask;
  private TransportClient       _tclient;
  private Transport             _transport;
  private boolean               _isMounted = false;
  private TransportData         _transportData;
  /**
   * The message being filled by the parser. It carries over between calls while moreData is set.
   */
  private SSLMsg                _msg;
  /**
   * Set by cleanup to send callbacks to processCleanup.
   */
  private boolean               _isCleanup;
  /**
   * Set once by processCleanup. The NullPointerException handlers use it to tell expected failures
   * after cleanup from real ones.
   */
  private boolean               _isProcessedCleanup;
  private Timer                 _cleanupTimer;

  /**
   * Shared by all instances and read only through getNextId.
   */
  static int Id = 0;
}
