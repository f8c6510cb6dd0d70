package com.selnono.ssl.api;

/**
 * SapiSubscriber interface provides connection specific communication to an
 * SSL based server application.
 */
public interface SapiSubscriber
{
  /**
   * Sets the SapiClient callback interface to be used for the connection 
   * instance.
   * @param client SapiClient interface implemented by user
   */
  public void setSapiSubscriberClient(SapiClient client) throws SapiException;
  
  /**
   * Sets the TransportClient callback interface to be used for the connection 
   * instance.
   * @param transportClient TransportClient interface implemented by user
   */
  public void setTransportClient(TransportClient transportClient);
  
  /** Performs the sink stream mount. */
  public void sinkMount(SinkMountOptions options) throws SapiException;
  
  /** Cleans up the subscriber. */
  public void cleanup();
  
  /** Checks if the connection is currently connected */ 
  public boolean isConnected();
  
  /** Checks if the current connection supports the server side code dictionary download */
  public boolean isDictionaryDownloadSupported();
  
  /** Checks if the current connection supports server side criteria requests for symbol listing */
  public boolean isCriteriaRequestSupported();  

  /** Gets the name of the live host */
  public String getHostName();
  
  /** Gets the current mount options */
  public SinkMountOptions getSinkMountOptions();
  
  /** Get reused SSLMsg. If no messages are available in the pool, create a new object. */
  public SSLMsg getSSLMsg();
  
  /**
   * Posts a SSL message to the server application
   * @param msg message object to be sent
   */
  public void postMsg(SSLMsg msg) throws SapiException;
}
