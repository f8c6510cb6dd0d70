package com.selnono.ssl.api;

/**
 * SapiPublishServerClient interface is the callback interface needed by 
 * SSL daemon source streams in order to communicate with an application. 
 */

public interface SapiPublishServerClient
{
  /**
   * Receives a client session request and supplies a new SapiPublisher to
   * the client application. Once the client application receives the new
   * SapiPublisher, it can either accept the session request or reject it.
   * If the session is accepted, the client application can then invoke
   * SapiPublisher.setClient(SapiClient) to set the SapiClient callback
   * interface.
   */
  public void processSessionRequest(SapiPublisher session);
}
