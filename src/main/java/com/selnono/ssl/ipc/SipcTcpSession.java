/*
 * Opens a TCP connection for the stream session and exchanges raw bytes over it. connectImpl
 * creates the socket and wraps it in data streams buffered to receiveSize() bytes, then
 * immediately writes the mount request. sendData writes and flushes whole buffers. disconnect
 * aborts the socket before closing the streams.
 */
package com.selnono.ssl.ipc;

import com.selnono.ssl.api.SSLMessageKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

final class SipcTcpSession extends SipcStreamSession
{
	protected SipcTcpSession()
	{
		super();
	}

	public int	receiveSize()
	{
		return 128;
	}

	public void		connectImpl(SipcURL url, byte[] req)
		throws TransportException
	{
		try {
			_sock = new Socket(url.getHost(), url.getPort());
			int sz = receiveSize();
			_in = new DataInputStream(new BufferedInputStream(
					_sock.getInputStream(), sz));
			_out = new DataOutputStream(new BufferedOutputStream(
				_sock.getOutputStream(), sz));
		}
		catch (IOException ioe)
		{
			throw new TransportException(
					SSLMessageKey.TCP_CONNECT_FAILED.format(url.getHost(), Integer.toString(url.getPort())), ioe);
		}

		// Sending happens outside the try, so a write failure reports its own error-sending
		// message rather than the connect-failed one.
		sendData(req);
	}

	public void		disconnect()
		throws TransportException
	{
		try {
			if (_sock != null)
			{
				// Linger enabled with a zero timeout makes close drop unsent data and reset the
				// connection instead of shutting down gracefully.
				_sock.setSoLinger(true, 0);
				_sock.close();
				_sock = null;
			}
			if (_in != null)
			{
				_in.close();
				_in = null;
			}
			if (_out != null)
			{
				_out.close();
				_out = null;
			}
		}
		catch (IOException ioe)
		{
			throw new TransportException(SSLMessageKey.TCP_DISCONNECT_FAILED.format(), ioe);
		}
	}

	public void	sendData(byte[] data)
		throws TransportException
	{
		try {
			_out.write(data, 0, data.length);
			// The flush is required because output is buffered; a small request could otherwise
			// stay in the 128-byte buffer.
			_out.flush();
		}
		catch (IOException ioe)
		{
			throw new TransportException(SSLMessageKey.ERROR_SENDING_DATA.format(), ioe);
		}
	}

	protected Socket		_sock;
	protected DataOutputStream	_out;
}
