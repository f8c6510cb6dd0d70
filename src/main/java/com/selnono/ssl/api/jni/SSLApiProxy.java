package com.selnono.ssl.api.jni;

import com.selnono.ssl.api.SapiException;
import com.selnono.ssl.api.SinkMountOptions;
import com.selnono.ssl.api.SourceMountOptions;

import java.util.Hashtable;

class SSLApiProxy {

    private static SSLApiProxy Instance = null;

    protected SSLDispatcherThread _sslDispatcherThread = null;

    // Maps available by client handle
    protected Hashtable _subClients = new Hashtable();
    protected Hashtable _pubClients = new Hashtable();
    protected Hashtable _pubConnectionClients = new Hashtable();

    /**
     * This provides access to the single instance of SSLApiProxy
     */
    static synchronized SSLApiProxy getProxyInstance()
    throws SapiException {
        if ( Instance == null ) {
            Version.initializeJniLib();
            Instance = new SSLApiProxy();
        }
        return( Instance );
    }

    private SSLApiProxy() {
    }

    /**
     * Callbacks below look up the subscriber registered for the handle and silently drop the event
     * when there is none, for example after unsetSubClient.
     */
    void processUnsupported(int handle, String msg) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processUnsupported( handle, msg );
        }
    }

    void processServiceInfo( int handle, String serviceName, short version, boolean isGroup, int flags ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processServiceInfo( handle, serviceName, version, isGroup, flags );
        }
    }

    void processSessionAccepted(int handle, String friendlyName, int ipAddress) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processSessionAccepted( handle, friendlyName, ipAddress );
        }
    }

    void processSessionReconnected( int handle, String  destinationName ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processSessionReconnected( handle, destinationName );
        }
    }

    void processSessionRejected(int handle, short reasonCode, String reasonText) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processSessionRejected( handle, reasonCode, reasonText );
        }
    }

    void processSrcImageRequestThrottle( int handle, String destinationName, int imgReqRate ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processSrcImageRequestThrottle( handle, destinationName, imgReqRate ); 
        }
    }

    void processBroadcast( int handle, String serviceName, short action, short serverFlags, byte[] msgBuff, int msgSize ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processBroadcast( handle, serviceName, action, serverFlags, msgBuff, msgSize ); 
        }
    }

    void processChangeGroup(int handle, String itemName, String groupId, int streamId) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processChangeGroup( handle, itemName, groupId, streamId );
        }
    }

    void processGroupMerge(int handle, String serviceName, int oldGroupId, int newGroupId) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processGroupMerge( handle, serviceName, oldGroupId, newGroupId );
        }
    }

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

    void processInsertAck(int handle, String tag, String itemName, int seqNum, String serviceName) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processInsertAck( handle, tag, itemName, seqNum, serviceName );
        }
    }

    void processInsertNak(int handle, String tag, String itemName, int seqNum, int reason, String serviceName) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processInsertNak( handle, tag, itemName, seqNum, reason, serviceName );
        }
    }

    void processItemImage( int handle, String serviceName, String itemName, byte[] msgBuff, int msgSize,
                           short msgAction, short msgServerFlags, int seqNum, String filterList,
                           String siteName, int listType, int guid, int clientHandle, String creedObjPtr ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processItemImage( handle, serviceName, itemName, msgBuff, msgSize, msgAction,
                                     msgServerFlags, seqNum, filterList, siteName, listType, guid,
                                     clientHandle, creedObjPtr );
        }
    }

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

    void processItemUpdate(int handle, String serviceName, String itemName, byte[] msgBuff, int msgSize,
                           short msgAction, short msgServerFlags, int seqNum) {
        SSLApiProxySubClient client = getSubClient(handle);

        if (client != null) {
            client.processItemUpdate(handle, serviceName, itemName, msgBuff,
                                     msgSize, msgAction, msgServerFlags, seqNum);
        }
    }

    void processPermissionData( int handle, String serviceName, String groupId, int streamId ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processPermissionData( handle, serviceName, groupId, streamId );
        }
    }

    void processAccessLock( int handle, String serviceName, String sourceName, int flag, byte[] data, int rc ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processAccessLock( handle, serviceName, sourceName, flag, data, rc );
        }
    }

    void processItemRename( int handle, String serviceName, String origItemName, String renamedItemName, int seqNum ) {
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processItemRename( handle, serviceName, origItemName, renamedItemName, seqNum );
        }
    }

    /**
     * Routed only to a subscriber; a handle registered only as a publisher gets nothing.
     */
    void processUnsolicitedImage( int handle, String serviceName, String itemName, byte[] msgBuff, int msgSize,
                                  short msgAction, short msgServerFlags, int seqNum,
                                  String filterList, String siteName, int listType, int guid, int clientHandle, String creedObjPtr ) {
        // try it as a subscriber
        SSLApiProxySubClient client = getSubClient(handle);
        if (client != null) {
            client.processUnsolicitedImage( handle, serviceName, itemName, msgBuff, msgSize,
                                            msgAction, msgServerFlags, seqNum, filterList,
                                            siteName, listType, guid, clientHandle, creedObjPtr );
        }
    }

    /**
     * Session requests go only to the publisher connection map, never to sub or pub clients.
     */
    void processSessionRequest(int handle, String serviceName, String itemName, int flags, int seqNum) {
        SSLApiProxyPubConnectionClient client = getPubConnectionClient(handle);
        if (client != null) {
            client.processSessionRequest( handle, serviceName, itemName, flags, seqNum );
        }
    }

    void processSrcServerMode( int handle, String serviceName, int actionOnQueue ) {
        SSLApiProxyPubClient client = getPubClient(handle);
        if (client != null) {
            client.processSrcServerMode( handle, serviceName, actionOnQueue );
        }
    }


    /**
     * Subscriber wins: the publisher client is tried only when no subscriber holds this handle, so
     * a handle in both maps is delivered once.
     */
    void processUnknownMessage(int clientHandle, int methodId) {
        SSLApiProxySubClient subClient = getSubClient(clientHandle);

        if ( subClient != null ) {
            subClient.processUnknownMessage( clientHandle, methodId );
        }
        else {
            SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
            if ( pubClient != null ) {
                pubClient.processUnknownMessage( clientHandle, methodId );
            }
        }
    }

    /**
     * Same sub-then-pub fallback as processUnknownMessage.
     */
    void processSessionDisconnected( int clientHandle, String clientName ) {
        SSLApiProxySubClient subClient = getSubClient(clientHandle);

        if ( subClient != null ) {
            subClient.processSessionDisconnected( clientHandle, clientName );
        }
        else {
            SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
            if ( pubClient != null ) {
                pubClient.processSessionDisconnected( clientHandle, clientName );
            }
        }
    }


    /**
     * Same sub-then-pub fallback; a handle present in neither map is ignored.
     */
    void processSessionDismount( int clientHandle, String clientName ) {
        SSLApiProxySubClient subClient = getSubClient(clientHandle);

        if ( subClient != null ) {
            subClient.processSessionDismount( clientHandle, clientName );
        }
        else {
            SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
            if ( pubClient != null ) {
                pubClient.processSessionDismount( clientHandle, clientName );
            }
        }
    }


    /**
     * Same sub-then-pub fallback as the other shared session events.
     */
    void processPropertyChange( int clientHandle, int id ) {
        SSLApiProxySubClient subClient = getSubClient(clientHandle);

        if ( subClient != null ) {
            subClient.processPropertyChange( clientHandle, id );
        }
        else {
            SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
            if ( pubClient != null ) {
                pubClient.processPropertyChange( clientHandle, id );
            }
        }
    }


    /**
     * Publisher-only callback; dropped when no pub client holds the handle.
     */
    void processImageRequest(int clientHandle, String serviceName, String itemName, char reqType, int seqNum, short imageType, short priorityHint) {
        SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
        if ( pubClient != null ) {
            pubClient.processImageRequest( clientHandle, serviceName, itemName, reqType, seqNum, imageType, priorityHint );
        }
    }

    void processCloseRequest(int clientHandle, String serviceName, String itemName ) {
        SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
        if ( pubClient != null ) {
            pubClient.processCloseRequest( clientHandle, serviceName, itemName );
        }
    }

    void processConfigAck(int clientHandle, byte[] msgBuff, int msgSize, short configType) {
        SSLApiProxySubClient client = getSubClient(clientHandle);
        if (client != null) {
            client.processConfigAck(clientHandle, msgBuff, msgSize, configType);
        }
    }

    void processConfigNak(int clientHandle, byte[] msgBuff, int msgSize, short configType) {
        SSLApiProxySubClient client = getSubClient(clientHandle);
        if (client != null) {
            client.processConfigNak(clientHandle, msgBuff, msgSize, configType);
        }
    }

    void processPriorityChange(int clientHandle, String serviceName, String itemName, short oldPriority, short newPriority) {
        SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
        if ( pubClient != null ) {
            pubClient.processPriorityChange( clientHandle, serviceName, itemName, oldPriority, newPriority );
        }
    }

    void processCriteriaOpen(int clientHandle, String serviceName, String selector, int requestId, short priorityHint) {
        SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
        if ( pubClient != null ) {
            pubClient.processCriteriaOpen( clientHandle, serviceName, selector, requestId, priorityHint );
        }
    }

    void processCriteriaClose( int clientHandle, String serviceName, int requestId ) {
        SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
        if ( pubClient != null ) {
            pubClient.processCriteriaClose( clientHandle, serviceName, requestId );
        }
    }

    void processInsertRequest(int clientHandle, String serviceName, String source, int requestId, byte[] msgBuff, int msgBuffSize) {
        SSLApiProxyPubClient pubClient = getPubClient(clientHandle);
        if ( pubClient != null ) {
            pubClient.processInsertRequest( clientHandle, serviceName, source, requestId, msgBuff, msgBuffSize );
        }
    }

    /**
     * Replaces any client already registered under this handle. The client argument is ignored by
     * the unset methods, which remove by handle alone.
     */
    public void setSubClient(SSLApiProxySubClient client, int handle) {
        Integer key = new Integer(handle);
        _subClients.remove( key );
        _subClients.put( key, client );
    }

    /**
     * Removes by handle even if a different client is registered there, then may stop the
     * dispatcher when this was the last client in any map.
     */
    public void unsetSubClient(SSLApiProxySubClient client, int handle) {
        Integer key = new Integer(handle);
        _subClients.remove( key );
        checkLastClientDropped();
    }

    public void setPubClient(SSLApiProxyPubClient client, int handle) {
        Integer key = new Integer(handle);
        _pubClients.remove( key );
        _pubClients.put( key, client );
    }

    /**
     * Same contract as unsetSubClient, for the publisher map.
     */
    public void unsetPubClient(SSLApiProxyPubClient client, int handle) {
        Integer key = new Integer(handle);
        _pubClients.remove( key );
        checkLastClientDropped();
    }

    public void setPubConnectionClient(SSLApiProxyPubConnectionClient client, int handle) {
        Integer key = new Integer(handle);
        _pubConnectionClients.remove( key );
        _pubConnectionClients.put( key, client );
    }

    /**
     * Same contract as unsetSubClient, for the publisher connection map.
     */
    public void unsetPubConnectionClient(SSLApiProxyPubConnectionClient client, int handle) {
        Integer key = new Integer(handle);
        _pubConnectionClients.remove( key );
        checkLastClientDropped();
    }

    public SSLApiProxySubClient getSubClient(int handle) {
        return((SSLApiProxySubClient)_subClients.get( new Integer(handle) ));
    }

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
        if ( _pubConnectionClients.size() + _pubClients.size() + _subClients.size() == 0 ) {
            terminateDispatcher();
        }
    }

    /**
     * Both the handle and the property id are passed straight to native code and the result is
     * only the widened byte, so any value outside -128..127 cannot be reported through this call.
     */
    public synchronized int getIntProperty( int sapiHandle, byte propertyId ) {
        return( getIntPropertyC( sapiHandle, propertyId ) );
    }

    /**
     * The native mount comes first and the dispatcher starts after it, so the returned handle
     * exists before any callback for it can be dispatched. The dispatcher is started whatever
     * handle value comes back.
     */
    public synchronized int sinkMount( String sapiAddrFormat, SinkMountOptions options )  {
        int handle = sinkMountC( sapiAddrFormat, options );
        activateDispatcher();
        return( handle );
    }

    public synchronized boolean postConfigRequest( int handle, int sessionFlags ) {
        return( postConfigRequestC( handle, sessionFlags ) );
    }

    /**
     * Unlike the other post methods this one is not synchronized on the proxy, so it can run while
     * another native post is in progress.
     */
    public boolean postCloseRequest( int handle, String serviceName, String itemName ) {
        return postCloseRequestC( handle, serviceName, itemName );
    }

    public synchronized boolean postCloseByTagRequest( int handle, String sourceTag, String openTime, int seqNum ) {
        return( postCloseByTagRequestC( handle, sourceTag, openTime, seqNum ) );
    }

    public synchronized boolean postImageRequest(int handle, String serviceName, String itemName, int seqNum, short msgAction, short msgServerFlags, boolean streamingReq) {
        return postImageRequestC(handle, serviceName, itemName, seqNum, msgAction, msgServerFlags, streamingReq);
    }

    public synchronized boolean postInsert(int handle, String source, String clientName, int seqNum, int insertType, byte[] fldBuff ) {
        return postInsertC( handle, source, clientName, seqNum, insertType, fldBuff );
    }

    public synchronized boolean postPriority(int handle, String serviceName, String itemName, short newPriority, short priorityClass) {
        return postPriorityC(handle, serviceName, itemName, newPriority, priorityClass);
    }

    public synchronized boolean postSrcServerMode( int handle, String serviceName, int action) {
        return postSrcServerModeC( handle, serviceName, action);
    }

    public synchronized boolean postCriteriaOpen( int handle, String service, String criteria, int requestId,
                                                  int requestType, short priority) {
        return( postCriteriaOpenC( handle, service, criteria, requestId, requestType, priority ) );
    }

    /**
     * Same order as sinkMount: native mount first, then make sure the dispatcher is running.
     */
    public synchronized int srcMount(String sapiAddrFormat, String serviceName) {
        int handle = srcMountC( sapiAddrFormat, serviceName );
        activateDispatcher();
        return( handle );
    }

    /**
     * Overload that also passes source mount options; the dispatcher is activated the same way.
     */
    public synchronized int srcMount(String sapiAddrFormat, String serviceName, SourceMountOptions options) {
        int handle = srcMountC( sapiAddrFormat, serviceName, options );
        activateDispatcher();
        return( handle );
    }

    public synchronized boolean postSessionAccepted(int handle, int flags, int sapiAcceptFlags) {
        return postSessionAcceptedC(handle, flags, sapiAcceptFlags);
    }

    public synchronized boolean postSessionRejected(int handle, int flags, String reason) {
        return postSessionRejectedC(handle, flags, reason);
    }

    public synchronized boolean postSessionDismount(int handle, String clientName) {
        return postSessionDismountC(handle, clientName);
    }

    public synchronized boolean postRename(int handle, String serviceName, String origItemName, String newItemName,
                                           int saveSymbol, boolean setSymbol) {
        return postRenameC( handle, serviceName, origItemName, newItemName, saveSymbol, setSymbol );
    }

    public synchronized boolean postSrcLoad( int handle, String serviceName, int load ) {
        return( postSrcLoadC( handle, serviceName, load ) );
    }

    public synchronized boolean postSrcImageReqThrottle( int handle, String serviceName, int rateLimit ) {
        return( postSrcImageReqThrottleC( handle, serviceName, rateLimit) );
    }

    /**
     * The buffer size is passed separately from the name, and native code relies on it as given.
     */
    public synchronized boolean postServiceInfo( int handle, String serviceName, int serviceNameBuffSize,
                                                 int serviceType, int actionCode ) {
        return( postServiceInfoC( handle, serviceName, serviceNameBuffSize, serviceType, actionCode ) );
    }

    public synchronized boolean postItemImage(int handle, String serviceName, String itemName, int seqNum,
                                              int msgFormat, byte[] fldBuff, int fldBuffSize, int actionCode,
                                              boolean conflateImage, String filterList ) {
        return postItemImageC(handle, serviceName, itemName, seqNum,
                              msgFormat, fldBuff, fldBuffSize, actionCode, conflateImage, filterList);
    }

    public synchronized boolean postUnsolicitedItemImage( int handle, String serviceName, String itemName, int seqNum,
                                                          int msgFormat, byte[] fldBuff, int fldBuffSize,
                                                          int actionCode, boolean conflateImage, String filterList ) {
        return postUnsolicitedItemImageC( handle, serviceName, itemName, seqNum,
                                          msgFormat, fldBuff, fldBuffSize,
                                          actionCode, conflateImage, filterList );
    }

    public synchronized boolean postItemUpdate(int handle, String serviceName, String itemName, int seqNum,
                                               int updateType, byte[] fldBuff, int fldBuffSize) {
        return postItemUpdateC(handle, serviceName, itemName, seqNum, updateType, fldBuff, fldBuffSize);
    }

    public synchronized boolean postItemStale(int handle, String serviceName, String itemName,
                                              int statusCode, String statusText) {
        return postItemStaleC(handle, serviceName, itemName, statusCode, statusText);
    }

    public synchronized boolean postItemNotStale(int handle, String serviceName, String itemName,
                                                 int statusCode, String statusText) {
        return postItemNotStaleC(handle, serviceName, itemName, statusCode, statusText);
    }

    public synchronized boolean postItemInfo(int handle, String serviceName, String itemName,
                                             int statusCode, String statusText) {
        return postItemInfoC(handle, serviceName, itemName, statusCode, statusText);
    }

    public synchronized boolean postItemClosed(int handle, String serviceName, String itemName,
                                               int statusCode, String statusText) {
        return postItemClosedC(handle, serviceName, itemName, statusCode, statusText);
    }

    public synchronized boolean postItemClosedRecoverable(int handle, String serviceName, String itemName,
                                                          int statusCode, String statusText) {
        return postItemClosedRecoverableC(handle, serviceName, itemName, statusCode, statusText);
    }

    public synchronized boolean postGroupStale(int handle, String serviceName, int statusCode, String statusText ) {
        return postGroupStaleC(handle, serviceName, statusCode, statusText);
    }

    public synchronized boolean postGroupNotStale(int handle, String serviceName, int statusCode, String statusText ) {
        return postGroupNotStaleC(handle, serviceName, statusCode, statusText);
    }

    public synchronized boolean postGroupInfo(int handle, String serviceName, int statusCode, String statusText ) {
        return postGroupInfoC(handle, serviceName, statusCode, statusText);
    }

    public synchronized boolean postGroupClosed(int handle, String serviceName, int statusCode, String statusText ) {
        return postGroupClosedC(handle, serviceName, statusCode, statusText);
    }

    public synchronized boolean postGroupClosedRecoverable(int handle, String serviceName, int statusCode, String statusText) {
        return postGroupClosedRecoverableC(handle, serviceName, statusCode, statusText );
    }

    public synchronized boolean postCriteriaAck( int handle, String serviceName, String selector,
                                                 int requestId, int msgFormat ) {
        return( postCriteriaAckC( handle, serviceName, selector, requestId, msgFormat ) );
    }

    public synchronized boolean postCriteriaNak(int handle, String serviceName, String selectorString,
                                                int requestId, int nakCode, String msgFormat) {
        return postCriteriaNakC(handle, serviceName, selectorString, requestId, nakCode, msgFormat);
    }

    /**
     * actionCode is passed where the native signature names numItems, so the item count the native
     * side sees is this argument.
     */
    public synchronized boolean postCriteriaAddItems( int handle, String serviceName, int requestId,
                                                      short priority, int actionCode, String[] itemList) {
        return( postCriteriaAddItemsC( handle, serviceName, requestId, priority, actionCode, itemList ) );
    }

    public synchronized boolean postCriteriaClose(int handle, String serviceName, int requestId) {
        return postCriteriaCloseC(handle, serviceName, requestId);
    }

    public synchronized boolean postCriteriaDeleteItems( int handle, String serviceName, int requestId,
                                                         int numItems, String[] itemList ) {
        return( postCriteriaDeleteItemsC( handle, serviceName, requestId, numItems, itemList ) );
    }

    public synchronized boolean postCriteriaInfo(int handle, String serviceName, int requestId,
                                                 int numItems, short[] itemPriority, int[] statusCode, String[] itemList) {
        return( postCriteriaInfoC( handle, serviceName, requestId, numItems, itemPriority, statusCode, itemList ) );
    }

    public synchronized boolean postInsertAck( int handle, String source, String clientName, int seqNum,
                                               int insertType, byte[] fldBuff ) {
        return( postInsertAckC( handle, source, clientName, seqNum, insertType, fldBuff ) );
    }

    public synchronized boolean postInsertNak(int handle, String source, String clientName, int seqNum,
                                              int insertType, byte[] fldBuff, int reason) {
        return postInsertNakC(handle, source, clientName, seqNum, insertType, fldBuff, reason);
    }

    /**
     * The size passed to native code comes from data.length, so a null data array throws
     * NullPointerException before any native call.
     */
    public synchronized boolean postAccessLock(int handle, String source, String lockToken, int cmd, byte [] data) {
        return postAccessLockC( handle, source, lockToken, cmd, data.length, data );
    }

    /**
     * The native boolean result is discarded; callers cannot tell whether the broadcast was
     * posted.
     */
    public synchronized void postBroadcast( int handle, String serviceName, short msgAction,
                                            short msgServerFlags, int msgSize, byte[] msgBuff ) {
        postBroadcastC(handle, serviceName, msgAction, msgServerFlags, msgSize, msgBuff );
    }

    /**
     * The native result is discarded here as well.
     */
    public synchronized void postGroupId(int handle, String serviceName, String clientName,
                                         int seqNum, int insertAction) {
        postGroupIdC(handle, serviceName, clientName, seqNum, insertAction);
    }

    /**
     * The native result is discarded here as well.
     */
    public synchronized void postGroupMerge(int handle, String serviceName, int oldGroupId, int newGroupId) {
        postGroupMergeC(handle, serviceName, oldGroupId, newGroupId);
    }


    // native methods

    protected native void dispatchLoop();
    protected native void terminateDispatchLoop();

    protected native int sinkMountC( String sapiAddrFormat, SinkMountOptions options );

    protected native boolean postConfigRequestC( int handle, int sessionFlags );

    protected native boolean postCloseRequestC( int handle, String serviceName, String itemName );
    
    protected native boolean postCloseByTagRequestC( int handle, String sourceName, String groupId, int seqNum );

    protected native boolean postImageRequestC(int handle, String serviceName, String itemName, int seqNum, short msgAction, short msgServerFlags, boolean streamingReq);

    protected native boolean postInsertC(int handle, String source, String clientName, int seqNum,
                                         int insertType, byte[] fldBuff) ;

    protected native boolean postPriorityC(int handle, String serviceName, String itemName, short newPriority, short priorityClass);


    protected native boolean postSrcServerModeC( int handle, String serviceName, int action);

    protected native boolean postCriteriaOpenC( int handle, String service, String criteria, int requestId,
                                                int requestType, short priority );
    protected native int srcMountC(String format, String serviceName);

    protected native int srcMountC(String format, String serviceName, SourceMountOptions mountOptions);

    protected native boolean postSessionAcceptedC(int handle, int flags, int sapiAcceptFlags);

    protected native boolean postSessionRejectedC(int handle, int flags, String reason);

    protected native boolean postSessionDismountC(int handle, String clientName);

    protected native boolean postServiceInfoC(int handle, String serviceName,
                                              int serviceNameBuffSize, int serviceType, int actionCode);

    protected native boolean postRenameC( int handle, String serviceName, String origItemName, String newItemName,
                                          int saveSymbol, boolean setSymbol );

    protected native boolean postSrcImageReqThrottleC( int handle, String serviceName, int rateLimit );

    protected native boolean postSrcLoadC( int handle, String serviceName, int load );

    protected native boolean postItemImageC( int handle, String serviceName, String itemName, int seqNum,
                                             int msgFormat, byte[] msgBuff, int msgSize, int actionCode, boolean conflateImage,
                                             String filterList);

    protected native boolean postUnsolicitedItemImageC( int handle, String serviceName, String itemName, int seqNum,
                                                        int msgFormat, byte[] msgBuff, int msgSize, int actionCode, boolean conflateImage,
                                                        String filterList);

    protected native boolean postItemUpdateC( int handle, String serviceName, String itemName, int seqNum,
                                              int msgFormat, byte[] msgBuff, int msgSize);

    protected native boolean postItemStaleC( int handle, String serviceName, String itemName, int statusCode, String stateText);

    protected native boolean postItemNotStaleC(int handle, String serviceName, String itemName,
                                               int statusCode, String stateText);

    protected native boolean postItemInfoC( int handle, String serviceName, String itemName,
                                            int statusCode, String stateText);

    protected native boolean postItemClosedC( int handle, String serviceName, String itemName,
                                              int statusCode, String stateText);

    protected native boolean postItemClosedRecoverableC( int handle, String serviceName, String itemName,
                                                         int statusCode, String stateText);

    protected native boolean postGroupStaleC(int handle, String serviceName, int statusCode, String stateText);

    protected native boolean postGroupNotStaleC( int handle, String serviceName, int statusCode, String stateText);

    protected native boolean postGroupInfoC( int handle, String serviceName, int statusCode, String stateText);

    protected native boolean postGroupClosedC( int handle, String serviceName, int statusCode, String stateText);

    protected native boolean postGroupClosedRecoverableC( int handle, String serviceName, int statusCode, String stateText);

    protected native boolean postCriteriaAckC( int handle, String serviceName, String selector,
                                               int requestId, int requestType );

    protected native boolean postCriteriaNakC(int handle, String serviceName, String selector,
                                              int requestId, int errorCode, String stateText);

    protected native boolean postCriteriaAddItemsC( int handle, String serviceName, int requestId,
                                                    short itemPriority, int numItems, String[] itemList );

    protected native boolean postCriteriaCloseC( int handle, String serviceName, int requestId);

    protected native boolean postCriteriaDeleteItemsC( int handle, String serviceName, int requestId,
                                                       int numItems, String[] itemList);

    protected native boolean postCriteriaInfoC( int handle, String serviceName, int requestId,
                                                int numItems, short[] itemPriority, int statusCode[],
                                                String[] itemList);

    protected native boolean postInsertAckC(int handle, String source, String clientName, int seqNum,
                                            int insertType, byte[] fldBuff) ;

    protected native boolean postInsertNakC(int handle, String source, String clientName, int seqNum,
                                            int insertType, byte[] fldBuff, int reason) ;

    protected native boolean postAccessLockC( int handle, String source, String lockToken, int cmd,
                                              int dataSize, byte [] data);

    public native boolean postBroadcastC(int handle, String serviceName, short msgAction,
                                         short msgServerFlags, int msgSize, byte[] msgBuff);

    public native boolean postGroupIdC(int handle, String serviceName, String clientName,
                                       int seqNum, int insertAction);

    public native boolean postGroupMergeC(int handle, String serviceName, int oldGroupId,
                                          int newGroupId);

    /**
     * The native side yields a byte, which the getIntProperty wrapper widens to int, so a negative
     * byte comes back as a negative int, for example -1 stays -1 rather than becoming 255.
     */
    protected native byte getIntPropertyC( int sapiHandle, byte id );

    /**
     * Synchronized like activateDispatcher, so a mount sees either the running thread or the
     * cleared field, never a thread that is being stopped.
     */
    protected synchronized void terminateDispatcher() {
        terminateDispatchLoop();
        _sslDispatcherThread = null;
    }

    /**
     * Idempotent: only the first mount after start-up or after a termination creates a thread;
     * later mounts reuse the running dispatcher. The field check and the assignment sit under the
     * proxy lock, which the synchronized mount methods also hold.
     */
    protected synchronized void activateDispatcher() {
        if ( _sslDispatcherThread != null ) return;
        _sslDispatcherThread = new SSLDispatcherThread();
        _sslDispatcherThread.start();
    }


    /**
     * Holds the single dispatcher thread; all process* callbacks arrive on it while dispatchLoop
     * runs. run returns only when the native loop ends, which happens after terminateDispatchLoop.
     */
    class SSLDispatcherThread extends java.lang.Thread {
        public SSLDispatcherThread() {
            super("SSL Dispatcher thread");
        }

        public void run() {
            dispatchLoop();
        }
    }
}
