// STAND-IN: a small SSL distribution server for trying and testing the com.selnono.ssl client.
// It is not the vendor's server. It speaks what this project's client sends and parses: SIPC 4.7
// or 4.5.1 over TCP or an HTTP tunnel, compressed or not, and the PT1, PT4 and PT1BE message
// layouts after the mount.
// Run: java stubs/sslserver/SslServer.java -port 8101 -service FEED [-item FEED:IBM.N=text]...
//      [-dict DIR] [-refuse USER]... [-msgsize N] [-http PORT] [-sipc451only]
package sslserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SslServer {

  public static void main(String[] args) throws Exception {
    SslServer server = new SslServer(args);
    server.start();
    System.out.println("sslserver: serving " + server.services + " on TCP port " + server.port()
                       + (server.http == null ? "" : " and HTTP port " + server.httpPort()));
    Thread.currentThread().join();
  }

  final List<String> services = new ArrayList<>();
  /** service -> item -> record */
  final Map<String, Map<String, byte[]>> records = new ConcurrentHashMap<>();
  final Set<String> refused = ConcurrentHashMap.newKeySet();
  final Set<Conn> conns = ConcurrentHashMap.newKeySet();
  Path dictDir;
  int tcpPort = 8101;
  int msgSize = 4096;
  int httpPort = -1;
  boolean only451;
  ServerSocket listener;
  Thread acceptor;
  HttpServer http;
  final Map<Long, Chunks> sessions = new ConcurrentHashMap<>();
  final AtomicLong lastSession = new AtomicLong();
  final AtomicInteger compressedFrames = new AtomicInteger();
  ScheduledExecutorService pinger;

  public SslServer(String... args) {
    for (int i = 0; i < args.length; i += 2) {
      if (args[i].equals("-sipc451only")) {
        only451 = true;
        i--;
        continue;
      }
      String value = args[i + 1];
      switch (args[i]) {
        case "-port": tcpPort = Integer.parseInt(value); break;
        case "-service": services.add(value); records.put(value, new ConcurrentHashMap<>()); break;
        case "-item": {
          int colon = value.indexOf(':'), eq = value.indexOf('=');
          records.computeIfAbsent(value.substring(0, colon), s -> new ConcurrentHashMap<>())
                 .put(value.substring(colon + 1, eq), value.substring(eq + 1).getBytes(StandardCharsets.ISO_8859_1));
          break;
        }
        case "-dict": dictDir = Paths.get(value); break;
        case "-refuse": refused.add(value); break;
        case "-msgsize": msgSize = Integer.parseInt(value); break;
        case "-http": httpPort = Integer.parseInt(value); break;
        default: throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }
  }

  public void start() throws IOException {
    pinger = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "sslserver ping"));
    listener = new ServerSocket();
    listener.setReuseAddress(true);         // a restart takes the port back at once
    listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort), 50);
    acceptor = daemon(this::accept, "sslserver accept");
    acceptor.start();
    if (httpPort >= 0) {
      http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
      http.createContext("/", this::post);
      // a session's reply lasts as long as the session, so each request gets a thread of its own
      http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "sslserver http")));
      http.start();
    }
  }

  public int port() { return listener.getLocalPort(); }

  public int httpPort() { return http.getAddress().getPort(); }

  /** How many frames went out compressed. */
  public int compressedFrames() { return compressedFrames.get(); }

  public void stop() throws IOException, InterruptedException {
    listener.close();
    acceptor.join();                        // the port is free once the accept call has ended
    if (http != null) http.stop(0);
    pinger.shutdownNow();
    for (Conn c : conns) c.close();
  }

  /** The record of an item, as the last image or insert left it, or null. */
  public byte[] record(String service, String item) {
    Map<String, byte[]> items = records.get(service);
    return items == null ? null : items.get(item);
  }

  static Thread daemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    return t;
  }

  private void accept() {
    try {
      for (;;) {
        Socket s = listener.accept();
        s.setTcpNoDelay(true);
        Conn c = new Conn(s.getInputStream(), s.getOutputStream(), s);
        daemon(c::run, "sslserver conn").start();
      }
    } catch (IOException e) {
      // listener closed
    }
  }

  /**
   * The HTTP tunnel: each POST carries a session id, a two byte length and client data. An all
   * zero id opens a session, whose reply streams the new id and then the session's SIPC frames.
   */
  private void post(HttpExchange ex) throws IOException {
    DataInputStream body = new DataInputStream(ex.getRequestBody());
    long id = body.readLong();
    byte[] data = new byte[body.readUnsignedShort()];
    body.readFully(data);
    if (id != 0) {
      Chunks session = sessions.get(id);
      if (session != null) session.add(data);
      ex.sendResponseHeaders(session == null ? 404 : 200, -1);
      ex.close();
      return;
    }
    long newId = lastSession.incrementAndGet();
    Chunks in = new Chunks();
    in.add(data);
    sessions.put(newId, in);
    ex.sendResponseHeaders(200, 0);
    DataOutputStream out = new DataOutputStream(ex.getResponseBody());
    out.writeLong(newId);
    out.flush();
    new Conn(in, out, () -> {
      sessions.remove(newId);
      in.close();
      ex.close();
    }).run();
  }

  /** The client data of an HTTP session, as one stream. */
  static final class Chunks extends InputStream {
    static final byte[] END = new byte[0];
    final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    byte[] chunk = new byte[0];
    int pos;

    void add(byte[] data) { if (data.length > 0) queue.add(data); }

    @Override public void close() { queue.add(END); }

    @Override public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
      try {
        while (pos == chunk.length) {
          if (chunk == END) return -1;
          chunk = queue.take();
          pos = 0;
        }
      } catch (InterruptedException e) {
        throw new InterruptedIOException();
      }
      int n = Math.min(len, chunk.length - pos);
      System.arraycopy(chunk, pos, b, off, n);
      pos += n;
      return n;
    }
  }

  int serviceId(String service) { return services.indexOf(service) + 1; }

  String serviceName(int id) { return id > 0 && id <= services.size() ? services.get(id - 1) : null; }

  static String key(String service, String item) { return service + '\0' + item; }

  /** Stores an insert and sends it as an update to every connection that watches the item. */
  void publish(String service, String item, byte[] data) throws IOException {
    records.get(service).put(item, data);
    for (Conn c : conns)
      if (c.watching.contains(key(service, item))) c.sendUpdate(service, item, data);
  }

  /** One client connection, over a socket or an HTTP session. */
  final class Conn {
    final DataInputStream in;
    final OutputStream out;
    final AutoCloseable closer;
    /** the keys of the items this connection streams */
    final Set<String> watching = ConcurrentHashMap.newKeySet();
    int version;          // 4 = PT1, 5 = PT4, 6 = PT1BE, 0 before the mount
    boolean sipc451;
    Deflater deflater;    // one zlib stream for the connection when it asked for compression
    ScheduledFuture<?> pings;
    // an insert being put back together from its fragments
    ByteArrayOutputStream insert;
    String insService, insItem;
    int insRequestId;

    Conn(InputStream in, OutputStream out, AutoCloseable closer) {
      this.in = new DataInputStream(in);
      this.out = out;
      this.closer = closer;
    }

    void run() {
      conns.add(this);
      try {
        if (!connect()) return;
        for (;;) {
          byte[] payload = readFrame();
          // a frame may hold several messages, each led by its two byte length
          for (int off = 0; off + 2 <= payload.length; ) {
            int len = u16(payload, off);
            if (len < 3 || off + len > payload.length) break;
            handle(java.util.Arrays.copyOfRange(payload, off, off + len));
            off += len;
          }
        }
      } catch (IOException e) {
        // connection ended
      } finally {
        close();
      }
    }

    void close() {
      conns.remove(this);
      if (pings != null) pings.cancel(false);
      try { closer.close(); } catch (Exception e) { }
    }

    // ---------------------------------------------------------------- SIPC

    /** Reads the SIPC connect request and answers it. */
    boolean connect() throws IOException {
      int connVersion = in.readInt();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      if (connVersion == 0x10) {            // SIPC 4.5.1: the request is its version alone
        sipc451 = true;
        d.writeInt(12);
        d.writeShort(0x02);                 // connect ack
        d.writeShort(1);                    // session id
        d.writeShort(0);                    // interval
        d.writeShort(msgSize);              // maximum user message size
        write(b.toByteArray());
        return true;
      }
      if (connVersion != 0x12) return false;
      in.readInt();                         // SIPC version
      int len = in.readUnsignedShort();
      byte[] rest = new byte[len - 10];
      in.readFully(rest);
      if (only451) {
        byte[] text = "SIPC 4.7 is not supported by this server".getBytes(StandardCharsets.ISO_8859_1);
        d.writeShort(6 + text.length);
        d.writeByte(0x03);                  // connect nak
        d.writeByte(4);
        d.writeShort(text.length);
        d.write(text);
        write(b.toByteArray());
        return false;
      }
      // after a zero byte, a count of flag bytes; the first flag asks for compression
      if (rest.length > 2 && rest[1] > 0 && rest[2] != 0)
        deflater = new Deflater();
      d.writeShort(12);
      d.writeByte(0x02);                    // connect ack
      d.writeByte(4);                       // its header length
      d.writeInt(4);                        // SIPC version 4.7
      d.writeShort(msgSize);                // maximum user message size
      d.writeShort(deflater == null ? 0 : 1);
      write(b.toByteArray());
      return true;
    }

    byte[] readFrame() throws IOException {
      if (sipc451) {                        // length, opcode, padding, data, two magic bytes
        int len = in.readInt();
        byte[] frame = new byte[len];
        in.readFully(frame, 4, len - 4);
        return java.util.Arrays.copyOfRange(frame, 8, len - 2);
      }
      int len = in.readUnsignedShort();
      byte[] frame = new byte[len];
      in.readFully(frame, 2, len - 2);
      int hdrLen = frame[4];
      return java.util.Arrays.copyOfRange(frame, hdrLen, len);
    }

    /** Sends one SSL message in a SIPC frame of its own. */
    synchronized void send(byte[] msg) throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream(msg.length + 10);
      DataOutputStream d = new DataOutputStream(b);
      if (sipc451) {
        d.writeInt(msg.length + 10);
        d.writeShort(0x04);                 // data
        d.writeShort(0);
        d.write(msg);
        d.write(3);
        d.write(5);
        write(b.toByteArray());
        return;
      }
      // the client reads at most 4000 bytes of a compressed frame: one that zlib's bound does not
      // keep within that goes plain
      int n = msg.length + 2;
      if (deflater != null && 4 + n + (n >> 12) + (n >> 14) + 32 <= 4000) {
        byte[] inner = new byte[n];
        inner[0] = 6;                       // header length, then protocol id 0
        System.arraycopy(msg, 0, inner, 2, msg.length);
        deflater.setInput(inner);
        byte[] buf = new byte[4000];
        int c = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
        d.writeShort(4 + c);
        d.writeByte(0x05);                  // compressed data
        d.writeByte(0);
        d.write(buf, 0, c);
        write(b.toByteArray());
        compressedFrames.incrementAndGet();
        return;
      }
      d.writeShort(msg.length + 6);
      d.writeByte(0x04);                    // data
      d.writeByte(0);
      d.writeByte(6);                       // header length
      d.writeByte(0);
      d.write(msg);
      write(b.toByteArray());
    }

    synchronized void write(byte[] bytes) throws IOException {
      out.write(bytes);
      out.flush();
    }

    void sendAll(List<byte[]> msgs) throws IOException {
      for (byte[] m : msgs) send(m);
    }

    // ---------------------------------------------------------------- dispatch

    void handle(byte[] m) throws IOException {
      if (version == 0) mount(m);
      else if (version == 6) handlePt1be(m);
      else handlePt1(new Pt1In(m));
    }

    /** The mount request has the PT1 layout whatever the protocol; its version byte tells it. */
    void mount(byte[] m) throws IOException {
      Pt1In req = new Pt1In(m);
      int v = req.version;
      if (v < 4 || v > 6) throw new IOException("unknown mount version " + v);
      String user = req.str(9) == null ? "" : req.str(9);
      String name = user.indexOf('@') < 0 ? user : user.substring(0, user.indexOf('@'));
      Pt1Out reply = new Pt1Out();
      if (refused.contains(name)) {
        System.out.println("sslserver: mount refused for user " + name);
        reply.str(6, "User " + name + " is not permitted on this server");
        send(reply.build(v, v == 5 ? 7 : 14, false));
        return;
      }
      System.out.println("sslserver: mount of user " + name + " with protocol version " + v);
      send(reply.build(v, v == 5 ? 8 : 15, false));
      version = v;
      int interval = req.fixed.getOrDefault(29, 20);
      pings = pinger.scheduleAtFixedRate(this::ping, interval, interval, TimeUnit.SECONDS);
      if (v == 5) {
        for (String s : services) {
          Pt1Out st = new Pt1Out().fixedByte(20, 1);
          st.str(1, s).str(6, "Service Up");
          send(st.build(5, 13, false));
        }
      } else if (v == 6) {
        send(new Pt1beOut(13).i32(1).build());
      }
    }

    void ping() {
      try {
        if (version == 6) send(new Pt1beOut(5).i32(1).build());
        else send(new Pt1Out().build(version, version == 5 ? 11 : 22, false));
      } catch (IOException e) {
        close();
      }
    }

    void handlePt1(Pt1In m) throws IOException {
      boolean pt4 = version == 5;
      int type = m.type;
      if (insert != null && type == (pt4 ? 3 : 10) && m.str(1) == null) {
        insertPart(m.data, m.more);                               // insert continuation
      } else if (type == (pt4 ? 10 : 18)) {
        int requestType = m.fixed.getOrDefault(10, 2);            // absent: a streaming request
        image(m.str(1), m.str(2), requestType, m.fixed.getOrDefault(4, 0));
      } else if (type == (pt4 ? 9 : 16)) {
        watching.remove(key(m.str(1), m.str(2)));
      } else if (type == (pt4 ? 14 : 26)) {
        priority(m.str(1), m.str(2), m.fixed.getOrDefault(11, 0), m.fixed.getOrDefault(12, 0));
      } else if (type == (pt4 ? 3 : 10)) {
        insService = m.str(1);
        insItem = m.str(2);
        insRequestId = m.fixed.getOrDefault(5, 0);
        insert = new ByteArrayOutputStream();
        insertPart(m.data, m.more);
      } else if (!pt4 && type == 24) {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        table.write(services.size());
        for (String s : services) {
          table.write(s.length());
          table.write(s.getBytes(StandardCharsets.ISO_8859_1));
          table.write(2);                                         // data format
          table.write(1);                                         // up
        }
        send(new Pt1Out().data(table.toByteArray()).build(4, 25, false));
      }
      // pings from the client are taken silently
    }

    void handlePt1be(byte[] m) throws IOException {
      Pt1beIn r = new Pt1beIn(m);
      switch (r.type) {
        case 15:                                                  // source table request
          for (String s : services)
            send(new Pt1beOut(11).i16(serviceId(s)).i16(1).i32(0).str8(s).i16(2).build());
          break;
        case 19: {                                                // open
          int id = r.i16();
          int requestId = r.i32();
          int requestType = r.u8();
          image(serviceName(id), r.str8(), requestType, requestId, id);
          break;
        }
        case 20: {                                                // close
          int id = r.i16();
          watching.remove(key(serviceName(id), r.str8()));
          break;
        }
        case 21: {                                                // priority
          int id = r.i16();
          int cls = r.i16();
          int count = r.i32();
          priority(serviceName(id), r.str8(), cls, count);
          break;
        }
        case 24: {                                                // insert fragment
          int id = r.i16();
          int requestId = r.i32();
          String item = r.str8();
          byte[] data = r.bytes16();
          if (insert == null) {
            insService = serviceName(id);
            insItem = item;
            insRequestId = requestId;
            insert = new ByteArrayOutputStream();
          }
          insertPart(data, (r.flags & 1) != 0);
          break;
        }
        case 16: {                                                // config request
          r.i32();
          int requestType = r.i16();
          config(requestType);
          break;
        }
        default:                                                  // pings
          break;
      }
    }

    // ---------------------------------------------------------------- jobs

    void image(String service, String item, int requestType, int requestId) throws IOException {
      image(service, item, requestType, requestId, serviceId(service));
    }

    void image(String service, String item, int requestType, int requestId, int serviceId) throws IOException {
      Map<String, byte[]> items = service == null ? null : records.get(service);
      byte[] data = items == null ? null : items.get(item);
      if (data == null) {
        status(service, item, requestId, serviceId,
               items == null ? "Service " + service + " is not served here" : "Item " + item + " is unknown");
        return;
      }
      if (requestType != 0)
        watching.add(key(service, item));
      if (version == 6) {
        Pt1beOut img = new Pt1beOut(2).msgFlags(1).i16(serviceId).i8(0).i8(0).i32(0).i16(2).i16(0)
                                      .str8(item).i32(requestId);
        sendAll(img.withData(data, msgSize));
      } else {
        Pt1Out img = new Pt1Out().fixedInt(4, requestId).fixedByte(20, 0).fixedByte(2, 0)
                                 .fixedShort(21, 2).fixedShort(49, serviceId);
        img.str(1, service).str(2, item);
        sendAll(img.withData(data, version, version == 5 ? 15 : 35, msgSize));
      }
    }

    void sendUpdate(String service, String item, byte[] data) throws IOException {
      if (version == 6) {
        sendAll(new Pt1beOut(1).i16(serviceId(service)).str8(item).withData(data, msgSize));
      } else {
        Pt1Out upd = new Pt1Out().fixedShort(49, serviceId(service));
        upd.str(1, service).str(2, item);
        sendAll(upd.withData(data, version, version == 5 ? 16 : 36, msgSize));
      }
    }

    void status(String service, String item, int requestId, int serviceId, String text) throws IOException {
      if (version == 6) {
        send(new Pt1beOut(4).msgFlags(1).i16(serviceId).i8(3).i8(0).str8(item).str16(text)
                            .i32(requestId).build());
      } else {
        Pt1Out st = new Pt1Out().fixedInt(4, requestId).fixedByte(20, 3).fixedByte(2, 0);
        if (service != null) st.str(1, service);
        st.str(2, item).str(6, text);
        send(st.build(version, version == 5 ? 17 : 37, false));
      }
    }

    void priority(String service, String item, int cls, int count) {
      System.out.println("sslserver: priority " + service + " " + item + " class " + cls + " count " + count);
    }

    void insertPart(byte[] data, boolean more) throws IOException {
      insert.write(data);
      if (more) return;
      byte[] whole = insert.toByteArray();
      insert = null;
      String service = insService, item = insItem;
      boolean served = service != null && services.contains(service);
      String text = served ? "Insert of " + whole.length + " bytes accepted"
                           : "Service " + service + " is not served here";
      if (served) publish(service, item, whole);
      if (version == 6) {
        Pt1beOut ack = served ? new Pt1beOut(22).i16(serviceId(service)).i32(insRequestId)
                              : new Pt1beOut(23).i16(0).i32(insRequestId).i16(4);
        send(ack.str8(item).str16(text).build());
      } else {
        Pt1Out ack = new Pt1Out().fixedInt(4, insRequestId);
        if (!served) ack.fixedByte(2, 4);                         // IN_SRC_UNKNOWN
        ack.str(1, service).str(2, item).str(6, text);
        int type = served ? (version == 5 ? 5 : 11) : (version == 5 ? 4 : 28);
        send(ack.build(version, type, false));
      }
    }

    void config(int requestType) throws IOException {
      String file = requestType == 2 ? "enumtype.def" : "appendix_a";
      byte[] data;
      try {
        data = Files.readAllBytes(dictDir.resolve(file));
      } catch (IOException | NullPointerException e) {
        send(new Pt1beOut(25).i32(0).i16(requestType).str16("Dictionary file " + file + " is not available").build());
        return;
      }
      // the first piece is led by its length, which counts the two byte format id
      int first = Math.min(data.length, msgSize - 15);
      Pt1beOut ack = new Pt1beOut(17).i32(0).i16(requestType).i16(first + 2).i16(0);
      ack.body.write(data, 0, first);
      List<byte[]> msgs = new ArrayList<>();
      msgs.add(ack.build(first < data.length));
      msgs.addAll(Pt1beOut.continuation(17, data, first, msgSize));
      sendAll(msgs);
    }
  }

  // ------------------------------------------------------------------------ message layouts

  static int u16(byte[] b, int off) { return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF); }

  /**
   * A received PT1 or PT4 message: a 12 byte header (length, header length, fixed header length,
   * flags, major version, version, type, sequence), the fixed header of tag and value, then the
   * variable part of tag, two byte length and value.
   */
  static final class Pt1In {
    final int version, type;
    final boolean more;
    final Map<Integer, Integer> fixed = new ConcurrentHashMap<>();
    final Map<Integer, String> strings = new ConcurrentHashMap<>();
    byte[] data = new byte[0];

    Pt1In(byte[] m) {
      int len = u16(m, 0), hdrLen = m[2], fixedLen = m[3] & 0xFF;
      more = (m[4] & 2) != 0;
      version = m[6];
      type = m[7];
      int p = hdrLen, end = hdrLen + fixedLen;
      while (p < end) {
        int tag = m[p++];
        int width = FIXED_WIDTH.getOrDefault(tag, 1);
        int v = width == 1 ? m[p] : width == 2 ? (short) u16(m, p) : (u16(m, p) << 16) | u16(m, p + 2);
        fixed.put(tag, v);
        p += width;
      }
      p = end;
      if (version == 5 && p < len && m[p] == 42)
        p += 12;                            // fixed attributes of a PT4 mount
      while (p + 3 <= len) {
        int tag = m[p];
        int n = u16(m, p + 1);
        if (tag == 7) {
          data = java.util.Arrays.copyOfRange(m, p + 3, p + 3 + n);
        } else {
          strings.put(tag, new String(m, p + 3, n, StandardCharsets.ISO_8859_1));
        }
        p += 3 + n;
      }
    }

    String str(int tag) { return strings.get(tag); }

    static final Map<Integer, Integer> FIXED_WIDTH = Map.of(
        4, 4, 5, 4, 8, 2, 10, 1, 11, 2, 12, 4, 13, 1, 15, 2, 29, 2);
  }

  /** Builds a PT1 or PT4 message. */
  static final class Pt1Out {
    final ByteArrayOutputStream fixed = new ByteArrayOutputStream();
    final ByteArrayOutputStream var = new ByteArrayOutputStream();

    Pt1Out fixedByte(int tag, int v) { fixed.write(tag); fixed.write(v); return this; }
    Pt1Out fixedShort(int tag, int v) { fixed.write(tag); fixed.write(v >> 8); fixed.write(v); return this; }
    Pt1Out fixedInt(int tag, int v) { fixedShort(tag, v >> 16); fixed.write(v >> 8); fixed.write(v); return this; }

    Pt1Out bytes(int tag, byte[] b, int off, int n) {
      var.write(tag);
      var.write(n >> 8);
      var.write(n);
      var.write(b, off, n);
      return this;
    }

    Pt1Out str(int tag, String s) {
      byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
      return bytes(tag, b, 0, b.length);
    }

    Pt1Out data(byte[] d) { return bytes(7, d, 0, d.length); }

    byte[] build(int version, int type, boolean more) {
      int len = 12 + fixed.size() + var.size();
      ByteArrayOutputStream b = new ByteArrayOutputStream(len);
      b.write(len >> 8);
      b.write(len);
      b.write(12);
      b.write(fixed.size());
      b.write(more ? 2 : 0);
      b.write(version > 4 ? 4 : 1);
      b.write(version);
      b.write(type);
      b.writeBytes(new byte[4]);
      b.writeBytes(fixed.toByteArray());
      b.writeBytes(var.toByteArray());
      return b.toByteArray();
    }

    /** The message with its data; data that does not fit goes on in continuation messages. */
    List<byte[]> withData(byte[] data, int version, int type, int max) {
      List<byte[]> msgs = new ArrayList<>();
      int n = Math.min(data.length, max - 15 - fixed.size() - var.size());
      bytes(7, data, 0, n);
      msgs.add(build(version, type, n < data.length));
      for (int off = n; off < data.length; off += n) {
        n = Math.min(data.length - off, max - 15);
        msgs.add(new Pt1Out().bytes(7, data, off, n).build(version, type, off + n < data.length));
      }
      return msgs;
    }
  }

  /** A received PT1BE message: length, flags, type, offset of the body, then the body. */
  static final class Pt1beIn {
    final int flags, type;
    final byte[] m;
    int p;

    Pt1beIn(byte[] m) {
      this.m = m;
      flags = m[2];
      type = m[3];
      p = m[4];
    }

    int u8() { return m[p++] & 0xFF; }
    int i16() { int v = (short) u16(m, p); p += 2; return v; }
    int i32() { int v = (u16(m, p) << 16) | u16(m, p + 2); p += 4; return v; }

    String str8() {
      int n = u8();
      String s = new String(m, p, n, StandardCharsets.ISO_8859_1);
      p += n;
      return s;
    }

    byte[] bytes16() {
      int n = u16(m, p);
      p += 2;
      byte[] b = java.util.Arrays.copyOfRange(m, p, p + n);
      p += n;
      return b;
    }
  }

  /** Builds a PT1BE message. */
  static final class Pt1beOut {
    final int type;
    int msgFlags = -1;
    final ByteArrayOutputStream body = new ByteArrayOutputStream();

    Pt1beOut(int type) { this.type = type; }

    Pt1beOut msgFlags(int f) { msgFlags = f; return this; }
    Pt1beOut i8(int v) { body.write(v); return this; }
    Pt1beOut i16(int v) { body.write(v >> 8); body.write(v); return this; }
    Pt1beOut i32(int v) { return i16(v >> 16).i16(v); }

    Pt1beOut str8(String s) {
      byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
      body.write(b.length);
      body.writeBytes(b);
      return this;
    }

    Pt1beOut str16(String s) {
      byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
      i16(b.length);
      body.writeBytes(b);
      return this;
    }

    byte[] build() { return build(false); }

    byte[] build(boolean more) {
      int hdr = msgFlags < 0 ? 5 : 6;
      int len = hdr + body.size();
      ByteArrayOutputStream b = new ByteArrayOutputStream(len);
      b.write(len >> 8);
      b.write(len);
      b.write((more ? 1 : 0) | (msgFlags < 0 ? 0 : 2));
      b.write(type);
      b.write(hdr);
      if (msgFlags >= 0) b.write(msgFlags);
      b.writeBytes(body.toByteArray());
      return b.toByteArray();
    }

    /** The message ending in its data; data that does not fit goes on in continuation messages. */
    List<byte[]> withData(byte[] data, int max) {
      int n = Math.min(data.length, max - 8 - body.size());
      i16(n);
      body.write(data, 0, n);
      List<byte[]> msgs = new ArrayList<>();
      msgs.add(build(n < data.length));
      msgs.addAll(continuation(type, data, n, max));
      return msgs;
    }

    static List<byte[]> continuation(int type, byte[] data, int off, int max) {
      List<byte[]> msgs = new ArrayList<>();
      while (off < data.length) {
        int n = Math.min(data.length - off, max - 7);
        Pt1beOut c = new Pt1beOut(type).i16(n);
        c.body.write(data, off, n);
        off += n;
        msgs.add(c.build(off < data.length));
      }
      return msgs;
    }
  }
}
