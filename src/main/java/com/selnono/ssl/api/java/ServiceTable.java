package com.selnono.ssl.api.java;

import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.ssl.api.SSLMsg;
import com.selnono.ssl.api.SapiException;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Two indexes over the same ServiceTableEntry objects: by service name, and by non-zero service
 * id. Updating an entry through one index is seen through the other.
 */
final class ServiceTable
{
    private Hashtable _serviceTable         = new Hashtable(13);
    private Hashtable _serviceIdTable       = new Hashtable(13);

    void dumpServiceTables() {
        Iterator it = _serviceTable.values().iterator();
        
        System.err.println("Service Table");
        while (it.hasNext()) {
            ServiceTableEntry entry = (ServiceTableEntry)it.next();
            System.err.println("\t" + entry._serviceName + ": " + entry._id);
        }
        System.err.println("Service Id Table");
        for (Iterator itsid = _serviceIdTable.values().iterator(); itsid.hasNext();) {
            ServiceTableEntry entry = (ServiceTableEntry)itsid.next();
            System.err.println("\t" + entry._id + ": " + entry._serviceName);
        }
    }

    /**
     * Only the first message for a name creates an entry; its id is fixed then. Later messages for
     * that name refresh only the stale flag and text, never the id.
     */
    void addServiceTableEntry(SSLMsg msg) {
        if (!_serviceTable.containsKey(msg.serviceName)) {
            ServiceTableEntry entry = new ServiceTableEntry(msg);
            _serviceTable.put(msg.serviceName, entry);
            // Id 0 means no id was given, so such an entry is reachable by name only until
            // setServiceIdForServiceTableEntry later supplies an id.
            if (msg.serviceId != 0) {
                _serviceIdTable.put(new Integer(msg.serviceId), entry);
            }
        }
        else {
            ServiceTableEntry entry = (ServiceTableEntry)_serviceTable.get(msg.serviceName);
            // state 1 means the service is OK
            if (msg.statusState == 1) {
                // Any statusState other than 1 marks the entry stale, matching the rule in the
                // ServiceTableEntry constructor.
                entry._stale = false;
            } else {
                entry._stale = true;
            }
            entry._text = msg.text;
        }
    }
    
    /**
     * Fills in whichever of name and id the message lacks. Id 0 with a null name leaves the
     * message unchanged, and an unknown name yields id 0. An unknown id throws through
     * getServiceName.
     */
    void populateServiceIdAndName(SSLMsg msg) throws SapiException {
        /*
         * Populate the service id and name in the message based on the supplied
         * name or id.  If both are supplied, store the id in the existing table
         * entry for the name.  If only one is supplied, try to look up the other
         * in the table.
         */
        if (msg.serviceId == 0) {
            if (msg.serviceName != null) {
                // The int id is narrowed to short, so ids outside the short range wrap around.
                msg.serviceId = (short)getServiceId(msg.serviceName);
            }
        }
        else {
            if (msg.serviceName == null) {
                msg.serviceName = getServiceName(msg.serviceId);
            }
            else {
                setServiceIdForServiceTableEntry(msg);
            }
        }
    }

    /**
     * An id that changes for a name leaves the old id key in _serviceIdTable, still mapped to the
     * same entry.
     */
    private void setServiceIdForServiceTableEntry(SSLMsg msg) {
        if (msg.serviceId == 0) {
            return;
        }
        
        ServiceTableEntry entry = (ServiceTableEntry)_serviceTable.get(msg.serviceName);
        
        // Names never announced through addServiceTableEntry are ignored, not added.
        if (entry == null) {
            return;
        }
        entry._id = msg.serviceId;
        _serviceIdTable.put(new Integer(msg.serviceId), entry);
    }

    /**
     * get the service id associated with the specified service name
     */
    public int getServiceId(String serviceName) throws SapiException {
        try {
            // Hashtable rejects a null key with NullPointerException, which becomes a
            // SapiException below.
            ServiceTableEntry entry = (ServiceTableEntry)_serviceTable.get(serviceName);
    
            if (null == entry)
                return 0;
            else
                return entry._id;
        } catch (NullPointerException e) {
            throw new SapiException(SSLMessageKey.SERVICE_ID_ERROR.format(serviceName), e); 
        }
    }
    
    /**
     * get the service name associated with the specified service id
     */
    public String getServiceName(int serviceId) throws SapiException {
        ServiceTableEntry entry = (ServiceTableEntry)_serviceIdTable.get(new Integer(serviceId));
        
        if (null == entry) {
            throw new SapiException(SSLMessageKey.UNKNOWN_SERVICE_ID.format(Integer.toString(serviceId)));
        }
        else {
            return entry._serviceName;
        }
    }
}
