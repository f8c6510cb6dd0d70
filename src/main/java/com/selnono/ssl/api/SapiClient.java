package com.selnono.ssl.api;

/**
 * SapiClient interface is the callback interface needed by 
 * SSL daemon mount streams in order to communicate with an application. 
 * The callbacks will be supported/invoked by SapiSubscriber.
 */

public interface SapiClient
{
  /**
   * Receives a SSLMsg
   * @param msg Received SSLMsg object
   */
  public void processDataReceived(SSLMsg msg);

  /**
   * Receives a disconnected notification
   * @param ipcKey SSL IpcKey object
   */
  public void processDisconnected(String ipcKey);
  
  /**
   * Receives a connected notification
   */
  public void processConnected();
  
  /** Get reused SSLMsg. If no messages are available in the pool, create a new object. */
  public SSLMsg getSSLMsg();
}
