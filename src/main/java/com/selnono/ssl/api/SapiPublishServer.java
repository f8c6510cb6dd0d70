package com.selnono.ssl.api;

import java.util.List;

/**
 * SapiPublishServer interface supports listening to and accepting
 * incoming connection requests for mounting source streams to STS based 
 * client producer daemon.
 */
public interface SapiPublishServer
{
  /**
   * Receives the callback used to hand each incoming session request to the application.
   */
  public void initialize(SapiPublishServerClient client) throws SapiException;
  
  /**
   * Uses the options given to mount source streams for accepted connections.
   */
  public void sourceMount(SourceMountOptions sourceOptions) throws SapiException;

  public void cleanup();

  /** Checks if the server is currently listening for client connection requests */
  public boolean isListening();
  
  /** Gets the name of the live server */
  public String getServerName();
  
  /** Gets the current source mount options */
  public SourceMountOptions getSourceMountOptions();
  
  /** Gets the current list of connected source stream instances */
  public List getSapiPublishers();
}
