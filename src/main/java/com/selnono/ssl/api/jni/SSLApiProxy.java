/*
 * Connects Java code to a native library through one shared proxy object. It keeps three tables of
 * client objects keyed by handle and passes each incoming event to the client registered for that
 * handle. It also wraps the native calls that send requests and publications. The mount calls
 * return a native handle and start a single dispatcher thread, whose body is the native
 * dispatchLoop. Clients are then registered under that handle with the set methods, and each unset
 * call removes one; once all three tables are empty, the native loop is stopped and the thread
 * field is cleared, so a later mount starts a fresh thread. Most of the post and mount methods are
 * synchronized on the proxy, so native calls from different Java threads run one at a time, while
 * the Hashtables guard their own reads and writes.
 */
package com.selnono.ssl.api.jni;

import com.selnono.ssl.api.SapiException;
import com.selnono.ssl.api.SinkMountOptions;
import com.selnono.ssl.api.SourceMountOptions;

import java.util.Hashtable;

/**
 * Package-private, so only classes in this package can reach the proxy, and they obtain it through
 * getProxyInstance rather than a constructor.
 */
class SSLApiProxy {

    /**
     * Created lazily by getProxyInstance and read or written only there, under the class lock, so
     * two threads racing on first use still end up sharing one proxy.
     */
    private static SSLApiProxy Instance = null;

    /**
     * Non-null from the moment activateDispatcher starts a thread until terminateDispatcher clears
     * it; both changes happen under the proxy lock, so at most one dispatcher thread is recorded
     * at a time.
     */
    protected SSLDispatcherThread _sslDispatcherThread = null;

    // Maps available by client handle
    protected Hashtable _subClients = new Hashtable();
    /**
     * Publisher clients, looked up for the events a source receives: image, close, priority,
     * criteria and insert requests and server mode changes, and as the fallback for the shared
     * session events.
     */
    protected Hashtable _pubClients = new Hashtable();
    /**
     * Clients for incoming session requests, consulted only by processSessionRequest; the shared
     * handlers that fall back from subscriber to publisher never look in this table, but its size
     * still counts in checkLastClientDropped.
     */
    protected Hashtable _pubConnectionClients = new Hashtable();

    /**
     * This provides access to the single instance of SSLApiProxy
     */
    static synchronized SSLApiProxy getProxyInstance()
    throws SapiException {
        // The native library is loaded before the first proxy is built; if initializeJniLib
        // throws, the exception propagates, Instance stays null and the next call tries the load
        // again.
        if ( Instance == null ) {
            Version.initializeJniLib();
            Instance = new SSLApiProxy();
        }
        return( Instance );
    }

    /**
     * Private, so getProxyInstance is the only way to get a proxy, which ensures the native
     * library is loaded before any native method can be called on it.
     */
    private SSLApiProxy() {
    }

    void processUnsupported(int handle, String property) {
        // Same pattern as the other subscriber events: look up the client by handle and forward
        // the arguments unchanged; when no client is registered for the handle, for example after
        // unsetSubClient, the event is dropped without any error.
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processUnsupported( handle, property );
        }
    }

    /**
     * serviceName, dataTypeFormat, the isServDown flag and serviceId are passed through without
     * being read here; the proxy only routes by handle and never interprets event contents.
     */
    void processServiceInfo( int handle, String serviceName, short dataTypeFormat, boolean isServDown, int serviceId ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processServiceInfo( handle, serviceName, dataTypeFormat, isServDown, serviceId );
        }
    }

    /**
     * Only the subscriber table is searched, so a session acceptance for a handle registered only
     * as a publisher or connection client is ignored.
     */
    void processSessionAccepted(int handle, String host, int port) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processSessionAccepted( handle, host, port );
        }
    }

    void processSessionReconnected( int handle, String  host ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processSessionReconnected( handle, host );
        }
    }

    /**
     * reasonCode arrives as a short and is forwarded as is; the proxy does not remove the client
     * after a rejection, so it stays registered until unsetSubClient.
     */
    void processSessionRejected(int handle, short reasonCode, String reasonText) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processSessionRejected( handle, reasonCode, reasonText );
        }
    }

    /**
     * Although the name mentions a source, this event is routed to the subscriber table, not the
     * publisher one.
     */
    void processSrcImageRequestThrottle( int handle, String serviceName, int imageCnt ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processSrcImageRequestThrottle( handle, serviceName, imageCnt ); 
        }
    }

    /**
     * Argument order here is descriptor then format, while postBroadcast takes format then
     * descriptor; keep each signature's own order when changing either side, because swapped
     * shorts still compile.
     */
    void processBroadcast( int handle, String serviceName, short dataTypeDescriptor, short dataTypeFormat, byte[] data, int dataLength ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processBroadcast( handle, serviceName, dataTypeDescriptor, dataTypeFormat, data, dataLength ); 
        }
    }

    /**
     * Group changes, merges and the five group status events below all go to the subscriber client
     * only and carry the group id as a plain int.
     */
    void processChangeGroup(int handle, String serviceName, String itemName, int groupId) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processChangeGroup( handle, serviceName, itemName, groupId );
        }
    }

    void processGroupMerge(int handle, String serviceName, int oldGroupId, int newGroupId) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processGroupMerge( handle, serviceName, oldGroupId, newGroupId );
        }
    }

    /**
     * The five group status handlers share one argument list and differ only in which client
     * method is called, so the handler chosen decides which status the client sees.
     */
    void processGroupStatusClosed(int handle, String serviceName, int groupId, int statusCode, String statusText) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processGroupStatusClosed( handle, serviceName, groupId, statusCode, statusText );
        }
    }

    void processGroupStatusClosedRecover(int handle, String serviceName, int groupId, int statusCode, String statusText) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processGroupStatusClosedRecover( handle, serviceName, groupId, statusCode, statusText );
        }
    }

    void processGroupStatusInfo(int handle, String serviceName, int groupId, int statusCode, String statusText) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processGroupStatusInfo( handle, serviceName, groupId, statusCode, statusText );
        }
    }

    void processGroupStatusOk(int handle, String serviceName, int groupId, int statusCode, String statusText) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processGroupStatusOk( handle, serviceName, groupId, statusCode, statusText );
        }
    }

    void processGroupStatusStale(int handle, String serviceName, int groupId, int statusCode, String statusText) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processGroupStatusStale( handle, serviceName, groupId, statusCode, statusText );
        }
    }

    /**
     * Insert acks and naks return to the subscriber table, while the insert request itself reaches
     * publishers through processInsertRequest.
     */
    void processInsertAck(int handle, String serviceName, String itemName, int requestId, String text) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processInsertAck( handle, serviceName, itemName, requestId, text );
        }
    }

    void processInsertNak(int handle, String serviceName, String itemName, int requestId, int statusCode, String statusText) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processInsertNak( handle, serviceName, itemName, requestId, statusCode, statusText );
        }
    }

    /**
     * Fourteen arguments are forwarded by position; several neighbours share a type (two shorts,
     * several ints and Strings), so swapping two of them would still compile and must be checked
     * against the client signature.
     */
    void processItemImage( int handle, String serviceName, String itemName, byte[] payload, int payloadSize,
                           short dataTypeDescriptor, short dataTypeFormat, int requestId, String nextName,
                           String previousName, int statusCode, int groupId, int statusState, String text ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processItemImage( handle, serviceName, itemName, payload, payloadSize, dataTypeDescriptor,
                                     dataTypeFormat, requestId, nextName, previousName, statusCode, groupId,
                                     statusState, text );
        }
    }

    /**
     * The five item status handlers share one argument list of service, item, sequence number,
     * reason code and text, and each calls its own client method.
     */
    void processItemStatusClosed(int handle, String serviceName, String itemName, int seqNum, int reason, String reasonTxt) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processItemStatusClosed( handle, serviceName, itemName, seqNum, reason, reasonTxt );
        }
    }

    void processItemStatusClosedRecover(int handle, String serviceName, String itemName, int seqNum, int reason, String reasonTxt) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processItemStatusClosedRecover( handle, serviceName, itemName, seqNum, reason, reasonTxt );
        }
    }

    void processItemStatusInfo(int handle, String serviceName, String itemName, int seqNum, int reason, String reasonTxt) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processItemStatusInfo( handle, serviceName, itemName, seqNum, reason, reasonTxt );
        }
    }

    void processItemStatusOk(int handle, String serviceName, String itemName, int seqNum, int reason, String reasonTxt) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processItemStatusOk( handle, serviceName, itemName, seqNum, reason, reasonTxt );
        }
    }

    void processItemStatusStale(int handle, String serviceName, String itemName, int seqNum, int reason, String reasonTxt) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processItemStatusStale( handle, serviceName, itemName, seqNum, reason, reasonTxt );
        }
    }

    /**
     * payload and payloadSize are passed separately; the size is not derived from the array length
     * here, so both reach the client exactly as received.
     */
    void processItemUpdate(int handle, String serviceName, String itemName, byte[] payload, int payloadSize,
                           short dataTypeDescriptor, short dataTypeFormat, int requestId) {
        SSLApiProxySubClient client = getSubClient(handle);

        if (client != null) {
            client.processItemUpdate(handle, serviceName, itemName, payload,
                                     payloadSize, dataTypeDescriptor, dataTypeFormat, requestId);
        }
    }

    /**
     * Permission data, access locks and renames are all subscriber events; none of them falls back
     * to a publisher client.
     */
    void processPermissionData( int handle, String serviceName, String itemName, int requestId ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processPermissionData( handle, serviceName, itemName, requestId );
        }
    }

    /**
     * The data array and dataLength are forwarded together without checking one against the other.
     */
    void processAccessLock( int handle, String serviceName, String itemName, int requestId, byte[] data, int dataLength ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processAccessLock( handle, serviceName, itemName, requestId, data, dataLength );
        }
    }

    void processItemRename( int handle, String serviceName, String origItemName, String renamedItemName, int requestId ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processItemRename( handle, serviceName, origItemName, renamedItemName, requestId );
        }
    }

    void processUnsolicitedImage( int handle, String serviceName, String itemName, byte[] payload, int payloadSize,
                                  short dataTypeDescriptor, short dataTypeFormat, int requestId,
                                  String nextName, String previousName, int statusCode, int groupId, int statusState, String text ) {
        // try it as a subscriber
        SSLApiProxySubClient client = getSubClient(handle);
        // Unlike the shared handlers further down, there is no publisher fallback, so an
        // unsolicited image for a handle with no subscriber client is dropped.
        if (client != null) {
            client.processUnsolicitedImage( handle, serviceName, itemName, payload, payloadSize,
                                            dataTypeDescriptor, dataTypeFormat, requestId, nextName,
                                            previousName, statusCode, groupId, statusState, text );
        }
    }

    /**
     * Session requests go only to the connection-client table, so the handle must have been
     * registered through setPubConnectionClient rather than setPubClient for this event to be
     * delivered.
     */
    void processSessionRequest(int handle, String remoteHost, String userName, int channel, int sessionOptions) {
        SSLApiProxyPubConnectionClient client = getPubConnectionClient(handle);
        if (client != null) {
            client.processSessionRequest( handle, remoteHost, userName, channel, sessionOptions );
        }
    }

    /**
     * Server mode events go to publishers, although the related image request throttle event above
     * goes to subscribers.
     */
    void processSrcServerMode( int handle, String serviceName, int mode ) {
        SSLApiProxyPubClient client = getPubClient(handle);
        if (client != null) {
            client.processSrcServerMode( handle, serviceName, mode );
        }
    }


    /**
     * Subscriber takes priority: if the same handle is registered in both tables, only the
     * subscriber sees the event; the connection-client table is never checked, so a handle
     * registered only there gets nothing.
     */
    void processUnknownMessage(int clientHandle, int msgType) {
        SSLApiProxySubClient subClient = getSubClient(clientHandle);

        if ( subClient != null ) {
            subClient.processUnknownMessage( clientHandle, msgType );
        }
        else {
            SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
            if ( pubClient != null ) {
                pubClient.processUnknownMessage( clientHandle, msgType );
            }
        }
    }

    /**
     * Same lookup order as processUnknownMessage; a disconnect removes nothing from any table
     * here, so the client stays registered until its unset method is called.
     */
    void processSessionDisconnected( int clientHandle, String errorText ) {
        SSLApiProxySubClient subClient = getSubClient(clientHandle);

        if ( subClient != null ) {
            subClient.processSessionDisconnected( clientHandle, errorText );
        }
        else {
            SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
            if ( pubClient != null ) {
                pubClient.processSessionDisconnected( clientHandle, errorText );
            }
        }
    }


    /**
     * A dismount likewise leaves the tables untouched, so the dispatcher keeps running until unset
     * calls have emptied all three tables.
     */
    void processSessionDismount( int clientHandle, String errorText ) {
        SSLApiProxySubClient subClient = getSubClient(clientHandle);

        if ( subClient != null ) {
            subClient.processSessionDismount( clientHandle, errorText );
        }
        else {
            SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
            if ( pubClient != null ) {
                pubClient.processSessionDismount( clientHandle, errorText );
            }
        }
    }


    /**
     * property is an int id here, while processUnsupported carries a String property and reaches
     * subscribers only.
     */
    void processPropertyChange( int clientHandle, int property ) {
        SSLApiProxySubClient subClient = getSubClient(clientHandle);

        if ( subClient != null ) {
            subClient.processPropertyChange( clientHandle, property );
        }
        else {
            SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
            if ( pubClient != null ) {
                pubClient.processPropertyChange( clientHandle, property );
            }
        }
    }


    /**
     * requestType arrives as a char and the two priority values as shorts; all are passed
     * unchanged to the publisher client.
     */
    void processImageRequest(int clientHandle, String serviceName, String itemName, char requestType, int requestId, short priorityClass, short priorityCount) {
        SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
        if ( pubClient != null ) {
            pubClient.processImageRequest( clientHandle, serviceName, itemName, requestType, requestId, priorityClass, priorityCount );
        }
    }

    void processCloseRequest(int clientHandle, String serviceName, String itemName ) {
        SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
        if ( pubClient != null ) {
            pubClient.processCloseRequest( clientHandle, serviceName, itemName );
        }
    }

    /**
     * Configuration acks and naks go to the subscriber table only; data and dataLength are
     * forwarded as a pair.
     */
    void processConfigAck(int clientHandle, byte[] data, int dataLength, short requestType) {
        SSLApiProxySubClient client = getSubClient(clientHandle);
        if (client != null) {
            client.processConfigAck(clientHandle, data, dataLength, requestType);
        }
    }

    void processConfigNak(int clientHandle, byte[] data, int dataLength, short requestType) {
        SSLApiProxySubClient client = getSubClient(clientHandle);
        if (client != null) {
            client.processConfigNak(clientHandle, data, dataLength, requestType);
        }
    }

    /**
     * Priority changes, criteria opens and closes and insert requests are publisher events with no
     * subscriber fallback.
     */
    void processPriorityChange(int clientHandle, String serviceName, String itemName, short priorityClass, short priorityCount) {
        SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
        if ( pubClient != null ) {
            pubClient.processPriorityChange( clientHandle, serviceName, itemName, priorityClass, priorityCount );
        }
    }

    void processCriteriaOpen(int clientHandle, String serviceName, String criteria, int criteriaId, short requestType) {
        SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
        if ( pubClient != null ) {
            pubClient.processCriteriaOpen( clientHandle, serviceName, criteria, criteriaId, requestType );
        }
    }

    void processCriteriaClose( int clientHandle, String serviceName, int criteriaId ) {
        SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
        if ( pubClient != null ) {
            pubClient.processCriteriaClose( clientHandle, serviceName, criteriaId );
        }
    }

    /**
     * The request id travels with the insert so the publisher can answer with postInsertAck or
     * postInsertNak using the same id.
     */
    void processInsertRequest(int clientHandle, String serviceName, String itemName, int requestId, byte[] data, int dataLength) {
        SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
        if ( pubClient != null ) {
            pubClient.processInsertRequest( clientHandle, serviceName, itemName, requestId, data, dataLength );
        }
    }

    /**
     * Registers or replaces the subscriber for a handle; after the remove and put there is exactly
     * one entry for the key. No dispatcher is started here; that happens only in the mount
     * methods.
     */
    public void setSubClient(SSLApiProxySubClient client, int handle) {
        Integer key = new Integer(handle);
        _subClients.remove( key );
        _subClients.put( key, client );
    }

    /**
     * The last-client check runs after every removal, even when the handle was not present, so it
     * runs once per unset call.
     */
    public void unsetSubClient(SSLApiProxySubClient client, int handle) {
        Integer key = new Integer(handle);
        _subClients.remove( key );
        checkLastClientDropped();
    }

    /**
     * Same replace semantics as setSubClient, but for the publisher table; a handle may sit in
     * several tables at once.
     */
    public void setPubClient(SSLApiProxyPubClient client, int handle) {
        Integer key = new Integer(handle);
        _pubClients.remove( key );
        _pubClients.put( key, client );
    }

    /**
     * Removing the last publisher stops the dispatcher only when the subscriber and connection
     * tables are empty too.
     */
    public void unsetPubClient(SSLApiProxyPubClient client, int handle) {
        Integer key = new Integer(handle);
        _pubClients.remove( key );
        checkLastClientDropped();
    }

    /**
     * Registers the client that receives processSessionRequest for this handle.
     */
    public void setPubConnectionClient(SSLApiProxyPubConnectionClient client, int handle) {
        Integer key = new Integer(handle);
        _pubConnectionClients.remove( key );
        _pubConnectionClients.put( key, client );
    }

    /**
     * Also triggers the last-client check, so connection clients keep the dispatcher alive just
     * like the other two kinds.
     */
    public void unsetPubConnectionClient(SSLApiProxyPubConnectionClient client, int handle) {
        Integer key = new Integer(handle);
        _pubConnectionClients.remove( key );
        checkLastClientDropped();
    }

    /**
     * new Integer(handle) equals any earlier Integer with the same value, so the lookup finds the
     * key stored by setSubClient; the result is null when nothing is registered, which every
     * caller checks.
     */
    public SSLApiProxySubClient getSubClient(int handle) {
        return((SSLApiProxySubClient)_subClients.get( new Integer(handle) ));
    }

    /**
     * Returns null for an unknown handle, which the process methods treat as "drop the event".
     */
    public SSLApiProxyPubClient getPubClient(int handle) {
        return((SSLApiProxyPubClient)_pubClients.get( new Integer(handle) ));
    }

    public SSLApiProxyPubConnectionClient getPubConnectionClient(int handle) {
        return((SSLApiProxyPubConnectionClient)_pubConnectionClients.get( new Integer(handle) ));
    }

    /**
     * Runs after every unset call; when the three maps are all empty together the native dispatch
     * loop is told to stop. It checks the sum of the sizes, so a client left in any one map keeps
     * the dispatcher alive. The check and the stop sit under the proxy lock, like the mounts.
     */
    protected synchronized void checkLastClientDropped() {
        // Example: sizes 0, 1 and 0 sum to 1, so nothing stops; after the last publisher is unset
        // they are 0, 0 and 0 and terminateDispatcher runs.
        if ( _pubConnectionClients.size() + _pubClients.size() + _subClients.size() == 0 ) {
            terminateDispatcher();
        }
    }

    /**
     * The native result is a byte widened to int with sign extension, so a native value with bit
     * pattern 0xFF comes back as -1 rather than 255.
     */
    public synchronized int getIntProperty( int sapiHandle, byte propertyId ) {
        return( getIntPropertyC( sapiHandle, propertyId ) );
    }

    /**
     * The native mount runs first and its handle is returned whatever its value; the dispatcher is
     * then started under the same lock, so no other synchronized call runs between the mount and
     * the thread start.
     */
    public synchronized int sinkMount( String userName, SinkMountOptions options )  {
        int handle = sinkMountC( userName, options );
        activateDispatcher();
        return( handle );
    }

    public synchronized boolean postConfigRequest( int handle, int requestType ) {
        return( postConfigRequestC( handle, requestType ) );
    }

    public boolean postCloseRequest( int handle, String serviceName, String itemName ) {
        return postCloseRequestC( handle, serviceName, itemName );
    }

    /**
     * The two strings and the sequence number are handed straight to the native call, and its
     * boolean result is returned to the caller.
     */
    public synchronized boolean postCloseByTagRequest( int handle, String sourceTag, String openTime, int seqNum ) {
        return( postCloseByTagRequestC( handle, sourceTag, openTime, seqNum ) );
    }

    /**
     * The snapshot flag and both priority shorts go to the native side unchanged; the caller
     * supplies the request id that later events carry back.
     */
    public synchronized boolean postImageRequest(int handle, String serviceName, String itemName, int requestId, short priorityClass, short priorityCount, boolean snapshot) {
        return postImageRequestC(handle, serviceName, itemName, requestId, priorityClass, priorityCount, snapshot);
    }

    /**
     * dataLength is passed separately from data; of the methods here, only postAccessLock also
     * sends the array's own length.
     */
    public synchronized boolean postInsert(int handle, String serviceName, String itemName, int requestId, int dataLength, byte[] data ) {
        return postInsertC( handle, serviceName, itemName, requestId, dataLength, data );
    }

    public synchronized boolean postPriority(int handle, String serviceName, String itemName, short priorityClass, short priorityCount) {
        return postPriorityC(handle, serviceName, itemName, priorityClass, priorityCount);
    }

    public synchronized boolean postSrcServerMode( int handle, String serviceName, int action) {
        return postSrcServerModeC( handle, serviceName, action);
    }

    public synchronized boolean postCriteriaOpen( int handle, String service, String criteria, int requestId,
                                                  int requestType, short priority) {
        return( postCriteriaOpenC( handle, service, criteria, requestId, requestType, priority ) );
    }

    /**
     * Same mount-then-activate order as sinkMount, so a source mount also starts the shared
     * dispatcher if none is running.
     */
    public synchronized int srcMount(String instanceId, String serverName) {
        int handle = srcMountC( instanceId, serverName );
        activateDispatcher();
        return( handle );
    }

    /**
     * Differs from the other overload only in passing options to srcMountC; both start the
     * dispatcher afterwards.
     */
    public synchronized int srcMount(String instanceId, String serverName, SourceMountOptions options) {
        int handle = srcMountC( instanceId, serverName, options );
        activateDispatcher();
        return( handle );
    }

    /**
     * The session replies accept, reject and dismount all go to the native side under the proxy
     * lock and return its boolean result.
     */
    public synchronized boolean postSessionAccepted(int handle, int flags, int dismountActivePublishers) {
        return postSessionAcceptedC(handle, flags, dismountActivePublishers);
    }

    public synchronized boolean postSessionRejected(int handle, int errorCode, String errorText) {
        return postSessionRejectedC(handle, errorCode, errorText);
    }

    public synchronized boolean postSessionDismount(int handle, String reason) {
        return postSessionDismountC(handle, reason);
    }

    public synchronized boolean postRename(int handle, String serviceName, String origItemName, String newItemName,
                                           int requestId, boolean setSymbol) {
        return postRenameC( handle, serviceName, origItemName, newItemName, requestId, setSymbol );
    }

    /**
     * Load, throttle and service info posts send plain ints for the service; nothing is validated
     * before the native call.
     */
    public synchronized boolean postSrcLoad( int handle, String serviceName, int load ) {
        return( postSrcLoadC( handle, serviceName, load ) );
    }

    public synchronized boolean postSrcImageReqThrottle( int handle, String serviceName, int numItems ) {
        return( postSrcImageReqThrottleC( handle, serviceName, numItems) );
    }

    public synchronized boolean postServiceInfo( int handle, String serviceName, int statusState,
                                                 int dataTypeFormat, int openLimit ) {
        return( postServiceInfoC( handle, serviceName, statusState, dataTypeFormat, openLimit ) );
    }

    /**
     * Unlike processItemImage, the outgoing image carries one dataTypeFormat int, a group and a
     * stale flag rather than separate status codes.
     */
    public synchronized boolean postItemImage(int handle, String serviceName, String itemName, int dataTypeFormat,
                                              int dataLength, byte[] data, int requestId, int group,
                                              boolean stale, String text ) {
        return postItemImageC(handle, serviceName, itemName, dataTypeFormat,
                              dataLength, data, requestId, group, stale, text);
    }

    /**
     * Same arguments as postItemImage, but sent through the native unsolicited image call instead.
     */
    public synchronized boolean postUnsolicitedItemImage( int handle, String serviceName, String itemName, int dataTypeFormat,
                                                          int dataLength, byte[] data, int requestId,
                                                          int group, boolean stale, String text ) {
        return postUnsolicitedItemImageC( handle, serviceName, itemName, dataTypeFormat,
                                          dataLength, data, requestId,
                                          group, stale, text );
    }

    public synchronized boolean postItemUpdate(int handle, String serviceName, String itemName, int dataTypeFormat,
                                               int dataLength, byte[] data, int requestId) {
        return postItemUpdateC(handle, serviceName, itemName, dataTypeFormat, dataLength, data, requestId);
    }

    /**
     * The five item status posts share one argument list, and each maps to its own native method.
     */
    public synchronized boolean postItemStale(int handle, String serviceName, String itemName,
                                              int requestId, String text) {
        return postItemStaleC(handle, serviceName, itemName, requestId, text);
    }

    public synchronized boolean postItemNotStale(int handle, String serviceName, String itemName,
                                                 int requestId, String text) {
        return postItemNotStaleC(handle, serviceName, itemName, requestId, text);
    }

    public synchronized boolean postItemInfo(int handle, String serviceName, String itemName,
                                             int requestId, String text) {
        return postItemInfoC(handle, serviceName, itemName, requestId, text);
    }

    public synchronized boolean postItemClosed(int handle, String serviceName, String itemName,
                                               int requestId, String text) {
        return postItemClosedC(handle, serviceName, itemName, requestId, text);
    }

    public synchronized boolean postItemClosedRecoverable(int handle, String serviceName, String itemName,
                                                          int requestId, String text) {
        return postItemClosedRecoverableC(handle, serviceName, itemName, requestId, text);
    }

    /**
     * The group status posts mirror the item ones but address a whole group by its int id instead
     * of an item name.
     */
    public synchronized boolean postGroupStale(int handle, String serviceName, int group, String text ) {
        return postGroupStaleC(handle, serviceName, group, text);
    }

    public synchronized boolean postGroupNotStale(int handle, String serviceName, int group, String text ) {
        return postGroupNotStaleC(handle, serviceName, group, text);
    }

    public synchronized boolean postGroupInfo(int handle, String serviceName, int group, String text ) {
        return postGroupInfoC(handle, serviceName, group, text);
    }

    public synchronized boolean postGroupClosed(int handle, String serviceName, int group, String text ) {
        return postGroupClosedC(handle, serviceName, group, text);
    }

    public synchronized boolean postGroupClosedRecoverable(int handle, String serviceName, int group, String text) {
        return postGroupClosedRecoverableC(handle, serviceName, group, text );
    }

    public synchronized boolean postCriteriaAck( int handle, String serviceName, String selector,
                                                 int requestId, int criteriaId ) {
        return( postCriteriaAckC( handle, serviceName, selector, requestId, criteriaId ) );
    }

    public synchronized boolean postCriteriaNak(int handle, String serviceName, String selectorString,
                                                int requestId, int nakCode, String text) {
        return postCriteriaNakC(handle, serviceName, selectorString, requestId, nakCode, text);
    }

    /**
     * numItems and itemList are passed as given; the count is not derived from the array length.
     */
    public synchronized boolean postCriteriaAddItems( int handle, String serviceName, int requestId,
                                                      short priority, int numItems, String[] itemList) {
        return( postCriteriaAddItemsC( handle, serviceName, requestId, priority, numItems, itemList ) );
    }

    public synchronized boolean postCriteriaClose(int handle, String serviceName, int requestId) {
        return postCriteriaCloseC(handle, serviceName, requestId);
    }

    public synchronized boolean postCriteriaDeleteItems( int handle, String serviceName, int requestId,
                                                         int numItems, String[] itemList ) {
        return( postCriteriaDeleteItemsC( handle, serviceName, requestId, numItems, itemList ) );
    }

    /**
     * The three arrays are passed with the single count numItems; no length check happens before
     * the native call.
     */
    public synchronized boolean postCriteriaInfo(int handle, String serviceName, int requestId,
                                                 int numItems, short[] itemPriority, int[] statusCode, String[] itemList) {
        return( postCriteriaInfoC( handle, serviceName, requestId, numItems, itemPriority, statusCode, itemList ) );
    }

    public synchronized boolean postInsertAck( int handle, String serviceName, String itemName, int requestId,
                                               int dataLength, byte[] data ) {
        return( postInsertAckC( handle, serviceName, itemName, requestId, dataLength, data ) );
    }

    /**
     * Like postInsertAck but with a statusCode appended; both return the native boolean.
     */
    public synchronized boolean postInsertNak(int handle, String serviceName, String itemName, int requestId,
                                              int dataLength, byte[] data, int statusCode) {
        return postInsertNakC(handle, serviceName, itemName, requestId, dataLength, data, statusCode);
    }

    /**
     * data.length is read here, so a null data throws NullPointerException before the native call;
     * for a 16-byte array with dataLength 10 the native side receives 10 and 16.
     */
    public synchronized boolean postAccessLock(int handle, String serviceName, String itemName, int dataLength, byte [] data) {
        return postAccessLockC( handle, serviceName, itemName, dataLength, data.length, data );
    }

    /**
     * Returns void, so the boolean from postBroadcastC is not passed on to the caller.
     */
    public synchronized void postBroadcast( int handle, String serviceName, short dataTypeFormat,
                                            short dataTypeDescriptor, int dataLength, byte[] data ) {
        postBroadcastC(handle, serviceName, dataTypeFormat, dataTypeDescriptor, dataLength, data );
    }

    /**
     * Also void; the native result of postGroupIdC is discarded in the same way.
     */
    public synchronized void postGroupId(int handle, String serviceName, String itemName,
                                         int requestId, int group) {
        postGroupIdC(handle, serviceName, itemName, requestId, group);
    }

    public synchronized void postGroupMerge(int handle, String serviceName, int oldGroupId, int newGroupId) {
        postGroupMergeC(handle, serviceName, oldGroupId, newGroupId);
    }


    // native methods

    protected native void dispatchLoop();
    /**
     * Called only from terminateDispatcher, which clears the thread field right after;
     * dispatchLoop above is called only from the dispatcher thread's run method.
     */
    protected native void terminateDispatchLoop();

    /**
     * Returns the handle that sinkMount passes back to its caller.
     */
    protected native int sinkMountC( String userName, SinkMountOptions options );

    protected native boolean postConfigRequestC( int handle, int requestType );

    protected native boolean postCloseRequestC( int handle, String serviceName, String itemName );
    
    protected native boolean postCloseByTagRequestC( int handle, String sourceName, String groupId, int seqNum );

    protected native boolean postImageRequestC(int handle, String serviceName, String itemName, int requestId, short priorityClass, short priorityCount, boolean snapshot);

    protected native boolean postInsertC(int handle, String serviceName, String itemName, int requestId,
                                         int dataLength, byte[] data) ;

    protected native boolean postPriorityC(int handle, String serviceName, String itemName, short priorityClass, short priorityCount);


    protected native boolean postSrcServerModeC( int handle, String serviceName, int action);

    protected native boolean postCriteriaOpenC( int handle, String service, String criteria, int requestId,
                                                int requestType, short priority );
    protected native int srcMountC(String instanceId, String serverName);

    /**
     * Overload of srcMountC that takes options; srcMount chooses between the two by its own
     * argument list.
     */
    protected native int srcMountC(String instanceId, String serverName, SourceMountOptions mountOptions);

    protected native boolean postSessionAcceptedC(int handle, int flags, int dismountActivePublishers);

    protected native boolean postSessionRejectedC(int handle, int errorCode, String errorText);

    protected native boolean postSessionDismountC(int handle, String reason);

    protected native boolean postServiceInfoC(int handle, String serviceName,
                                              int statusState, int dataTypeFormat, int openLimit);

    protected native boolean postRenameC( int handle, String serviceName, String origItemName, String newItemName,
                                          int requestId, boolean setSymbol );

    protected native boolean postSrcImageReqThrottleC( int handle, String serviceName, int numItems );

    protected native boolean postSrcLoadC( int handle, String serviceName, int load );

    protected native boolean postItemImageC( int handle, String serviceName, String itemName, int dataTypeFormat,
                                             int dataLength, byte[] data, int requestId, int group, boolean stale,
                                             String text);

    protected native boolean postUnsolicitedItemImageC( int handle, String serviceName, String itemName, int dataTypeFormat,
                                                        int dataLength, byte[] data, int requestId, int group, boolean stale,
                                                        String text);

    protected native boolean postItemUpdateC( int handle, String serviceName, String itemName, int dataTypeFormat,
                                              int dataLength, byte[] data, int requestId);

    protected native boolean postItemStaleC( int handle, String serviceName, String itemName, int requestId, String text);

    protected native boolean postItemNotStaleC(int handle, String serviceName, String itemName,
                                               int requestId, String text);

    protected native boolean postItemInfoC( int handle, String serviceName, String itemName,
                                            int requestId, String text);

    protected native boolean postItemClosedC( int handle, String serviceName, String itemName,
                                              int requestId, String text);

    protected native boolean postItemClosedRecoverableC( int handle, String serviceName, String itemName,
                                                         int requestId, String text);

    protected native boolean postGroupStaleC(int handle, String serviceName, int group, String text);

    protected native boolean postGroupNotStaleC( int handle, String serviceName, int group, String text);

    protected native boolean postGroupInfoC( int handle, String serviceName, int group, String text);

    protected native boolean postGroupClosedC( int handle, String serviceName, int group, String text);

    protected native boolean postGroupClosedRecoverableC( int handle, String serviceName, int group, String text);

    protected native boolean postCriteriaAckC( int handle, String serviceName, String selector,
                                               int requestId, int criteriaId );

    protected native boolean postCriteriaNakC(int handle, String serviceName, String selector,
                                              int requestId, int errorCode, String text);

    protected native boolean postCriteriaAddItemsC( int handle, String serviceName, int requestId,
                                                    short itemPriority, int numItems, String[] itemList );

    protected native boolean postCriteriaCloseC( int handle, String serviceName, int requestId);

    protected native boolean postCriteriaDeleteItemsC( int handle, String serviceName, int requestId,
                                                       int numItems, String[] itemList);

    protected native boolean postCriteriaInfoC( int handle, String serviceName, int requestId,
                                                int numItems, short[] itemPriority, int statusCode[],
                                                String[] itemList);

    protected native boolean postInsertAckC(int handle, String serviceName, String itemName, int requestId,
                                            int dataLength, byte[] data) ;

    protected native boolean postInsertNakC(int handle, String serviceName, String itemName, int requestId,
                                            int dataLength, byte[] data, int statusCode) ;

    protected native boolean postAccessLockC( int handle, String serviceName, String itemName, int dataLength,
                                              int dataSize, byte [] data);

    /**
     * Public rather than protected; the synchronized wrappers postBroadcast, postGroupId and
     * postGroupMerge call these three and drop their boolean result.
     */
    public native boolean postBroadcastC(int handle, String serviceName, short dataTypeFormat,
                                         short dataTypeDescriptor, int dataLength, byte[] data);

    public native boolean postGroupIdC(int handle, String serviceName, String itemName,
                                       int requestId, int group);

    public native boolean postGroupMergeC(int handle, String serviceName, int oldGroupId,
                                          int newGroupId);

    /**
     * Returns a byte; getIntProperty widens it to int with sign extension.
     */
    protected native byte getIntPropertyC( int sapiHandle, byte id );

    /**
     * Synchronized like activateDispatcher, so a mount sees either the running thread or the
     * cleared field, never a thread that is being stopped.
     */
    protected synchronized void terminateDispatcher() {
        // The native stop is requested first, then the field is cleared so that the next
        // activateDispatcher creates a new thread instead of returning early. The old thread is
        // not joined, so it may still be finishing dispatchLoop after the field is null.
        terminateDispatchLoop();
        _sslDispatcherThread = null;
    }

    protected synchronized void activateDispatcher() {
        // Returns early while a thread is recorded, so repeated mounts share one dispatcher; for
        // example, sinkMount followed by srcMount starts one thread, not two.
        if ( _sslDispatcherThread != null ) return;
        // A new Thread object is created each time because a Java thread that has finished cannot
        // be started again.
        _sslDispatcherThread = new SSLDispatcherThread();
        _sslDispatcherThread.start();
    }


    /**
     * An inner class rather than a static one, so run can call the enclosing proxy's native
     * dispatchLoop.
     */
    class SSLDispatcherThread extends java.lang.Thread {
        public SSLDispatcherThread() {
            // The fixed name makes the thread easy to recognise in thread dumps.
            super("SSL Dispatcher thread");
        }

        public void run() {
            // Runs on this thread until the native loop returns; then run ends and the thread
            // finishes.
            dispatchLoop();
        }
    }
}
