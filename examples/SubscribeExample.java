/*
 * Connects a subscriber to the host and port given on the command line and, once the named service
 * reports it is up, requests an image of each item given, printing every message and connection
 * change. main builds the subscriber, registers an instance of this class as its client, fills the
 * sink mount options from the arguments and two system properties, mounts, and then sleeps. The
 * callbacks share the subscriber, the service name and the item list fixed at construction.
 */
import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SSLMsg;
import com.selnono.ssl.api.SapiClient;
import com.selnono.ssl.api.SapiException;
import com.selnono.ssl.api.SapiSubscriber;
import com.selnono.ssl.api.SinkMountOptions;

/**
 * Subscribes to items with the pure-Java subscriber and prints every message that arrives.
 * Usage: java -cp target/classes examples/SubscribeExample.java HOST PORT MOUNTVERSION SERVICE ITEM...
 * -Durl=http tunnels through HTTP, -Dcompression=1 asks for compressed data.
 */
public class SubscribeExample implements SapiClient {

  public static void main(String[] args) throws Exception {
    SapiSubscriber subscriber = SSL.createSapiSubscriber(false);
    // args[3] is the service and everything from args[4] on is an item, so with exactly four
    // arguments the item list is empty and nothing is requested.
    subscriber.setSapiSubscriberClient(new SubscribeExample(subscriber, args[3],
        java.util.Arrays.copyOfRange(args, 4, args.length)));

    SinkMountOptions options = subscriber.getSinkMountOptions();
    options.setString(SSL.SNK_MO_HOST_LIST, args[0]);
    options.setInt(SSL.SNK_MO_PORT_NUMBER, Integer.parseInt(args[1]));
    options.setInt(SSL.SNK_MO_MOUNT_VERSION, Integer.parseInt(args[2]));
    // Without -Durl the route is tcp, and without -Dcompression the compression type is 0.
    options.setString(SSL.SNK_MO_URL, System.getProperty("url", "tcp"));
    options.setInt(SSL.SNK_MO_COMPRESSION_TYPE, Integer.getInteger("compression", 0));
    subscriber.sinkMount(options);
    // main never returns, so the process keeps running while messages arrive through the callbacks
    // below.
    Thread.sleep(Long.MAX_VALUE);
  }

  private final SapiSubscriber _subscriber;
  private final String _service;
  private final String[] _items;

  SubscribeExample(SapiSubscriber subscriber, String service, String[] items) {
    _subscriber = subscriber;
    _service = service;
    _items = items;
  }

  public void processConnected() {
    System.out.println("Connected to " + _subscriber.getHostName());
  }

  public void processDisconnected(String reason) {
    System.out.println("Disconnected: " + reason);
  }

  public void processDataReceived(SSLMsg msg) {
    System.out.println(msg.toString(1, true, false));
    // items are requested once their service is up
    if (msg.eventType == SSL.ET_SERVICE_INFO && _service.equals(msg.serviceName)
        && msg.statusState == SSL.SS_SERVER_UP) {
      // Request ids count from 1 in item order: with items A and B, A is request 1 and B is
      // request 2.
      for (int i = 0; i < _items.length; i++) {
        SSLMsg request = _subscriber.getSSLMsg();
        request.eventType = SSL.ET_IMAGE_REQ;
        request.requestType = SSL.REQ_NORMAL;
        request.requestId = i + 1;
        request.serviceName = _service;
        request.itemName = _items[i];
        // A failed post is printed and the loop goes on with the next item.
        try {
          _subscriber.postMsg(request);
        } catch (SapiException e) {
          System.out.println("Request for " + _items[i] + " failed: " + e.getMessage());
        }
      }
    }
  }

  public SSLMsg getSSLMsg() {
    return new SSLMsg();
  }
}
