/*
 * Drives SipcTransport directly against an in-process SslServer. connect() starts the server, then
 * builds a TransportClient that puts copies of received data and connection events on one queue,
 * and waits for "connected". The tests send raw mount frames and read the replies from that same
 * queue. stop() disconnects the transport and stops the server after each test.
 */
package com.selnono.ssl.ipc;

import static org.junit.jupiter.api.Assertions.*;

import com.selnono.ssl.api.SSLLogger;
import com.selnono.ssl.api.TransportClient;
import com.selnono.ssl.api.TransportData;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import sslserver.SslServer;

/** SipcTransport used on its own, with a TransportClient of the test's. */
class SipcTransportTest {

  final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
  SslServer server;
  SipcTransport transport;

  @AfterEach
  void stop() throws Exception {
    transport.disconnect();
    server.stop();
  }

  void connect(int pingInterval) throws Exception {
    // Port 0 lets the server bind a free port. The message size of 2000 is what
    // transport.msgSize() must report.
    server = new SslServer("-port", "0", "-service", "FEED", "-msgsize", "2000");
    server.start();
    TransportClient client = new TransportClient() {
      public TransportData transportData() { return new TransportData(TransportData.DATA); }
      public void processTransportData(TransportData data) {
        // Only the slice from offset to offset plus length is copied, so the queued bytes hold
        // just this message.
        events.add(java.util.Arrays.copyOfRange(data.getData(), data.offset(), data.offset() + data.length()));
      }
      public void processTransportConnected() { events.add("connected"); }
      public void processTransportDisconnected(String text) { events.add("disconnected: " + text); }
    };
    SipcTransportOptions opts = new SipcTransportOptions();
    opts.url = "tcp://localhost:" + server.port();
    opts.connectionTimeout = 10;
    opts.pingInterval = pingInterval;
    opts.logger = new SSLLogger(1, null, false, false, false, false, false, false, false);
    transport = new SipcTransport(opts, client);
    // Connection is reported through the client callback, so this waits up to 10 seconds for it.
    assertEquals("connected", events.poll(10, TimeUnit.SECONDS));
    assertTrue(transport.isConnected());
  }

  void mountIsAcked() throws Exception {
    // a PT1 mount request of version 4 with no fields: header length 12, type 13
    byte[] mount = {0, 12, 12, 0, 0, 1, 4, 13, 0, 0, 0, 0};
    transport.sendMessage(new TransportData(TransportData.DATA, mount));
    byte[] reply = (byte[]) events.poll(10, TimeUnit.SECONDS);
    assertEquals(4, reply[6]);
    assertEquals(15, reply[7]);            // mount ack
  }

  @Test
  void sendsAndReceivesMessagesAndConnectsAgainAfterDisconnect() throws Exception {
    connect(10);
    assertEquals(2000, transport.msgSize());
    mountIsAcked();

    transport.disconnect();
    assertFalse(transport.isConnected());
    // The same transport object connects again after disconnect and reports "connected" once more.
    transport.connect();
    assertEquals("connected", events.poll(10, TimeUnit.SECONDS));
    mountIsAcked();
  }

  @Test
  void pingWatchdogDropsASilentConnection() throws Exception {
    connect(1);                           // the stand-in pings only after a mount
    assertEquals("disconnected: No ping came from the server in time.", events.poll(10, TimeUnit.SECONDS));
    assertFalse(transport.isConnected());
  }
}
