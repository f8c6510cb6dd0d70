/*
 * Callbacks that carry publisher-side session events, each tagged with its session id: disconnect,
 * dismount, server mode, and image, close, priority, property, unknown-message, criteria and
 * insert requests.
 */
package com.selnono.ssl.api.jni;

interface SSLApiProxyPubClient
{
   public void processSessionDisconnected(int sessionId, String errorText);

   public void processSessionDismount(int sessionId, String errorText);

   public void processSrcServerMode(int sessionId, String servName, int mode);

   public void processImageRequest(int sessionId, String servName, String itemName, char requestType, int requestId, short priorityClass, short priorityCount);

   public void processCloseRequest(int sessionId, String servName, String itemName);

   public void processPriorityChange(int sessionId, String servName, String itemName, short priorityClass, short priorityCount);

   public void processPropertyChange(int sessionId, int property);

   public void processUnknownMessage(int sessionId, int msgType);

   public void processCriteriaOpen(int sessionId, String servName, String criteria, int requestId, short requestType);

   public void processCriteriaClose(int sessionId, String servName, int requestId);

   /**
    * Insert data arrives with a separate length, as the subscriber's postInsert sends it.
    */
   public void processInsertRequest(int sessionId, String servName, String itemName, int requestId, byte[] data, int dataLength);
}
