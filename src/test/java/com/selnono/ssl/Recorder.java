package com.selnono.ssl;

import static org.junit.jupiter.api.Assertions.*;

import com.selnono.ssl.api.SSLMsg;
import com.selnono.ssl.api.SapiClient;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A SapiClient that keeps what it is called with, for the tests to wait on. */
public class Recorder implements SapiClient {
  /**
   * Unbounded, so callbacks from the subscriber's threads never block on a full queue.
   */
  public final BlockingQueue<SSLMsg> msgs = new LinkedBlockingQueue<>();
  public final BlockingQueue<String> states = new LinkedBlockingQueue<>();

  public void processDataReceived(SSLMsg msg) { msgs.add(msg); }
  public void processDisconnected(String reason) { states.add("disconnected: " + reason); }
  public void processConnected() { states.add("connected"); }
  public SSLMsg getSSLMsg() { return new SSLMsg(); }

  /** The next message, failing after ten seconds. */
  public SSLMsg next() throws InterruptedException {
    // poll gives null on timeout, which assertNotNull turns into a failure.
    SSLMsg msg = msgs.poll(10, TimeUnit.SECONDS);
    assertNotNull(msg, "no message arrived");
    return msg;
  }

  /** The next message of the event type, skipping service info messages. */
  public SSLMsg next(byte eventType) throws InterruptedException {
    SSLMsg msg = next();
    // Messages of event type 45 are skipped unless 45 itself is asked for. Any other type arriving
    // first fails, so callers also prove the order of replies.
    while (msg.eventType == 45 && eventType != 45)
      msg = next();
    // The failure shows the whole received message.
    assertEquals(eventType, msg.eventType, msg.toString(1, true, false));
    return msg;
  }

  /** The next connection state: "connected" or "disconnected: " and the reason. */
  public String state() throws InterruptedException {
    String state = states.poll(15, TimeUnit.SECONDS);
    assertNotNull(state, "no connection state arrived");
    return state;
  }
}
