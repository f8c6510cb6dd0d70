/*
 * Single callback reporting a session request with its channels, remote host, user name and
 * options.
 */
package com.selnono.ssl.api.jni;

interface SSLApiProxyPubConnectionClient
{
   public void processSessionRequest(int srcChannel, String remoteHost, String userName, int channel, int sessionOptions);
}
