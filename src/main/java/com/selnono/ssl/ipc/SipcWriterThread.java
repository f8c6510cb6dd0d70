/*
 * Self-starting thread, named after its class and the transport id, that calls writeDispatch while
 * connected; any exception ends it via processDisconnected.
 */
package com.selnono.ssl.ipc;

class SipcWriterThread extends Thread {
	SipcWriterThread(SipcTransport transport) {
		String name = getClass().getName();
		setName(name.substring(name.lastIndexOf('.') + 1) + " " + transport.options.id);
		_transport = transport;
		start();
	}

	@Override
    public void run() {
		try {
			while (_transport.isConnected()) {
				_transport.writeDispatch();
			}
		} catch (Exception e) {
			_transport.processDisconnected(e);
		}
	}

	protected SipcTransport _transport;
}
