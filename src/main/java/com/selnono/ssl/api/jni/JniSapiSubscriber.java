/*
 * Bridges a SapiClient to the native proxy in both directions: postMsg turns outbound requests
 * into proxy calls tagged with the session id, and the callback methods turn native session events
 * into SSLMsg events handed to the client. The needed order is setSapiSubscriberClient, which sets
 * the client and fetches the proxy, then sinkMount, which obtains the session id and registers
 * this object for callbacks, then postMsg calls, and finally cleanup, which unregisters it. The
 * session-state callbacks update the connection flag and host before they notify the client. The
 * data and status callbacks take a message from the client's getSSLMsg, fill the fields for their
 * event and pass it to processDataReceived.
 */
package com.selnono.ssl.api.jni;

import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.ssl.api.SSLMsg;
import com.selnono.ssl.api.SapiClient;
import com.selnono.ssl.api.SapiException;
import com.selnono.ssl.api.SapiSubscriber;
import com.selnono.ssl.api.SinkMountOptions;
import com.selnono.ssl.api.TransportClient;

public final class JniSapiSubscriber implements SapiSubscriber, SSLApiProxySubClient
{
   /**
    * Set true by the accepted and reconnected callbacks, and false by disconnect, dismount, reject
    * and cleanup; isConnected just reads it.
    */
   boolean _isConnected = false;
   /**
    * Host from the last accepted or reconnected session event; null after cleanup.
    */
   String _host;
   SapiClient _client;
   /**
    * Session id returned by the proxy's sinkMount; it stays 0 until then and is used by every
    * proxy call in this class, including the unregistration in cleanup.
    */
   int _sessionId;
   /**
    * Obtained in setSapiSubscriberClient and nulled by cleanup; while it is null, the methods that
    * call the proxy throw NullPointerException.
    */
   SSLApiProxy _sslApiProxy;

   @Override
   public void setTransportClient(TransportClient client) {
      throw new UnsupportedOperationException(SSLMessageKey.JNI_DOES_NOT_SUPPORT_TRANSCLIENT.format());
   }

   @Override
   public boolean isConnected() {
      return _isConnected;
   }

   @Override
   public boolean isDictionaryDownloadSupported() {
      // Queries the mount version of the current session, so it needs setSapiSubscriberClient
      // first, and before sinkMount it asks about session 0.
      int val = _sslApiProxy.getIntProperty(_sessionId, SSL.SNK_MOUNT_VERSION);

      // Only mount version 3 (PT1BE) counts as supported. Every other value, including failures
      // reported as other numbers, yields false.
      return val == SSL.MOUNT_VERSION_40BE;
   }

   @Override
   public boolean isCriteriaRequestSupported() {
      return false;
   }

   @Override
   public SinkMountOptions getSinkMountOptions() {
      // A fresh object on each call, so changing one does not affect the next.
      return new SinkMountOptions(true);
   }

   @Override
   public void sinkMount(SinkMountOptions options) throws SapiException {

     // Recorded even if validate below throws; _sessionId and the callback registration change
     // only after validation passes.
     _mountOptions = options;
      String triarchUserName = options.getTriarchUserName();
      String triarchApplicationKey = options.getTriarchApplicationKey();
      String triarchPosition = options.getTriarchPosition();
   
      // Joins the three values with '+', so user u1, key k1 and position p give "u1+k1+p"; a null
      // value becomes the text "null" through string concatenation.
      String userName = triarchUserName + "+" + triarchApplicationKey + "+" + triarchPosition;
    
      // Runs after userName is built but before any proxy call, so a failure leaves the proxy
      // untouched.
      options.validate();
      // get the sessionId returned from sink mount
      _sessionId = _sslApiProxy.sinkMount(userName, options);
      // Now pass the SSLApiProxySubClient to SSLApiProxy so JNI can callback for session events for this sessionid
      _sslApiProxy.setSubClient(this, _sessionId);
   }
   
   @Override
   public void postMsg(SSLMsg msg) {
      // Sends the request to the proxy call that matches its type, on the current session; any
      // other event type falls to default and is dropped without a call or an error.
      switch (msg.eventType) {
      case SSL.ET_CLOSE_REQ:
         _sslApiProxy.postCloseRequest(_sessionId, msg.serviceName, msg.itemName);
         break;
      case SSL.ET_IMAGE_REQ:
         // priorityCount is narrowed to short, so counts above 32767 wrap (40000 becomes -25536);
         // the last argument is true only for snapshot requests.
         _sslApiProxy.postImageRequest(_sessionId, msg.serviceName, msg.itemName, 
                                       msg.requestId, msg.priorityClass,
                                       (short)msg.priorityCount,
                                       msg.requestType == SSL.REQ_SNAPSHOT);
         break;
      case SSL.ET_PRIORITY:
         // priorityCount is narrowed to short here as well.
         _sslApiProxy.postPriority(_sessionId, msg.serviceName, msg.itemName, msg.priorityClass, (short)msg.priorityCount);
         break;
      case SSL.ET_INSERT:
         // data is passed with dataLength as given; nothing here checks that the length fits the
         // array.
         _sslApiProxy.postInsert(_sessionId, msg.serviceName, msg.itemName, msg.requestId, msg.dataLength, msg.data);
         break;
      case SSL.ET_CONFIG_DATA_REQ:
         // Only the request type is sent; config requests carry no service or item name.
         _sslApiProxy.postConfigRequest(_sessionId, msg.requestType);
         break;
      default:
         break;
      }
   }
   
   public JniSapiSubscriber() {
      // Allocates the one message object that getSSLMsg resets and returns.
      _sslPostMsg = new SSLMsg();
   }

   /**
    * Replaces the client without fetching the proxy, unlike setSapiSubscriberClient.
    */
   public void setClient(SapiClient client) {
      _client = client;
   }

   /**
    * The message type is narrowed to a byte, so 300 arrives as 44.
    */
   public void processUnknownMessage(int sessionId, int msgType) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.msg_type = (byte)msgType;
      sslMsg.eventType = SSL.ET_UNKNOWN;
      sslMsg.eventClass = SSL.EC_DEFAULT_HANDLER;

      _client.processDataReceived(sslMsg);
   }

   /**
    * The name of the unsupported property travels in the text field of an ET_UNKNOWN event.
    */
   public void processUnsupported(int sessionId, String property) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.text = property;
      sslMsg.eventType = SSL.ET_UNKNOWN;
      sslMsg.eventClass = SSL.EC_DEFAULT_HANDLER;

      _client.processDataReceived(sslMsg);
   }

   public void processPropertyChange(int sessionId, int option) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventType = SSL.ET_PROPERTY_CHANGE;
      sslMsg.eventClass = SSL.EC_DEFAULT_HANDLER;
      // Narrowed to a byte, so values above 127 wrap to negatives.
      sslMsg.option = (byte)option;

      _client.processDataReceived(sslMsg);
   }

   public void processServiceInfo(int sessionId, String servName, short dataTypeFormat, boolean isServDown, int serviceId) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.serviceName = servName;
      sslMsg.eventType = SSL.ET_SERVICE_INFO;
      sslMsg.eventClass = SSL.EC_DEFAULT_HANDLER;
      sslMsg.dataTypeFormat = dataTypeFormat;
      // The flag chooses both statusState and the fixed text.
      if(isServDown) {
         sslMsg.statusState = SSL.SS_SERVER_DOWN;
         sslMsg.text = "Service Down";
      } else {
         sslMsg.statusState = SSL.SS_SERVER_UP;
         sslMsg.text = "Service Up";
      }
      _client.processDataReceived(sslMsg);
   }

   /**
    * State changes before the client is notified, so during processConnected isConnected is
    * already true and getHostName returns the new host.
    */
   public void processSessionAccepted(int sessionId, String host, int port) {
      _isConnected = true;
      _host = host;
      _client.processConnected();
   }

   /**
    * Disconnect, dismount and reject share this pattern: mark the session disconnected first, then
    * pass the reason text to processDisconnected.
    */
   public void processSessionDisconnected(int sessionId, String errorText) {
      _isConnected = false;
      _client.processDisconnected(errorText);
   }

   public void processSessionDismount(int sessionId, String errorText) {
      _isConnected = false;
      _client.processDisconnected(errorText);
   }

   /**
    * Works like an accepted session, and the host is refreshed first here too.
    */
   public void processSessionReconnected(int sessionId, String host) {
      _host = host;
      _isConnected = true;
      _client.processConnected();
   }

   /**
    * The client sees a rejection as a disconnect that carries rejectText.
    */
   public void processSessionRejected(int sessionId, short stateCode, String rejectText) {
      _isConnected = false;
      _client.processDisconnected(rejectText);
   }

   public void processSrcImageRequestThrottle(int sessionId, String servName, int imageCnt) {
      // ignored by the subscriber
   }

   /**
    * The data array is stored by reference together with its length; no copy is made here.
    */
   public void processBroadcast(int sessionId, String servName, short dataTypeDescriptor, short dataTypeFormat, byte[] data, int dataLength) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_DEFAULT_HANDLER;
      sslMsg.eventType = SSL.ET_BROADCAST;
      sslMsg.serviceName = servName;
      sslMsg.dataTypeDescriptor = dataTypeDescriptor;
      sslMsg.dataTypeFormat = dataTypeFormat;
      sslMsg.data = data;
      sslMsg.dataLength = dataLength;

      _client.processDataReceived(sslMsg); 
   }

   public void processChangeGroup(int sessionId, String servName, String itemName, int groupIdUsed) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_DEFAULT_HANDLER;
      sslMsg.eventType = SSL.ET_GROUP_ID;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.group = groupIdUsed;

      _client.processDataReceived(sslMsg); 
   }

   /**
    * requestType is passed back in the same field that postMsg reads for ET_CONFIG_DATA_REQ; ACK
    * and NAK differ only in event type.
    */
   public void processConfigAck(int sessionId, byte[] data, int dataLength, int requestType) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_DEFAULT_HANDLER;
      sslMsg.eventType = SSL.ET_CONFIG_DATA_ACK;
      sslMsg.data = data;
      sslMsg.dataLength = dataLength;
      sslMsg.requestType = requestType;
      _client.processDataReceived(sslMsg);
   }

   public void processConfigNak(int sessionId, byte[] data, int dataLength, int requestType) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_DEFAULT_HANDLER;
      sslMsg.eventType = SSL.ET_CONFIG_DATA_NAK;
      sslMsg.data = data;
      sslMsg.dataLength = dataLength;
      sslMsg.requestType = requestType;

      _client.processDataReceived(sslMsg);
   }

   /**
    * The old id goes into group and the new one into group2, so merging group 5 into 9 gives group
    * 5 and group2 9.
    */
   public void processGroupMerge(int sessionId, String servName, int oldGroupId, int newGroupId) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_DEFAULT_HANDLER;
      sslMsg.eventType = SSL.ET_GROUP_MERGE;
      sslMsg.serviceName = servName;
      sslMsg.group = oldGroupId;
      sslMsg.group2 = newGroupId;

      _client.processDataReceived(sslMsg);
   }

   /**
    * The group status callbacks differ only in event type and a fixed statusState; statusCode is
    * narrowed to a byte, so 200 becomes -56.
    */
   public void processGroupStatusClosed(int sessionId, String servName, int groupIdUsed, int statusCode, String statusText) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_GROUP_STATUS;
      sslMsg.eventType = SSL.ET_GROUP_STATUS_CLOSED;
      sslMsg.serviceName = servName;
      sslMsg.group = groupIdUsed;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.statusState = SSL.S_CLOSED;
      sslMsg.text = statusText;

      _client.processDataReceived(sslMsg);
   }

   public void processGroupStatusClosedRecover(int sessionId, String servName, int groupIdUsed, int statusCode, String statusText) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_GROUP_STATUS;
      sslMsg.eventType = SSL.ET_GROUP_STATUS_CLOSED_RECOVER;
      sslMsg.serviceName = servName;
      sslMsg.group = groupIdUsed;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.statusState = SSL.S_CLOSED_RECOVER;
      sslMsg.text = statusText;

      _client.processDataReceived(sslMsg);
   }

   /**
    * Informational status reports S_NO_CHANGE as its state.
    */
   public void processGroupStatusInfo(int sessionId, String servName, int groupIdUsed, int statusCode, String statusText) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_GROUP_STATUS;
      sslMsg.eventType = SSL.ET_GROUP_STATUS_INFO;
      sslMsg.serviceName = servName;
      sslMsg.group = groupIdUsed;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.statusState = SSL.S_NO_CHANGE;
      sslMsg.text = statusText;

      _client.processDataReceived(sslMsg);
   }

   public void processGroupStatusOk(int sessionId, String servName, int groupIdUsed, int statusCode, String statusText) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_GROUP_STATUS;
      sslMsg.eventType = SSL.ET_GROUP_STATUS_OK;
      sslMsg.serviceName = servName;
      sslMsg.group = groupIdUsed;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.statusState = SSL.S_OK;
      sslMsg.text = statusText;

      _client.processDataReceived(sslMsg);
   }

   public void processGroupStatusStale(int sessionId, String servName, int groupIdUsed, int statusCode, String statusText) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_GROUP_STATUS;
      sslMsg.eventType = SSL.ET_GROUP_STATUS_STALE;
      sslMsg.serviceName = servName;
      sslMsg.group = groupIdUsed;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.statusState = SSL.S_STALE;
      sslMsg.text = statusText;

      _client.processDataReceived(sslMsg);
   }

   /**
    * Insert responses use EC_INSERT_RESPONSE and carry requestId, the same field postMsg sends
    * with ET_INSERT.
    */
   public void processInsertAck(int sessionId, String servName, String itemName, int requestId, String text) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_INSERT_RESPONSE;
      sslMsg.eventType = SSL.ET_INSERT_ACK;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.requestId = requestId;
      sslMsg.text = text;

      _client.processDataReceived(sslMsg);
   }

   /**
    * A NAK adds a status code narrowed to a byte and puts statusText in text.
    */
   public void processInsertNak(int sessionId, String servName, String itemName, int requestId, int statusCode, String statusText) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_INSERT_RESPONSE;
      sslMsg.eventType = SSL.ET_INSERT_NAK;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.requestId = requestId;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.text = statusText;

      _client.processDataReceived(sslMsg);
   }

   /**
    * Unlike the status callbacks, an image takes statusState from the caller, narrowed to a byte,
    * along with group, next and previous names, and the payload by reference.
    */
   public void processItemImage(int sessionId, String servName, String itemName, byte[] payload, int payloadSize, short dataTypeDescriptor, 
                                short dataTypeFormat, int requestId, String nextName, String previousName, int statusCode,
                                int groupIdUsed, int statusState, String text) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventType = SSL.ET_ITEM_IMAGE;
      sslMsg.eventClass = SSL.EC_DATA;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.data = payload;
      sslMsg.dataLength = payloadSize;
      sslMsg.dataTypeDescriptor = dataTypeDescriptor;
      sslMsg.dataTypeFormat = dataTypeFormat;
      sslMsg.requestId = requestId;
      sslMsg.nextName = nextName;
      sslMsg.prevName = previousName;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.group = groupIdUsed;
      sslMsg.statusState = (byte)statusState;
      sslMsg.text = text;

      _client.processDataReceived(sslMsg);
   }

   /**
    * The item status callbacks mirror the group ones but add itemName and requestId under
    * EC_ITEM_STATUS, with the same byte narrowing of statusCode.
    */
   public void processItemStatusClosed(int sessionId, String servName, String itemName, int statusCode, int requestId, String text) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_ITEM_STATUS;
      sslMsg.eventType = SSL.ET_ITEM_STATUS_CLOSED;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.statusState = SSL.S_CLOSED;
      sslMsg.requestId = requestId;
      sslMsg.text = text;

      _client.processDataReceived(sslMsg);
   }

   public void processItemStatusClosedRecover(int sessionId, String servName, String itemName, int statusCode, int requestId, String text) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_ITEM_STATUS;
      sslMsg.eventType = SSL.ET_ITEM_STATUS_CLOSED_RECOVER;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.statusState = SSL.S_CLOSED_RECOVER;
      sslMsg.requestId = requestId;
      sslMsg.text = text;

      _client.processDataReceived(sslMsg);
   }

   public void processItemStatusInfo(int sessionId, String servName, String itemName, int statusCode, int requestId, String text) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_ITEM_STATUS;
      sslMsg.eventType = SSL.ET_ITEM_STATUS_INFO;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.statusState = SSL.S_NO_CHANGE;
      sslMsg.requestId = requestId;
      sslMsg.text = text;

      _client.processDataReceived(sslMsg);
   }

   public void processItemStatusOk(int sessionId, String servName, String itemName, int statusCode, int requestId, String text) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_ITEM_STATUS;
      sslMsg.eventType = SSL.ET_ITEM_STATUS_OK;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.statusState = SSL.S_OK;
      sslMsg.requestId = requestId;
      sslMsg.text = text;

      _client.processDataReceived(sslMsg);
   }

   public void processItemStatusStale(int sessionId, String servName, String itemName, int statusCode, int requestId, String text) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_ITEM_STATUS;
      sslMsg.eventType = SSL.ET_ITEM_STATUS_STALE;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.statusState = SSL.S_STALE;
      sslMsg.requestId = requestId;
      sslMsg.text = text;

      _client.processDataReceived(sslMsg);
   }

   /**
    * Updates carry payload, format and request id but no status, group or neighbouring names,
    * unlike images.
    */
   public void processItemUpdate(int sessionId, String servName, String itemName, byte[] payload, int payloadSize, short dataTypeDescriptor, short dataTypeFormat, int requestId) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventType = SSL.ET_ITEM_UPDATE;
      sslMsg.eventClass = SSL.EC_DATA;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.data = payload;
      sslMsg.dataLength = payloadSize;
      sslMsg.dataTypeDescriptor = dataTypeDescriptor;
      sslMsg.dataTypeFormat = dataTypeFormat;
      sslMsg.requestId = requestId;

      _client.processDataReceived(sslMsg);
   }
   /**
    * Permission notices carry only identifiers and no payload.
    */
   public void processPermissionData(int sessionId, String servName, String itemName, int requestId) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_DEFAULT_HANDLER;
      sslMsg.eventType = SSL.ET_PERMISSION_DATA;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.requestId = requestId;

      _client.processDataReceived(sslMsg);
   }

   public void processAccessLock(int sessionId, String servName, String itemName, int requestId, byte[] data, int dataLength) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_DEFAULT_HANDLER;
      sslMsg.eventType = SSL.ET_ACCESS_LOCK;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.requestId = requestId;
      sslMsg.data = data;
      sslMsg.dataLength = dataLength;

      _client.processDataReceived(sslMsg);
   }

   /**
    * The alias is delivered in nextName.
    */
   public void processItemRename(int sessionId, String servName, String itemName, String alias, int requestId) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventClass = SSL.EC_DEFAULT_HANDLER;
      sslMsg.eventType = SSL.ET_RENAME;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.nextName = alias;
      sslMsg.requestId = requestId;

      _client.processDataReceived(sslMsg);
   }

   /**
    * Fills the same fields as processItemImage; only the event type differs.
    */
   public void processUnsolicitedImage(int sessionId, String servName, String itemName, byte[] payload, int payloadSize, short dataTypeDescriptor, 
                                short dataTypeFormat, int requestId, String nextName, String previousName, int statusCode,
                                int groupIdUsed, int statusState, String text) {
      SSLMsg sslMsg = _client.getSSLMsg();
      sslMsg.eventType = SSL.ET_UNSOLICITED_IMAGE;
      sslMsg.eventClass = SSL.EC_DATA;
      sslMsg.serviceName = servName;
      sslMsg.itemName = itemName;
      sslMsg.data = payload;
      sslMsg.dataLength = payloadSize;
      sslMsg.dataTypeDescriptor = dataTypeDescriptor;
      sslMsg.dataTypeFormat = dataTypeFormat;
      sslMsg.requestId = requestId;
      sslMsg.nextName = nextName;
      sslMsg.prevName = previousName;
      sslMsg.statusCode = (byte)statusCode;
      sslMsg.group = groupIdUsed;
      sslMsg.statusState = (byte)statusState;
      sslMsg.text = text;

      _client.processDataReceived(sslMsg);
   }

   /**
    * Must come before sinkMount, postMsg and isDictionaryDownloadSupported, which all call the
    * proxy.
    */
   public void setSapiSubscriberClient(SapiClient client) throws SapiException {
      _client = client;
      _sslApiProxy = SSLApiProxy.getProxyInstance();
   }

   public String getHostName() {
      return _host;
   }

   SinkMountOptions _mountOptions = null;
   SSLMsg _sslPostMsg;

   /**
    * Unregisters this object for the current session, then drops the proxy and the connection
    * state, keeping _client and _sessionId. A second call skips unregistration because the proxy
    * is already null. After cleanup, sinkMount or postMsg need setSapiSubscriberClient again.
    */
   public void cleanup() {
      if (_sslApiProxy != null) {
         _sslApiProxy.unsetSubClient(this, _sessionId);
      }

      _sslApiProxy = null;
      _host = null;
      _isConnected = false;
   }

     /**
      * Resets and returns the same instance every time, so a message obtained earlier is cleared
      * by the next call.
      */
     public SSLMsg getSSLMsg() {
      _sslPostMsg.reset();
      return _sslPostMsg;
  }

}
