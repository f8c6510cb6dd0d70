/*
 * Represents one session on a mounted source. The constructor registers the object with the
 * server's proxy for its channel, so native callbacks for that channel arrive at the process
 * methods. Outgoing messages go through postMsg, which picks a proxy post call from the event type
 * and passes only the SSLMsg fields that call takes. Incoming requests are copied into the SSLMsg
 * that the SapiClient provides and passed to its processDataReceived, so setClient must be called
 * before requests arrive. Every way a session ends (reject, dismount, remote disconnect or remote
 * dismount) clears the client, unregisters from the proxy and removes the publisher from the
 * server's list.
 */
package com.selnono.ssl.api.jni;

import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.ssl.api.SSLMsg;
import com.selnono.ssl.api.SapiClient;
import com.selnono.ssl.api.SapiException;
import com.selnono.ssl.api.SapiPublishServer;
import com.selnono.ssl.api.SapiPublisher;

public class JniSapiPublisher implements SapiPublisher, SSLApiProxyPubClient
{
    JniSapiPublishServer _server;
    int _channel;
    int _sessionOptions;
    
    
    public JniSapiPublisher(JniSapiPublishServer server, 
                            String remoteHost, 
                            String userName, 
                            int channel, 
                            int sessionOptions) {
        _remoteHostName = remoteHost;
        // The server must have been initialized, because the proxy taken from it is used at once
        // on the next line.
        _sslApiProxy    = server._proxy;
        _sslApiProxy.setPubClient(this, channel);
        
        _server         = server;
        _channel        = channel;
        _userName       = userName;
        _sessionOptions = sessionOptions;
        // This buffer is what getSSLMsg returns; postMsg sends whatever message the caller passes
        // and does not use it.
        _sslMsg         = new SSLMsg();
    }
    
    public int channel() {
        return _channel;
    }

    public SapiPublishServer getServer() {
        return _server;
    }

    public boolean isConnected() {
        return _connected;
    }
    
    public String getRemoteHost() {
        return _remoteHostName;
    }
    
    public String getRemoteUser() {
        return _userName;
    }

    public int getSessionOptions() {
        return _sessionOptions;
    }

    public SSLMsg getSSLMsg() {
        return _sslMsg;
    }


    public void postMsg(SSLMsg msg) throws SapiException {
        // Any field of msg not named in the chosen case is ignored, so callers only need to fill
        // the fields their event type uses.
        switch (msg.eventType) {
        case SSL.ET_ACCESS_LOCK:
            {
                _sslApiProxy.postAccessLock(_channel, msg.serviceName, msg.itemName, msg.dataLength, msg.data);
                break;
            }
        case SSL.ET_BROADCAST:
            _sslApiProxy.postBroadcast(_channel, msg.serviceName, msg.dataTypeFormat, msg.dataTypeDescriptor, 
                msg.dataLength, msg.data);
            break;
        case SSL.ET_CRITERIA_ACK:
            {
                _sslApiProxy.postCriteriaAck(_channel, msg.serviceName, msg.itemName, msg.requestId, msg.criteriaId);
                break;
            }
        case SSL.ET_CRITERIA_ADD_ITEMS:
            {
                // The short argument is always 0 here; msg has no field that sets it.
                _sslApiProxy.postCriteriaAddItems(_channel, msg.serviceName, msg.criteriaId, (short)0, 
                    msg.numItems, msg.namesList);
                break;
            }
        case SSL.ET_CRITERIA_DELETE_ITEMS:
            {
                _sslApiProxy.postCriteriaDeleteItems(_channel, msg.serviceName, msg.criteriaId, msg.numItems, msg.namesList);
                break;
            }
        case SSL.ET_CRITERIA_INFO:
            {
                _sslApiProxy.postCriteriaInfo(_channel, msg.serviceName, msg.criteriaId, msg.numItems, msg.codes, msg.values, msg.namesList);
                break;
            }
        case SSL.ET_CRITERIA_NAK:
            {
                _sslApiProxy.postCriteriaNak(_channel, msg.serviceName, msg.itemName, msg.requestId, msg.statusCode, msg.text);
                break;
            }
        case SSL.ET_ITEM_IMAGE:
            {
                // The stale flag is true only when statusState equals SSL.S_STALE; every other
                // state is sent as not stale.
                _sslApiProxy.postItemImage(_channel, msg.serviceName, msg.itemName, 
                    msg.dataTypeFormat, msg.dataLength, msg.data, 
                    msg.requestId, msg.group, (msg.statusState == SSL.S_STALE), msg.text);
                break;
            }
        case SSL.ET_ITEM_UPDATE:
            {
                _sslApiProxy.postItemUpdate(_channel, msg.serviceName, msg.itemName, 
                    msg.dataTypeFormat, msg.dataLength, msg.data, msg.requestId);
                break;
            }
        case SSL.ET_UNSOLICITED_IMAGE:
            {
                _sslApiProxy.postUnsolicitedItemImage(_channel, msg.serviceName, msg.itemName, 
                    msg.dataTypeFormat, msg.dataLength, msg.data, msg.requestId, 
                    msg.group, (msg.statusState == SSL.S_STALE), msg.text);
                break;
            }
        case SSL.ET_GROUP_STATUS_CLOSED:
            {
                _sslApiProxy.postGroupClosed(_channel, msg.serviceName, msg.group, msg.text);
                break;
            }
        case SSL.ET_GROUP_STATUS_CLOSED_RECOVER:
            {
                _sslApiProxy.postGroupClosedRecoverable(_channel, msg.serviceName, msg.group, msg.text);
                break;
            }
        case SSL.ET_GROUP_ID:
            _sslApiProxy.postGroupId(_channel, msg.serviceName, msg.itemName, msg.requestId, msg.group);
            break;
        case SSL.ET_GROUP_STATUS_INFO:
            {
                _sslApiProxy.postGroupInfo(_channel, msg.serviceName, msg.group, msg.text);
                break;
            }
        case SSL.ET_GROUP_MERGE:
            {
                _sslApiProxy.postGroupMerge(_channel, msg.serviceName, msg.group, msg.group2);
                break;
            }
        case SSL.ET_GROUP_STATUS_OK:
            {
                _sslApiProxy.postGroupNotStale(_channel, msg.serviceName, msg.group, msg.text);
                break;
            }
        case SSL.ET_GROUP_STATUS_STALE:
            {
                _sslApiProxy.postGroupStale(_channel, msg.serviceName, msg.group, msg.text);
                break;
            }
        case SSL.ET_INSERT_ACK:
            {
                _sslApiProxy.postInsertAck(_channel, msg.serviceName, msg.itemName, msg.requestId, 
                    msg.dataLength, msg.data);
                break;
            }
        case SSL.ET_INSERT_NAK:
            {
                _sslApiProxy.postInsertNak(_channel, msg.serviceName, msg.itemName, msg.requestId, 
                    msg.dataLength, msg.data, msg.statusCode);
                break;
            }
        case SSL.ET_ITEM_STATUS_CLOSED:
            {
                _sslApiProxy.postItemClosed(_channel, msg.serviceName, msg.itemName, msg.requestId, msg.text);
                break;
            }
        case SSL.ET_ITEM_STATUS_CLOSED_RECOVER:
            {
                _sslApiProxy.postItemClosedRecoverable(_channel, msg.serviceName, msg.itemName, msg.requestId, msg.text);
                break;
            }
        case SSL.ET_ITEM_STATUS_INFO:
            {
                _sslApiProxy.postItemInfo(_channel, msg.serviceName, msg.itemName, msg.requestId, msg.text);
                break;
            }
        case SSL.ET_ITEM_STATUS_OK:
            {
                _sslApiProxy.postItemNotStale(_channel, msg.serviceName, msg.itemName, msg.requestId, msg.text);
                break;
            }
        case SSL.ET_ITEM_STATUS_STALE:
            {
                _sslApiProxy.postItemStale(_channel, msg.serviceName, msg.itemName, msg.requestId, msg.text);
                break;
            }
        case SSL.ET_PERMISSION_DATA:
            // Permission data is refused with an exception and nothing is posted.
            throw new SapiException(SSLMessageKey.PERM_DATA_NOT_SUPPORTED.format());
        case SSL.ET_RENAME:
            {
                _sslApiProxy.postRename(_channel, msg.serviceName, msg.itemName, msg.nextName, msg.requestId, 
                    (msg.option == 1));
                break;
            }
        case SSL.ET_SERVICE_INFO:
            {
                _sslApiProxy.postServiceInfo(_channel, msg.serviceName, msg.statusState, msg.dataTypeFormat, msg.openLimit);
                break;
            }
        case SSL.ET_SRC_IMAGE_REQ_THROTTLE:
            {
                _sslApiProxy.postSrcImageReqThrottle(_channel, msg.serviceName, msg.numItems);
                break;
            }
        case SSL.ET_SRC_LOAD:
            {
                _sslApiProxy.postSrcLoad(_channel, msg.serviceName, msg.numItems);
                break;
            }
        // Config acknowledgements fail with the same exception as any unlisted event type.
        case SSL.ET_CONFIG_DATA_ACK:
        case SSL.ET_CONFIG_DATA_NAK:
            throw new SapiException(SSLMessageKey.UNSUPPORTED_PUB_EVENT_TYPE.format(SSL.eventTypeString(msg.eventType)));
        default:
            throw new SapiException(SSLMessageKey.UNSUPPORTED_PUB_EVENT_TYPE.format(SSL.eventTypeString(msg.eventType)));
        }
    }

    /**
     * Marks the session connected after posting acceptance; unlike rejectSession and
     * dismountSession it returns false and stays in the server's publisher list.
     */
    public boolean acceptSession(int flags, int dismountActivePublishers) {
        _sslApiProxy.postSessionAccepted(_channel, flags, dismountActivePublishers);
        _connected = true;
        return false;
    }
    
    public void setClient(SapiClient client) {
        _client = client;
    }
    
    public boolean rejectSession(int rejectReason, String errorText) throws SapiException {
        // The client is cleared before the reject is posted, so the disconnect handlers will not
        // report this session to it afterwards.
        _client = null;
        _sslApiProxy.postSessionRejected(_channel, rejectReason, errorText);
        _sslApiProxy.unsetPubClient(this, _channel);
        _server._publishers.remove(this);
        _connected = false;
        
        return true;
    }
    
    /**
     * Ends the session the same way as rejectSession, but posts a dismount with the given reason
     * in place of a rejection.
     */
    public boolean dismountSession(String reason) throws SapiException {
        _client = null;
        _sslApiProxy.postSessionDismount(_channel, reason);
        _sslApiProxy.unsetPubClient(this, _channel);
        _server._publishers.remove(this);
        _connected = false;
        
        return true;
    }

    public void processSessionDisconnected(int srcChannel, String reason) {
        _connected = false;
        // The client hears about the end only once: it is cleared after the notice, so a later
        // dismount callback finds it null and skips the notice.
        if (_client != null) {
            _client.processDisconnected(reason);
            _client = null;
        }

        _sslApiProxy.unsetPubClient(this, _channel);
        _server._publishers.remove(this);
    }

    /**
     * Handles a dismount from the remote side exactly like a disconnect, passing errorText to the
     * client as the reason.
     */
    public void processSessionDismount(int srcChannel, String errorText) {
        _connected = false;
        if (_client != null) {
            _client.processDisconnected(errorText);
            _client = null;
        }

        _sslApiProxy.unsetPubClient(this, _channel);
        _server._publishers.remove(this);
    }

    public void processSrcServerMode(int srcChannel, String serviceName, int mode) {
        // Fields not assigned below keep whatever values the client's message object already
        // holds.
        SSLMsg msg = _client.getSSLMsg();
        
        msg.eventType = SSL.ET_SRC_SERVER_MODE;
        msg.serviceName = serviceName;
        // mode is narrowed to a byte, so only its low eight bits reach the client.
        msg.option = (byte)mode;
        
        _client.processDataReceived(msg);
    }

    /**
     * reqType, reqId and both priority values are copied straight into the message for the client
     * to act on.
     */
    public void processImageRequest(int srcChannel, String serviceName, String itemName, char reqType, int reqId, 
        short priorityClass, short priorityCount) {
        SSLMsg msg = _client.getSSLMsg();
        
        msg.eventType = SSL.ET_IMAGE_REQ;
        msg.serviceName = serviceName;
        msg.itemName = itemName;
        msg.requestType = reqType;
        msg.requestId = reqId;
        msg.priorityClass = priorityClass;
        msg.priorityCount = priorityCount;
        
        _client.processDataReceived(msg);
    }

    public void processCloseRequest(int srcChannel, String serviceName, String itemName) {
        SSLMsg msg = _client.getSSLMsg();
        
        msg.eventType = SSL.ET_CLOSE_REQ;
        msg.serviceName = serviceName;
        msg.itemName = itemName;
        
        _client.processDataReceived(msg);
    }

    /**
     * Same as an image request but without a request type or id, so those fields keep their
     * earlier values.
     */
    public void processPriorityChange(int srcChannel, String serviceName, String itemName, short priorityClass, short priorityCount) {
        SSLMsg msg = _client.getSSLMsg();
        
        msg.eventType = SSL.ET_PRIORITY;
        msg.serviceName = serviceName;
        msg.itemName = itemName;
        msg.priorityClass = priorityClass;
        msg.priorityCount = priorityCount;
        
        _client.processDataReceived(msg);
    }

    /**
     * Property changes and unknown message classes are dropped without telling the client.
     */
    public void processPropertyChange(int srcChannel, int property) {
    }

    public void processUnknownMessage(int srcChannel, int msgClass) {
    }

    public void processCriteriaOpen(int srcChannel, String serviceName, String criteria, int criteriaId, short requestType) {
        SSLMsg msg = _client.getSSLMsg();
        
        msg.eventType = SSL.ET_CRITERIA_OPEN;
        msg.serviceName = serviceName;
        // The criteria string travels in itemName and its id in requestId, as no criteria fields
        // exist on SSLMsg.
        msg.itemName = criteria;
        msg.requestId = criteriaId;
        // requestType is narrowed from short to byte when stored in option.
        msg.option = (byte)requestType;
        
        _client.processDataReceived(msg);
    }

    public void processCriteriaClose(int srcChannel, String serviceName, int criteriaId) {
        SSLMsg msg = _client.getSSLMsg();
        
        msg.eventType = SSL.ET_CRITERIA_CLOSE;
        msg.serviceName = serviceName;
        // The criteria id travels in requestId, matching how processCriteriaOpen stores it.
        msg.requestId = criteriaId;
        
        _client.processDataReceived(msg);
    }

    public void processInsertRequest(int srcChannel, String serviceName, String itemName, int requestId, byte[] data,
            int dataLength) {
        SSLMsg msg = _client.getSSLMsg();
        
        msg.eventType = SSL.ET_INSERT;
        msg.serviceName = serviceName;
        msg.itemName = itemName;
        msg.requestId = requestId;
        msg.dataLength = dataLength;
        // The array is stored as given, not copied, and dataLength is passed on as received.
        msg.data = data;
        
        _client.processDataReceived(msg);
    }

    /**
     * _connected is true only from acceptSession until the session ends by reject, dismount or
     * disconnect.
     */
    boolean _connected = false;
    String  _userName;
    String  _remoteHostName;
    
    SSLApiProxy _sslApiProxy;
    /**
     * Stays null until setClient is called and is set back to null whenever the session ends.
     */
    SapiClient  _client;   
    SSLMsg      _sslMsg;
}
