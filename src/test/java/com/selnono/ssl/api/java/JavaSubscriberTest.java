/*
 * Runs the pure-Java subscriber against an SslServer started inside the test, covering each mount
 * version, images, inserts and updates, close and snapshot requests, large data, long item names,
 * dictionary download, failover, reconnect, mount refusal, tracing, the HTTP tunnel, SIPC fallback
 * and compression. serve starts a server with service FEED, two items, a refused user and any
 * extra arguments. Subscribers are mounted through mount or connect, which lists them so that stop
 * cleans each one up, removes the custom log handler and stops the server after every test. One
 * Recorder per subscriber collects the callbacks the test waits on.
 */
package com.selnono.ssl.api.java;

import static org.junit.jupiter.api.Assertions.*;

import com.selnono.ssl.Recorder;
import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SSLLogger;
import com.selnono.ssl.api.SSLMsg;
import com.selnono.ssl.api.SapiException;
import com.selnono.ssl.api.SapiSubscriber;
import com.selnono.ssl.api.SinkMountOptions;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import sslserver.SslServer;

/** The pure-Java subscriber against the stand-in server. */
class JavaSubscriberTest {

  SslServer server;
  /**
   * mount adds every subscriber here so that stop can call cleanup on it.
   */
  final List<SapiSubscriber> subscribers = new ArrayList<>();

  void serve(String... args) throws Exception {
    // Port 0 is passed to the server, and options reads the port actually in use back through
    // server.port().
    List<String> all = new ArrayList<>(Arrays.asList("-port", "0", "-service", "FEED",
        "-item", "FEED:IBM.N=ibm", "-item", "FEED:MSFT.O=msft", "-refuse", "intruder"));
    all.addAll(Arrays.asList(args));
    server = new SslServer(all.toArray(new String[0]));
    server.start();
  }

  @AfterEach
  void stop() throws Exception {
    for (SapiSubscriber s : subscribers) s.cleanup();
    // The handler is cleared so lines logged after one test do not land in the list another test
    // set up.
    SSLLogger.setCustomLogHandler(null);
    if (server != null) server.stop();
  }

  SinkMountOptions options(SapiSubscriber s, String hosts, int version) throws SapiException {
    SinkMountOptions opts = s.getSinkMountOptions();
    opts.setString(SSL.SNK_MO_HOST_LIST, hosts);
    opts.setInt(SSL.SNK_MO_PORT_NUMBER, server.port());
    opts.setInt(SSL.SNK_MO_MOUNT_VERSION, version);
    // Minimum and maximum remount delay are both 1, so a lost connection is retried after the same
    // short delay each time.
    opts.setInt(SSL.SNK_MO_MIN_REMOUNT_DELAY, 1);
    opts.setInt(SSL.SNK_MO_MAX_REMOUNT_DELAY, 1);
    return opts;
  }

  SapiSubscriber mount(Recorder r, SinkMountOptions opts, SapiSubscriber s) throws Exception {
    s.setSapiSubscriberClient(r);
    s.sinkMount(opts);
    subscribers.add(s);
    return s;
  }

  SapiSubscriber connect(Recorder r, int version) throws Exception {
    SapiSubscriber s = SSL.createSapiSubscriber(false);
    return connect(r, options(s, "localhost", version), s);
  }

  /** Mounts, waits until connected and the service FEED is up. */
  SapiSubscriber connect(Recorder r, SinkMountOptions opts, SapiSubscriber s) throws Exception {
    // connect waits first for the connected state, then for FEED's service info with state up, so
    // requests posted afterwards reach a service that is running.
    mount(r, opts, s);
    assertEquals("connected", r.state());
    SSLMsg service = r.next(SSL.ET_SERVICE_INFO);
    assertEquals("FEED", service.serviceName);
    assertEquals(SSL.SS_SERVER_UP, service.statusState);
    return s;
  }

  static void post(SapiSubscriber s, byte eventType, String item, int requestType, int requestId, byte[] data)
      throws SapiException {
    SSLMsg msg = s.getSSLMsg();
    msg.eventType = eventType;
    msg.serviceName = "FEED";
    msg.itemName = item;
    msg.requestType = requestType;
    msg.requestId = requestId;
    // Without data the message carries none; setData sets both data and dataLength.
    if (data != null) msg.setData(data);
    s.postMsg(msg);
  }

  static void request(SapiSubscriber s, String item, int requestType, int requestId) throws SapiException {
    post(s, SSL.ET_IMAGE_REQ, item, requestType, requestId, null);
  }

  static String text(SSLMsg msg) {
    // Only the first dataLength bytes are decoded, since the array may be longer.
    return new String(msg.data, 0, msg.dataLength);
  }

  @ParameterizedTest
  @ValueSource(ints = {1, 2, 3, 4})
  void mountsWithEachVersionAndGetsAnImage(int version) throws Exception {
    serve();
    Recorder r = new Recorder();
    SapiSubscriber s = connect(r, version);
    // Each mount version 1 to 4 must connect and answer a request with the item's value, echoing
    // request id 7.
    assertTrue(s.isConnected());
    request(s, "IBM.N", SSL.REQ_NORMAL, 7);
    SSLMsg image = r.next(SSL.ET_ITEM_IMAGE);
    assertEquals("IBM.N", image.itemName);
    assertEquals("FEED", image.serviceName);
    assertEquals(7, image.requestId);
    assertEquals("ibm", text(image));
  }

  @ParameterizedTest
  @ValueSource(ints = {1, 3})
  void insertIsAckedStoredAndSentAsUpdate(int version) throws Exception {
    serve();
    Recorder watcher = new Recorder(), inserter = new Recorder();
    SapiSubscriber w = connect(watcher, version);
    SapiSubscriber i = connect(inserter, version);
    request(w, "IBM.N", SSL.REQ_NORMAL, 1);
    watcher.next(SSL.ET_ITEM_IMAGE);

    // The insert with request id 5 gives the inserter an ack counting 9 bytes, gives the watcher
    // of IBM.N the new value as an update, and stores it on the server.
    post(i, SSL.ET_INSERT, "IBM.N", 0, 5, "new value".getBytes());
    SSLMsg ack = inserter.next(SSL.ET_INSERT_ACK);
    assertEquals(5, ack.requestId);
    assertEquals("Insert of 9 bytes accepted", ack.text);
    SSLMsg update = watcher.next(SSL.ET_ITEM_UPDATE);
    assertEquals("IBM.N", update.itemName);
    assertEquals("FEED", update.serviceName);
    assertEquals("new value", text(update));
    assertEquals("new value", new String(server.record("FEED", "IBM.N")));

    // a reused buffer: only its first dataLength bytes are sent
    SSLMsg reused = i.getSSLMsg();
    reused.eventType = SSL.ET_INSERT;
    reused.serviceName = "FEED";
    reused.itemName = "IBM.N";
    reused.requestId = 6;
    // The array holds 27 bytes but dataLength is 11, so only the text newer value is sent and the
    // ack counts 11 bytes.
    reused.data = "newer value and stale bytes".getBytes();
    reused.dataLength = 11;
    i.postMsg(reused);
    assertEquals("Insert of 11 bytes accepted", inserter.next(SSL.ET_INSERT_ACK).text);
    assertEquals("newer value", text(watcher.next(SSL.ET_ITEM_UPDATE)));
  }

  @Test
  void closeAndSnapshotGetNoUpdatesAndUnknownItemsAreClosed() throws Exception {
    // AAPL.O is added as a third item beside IBM.N and MSFT.O.
    serve("-item", "FEED:AAPL.O=aapl");
    Recorder watcher = new Recorder(), inserter = new Recorder();
    SapiSubscriber w = connect(watcher, 1);
    SapiSubscriber i = connect(inserter, 1);
    request(w, "IBM.N", SSL.REQ_NORMAL, 1);
    watcher.next(SSL.ET_ITEM_IMAGE);
    request(w, "MSFT.O", SSL.REQ_SNAPSHOT, 2);
    watcher.next(SSL.ET_ITEM_IMAGE);
    request(w, "AAPL.O", SSL.REQ_NORMAL, 3);
    watcher.next(SSL.ET_ITEM_IMAGE);
    // After this close, with MSFT.O only a snapshot, AAPL.O is the one item still streaming to the
    // watcher.
    post(w, SSL.ET_CLOSE_REQ, "IBM.N", 0, 0, null);

    // An unknown item gets a closed status carrying its request id and a text naming it.
    request(w, "NONE.X", SSL.REQ_NORMAL, 4);
    SSLMsg closed = watcher.next(SSL.ET_ITEM_STATUS_CLOSED);
    assertEquals("NONE.X", closed.itemName);
    assertEquals(4, closed.requestId);
    assertEquals("Item NONE.X is unknown", closed.text);

    // Inserts go in the order IBM.N, MSFT.O, AAPL.O, each ack awaited, so an update for either of
    // the first two would arrive before the AAPL.O one checked below.
    for (String item : new String[] {"IBM.N", "MSFT.O", "AAPL.O"}) {
      post(i, SSL.ET_INSERT, item, 0, 1, "x".getBytes());
      inserter.next(SSL.ET_INSERT_ACK);
    }
    // only the one still streaming is updated
    assertEquals("AAPL.O", watcher.next(SSL.ET_ITEM_UPDATE).itemName);
  }

  @ParameterizedTest
  @ValueSource(ints = {1, 3})
  void insertLargerThanTheMessageSizeArrivesWhole(int version) throws Exception {
    // With the message size at 300, the 1000-byte insert and its image must each still arrive as
    // one 1000-byte message.
    serve("-msgsize", "300");
    Recorder r = new Recorder();
    SapiSubscriber s = connect(r, version);
    byte[] big = new byte[1000];
    // Bytes cycle a to z, so a piece out of place shows in the array comparison.
    for (int n = 0; n < big.length; n++) big[n] = (byte) ('a' + n % 26);

    post(s, SSL.ET_INSERT, "BIG.X", 0, 9, big);
    assertEquals(9, r.next(SSL.ET_INSERT_ACK).requestId);
    assertArrayEquals(big, server.record("FEED", "BIG.X"));

    request(s, "BIG.X", SSL.REQ_SNAPSHOT, 3);
    SSLMsg image = r.next(SSL.ET_ITEM_IMAGE);
    assertEquals(1000, image.dataLength);
    assertArrayEquals(big, Arrays.copyOf(image.data, image.dataLength));

    // data that exactly fills the first message goes in that one message
    byte[] fit = Arrays.copyOf(big, version == 1 ? 265 : 281);
    post(s, SSL.ET_INSERT, "FIT.X", 0, 10, fit);
    assertEquals(10, r.next(SSL.ET_INSERT_ACK).requestId);
    assertArrayEquals(fit, server.record("FEED", "FIT.X"));
  }

  @Test
  void itemNamesOf128To255CharactersOnPt1be() throws Exception {
    // A 200-character name falls in the 128 to 255 range named by the test, sent over mount
    // version 3.
    String item = "L".repeat(200);
    serve("-item", "FEED:" + item + "=long");
    Recorder r = new Recorder();
    SapiSubscriber s = connect(r, 3);
    // A priority message for the long name is posted before the image request.
    post(s, SSL.ET_PRIORITY, item, 0, 0, null);
    request(s, item, SSL.REQ_NORMAL, 5);
    SSLMsg image = r.next(SSL.ET_ITEM_IMAGE);
    assertEquals(item, image.itemName);
    assertEquals("long", text(image));
  }

  @Test
  void dictionaryDownloadOnPt1beOnly(@TempDir Path dict) throws Exception {
    // The 700-byte appendix_a file is larger than the 300-byte message size, yet the ack below
    // must carry all of it.
    byte[] appendix = new byte[700];
    Arrays.fill(appendix, (byte) 'A');
    Files.write(dict.resolve("appendix_a"), appendix);
    serve("-dict", dict.toString(), "-msgsize", "300");
    Recorder r = new Recorder();
    SapiSubscriber s = connect(r, 3);
    assertTrue(s.isDictionaryDownloadSupported());

    post(s, SSL.ET_CONFIG_DATA_REQ, null, SSL.CONFIG_APPENDIXA_REQ, 0, null);
    SSLMsg ack = r.next(SSL.ET_CONFIG_DATA_ACK);
    // The ack carries request type 1 and the whole file.
    assertEquals(1, ack.requestType);
    assertArrayEquals(appendix, Arrays.copyOf(ack.data, ack.dataLength));

    // No enumtype.def was written, so the enum request gets a NAK naming that file.
    post(s, SSL.ET_CONFIG_DATA_REQ, null, SSL.CONFIG_ENUM_REQ, 0, null);
    SSLMsg nak = r.next(SSL.ET_CONFIG_DATA_NAK);
    assertEquals("Dictionary file enumtype.def is not available", nak.text);

    Recorder old = new Recorder();
    SapiSubscriber pt1 = connect(old, 1);
    // A version 1 connection reports no dictionary support, and posting the request throws at once
    // with a message naming PV_SSL_4.
    assertFalse(pt1.isDictionaryDownloadSupported());
    SapiException e = assertThrows(SapiException.class,
        () -> post(pt1, SSL.ET_CONFIG_DATA_REQ, null, SSL.CONFIG_APPENDIXA_REQ, 0, null));
    assertEquals("Dictionary download is not supported by protocol version PV_SSL_4.", e.getMessage());
  }

  @Test
  void failsOverToTheNextHost() throws Exception {
    serve();
    Recorder r = new Recorder();
    SapiSubscriber s = SSL.createSapiSubscriber(false);
    // the stand-in listens on 127.0.0.1 only, so 127.0.0.2 refuses the connection
    mount(r, options(s, "127.0.0.2 127.0.0.1", 3), s);
    // The first host refuses, so the subscriber moves on and ends up connected to 127.0.0.1.
    assertEquals("connected", r.state());
    assertEquals("127.0.0.1", s.getHostName());
  }

  @Test
  void reconnectsWhenTheServerComesBack() throws Exception {
    serve();
    // The port is kept so the second server listens where the subscriber will try to reconnect.
    int port = server.port();
    Recorder r = new Recorder();
    SapiSubscriber s = connect(r, 3);
    // Stopping the server reaches processDisconnected with a reason beginning Not connected.
    server.stop();
    assertTrue(r.state().startsWith("disconnected: Not connected: "));
    assertFalse(s.isConnected());

    // A new server on the same port; the subscriber remounts without being told and answers
    // requests again.
    serve("-port", Integer.toString(port));
    assertEquals("connected", r.state());
    request(s, "IBM.N", SSL.REQ_NORMAL, 1);
    assertEquals("ibm", text(r.next(SSL.ET_ITEM_IMAGE)));
  }

  @ParameterizedTest
  @ValueSource(ints = {1, 2, 3})
  void mountNakReachesProcessDisconnected(int version) throws Exception {
    serve();
    Recorder r = new Recorder();
    SapiSubscriber s = SSL.createSapiSubscriber(false);
    SinkMountOptions opts = options(s, "localhost", version);
    // This user name matches the -refuse argument given to every server, so the refusal text
    // arrives through processDisconnected and no connected state comes.
    opts.setUserName("intruder");
    mount(r, opts, s);
    assertEquals("disconnected: User intruder is not permitted on this server", r.state());
    assertFalse(s.isConnected());
  }

  static List<String> traceLines() {
    // A thread-safe list, since the handler may add records while the test reads them.
    List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<>();
    SSLLogger.setCustomLogHandler(new Handler() {
      public void publish(LogRecord record) { lines.add(record.getMessage()); }
      public void flush() { }
      public void close() { }
    });
    return lines;
  }

  SapiSubscriber traced(Recorder r) throws Exception {
    SapiSubscriber s = SSL.createSapiSubscriber(false);
    SinkMountOptions opts = options(s, "localhost", 3);
    opts.setBoolean(SSL.SNK_MO_TRACE, true);
    // Traces incoming and outgoing messages, dumping all data in hex.
    opts.setInt(SSL.SNK_MO_IPC_TRACE_FLAGS, SSL.TRACE_IN | SSL.TRACE_OUT | SSL.TRACE_ALL_HEX);
    mount(r, opts, s);
    assertEquals("connected", r.state());
    return s;
  }

  @Test
  void traceGoesToTheCustomHandler() throws Exception {
    List<String> lines = traceLines();
    serve();
    Recorder r = new Recorder();
    SapiSubscriber s = traced(r);
    String trace = String.join("", lines);
    assertTrue(trace.contains("JavaSapiSubscriber sinkMount called."), trace);
    assertTrue(trace.contains("Received the PT1BE mount ack."), trace);
    // The trace holds the 12-byte outgoing frame in hex.
    assertTrue(trace.contains("SEND: 12\n0000: 00 00 00 12 00 00 00 04 00 0C 00 00"), trace);

    // a second connection logs each line once, and its cleanup leaves the first one's trace going
    SapiSubscriber other = traced(new Recorder());
    // Two mounts share one handler, and the mount line appears exactly twice, once per subscriber.
    assertEquals(2, lines.stream().filter(l -> l.contains("JavaSapiSubscriber sinkMount called.")).count());
    other.cleanup();
    // Removed from the list so stop does not clean it up a second time.
    subscribers.remove(other);
    request(other, "IBM.N", SSL.REQ_NORMAL, 1);   // a post after cleanup releases its resources
    lines.clear();
    // With the lines cleared after the other subscriber's cleanup, the first subscriber's request
    // must still show in the trace.
    request(s, "IBM.N", SSL.REQ_NORMAL, 2);
    r.next(SSL.ET_ITEM_IMAGE);
    assertTrue(String.join("", lines).contains("itemName: IBM.N"), String.join("", lines));
  }

  @Test
  void mountsThroughTheHttpTunnel() throws Exception {
    // -http 0 starts an HTTP listener as well, whose port is read back through httpPort.
    serve("-http", "0");
    Recorder r = new Recorder();
    SapiSubscriber s = SSL.createSapiSubscriber(false);
    SinkMountOptions opts = options(s, "localhost", 3);
    opts.setString(SSL.SNK_MO_URL, "http");
    // URL http together with the HTTP port sends the mount through the tunnel instead of plain
    // TCP.
    opts.setInt(SSL.SNK_MO_PORT_NUMBER, server.httpPort());
    // closing the tunnel's reply stream waits for the reader, which the server's next ping frees
    opts.setInt(SSL.SNK_MO_PING_INTERVAL, 1);
    connect(r, opts, s);
    request(s, "IBM.N", SSL.REQ_NORMAL, 2);
    assertEquals("ibm", text(r.next(SSL.ET_ITEM_IMAGE)));
  }

  @Test
  void fallsBackToSipc451WhenTheServerRefuses47() throws Exception {
    List<String> lines = traceLines();
    // The server accepts only SIPC 4.51, so the subscriber must try 4.7, be refused, and try 4.51.
    serve("-sipc451only");
    Recorder r = new Recorder();
    SapiSubscriber s = SSL.createSapiSubscriber(false);
    SinkMountOptions opts = options(s, "localhost", 1);
    opts.setBoolean(SSL.SNK_MO_TRACE, true);
    mount(r, opts, s);
    assertEquals("connected", r.state());
    request(s, "IBM.N", SSL.REQ_NORMAL, 2);
    assertEquals("ibm", text(r.next(SSL.ET_ITEM_IMAGE)));

    String trace = String.join("", lines);
    int try47 = trace.indexOf("with SIPC CONNECTION_VERSION_47.");
    int refusal = trace.indexOf("SIPC 4.7 is not supported by this server");
    int try451 = trace.indexOf("with SIPC CONNECTION_VERSION_451.");
    // try47 >= 0 combined with the chained comparisons also proves the refusal and the 4.51
    // attempt were both found, in that order.
    assertTrue(try47 >= 0 && try47 < refusal && refusal < try451, trace);
  }

  @Test
  void takesCompressedAndPlainFrames() throws Exception {
    byte[] big = new byte[6000];
    // A fixed seed gives the same data on every run.
    new java.util.Random(1).nextBytes(big);
    serve("-msgsize", "8000");
    Recorder r = new Recorder();
    SapiSubscriber s = SSL.createSapiSubscriber(false);
    SinkMountOptions opts = options(s, "localhost", 3);
    // Compression type 1 is asked for; the image must still decode and the server must have sent
    // at least one compressed frame.
    opts.setInt(SSL.SNK_MO_COMPRESSION_TYPE, 1);
    connect(r, opts, s);
    request(s, "IBM.N", SSL.REQ_NORMAL, 2);
    assertEquals("ibm", text(r.next(SSL.ET_ITEM_IMAGE)));
    assertTrue(server.compressedFrames() > 0);

    // random data does not compress to 4000 bytes, so its update goes plain
    post(s, SSL.ET_INSERT, "IBM.N", 0, 3, big);
    // This subscriber watches IBM.N and inserts into it, and its own update is expected before the
    // ack.
    SSLMsg update = r.next(SSL.ET_ITEM_UPDATE);
    assertArrayEquals(big, Arrays.copyOf(update.data, update.dataLength));
    assertEquals(3, r.next(SSL.ET_INSERT_ACK).requestId);
  }
}
