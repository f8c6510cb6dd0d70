package com.selnono.ssl.api;

/**
 * SapiPublisher interface provides connection specific communication to an
 * SSL based client producer daemon.
 */
public interface SapiPublisher
{
  /**
   * Returns a handle to the live SapiPublishServer
   * @return live server
   */
  public SapiPublishServer getServer();
  
  /** Checks if the source stream is currently connected */ 
  public boolean isConnected();
  
  /** Gets the remote hostname of the client connection */
  public String getRemoteHost();
  
  /** Gets the user name of the source stream user */
  public String getRemoteUser();
  
  /** Gets the current client session options flags */
  public int  getSessionOptions();
  
  /** Get reused SSLMsg. If no messages are available in the pool, create a new object. */
  public SSLMsg getSSLMsg();
  
  /**
   * Posts a SSL messages to the client daemon
   * @param data message object to be sent
   */
  public void postMsg(SSLMsg data) throws SapiException;
  
  /**
   * Accepts the source connect request and optionally dismounts active 
   * connections already mounted to the server with the same user name.
   * @param flags
   * @param dismountActivePublishers
   */
  public boolean acceptSession(
      int flags, 
      int dismountActivePublishers) throws SapiException;
  
  /**
   * Rejects the client session connect request, providing the
   * errorCode & errorString.
   * @param errorCode
   * @param errorString
   */
  public boolean rejectSession(
      int    errorCode, 
      String errorString) throws SapiException;
  
  /**
   * Initiates source dismount for the connection instance with 
   * the given reason.
   * @param dismountReason
   */
  public boolean dismountSession(String dismountReason) throws SapiException;

  /**
   * Sets the SapiClient callback interface for the SapiPublisher.
   */
  public void setClient(SapiClient client);

}
