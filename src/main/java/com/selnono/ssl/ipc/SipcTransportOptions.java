package com.selnono.ssl.ipc;

import com.selnono.ssl.api.SSLLogger;

/**
 * The SipcTransportOptions class provides a mechanism for the user to
 * describe various aspects of the transport. The ID provided here
 * allows the user to differentiate multiple transports. The URL
 * specifies the destination for the connection, and has the form
 * {transport}://{host}:{port}[/extra], where the transport is one of
 * tcp, http or https.
 * <br>
 * <strong>Example tcp URL:</strong>
 * <code>tcp://sarm1.example:6002</code>
 * <br>
 * The example URL describes a TCP connection to port 6002 on a
 * machine named <code>sarm1.example</code>.
 */
public class SipcTransportOptions {
	/**
	 * SipcTransport reads these fields directly. id appears in the writer thread name.
	 * latencyMeasure takes SSL.LATENCY_READ or SSL.LATENCY_SIPC; other values add no timestamp.
	 */
	public SipcTransportOptions() {
	}

	/**
	 * Must not be null, because the transport calls it without checking.
	 */
	public SSLLogger logger;

	/**
	 * An ID provided by the user to identify this transport.
	 */
	public int id;

	/**
	 * The URL for the connection. See the main documentation for a
	 * detail of the form.
	 */
	public String url;	// see comments for form

	/**
	 * The time to wait for a connection to succeed.
	 */
	public int	connectionTimeout;

	/**
	 * The time to wait between status messages.
	 */
	public int	pingInterval;

	/**
	 * The type of compression requested for data.
	 */
	public int	compressionType;

	/**
	 * This specifies if and when a timestamp should be added to a
	 * message received from the transport. This can be useful for
	 * gathering latency information.
	 */
	public byte latencyMeasure;
}
