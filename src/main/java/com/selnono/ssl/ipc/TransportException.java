/*
 * Checked exception for transport failures, optionally carrying the underlying cause.
 */
package com.selnono.ssl.ipc;

@SuppressWarnings("serial")
public class TransportException extends Exception {
	public TransportException(String s) {
		super(s);
	}

	public TransportException(String s, Throwable e) {
		super(s, e);
	}
}
