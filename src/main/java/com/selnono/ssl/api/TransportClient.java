package com.selnono.ssl.api;

/**
   * Interface for SSL client.
   */

public interface TransportClient
{
  /** Returns any object which may contain data and is associated with this client. */
  TransportData transportData();

  /** 
    * Processes in the application, the data indicated in TransportData.
    * @param data the data to process
    */
  void processTransportData(TransportData data);
  
  /**  Notification of the connection being established. */
  void processTransportConnected();
  
  /** 
    * Notification of the connection being disconnected.
    * @param text indicates the reason the disconnection occurred. Null is no reason given.
    */
  void processTransportDisconnected(String text);
}
