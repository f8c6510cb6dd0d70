/*
 * Bridges one source mount on the shared SSLApiProxy to a SapiPublishServerClient. initialize
 * fetches the proxy and stores the client, and it must run first because sourceMount and every
 * publisher created later use _proxy. sourceMount records the options, mounts, and registers this
 * object for session callbacks on the returned channel when that channel is not negative. Each
 * session request becomes a JniSapiPublisher that is appended to _publishers and handed to the
 * client, and publishers remove themselves from that list when their session ends. cleanup
 * unregisters, posts a dismount, drops all publishers and sets the channel back to -1.
 */
package com.selnono.ssl.api.jni;

import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SapiException;
import com.selnono.ssl.api.SapiPublishServer;
import com.selnono.ssl.api.SapiPublishServerClient;
import com.selnono.ssl.api.SourceMountOptions;

import java.util.LinkedList;
import java.util.List;

public class JniSapiPublishServer implements SapiPublishServer, SSLApiProxyPubConnectionClient
{
    SSLApiProxy _proxy;
    List _publishers;
    SapiPublishServerClient _client;
    /**
     * -1 means not mounted; isListening treats any value above -1 as a live source channel.
     */
    int _srcChannel = -1;
    String _serverName;
    String _instanceId;
    SourceMountOptions _mountOptions;
    
    private static final int UNINIT_PORT = -1;
    
    
    public JniSapiPublishServer() {
        _publishers = new LinkedList();
    }
    
    public void initialize(SapiPublishServerClient client) throws SapiException {
        // JniSapiPublisher copies _proxy in its constructor, so sessions can only be created after
        // this assignment.
        _proxy = SSLApiProxy.getProxyInstance();
        _client = client;
    }

    public SourceMountOptions getSourceMountOptions() {
        // Created lazily with defaults; sourceMount later replaces the field with whatever options
        // it is given.
        if (_mountOptions == null) {
            _mountOptions = new SourceMountOptions(true);
        }

        return _mountOptions;
    }
    
    /*
     * Mount as a source and, when listening, register for connection callbacks.
     */
    public void sourceMount(SourceMountOptions options) throws SapiException {
        _mountOptions = options;
        _serverName = options.getIpcServerName();
        _instanceId = options.getString(SSL.SRC_MO_APPLICATION_INSTANCE_ID);
        _srcChannel = _proxy.srcMount(_instanceId, _serverName, options);
        
        // A negative channel from srcMount skips callback registration, so no session requests
        // arrive for this server.
        if (isListening()) {
            _proxy.setPubConnectionClient(this, _srcChannel);
        }
    }
 
    public void cleanup() {
        if (isListening()) {
            _proxy.unsetPubConnectionClient(this, _srcChannel);
            
            _proxy.postSessionDismount(_srcChannel, "JniSapiPublishServer.cleanup()");
        }
        // Publishers are only dropped from the list here; none of them gets its own dismount or
        // unregister call.
        _publishers.clear();
        _proxy = null;
        _srcChannel = -1;
    }

    public boolean isListening() {
        return _srcChannel > -1;
    }

    public String getServerName() {
        return _serverName;
    }

    public List getSapiPublishers() {
        // Returns the field itself, which publishers change as sessions are rejected, dismounted
        // or disconnected.
        return _publishers;
    }

    public void processSessionRequest(int srcChannel, String remoteHost, String userName, int channel, int sessionOptions) {
        JniSapiPublisher publisher;
        
        // The constructor registers the new publisher with the proxy for this channel before it is
        // listed or offered to the client.
        publisher = new JniSapiPublisher(this, remoteHost, userName, channel, sessionOptions);
        _publishers.add(publisher);
        _client.processSessionRequest(publisher);
    }
    
    public int channel() {
        return _srcChannel;
    }
}
