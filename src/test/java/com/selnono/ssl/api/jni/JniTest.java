/*
 * Runs the JNI subscriber and publish server together in one JVM. listen() opens a server on an
 * IPC name, and mount() mounts a subscriber routed to that name. Each session request the server
 * raises is queued in sessions, where session() takes it. connect() chains these steps and accepts
 * the session, so a test can post SSLMsg objects from either side and read them back from a
 * Recorder. The server and subscriber fields hold the live objects so cleanup() can release them
 * after each test. A test that cleans one up itself sets the field to null.
 */
package com.selnono.ssl.api.jni;

import static org.junit.jupiter.api.Assertions.*;

import com.selnono.ssl.Recorder;
import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SSLMsg;
import com.selnono.ssl.api.SapiException;
import com.selnono.ssl.api.SapiPublishServer;
import com.selnono.ssl.api.SapiPublisher;
import com.selnono.ssl.api.SapiSubscriber;
import com.selnono.ssl.api.SinkMountOptions;
import com.selnono.ssl.api.SourceMountOptions;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The native subscriber and publish server, in one JVM over the stand-in library stubs/sslj. */
class JniTest {

  /**
   * Filled by the server's session-request callback (sessions::add in listen()). session() waits
   * on it with a timeout, so a request that never arrives fails the test instead of hanging it.
   */
  final BlockingQueue<SapiPublisher> sessions = new LinkedBlockingQueue<>();
  SapiPublishServer server;
  SapiSubscriber subscriber;

  @AfterEach
  void cleanup() {
    // Both checks are needed because a test may create only one side, or may clean a side up
    // itself and null the field.
    if (subscriber != null) subscriber.cleanup();
    if (server != null) server.cleanup();
  }

  void listen() throws SapiException {
    server = SSL.createSapiPublishServer(true);
    // Every session request the server receives puts its SapiPublisher on the sessions queue.
    server.initialize(sessions::add);
    SourceMountOptions opts = server.getSourceMountOptions();
    // This name must match SNK_MO_IPC_ROUTE_NAME in mount(), and it is what
    // subscriber.getHostName() reports once connected.
    opts.setIpcServerName("pubsrv");
    server.sourceMount(opts);
    assertTrue(server.isListening());
  }

  SinkMountOptions mount(Recorder r, int version) throws SapiException {
    subscriber = SSL.createSapiSubscriber(true);
    subscriber.setSapiSubscriberClient(r);
    SinkMountOptions opts = subscriber.getSinkMountOptions();
    opts.setString(SSL.SNK_MO_HOST_LIST, "localhost");
    opts.setString(SSL.SNK_MO_IPC_ROUTE_NAME, "pubsrv");
    // The tests mount with version 1, except the dictionary test. There, version 1 gives no
    // dictionary download support and version 3 does.
    opts.setInt(SSL.SNK_MO_MOUNT_VERSION, version);
    // The publisher side reads this back through getRemoteUser().
    opts.setUserName("alice");
    subscriber.sinkMount(opts);
    // Returned so a test can compare the mount flags with the publisher's getSessionOptions().
    return opts;
  }

  SapiPublisher session() throws InterruptedException {
    // Waits at most 10 seconds; null means no session request arrived in that time.
    SapiPublisher session = sessions.poll(10, TimeUnit.SECONDS);
    assertNotNull(session, "no session request arrived");
    return session;
  }

  /** Server and subscriber with the session accepted; the publisher's messages go to pub. */
  SapiPublisher connect(Recorder sub, Recorder pub) throws Exception {
    listen();
    mount(sub, 1);
    SapiPublisher session = session();
    // The client is set before acceptance, so the publisher-side messages of the test go to pub.
    session.setClient(pub);
    session.acceptSession(0, 0);
    // No wait here: the test relies on the subscriber's Recorder already reporting "connected"
    // when acceptSession returns.
    assertEquals("connected", sub.state());
    return session;
  }

  void post(byte eventType, String item, int requestType, int requestId, byte[] data) throws SapiException {
    // The fields below overwrite those of the message object the subscriber hands out, and postMsg
    // sends it.
    SSLMsg msg = subscriber.getSSLMsg();
    msg.eventType = eventType;
    msg.serviceName = "FEED";
    msg.itemName = item;
    msg.requestType = requestType;
    msg.requestId = requestId;
    // The fixed priority class 3 and count 4 are checked on the publisher side in the
    // image-request and priority tests.
    msg.priorityClass = 3;
    msg.priorityCount = 4;
    // Null data, as in close, priority, image and config requests, leaves the message's data
    // untouched.
    if (data != null) msg.setData(data);
    subscriber.postMsg(msg);
  }

  @Test
  void sessionRequestAcceptAndConnected() throws Exception {
    listen();
    Recorder sub = new Recorder();
    SinkMountOptions opts = mount(sub, 1);
    SapiPublisher session = session();
    assertEquals("alice", session.getRemoteUser());
    assertEquals("localhost", session.getRemoteHost());
    // The session options seen by the publisher equal the flags of the subscriber's mount options.
    assertEquals(opts.getFlags(), session.getSessionOptions());
    // The subscriber stays unconnected until the publisher accepts the session.
    assertFalse(subscriber.isConnected());

    session.setClient(new Recorder());
    session.acceptSession(0, 0);
    assertEquals("connected", sub.state());
    assertTrue(subscriber.isConnected());
    // The host name is the IPC route name, not the "localhost" given in the host list.
    assertEquals("pubsrv", subscriber.getHostName());
    // The accepted session is listed on the server. After a rejection the list stays empty
    // instead.
    assertEquals(1, server.getSapiPublishers().size());
  }

  @Test
  void subscriberMountedFirstGetsItsSessionToo() throws Exception {
    Recorder sub = new Recorder();
    // The subscriber mounts before the server listens, and the session request still arrives once
    // listen() runs.
    mount(sub, 1);
    listen();
    assertEquals("alice", session().getRemoteUser());
  }

  @Test
  void imageRequestImageAndUpdate() throws Exception {
    Recorder sub = new Recorder(), pub = new Recorder();
    SapiPublisher session = connect(sub, pub);
    post(SSL.ET_IMAGE_REQ, "IBM.N", SSL.REQ_NORMAL, 7, null);
    // The request reaches the publisher's client carrying every field post() set.
    SSLMsg request = pub.next(SSL.ET_IMAGE_REQ);
    assertEquals("FEED", request.serviceName);
    assertEquals("IBM.N", request.itemName);
    assertEquals(SSL.REQ_NORMAL, request.requestType);
    assertEquals(7, request.requestId);
    assertEquals(3, request.priorityClass);
    assertEquals(4, request.priorityCount);

    SSLMsg image = new SSLMsg();
    image.eventType = SSL.ET_ITEM_IMAGE;
    image.serviceName = "FEED";
    image.itemName = "IBM.N";
    image.requestId = 7;
    image.group = 12;
    image.statusState = 1;
    image.dataTypeFormat = SSL.DF_MARKETFEED_RECORD;
    image.text = "fresh";
    image.setData("image data".getBytes());
    session.postMsg(image);
    SSLMsg got = sub.next(SSL.ET_ITEM_IMAGE);
    assertEquals("FEED", got.serviceName);
    assertEquals("IBM.N", got.itemName);
    assertEquals(7, got.requestId);
    assertEquals(12, got.group);
    assertEquals(1, got.statusState);
    assertEquals(SSL.DF_MARKETFEED_RECORD, got.dataTypeFormat);
    assertEquals("fresh", got.text);
    // "image data" is 10 bytes, so dataLength is 10 and the text is rebuilt from the first
    // dataLength bytes.
    assertEquals(10, got.dataLength);
    assertEquals("image data", new String(got.data, 0, got.dataLength));

    SSLMsg update = new SSLMsg();
    update.eventType = SSL.ET_ITEM_UPDATE;
    update.serviceName = "FEED";
    update.itemName = "IBM.N";
    update.requestId = 7;
    update.setData("tick".getBytes());
    session.postMsg(update);
    SSLMsg tick = sub.next(SSL.ET_ITEM_UPDATE);
    assertEquals("tick", new String(tick.data, 0, tick.dataLength));
    assertEquals(7, tick.requestId);

    // A closed status for a different item and request id (8) checks that the text, with no data,
    // reaches the subscriber.
    SSLMsg closed = new SSLMsg();
    closed.eventType = SSL.ET_ITEM_STATUS_CLOSED;
    closed.serviceName = "FEED";
    closed.itemName = "GONE.X";
    closed.requestId = 8;
    closed.text = "no such item";
    session.postMsg(closed);
    SSLMsg status = sub.next(SSL.ET_ITEM_STATUS_CLOSED);
    assertEquals(8, status.requestId);
    assertEquals("no such item", status.text);
  }

  @Test
  void insertIsAckedWithItsText() throws Exception {
    Recorder sub = new Recorder(), pub = new Recorder();
    SapiPublisher session = connect(sub, pub);
    post(SSL.ET_INSERT, "IBM.N", 0, 5, "contribution".getBytes());
    SSLMsg insert = pub.next(SSL.ET_INSERT);
    assertEquals("IBM.N", insert.itemName);
    assertEquals(5, insert.requestId);
    assertEquals("contribution", new String(insert.data, 0, insert.dataLength));
    // a reused buffer: only its first dataLength bytes are sent
    SSLMsg reused = subscriber.getSSLMsg();
    reused.eventType = SSL.ET_INSERT;
    reused.serviceName = "FEED";
    reused.itemName = "IBM.N";
    // "short and stale" is 15 bytes, but with dataLength 5 only "short" arrives.
    reused.data = "short and stale".getBytes();
    reused.dataLength = 5;
    subscriber.postMsg(reused);
    SSLMsg shorter = pub.next(SSL.ET_INSERT);
    assertEquals("short", new String(shorter.data, 0, shorter.dataLength));

    SSLMsg ack = new SSLMsg();
    ack.eventType = SSL.ET_INSERT_ACK;
    ack.serviceName = "FEED";
    ack.itemName = "IBM.N";
    ack.requestId = 5;
    // The ack's payload goes in as data but is read back on the subscriber side as text.
    ack.setData("stored".getBytes());
    session.postMsg(ack);
    SSLMsg got = sub.next(SSL.ET_INSERT_ACK);
    assertEquals(5, got.requestId);
    assertEquals("IBM.N", got.itemName);
    assertEquals("stored", got.text);
  }

  @Test
  void closeAndPriorityReachThePublisher() throws Exception {
    Recorder sub = new Recorder(), pub = new Recorder();
    connect(sub, pub);
    post(SSL.ET_CLOSE_REQ, "IBM.N", 0, 0, null);
    SSLMsg close = pub.next(SSL.ET_CLOSE_REQ);
    assertEquals("FEED", close.serviceName);
    assertEquals("IBM.N", close.itemName);
    post(SSL.ET_PRIORITY, "IBM.N", 0, 0, null);
    SSLMsg priority = pub.next(SSL.ET_PRIORITY);
    assertEquals("IBM.N", priority.itemName);
    assertEquals(3, priority.priorityClass);
  }

  @Test
  void propertyChangeReachesTheClient() throws Exception {
    Recorder sub = new Recorder();
    connect(sub, new Recorder());
    ((JniSapiSubscriber) subscriber).processPropertyChange(0, 3);
    SSLMsg change = sub.next(SSL.ET_PROPERTY_CHANGE);
    assertEquals(3, change.option);
  }

  @Test
  void rejectReachesProcessDisconnected() throws Exception {
    listen();
    Recorder sub = new Recorder();
    mount(sub, 1);
    SapiPublisher session = session();
    // The reject text appears in the subscriber's disconnected state, and no publisher stays
    // listed on the server.
    session.rejectSession(1, "not today");
    assertEquals("disconnected: not today", sub.state());
    assertFalse(subscriber.isConnected());
    assertTrue(server.getSapiPublishers().isEmpty());
  }

  @Test
  void publisherDismountsTheSession() throws Exception {
    Recorder sub = new Recorder(), pub = new Recorder();
    SapiPublisher session = connect(sub, pub);
    session.dismountSession("going away");
    assertEquals("disconnected: going away", sub.state());
    assertFalse(session.isConnected());
  }

  @Test
  void serverCleanupEndsBothSidesAndTheDispatcher() throws Exception {
    Recorder sub = new Recorder(), pub = new Recorder();
    connect(sub, pub);
    // The server is cleaned up here and its field nulled so cleanup() does not clean it up a
    // second time. Both Recorders then report a disconnect whose text names the server's cleanup
    // method.
    server.cleanup();
    server = null;
    assertEquals("disconnected: JniSapiPublishServer.cleanup()", sub.state());
    assertEquals("disconnected: JniSapiPublishServer.cleanup()", pub.state());
    // The subscriber too must be cleaned up before the dispatcher thread can be expected to end.
    subscriber.cleanup();
    subscriber = null;
    // The thread may end after cleanup returns, so this polls up to 100 times 50 ms, i.e. 5
    // seconds.
    for (int i = 0; i < 100 && dispatcherRuns(); i++) Thread.sleep(50);
    assertFalse(dispatcherRuns());
  }

  /**
   * Matches live threads by the exact name "SSL Dispatcher thread".
   */
  static boolean dispatcherRuns() {
    return Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> t.getName().equals("SSL Dispatcher thread") && t.isAlive());
  }

  @Test
  void dictionaryDownloadAndConfigRequests() throws Exception {
    // SSLJ_DICT_DIR must be set: Paths.get throws NullPointerException for a null first argument.
    Path dict = Paths.get(System.getenv("SSLJ_DICT_DIR"));
    Files.createDirectories(dict);
    Files.write(dict.resolve("appendix_a"), "ACVOL_1 32 ...".getBytes());
    // enumtype.def is removed so that the enum request below is refused with a NAK.
    Files.deleteIfExists(dict.resolve("enumtype.def"));

    Recorder sub = new Recorder();
    mount(sub, 1);
    assertFalse(subscriber.isDictionaryDownloadSupported());
    // The first subscriber is cleaned up before mount() replaces the subscriber field with one
    // mounted at version 3.
    subscriber.cleanup();
    mount(sub, 3);
    assertTrue(subscriber.isDictionaryDownloadSupported());

    post(SSL.ET_CONFIG_DATA_REQ, null, SSL.CONFIG_FULLAPPENDIXA_REQ, 0, null);
    SSLMsg ack = sub.next(SSL.ET_CONFIG_DATA_ACK);
    // The ack carries request type 3 and the appendix_a file contents as its data.
    assertEquals(3, ack.requestType);
    assertEquals("ACVOL_1 32 ...", new String(ack.data, 0, ack.dataLength));

    post(SSL.ET_CONFIG_DATA_REQ, null, SSL.CONFIG_ENUM_REQ, 0, null);
    SSLMsg nak = sub.next(SSL.ET_CONFIG_DATA_NAK);
    // The refusal text comes in the NAK's data, not its text.
    assertEquals("Dictionary file enumtype.def is not available", new String(nak.data, 0, nak.dataLength));
  }

  @Test
  void dictionaryProviderReadsFiles(@TempDir Path dir) throws Exception {
    Files.write(dir.resolve("appendix_a"), new byte[] {1, 2, 3});
    // getDictionary returns the named file's bytes from the directory. A missing file raises
    // SapiException with a message naming the file and the directory.
    assertArrayEquals(new byte[] {1, 2, 3}, SSLDictProvider.getDictionary(dir.toString(), "appendix_a"));
    SapiException e = assertThrows(SapiException.class,
        () -> SSLDictProvider.getDictionary(dir.toString(), "missing"));
    assertEquals("Could not load dictionary missing from " + dir + ".", e.getMessage());
  }
}
