/*
 * Callbacks that report subscriber session events for a session id; JniSapiSubscriber implements
 * them, registers itself with setSubClient after sinkMount and unregisters with unsetSubClient in
 * cleanup. They cover session state (accepted, reconnected, disconnected, dismounted, rejected),
 * service and broadcast notices, config replies, group and item status, insert replies, item data,
 * and permission, access-lock and rename events.
 */
package com.selnono.ssl.api.jni;

interface SSLApiProxySubClient
{
   public void processUnknownMessage(int sessionId, int msgType);

   public void processUnsupported(int sessionId, String property);

   public void processPropertyChange(int sessionId, int option);

   /**
    * The implementation turns isServDown into a server-up or server-down status with fixed text.
    */
   public void processServiceInfo(int sessionId, String servName, short dataFormat, boolean isServDown, int serviceId); 

   /**
    * Accepted and reconnected both mark the subscriber connected and record the host before the
    * client hears of it.
    */
   public void processSessionAccepted(int sessionId, String host, int port);

   public void processSessionDisconnected(int sessionId, String errorText);

   public void processSessionDismount(int sessionId, String errorText);

   public void processSessionReconnected(int sessionId, String host);

   /**
    * The implementation reports a rejection to the client as a disconnect with rejectText.
    */
   public void processSessionRejected(int sessionId, short stateCode, String rejectText);

   /**
    * The subscriber implementation does nothing with this callback.
    */
   public void processSrcImageRequestThrottle(int sessionId, String servName, int imageCnt);

   public void processBroadcast(int sessionId, String servName, short dataTypeDescriptor, short dataTypeFormat, byte[] data, int dataLength);

   public void processChangeGroup(int sessionId, String servName, String itemName, int groupIdUsed);

   public void processConfigAck(int sessionId, byte[] data, int dataLength, int requestType);

   public void processConfigNak(int sessionId, byte[] data, int dataLength, int requestType);

   /**
    * The implementation puts oldGroupId in group and newGroupId in group2.
    */
   public void processGroupMerge(int sessionId, String servName, int oldGroupId, int newGroupId);

   public void processGroupStatusClosed(int sessionId, String servName, int groupIdUsed, int statusCode, String statusText);

   public void processGroupStatusClosedRecover(int sessionId, String servName, int groupIdUsed, int statusCode, String statusText);

   public void processGroupStatusInfo(int sessionId, String servName, int groupIdUsed, int statusCode, String statusText);

   public void processGroupStatusOk(int sessionId, String servName, int groupIdUsed, int statusCode, String statusText);

   public void processGroupStatusStale(int sessionId, String servName, int groupIdUsed, int statusCode, String statusText);

   public void processInsertAck(int sessionId, String servName, String itemName, int requestId, String text);

   public void processInsertNak(int sessionId, String servName, String itemName, int requestId, int statusCode, String statusText);

   /**
    * statusCode and statusState arrive as ints, but the implementation narrows both to bytes, so
    * values above 127 wrap.
    */
   public void processItemImage(int sessionId, String servName, String itemName, byte[] payload, int payloadSize, short dataTypeDescriptor, short dataTypeFormat, 
              int requestId, String nextName, String previousName, int statusCode, int groupIdUsed, int statusState, String text);

   public void processItemStatusClosed(int sessionId, String servName, String itemName, int statusCode, int requestId, String text);

   public void processItemStatusClosedRecover(int sessionId, String servName, String itemName, int statusCode, int requestId, String text);

   public void processItemStatusInfo(int sessionId, String servName, String itemName, int statusCode, int requestId, String text);

   public void processItemStatusOk(int sessionId, String servName, String itemName, int statusCode, int requestId, String text);

   public void processItemStatusStale(int sessionId, String servName, String itemName, int statusCode, int requestId, String text);

   /**
    * An update carries only payload, format and request id, with no status or group.
    */
   public void processItemUpdate(int sessionId, String servName, String itemName, byte[] payload, int payloadSize, short dataTypeDescriptor, short dataTypeFormat, int requestId);

   public void processPermissionData(int sessionId, String servName, String itemName, int requestId);

   public void processAccessLock(int sessionId, String servName, String itemName, int requestId, byte[] data, int dataLength);

   /**
    * The implementation delivers alias in the nextName field.
    */
   public void processItemRename(int sessionId, String servName, String itemName, String alias, int requestId);
   
   /**
    * Same shape as processItemImage; only the event type it produces differs.
    */
   public void processUnsolicitedImage(int sessionId, String servName, String itemName, byte[] payload, int payloadSize, short dataTypeDescriptor, short dataTypeFormat, 
              int requestId, String nextName, String previousName, int statusCode, int groupIdUsed, int statusState, String text);
}
