package com.selnono.ssl.ipc;

import com.selnono.ssl.api.SSLMessageKey;

import java.net.MalformedURLException;
import java.net.URL;

final class SipcURL
{
	public SipcURL(String url)
		throws TransportException
	{
		url = url.trim();
		int len = url.length();

		_url = url;

		// get protocol
		int n = url.indexOf(':', 0);
		// A missing colon or a leading colon means there is no protocol.
		if (n <= 0) {
			throw new TransportException(
					SSLMessageKey.NO_PROTOCOL_SPECIFIED.format());
		}
		_protocol = url.substring(0, n);

		n++;
		if (n + 1>= len) {
			throw new TransportException(SSLMessageKey.NO_DELIMITER.format());
		}

		if (url.charAt(n) == '/' && url.charAt(n + 1) == '/') {
			n += 2;
			if (n >= len) {
				throw new TransportException(SSLMessageKey.NO_HOST.format());
			}

			// skip host
			int hostEnd = url.indexOf('/', n);
			if (hostEnd < 0) hostEnd = len;
			if (hostEnd == n + 1) {
				throw new TransportException(SSLMessageKey.NO_HOST.format());
			}

			// get port
			int colon = url.indexOf(':', n);
			if (colon < hostEnd && colon >= 0) {
				try {
					// A non-numeric port is ignored, so the port stays -1.
					_port = Integer.parseInt(url.substring(colon + 1, hostEnd));
				} catch (Exception e) {
				}
			}

			// get host
			if (colon > n) {
				_host = url.substring(n, colon);
			} else {
				_host = url.substring(n, hostEnd);
			}

			// get file
			if (hostEnd < len) {
				// The stored file text excludes the slash that ends the host part.
				_file = url.substring(hostEnd + 1, len);
			}
		}
	}

	public String getProtocol() { return _protocol; }
	public String getHost() { return _host; }
	public int getPort() { return _port; }
	public String getFile() { return _file; }

	public String toString() { return _url; }
	public URL getURL()
		throws MalformedURLException
	{
		return (new URL(_url));
	}

	public boolean equals(Object obj)
	{
		// Matches another SipcURL with the same text, or any object equal to that text.
		return _url.equals(obj instanceof SipcURL ? ((SipcURL)obj)._url : obj);
	}

	private String _url;
	private String _protocol;
	private String _host;
	private int _port = -1;
	private String _file;
}
