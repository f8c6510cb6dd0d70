package com.selnono.ssl.ipc;

import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SSLLogger;
import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.ssl.api.TransportClient;
import com.selnono.ssl.api.TransportData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The SipcTransport class encapsulates the details of the SIPC
 * protocol used to connect to a server. The transport is configured
 * using a <code>SipcTransportOptions</code> object that specifies the
 * URL of the connection to be made (TCP, HTTP, etc.). Once created,
 * the transport connects, and allows the user to send and receive
 * messages. Messages intended for the server are described by
 * an array of bytes, and the transport provides data and management
 * events by means of the <code>processTransportData</code>,
 * <code>processTransportConnected</code>, and
 * <code>processTransportDisconnected</code> callbacks.
 */
public final class SipcTransport implements Transport {
	/**
	 * Create a new transport object specifying a configuration and
	 * client.
	 *
	 * @param options an object defining details of the type of
	 * transport to use
	 * @param client an object defining callback methods for the
	 * events
	 */
	public SipcTransport(SipcTransportOptions options,
						 TransportClient client)
	{
		this.options = options;

		_logger = this.options.logger;
		_timer = new ConnectionTimer(this);

		try {
			_url = new SipcURL(this.options.url);
		} catch (TransportException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		String protocol = _url.getProtocol();

		// Bounds each compressed chunk. readCompressedData rejects a chunk longer than 4000 bytes.
		_readBuf = new byte[4000];
		_inflater = new Inflater();

		if (protocol.equalsIgnoreCase("tcp")) {
			this._session = new SipcTcpSession();
		} else if (protocol.equalsIgnoreCase("http") ||
				   protocol.equalsIgnoreCase("https")) {
			this._session = new SipcHttpURLSession();
		} else {
			throw new IllegalArgumentException(SSLMessageKey.ILLEGAL_PROTOCOL.format(protocol));
		}

		// The client is set before connect() so the connection callbacks have a receiver.
		setClient(client);
		connect();
	}

	/**
	 * Chooses the next SIPC version to try: 4.7 first (unless ForceSipc451), then 4.5.1. After
	 * 4.5.1 it clears _protocol and returns false, which ends the connect loop. A cleared
	 * _protocol makes the next connect start over from 4.7.
	 */
	private boolean setProtocol()
	{
		if (_protocol == null && ForceSipc451 == false) {
			_protocol = new Sipc47TransportProtocol();
			return true;
		} else if (_protocol == null && ForceSipc451 == true ||
				   _protocol.version() == Sipc.CONNECTION_VERSION_47) {
			_protocol = new Sipc451TransportProtocol();
			return true;
		}
		_protocol = null;
		return false;
	}

	/**
	 * Tries each version until one is accepted or none are left. A failed attempt moves on to the
	 * next version, except an unknown host, which stops at once because no version can reach it.
	 */
	private void connectSipcs(SipcURL url)
	{
		byte[] reply = null;

		while (_connected == false) {
			try {
				if (setProtocol() == true) {
					reply = connectSipc(url);
					processConnectReply(reply);
				} else {
					if (_logger.shouldTraceMount()) {
						_logger.traceMount(SSLMessageKey.NO_MORE_SIPC_VERSIONS_TO_TRY.format());
					}
					break;
				}
			} catch (Exception e) {
				if (_logger.shouldTraceMount()) {
					_logger.traceMount(e.getClass() + ": " + e.getMessage() + "\n");
				}
				if (e.getCause() instanceof UnknownHostException) {
					break;
				}
			}
		}
	}

	/**
	 * A null or rejected reply leaves the transport unconnected so the next version is tried. An
	 * accepted reply sizes every buffer to the server's maximum message size.
	 */
	private synchronized void processConnectReply(byte[] reply)
		throws TransportException
	{
		ConnectionData crep = _protocol.parseConnectReply(reply);

		if (crep == null) {
			_connected = false;
		} else if (crep._rejected) {
			_connected = false;
			if (_logger.shouldTraceMount() && crep._rejectedText != null) {
				_logger.traceMount(new String(crep._rejectedText));
			}
		} else {
			_maxUserMsgSize = crep._maxUserMsgSize;
			_maxMsgSize = crep._maxMsgSize;
			_maxPackMsgSize = crep._maxPackMsgSize;
			_ibuf = new byte[_maxMsgSize];
			_obuf = new ByteArrayOutputStream(_maxMsgSize); // Output byte buffer.
			_dout = new DataOutputStream(_obuf);
			_packedOut = new ByteArrayOutputStream(_maxMsgSize);
			_decompression = crep._decompression;
			_connected = true;
		}
	}

	/**
	 * Returns null when the reply has no valid length. A SecurityException is retried once with
	 * the privilege enabled; a second one propagates.
	 */
	private byte[] connectSipc(SipcURL url)
		throws TransportException
	{
		if (_logger.shouldTraceMount())
		{
			_logger.traceMount(SSLMessageKey.TRYING_TO_CONNECT.format(url.toString(), Sipc.sipcConnectionVersionString(_protocol.version())));
		}

		for (;;)
		{
			if (Sipc._mustEnablePrivilege)
			{
				Sipc.enablePriv();
			}
			try
			{
				byte[] req = _protocol.encodeMountReq(options.compressionType);
				if (_logger.shouldTraceSipcHex() && _logger.shouldTraceOut()) {
					_logger.traceHex(SSL.TRACE_OUT, req, req.length);
				}

				_session.connectImpl(url, req);

				byte[] rep = null;
				// The connect reply must fit in these 256 bytes, or the length check in readData
				// fails.
				byte[] tmpBuf = new byte[256];
				if (_logger.shouldTraceMount()) {
					_logger.traceMount(SSLMessageKey.TRYING_TO_READ_CONNECT_REPLY.format());
				}
				int repLen = readData(tmpBuf);
				if (repLen != -1) {
					rep = new byte[repLen];
					System.arraycopy(tmpBuf, 0, rep, 0, repLen);
				}
				return rep;
			}
			catch (SecurityException se)
			{
				// one more try with the privilege enabled
				if (Sipc._mustEnablePrivilege)
				{
					throw se;
				}
				Sipc._mustEnablePrivilege = true;
			}
		}
	}

	/**
	 * Offsets 0 and 1 are left for the length, and the opcode goes at offset 2. A plain IPC_DATA
	 * message is read straight into buf. Otherwise the payload after the 4-byte header is read
	 * into _readBuf at the same offset and inflated into buf[4..]. For example, sipcDataLen 100
	 * gives 96 compressed bytes. The inflater is not reset between messages; only cleanup resets
	 * it.
	 */
	private int readCompressedData(byte[] buf, int sipcDataLen)
		throws TransportException
	{
		// read one more byte (the opcode)
		_session.readData(buf, 2, 1);
		if (_protocol.opcode(buf) == Sipc.IPC_DATA) {
			// At least 3, because 3 bytes are already in buf.
			checkLength(sipcDataLen, 3, buf.length);
			_session.readData(buf, 3, sipcDataLen - 3);
			return sipcDataLen;
		}
		// The compressed payload is bounded by _readBuf, not by the output buffer.
		checkLength(sipcDataLen, 4, _readBuf.length);
		_session.readData(buf, 3, 1);

		int totalBytesRead = 4;

		_session.readData(_readBuf, totalBytesRead, sipcDataLen - totalBytesRead);
		_inflater.setInput(_readBuf, totalBytesRead, sipcDataLen - totalBytesRead);

		int nBytesDecompressed = 0;
		try {
			nBytesDecompressed = _inflater.inflate(buf, totalBytesRead, buf.length - totalBytesRead);
		} catch (DataFormatException dfe) {
			throw new TransportException(SSLMessageKey.DECOMPRESSION_FAILED.format(), dfe);
		}

		totalBytesRead += nBytesDecompressed;

		if (!_protocol.moreDataAvailable(buf)) {
			return totalBytesRead;
		}

		// read the next compressed chunk
		int chunkLen = _session.readShort();
		checkLength(chunkLen, 4, _readBuf.length);
		_session.readData(_readBuf, 2, chunkLen - 2);
		_inflater.setInput(_readBuf, 4, chunkLen - 4);
		try {
			nBytesDecompressed = _inflater.inflate(buf, totalBytesRead, buf.length - totalBytesRead);
		} catch (DataFormatException dfe) {
			throw new TransportException(SSLMessageKey.DECOMPRESSION_FAILED.format(), dfe);
		}
		totalBytesRead += nBytesDecompressed;

		return totalBytesRead;
	}

	/**
	 * Both bounds are inclusive. Too short and too long both report MESSAGE_TOO_BIG.
	 */
	private void checkLength(int len, int min, int max)
		throws TransportException
	{
		if (len < min || len > max) {
			throw new TransportException(SSLMessageKey.MESSAGE_TOO_BIG.format(
					Integer.toString(len), Integer.toString(max)));
		}
	}

	/**
	 * Reads the data using the session layer and fills buf.
	 *
	 * @param buf	The buffer which is to be filled with the data
	 *			read from the underlying session.
	 * @return The number of bytes read, or -1 if no valid length
	 *	was read.
	 */
	protected int readData(byte[] buf)
		throws TransportException
	{
		// The length counts the header, and readLength consumes that header without copying it
		// into buf. insertLength writes it back only so the hex trace shows the whole message. A
		// non-positive length skips the input and returns -1.
		int sipcDataLen = _protocol.readLength(_session);
		if (sipcDataLen <= 0) {
			_session.readSkip();
			return -1;
		}
		if (_decompression)
		{
			return readCompressedData(buf, sipcDataLen);
		}

		int headerLen = _protocol.msgLenSize();
		checkLength(sipcDataLen, headerLen, buf.length);
		_session.readData(buf, headerLen, sipcDataLen - headerLen);	// sipc data length includes its header

		if (_logger.shouldTraceSipcHex() && _logger.shouldTraceIn()) {
			_protocol.insertLength(buf, sipcDataLen);
			_logger.traceHex(SSL.TRACE_IN, buf, sipcDataLen);
		}

		return sipcDataLen;
	}

	/**
	 * Writes the data buffers to the output stream
	 *
	 * @param data		A buffer containing the data
	 *			to be transmitted
	 */
	protected void sendData(byte[] data)
		 throws TransportException
	{
		// _maxMsgSize starts at -1, so every send is rejected until a connect reply sets it.
		if (data.length > _maxMsgSize)
			throw new TransportException(SSLMessageKey.MESSAGE_TOO_BIG.format(
					Integer.toString(data.length), Integer.toString(_maxMsgSize)));

		if (_logger.shouldTraceSipcHex() && _logger.shouldTraceOut()) {
			_logger.traceHex(SSL.TRACE_OUT, data, data.length);
		}

		_session.sendData(data);
	}

	/**
	* Connect to the configured endpoint. A successful connection
	* will trigger the calling of the client's
	* <code>processTransportConnected</code> callback method. This
	* method returns immediately if the session is already
	* connected.
	*/
	public synchronized void connect()
	{
		// Returns without waiting. The outcome reaches the client through
		// processTransportConnected or processTransportDisconnected.
		if (_connected) {
			return ;
		}
		_timer.scheduleConnectionTimeoutTimer();
		_connector = new SipcConnectorThread(this);
	}

	/**
	 * On success the reader and writer threads exist before the client hears of the connection. On
	 * failure the client is told and the exception is also thrown.
	 */
	protected void connectImpl()
		throws TransportException
	{
		connectSipcs(_url);
		if (_connected) {
			createThreads();
			_connector = null;
			_timer.setConnected();
			_client.processTransportConnected();
		} else {
			_connector = null;
			_timer.cleanup();
			_client.processTransportDisconnected(
					SSLMessageKey.FAILED_TO_CONNECT.format());
			throw new TransportException(SSLMessageKey.FAILED_TO_CONNECT.format());
		}
	}

	/**
	 * Disconnect the current session.
	 */
	public synchronized void disconnect()
	{
		// Clearing _protocol makes a later connect try 4.7 first again.
		_protocol = null;
		cleanup();
	}

	private void createThreads()
	{
		_reader = new SipcReaderThread(this);
		_writer = new SipcWriterThread(this);
	}

	/**
	 * Only interrupts the threads and does not wait for them to end.
	 */
	private void stopThreads()
	{
		if (_reader != null) {
			_reader.interrupt();
		}
		_reader = null;

		if (_writer != null) {
			_writer.interrupt();
		}
		_writer = null;

		if (_connector != null) {
			_connector.interrupt();
		}
		_connector = null;
	}

	/**
     * Send a message to the connected server. This method queues the
     * message for transmission by a separate thread. These messages
     * are queued for later transmission, and may be combined or
     * packed prior to transmission. The message is described as an
     * array of bytes, the length of which must be less than or equal
     * to the user message size after connection.
     *
     * @param message the message to queue for transmission
     *
     * @see SipcTransport#msgSize()
     */
	public synchronized void	sendMessage(TransportData message)
		throws TransportException
	{
		// Data that is null skips this size check.
		if ((message.getData() != null) &&
					(message.getData().length > _maxUserMsgSize))
			throw new TransportException(
					SSLMessageKey.MESSAGE_TOO_BIG.format(
					Integer.toString(message.getData().length),
					Integer.toString(_maxUserMsgSize)));

		_outMsgQueue.add(message);
	}

	/**
	 * Set the client callback object for this transport.
	 *
	 * @param client the callback object for the transport
	 */
	public synchronized void	setClient(TransportClient client)
	{
		_client = client;
	}

	/**
	 * Unset the client callback object for this transport.
	 */
	public synchronized void unsetClient()
	{
		_client = null;
	}
	
	public boolean hasClient(TransportClient client) {
		return client == _client;
	}

	public boolean isConnected() {
		return _connected;
	}

	/**
	 * _connected is cleared first so the writer loop, which tests isConnected(), stops. The
	 * session is closed after the threads are told to stop, and the inflater is reset so a new
	 * connection starts a fresh stream.
	 */
	protected void cleanup()
	{
		// Disconnect
		_connected = false;
		if (_timer != null) {
			_timer.cleanup();
		}
		stopThreads();

		if (_session != null) {
			try { _session.disconnect(); }
			catch (Exception e) { }
		}

		// Reset member variables
		_outMsgQueue.removeAllElements();
		try {
			if (_dout != null)
			{
				_dout.close();
				_dout = null;
			}
			if (_obuf != null)
			{
				_obuf.reset();
				_obuf = null;
			}
			if (_packedOut != null) {
				_packedOut.reset();
				_packedOut = null;
			}
			if (_inflater != null) {
				_inflater.reset();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		_ibuf = null;
		// the session, URL, read buffer, inflater and logger stay for a later connect()
	}

	protected synchronized void	processDisconnected(String reason)
	{
		// Reports a disconnection only once, even if both the reader and the writer fail.
		if (!_connected) {
			return ;
		}
		_protocol = null;
		cleanup();
		_client.processTransportDisconnected(reason);
	}

	/**
	 * Reads chunks until moreDataAvailable says the message is complete, with parseMessage adding
	 * each chunk to msg. Returns null if the first read has no valid length. LATENCY_READ stamps
	 * the time before reading, and LATENCY_SIPC stamps it after parsing.
	 */
	protected TransportData readTransportData()
		throws TransportException
	{
		TransportData msg = null;
		long				start = 0;

		if (options.latencyMeasure == SSL.LATENCY_READ)
			start = System.currentTimeMillis();

		for(;;) {
			int len = readData(_ibuf);
			if (len == -1) {
				break;
			}
			// Any successfully read chunk counts as activity for the ping timer.
			_timer.resetPing();
			msg = _protocol.parseMessage(_ibuf, len, _client, msg);
			if (!_protocol.moreDataAvailable(_ibuf)) {
				break;
			}
		}

		if (msg != null && options.latencyMeasure == SSL.LATENCY_READ)
			msg.setCreationTime(start);
		else if (msg != null && options.latencyMeasure == SSL.LATENCY_SIPC)
			msg.setCreationTime(System.currentTimeMillis());

		return (msg);
	}

	protected void readDispatch()
		throws TransportException
	{
		TransportData msg = readTransportData();

		if (msg != null) {
			_client.processTransportData(msg);
		}
	}

	protected void processDisconnected(Exception e)
	{
		String	reason = e.getMessage();
		// Some exceptions carry no message, so the class name stands in as the reason.
		if (reason == null || reason.equals("")) {
			reason = e.getClass().getName();
		}
		processDisconnected(reason);
	}

	/**
	 * Polls the queue every millisecond while it is empty. The interrupt is swallowed, so the
	 * writer loop ends only through isConnected().
	 */
	protected void writeDispatch()
		throws TransportException
	{
		TransportData msg = null;

		if (_outMsgQueue.size() > 0) {
			msg = (TransportData)_outMsgQueue.firstElement();
		}
		if (msg != null) {
			packMessages();
		} else {
			try { Thread.sleep(1); } catch (InterruptedException ie) { }
		}
	}

	/**
	 * Packs queued messages in order while they fit in _maxMsgSize. For example, with a limit of
	 * 1000 and formatted sizes 400, 500 and 300, the first two (900) go out together and the third
	 * waits.
	 */
	private void packMessages()
		throws TransportException
	{
		_packedOut.reset();
		int msgCount = 0;
		TransportData msg = null;

		for (int i = 0; i < _outMsgQueue.size(); i++) {
			msg = (TransportData)_outMsgQueue.elementAt(i);
			byte[] data = formatSendData(msg);
			if (_packedOut.size() + data.length > _maxMsgSize) {
				break;
			}
			_packedOut.write(data, 0, data.length);
			msgCount++;
		}

		if (_logger.shouldTraceOut() && _logger.shouldTraceSipcHex())
		{
			_logger.traceData(SSLMessageKey.PACKED_MESSAGE_COUNT.format(Integer.toString(msgCount)));
		}

		sendData(_packedOut.toByteArray());

		// Messages leave the queue only after sendData returns, so a failed send keeps them
		// queued.
		for (int i = 0; i < msgCount; i++) {
			_outMsgQueue.remove(0);
		}
	}

	/**
	 * Formats the message to be sent to the server into a SIPC message.
	 * The message is formatted according to the version of SIPC which
	 * is being used.
	 *
	 * @param data		A buffer containing the outgoing data.
	 * @return The byte array representing the sipc message
	 */
	private byte[] formatSendData(TransportData data)
		throws TransportException
	{
		// _obuf is shared and reset for each message. The SIPC header, data and magic are written
		// in that order, and toByteArray returns a copy.
		byte[] bData = data.getData();
		_obuf.reset();
		_protocol.encodeSipcHeader(_dout, bData);
		try {
			_dout.write(bData, 0, bData.length);
			_protocol.encodeSipcMagic(_dout);
		} catch(IOException ioe) {
			throw new TransportException(SSLMessageKey.ERROR_SENDING_DATA.format(), ioe);
		}
		return (_obuf.toByteArray());
	}


	/**
	 * Get the maximum size of data message acceptable to this
	 * transport. This value is only valid after a connection has
	 * been established.
	 *
	 * @return the maximum message size
	 */
	public int msgSize() {
		return (_maxUserMsgSize);
	}

	// Various variables
	protected TransportProtocol	_protocol = null;
	private SipcSession		_session = null;
	private Inflater		_inflater = null;

	private boolean			_connected = false;
	private boolean			_decompression = false;
	protected int			_maxPackMsgSize = -1;
	protected int			_maxMsgSize = -1;	// Max sipc message size.
	protected int			_maxUserMsgSize = -1;	// Max user message size.

	// Message queue for data that needs to be sent.
	protected Vector		_outMsgQueue = new Vector();

	protected ByteArrayOutputStream	_obuf = null;		// Output byte buffer.
	protected DataOutputStream		_dout = null;		// Output buffer writer.
	protected ByteArrayOutputStream	_packedOut = null;	// Data output stream combined with SIPC header
	private byte[]			_readBuf = null;		// Used to read the incoming messages

	protected SipcTransportOptions options = null;

	private ConnectionTimer _timer;
	private SipcReaderThread _reader;
	private SipcWriterThread _writer;
	private SipcConnectorThread _connector;

	protected TransportClient _client = null;
	protected byte[] _ibuf = null;		// Input byte buffer
	private SipcURL _url = null;
	public SSLLogger		_logger = null;

	public static boolean UseNio = false;

	/**
	 * Static, so it affects every transport: when set, only 4.5.1 is tried.
	 */
	public static boolean ForceSipc451 = false;
}
