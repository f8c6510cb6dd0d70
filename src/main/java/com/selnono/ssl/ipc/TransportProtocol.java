/*
 * Version-specific SIPC wire format that SipcTransport uses to build the mount request and parse
 * its reply. It frames outgoing messages with a header and trailing magic, and reads the length,
 * opcode and continuation flag of incoming buffers.
 */
package com.selnono.ssl.ipc;

import com.selnono.ssl.api.TransportClient;
import com.selnono.ssl.api.TransportData;

import java.io.DataOutputStream;

interface TransportProtocol {
	byte version();
	int msgLenSize();
	byte[] encodeMountReq(int compressionType)
		throws TransportException;
	void encodeSipcHeader(DataOutputStream dout, byte[] bData)
		throws TransportException;
	void encodeSipcMagic(DataOutputStream dout)
		throws TransportException;
	/**
	 * A result of zero or less makes SipcTransport skip the input and treat the read as empty.
	 */
	int readLength(SipcSession session)
		throws TransportException;
	void insertLength(byte[] buf, int length);
	TransportData parseMessage(byte[] buf, int length,
			TransportClient tclient, TransportData data)
		throws TransportException;
	ConnectionData parseConnectReply(byte[] buf)
		throws TransportException;
	byte opcode(byte[] buf);
	boolean moreDataAvailable(byte[] buf);
}
