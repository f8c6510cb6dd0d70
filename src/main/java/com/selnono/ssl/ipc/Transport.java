/*
 * Operations SipcTransport offers: queue messages, swap callback clients, connect, disconnect, and
 * report the maximum user message size.
 */
package com.selnono.ssl.ipc;

import com.selnono.ssl.api.TransportClient;
import com.selnono.ssl.api.TransportData;

public interface Transport {
	void sendMessage(TransportData message) throws TransportException;

    void setClient(TransportClient client);
	void unsetClient();
	boolean hasClient(TransportClient client);
	boolean isConnected();

	void connect();
    void disconnect();

	int msgSize();
}
