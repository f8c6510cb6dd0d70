package com.selnono.ssl.api;

import com.selnono.ssl.api.java.IpcMsgs;
import com.selnono.util.HexDump;

import java.io.StringWriter;
import java.util.ArrayList;

/**
  SSL Message class.  Contains all SSL message fields used when posting -
  or receiving data.
*/
public final class SSLMsg
{
  /**
   * Shared by all threads and guarded by the class lock in getSSLMsg and release. Its capacity is
   * only an initial size; the pool is unbounded.
   */
  static ArrayList Pool = new ArrayList(1000);
  public byte statusCode;
  public byte statusState;
  public short dataTypeFormat;
  public short dataTypeDescriptor;

  public int requestId;
  public int requestType;
  public int group;
  public int group2;

  public short serviceId;

  // strings
  public String hostName;
  public String serviceName;
  public String itemName;
  public String nextName;
  public String prevName;

  public String text;

  // message data
  public int dataLength;
  public byte[] data;

  // event fields
  public byte flags;
  public byte msgflags;
  public byte msg_type;
  public byte eventType;
  public byte eventClass;
  public byte protocolVersion;

  // strings
  public String applicationName;
  public String applicationKey;
  public String position;
  public String userName;
  public String instanceId;

  public int priorityCount;
  public short priorityClass;

  // service request specific fields
  public int numItems;
  public int openLimit;
  public int criteriaId;

  // source mount fields
  public short mount_flags;
  public byte option;

  public boolean moreData;

  public boolean firstPart;

  public boolean shouldBeDispatched;

  // message creation time
  public long creationTime;

  // access name array, code array, and value array for aggregated data messages
  public String namesList[];
  public short  codes[];
  public int    values[];

  /**
      Get SSLMsg from pool. If no messages are available in the pool,
      create a new object.
    */
  public static synchronized SSLMsg getSSLMsg()
  {
    if (Pool.isEmpty())
      return new SSLMsg();
    else {
      // Takes from the end so removal does not shift the remaining elements.
      return (SSLMsg)Pool.remove(Pool.size()-1);
    }
  }


  /**
    Release an SSLMsg and return it to the pool for re-use.
    @param msg Message to release to pool.
  */

  public static synchronized void release(SSLMsg msg)
  {
    // cleanup reference data
    msg.reset();
    // add to pool
    Pool.add(msg);
  }


  // Methods
  public SSLMsg() {
    reset();
  }

  /**
    Set the data payload.

    @param data byte array to make the message payload.
  */
  public boolean setData(byte[] data) {
    // The array is kept, not copied; later changes to it show in the message. A null array throws
    // NullPointerException here.
    this.data = data;
    this.dataLength = data.length;
    return true;
  }


  /**
    Append data to the message payload.

    @param data byte array to append to the message payload.
  */
  public boolean appendData(byte[] data) {
    try {
      byte [] oldData = this.data;
      // The new array is allocated before dataLength is updated; if this.data was null, the
      // NullPointerException is caught below, leaving data null and dataLength 0. Example: 3 old
      // bytes plus 2 new give a 5-byte array with the new bytes at indexes 3 and 4.
      this.data = new byte[oldData.length + data.length];
      this.dataLength = oldData.length + data.length;

      int i=0;
      for (i=0; i<oldData.length; i++)
        this.data[i] = oldData[i];

      for (int j=0; j<data.length; j++)
        this.data[i+j] = data[j];
    } catch (Exception e) {
      dataLength = 0;
      return false;
    }

    return true;
  }


  /**
    Decodes the fields of this SSLMsg into a string for use in various output functions.

    @param flags Direction flags; a set send bit marks the message as sent, otherwise received.
    @param fullDecode Set to true if the whole object should be decoded - false will - will only decode some data.
    @param dataDecode Decode the data as well from the byte array.
  */
  public String toString(int flags, boolean fullDecode, boolean dataDecode) {
    int extra = 1000;
    // The buffer is sized for the hex dump at about five characters per byte, so 100 bytes add 500
    // to the base 1000.
    if (dataDecode)
      extra += dataLength*5;
    StringWriter doc = new StringWriter(extra);

    // Only bit value 2 marks a send; every other flag value prints as a receive.
    if ((flags & SSL.TRACE_OUT) != 0)
      doc.write("SEND: ");
    else
      doc.write("RECEIVE: ");

    if (fullDecode || dataDecode) {
      doc.write("\nmsg_type: ");
      doc.write(IpcMsgs.messageTypeString(protocolVersion, msg_type));
      doc.write(" (");
      doc.write(java.lang.Byte.toString(msg_type));
      doc.write(")");
      doc.write("\neventClass: ");
      doc.write(SSL.eventClassString(eventClass));
      doc.write(" (");
      doc.write(java.lang.Byte.toString(eventClass));
      doc.write(")");
      doc.write("\neventType: ");
      doc.write(SSL.eventTypeString(eventType));
      doc.write(" (");
      doc.write(java.lang.Byte.toString(eventType));
      doc.write(")");

      if (serviceName != null) {
        doc.write("\nserviceName: ");
        doc.write(serviceName);
      }
      doc.write("\nserviceId: ");
      doc.write(java.lang.Short.toString(serviceId));

      if (itemName != null) {
        doc.write("\nitemName: ");
        doc.write(itemName);
      }
      if (applicationName != null) {
        doc.write("\napplicationName: ");
        doc.write(applicationName);
      }
      if (userName != null) {
        doc.write("\nuserName: ");
        doc.write(userName);
      }
      if (applicationKey != null) {
        doc.write("\napplicationKey: ");
        doc.write(applicationKey);
      }
      if (position != null) {
        doc.write("\nposition: ");
        doc.write(position);
      }
      if (hostName != null) {
        doc.write("\nhostName: ");
        doc.write(hostName);
      }
      if (instanceId != null) {
        doc.write("\ninstanceId: ");
        doc.write(instanceId);
      }

      doc.write("\nstatusState: ");
      // service events use service state strings
      if (eventType == SSL.ET_SERVICE_INFO) {
        doc.write(SSL.serviceStateString(statusState));
      } else {
        doc.write(SSL.stateString(statusState));
      }
      doc.write(" (");
      doc.write(java.lang.Byte.toString(statusState));
      doc.write(")");


      doc.write("\nstatusCode: ");
      // EventCode is SSL.InsertCode then display different code string
      if (eventClass == SSL.EC_INSERT_RESPONSE) {
        doc.write(SSL.insertCodeString(statusCode));
      } else {
        doc.write(SSL.infoCodeString(statusCode));
      }
      doc.write(" (");
      doc.write(java.lang.Byte.toString(statusCode));
      doc.write(")");


      if (text != null) {
        doc.write("\ntext: ");
        doc.write(text);
      }
      if (requestId!=0) {
        doc.write("\nrequestId: ");
        doc.write(java.lang.Integer.toString(requestId));
      }
      doc.write("\ngroup: ");
      doc.write(java.lang.Integer.toString(group));
      if (group2!=0) {
        doc.write("\ngroup2: ");
        doc.write(java.lang.Integer.toString(group2));
      }
      if (this.flags!=0) {
        doc.write("\nflags: ");
        doc.write(java.lang.Byte.toString(this.flags));
      }
      doc.write("\nrequestType: ");
      doc.write(java.lang.Integer.toString(requestType));
      if (msgflags!=0) {
        doc.write("\nmsgflags: ");
        doc.write(java.lang.Byte.toString(msgflags));
      }
      doc.write("\npriorityClass: ");
      doc.write(java.lang.Short.toString(priorityClass));
      doc.write("\npriorityCount: ");
      doc.write(java.lang.Integer.toString(priorityCount));
      if (mount_flags!=0) {
        doc.write("\nmount_flags: ");
        doc.write(java.lang.Short.toString(mount_flags));
      }
      if (option!=0) {
        doc.write("\noption: ");
        doc.write(java.lang.Byte.toString(option));
      }
      if (nextName!=null) {
        doc.write("\nnextName: ");
        doc.write(nextName);
      }
      if (prevName!=null) {
        doc.write("\nprevName: ");
        doc.write(prevName);
      }
      if (numItems!=0) {
        doc.write("\nnumItems: ");
        doc.write(java.lang.Integer.toString(numItems));
      }
      if (openLimit!=0) {
        doc.write("\nopenLimit: ");
        doc.write(java.lang.Integer.toString(openLimit));
      }
      doc.write("\ndataTypeFormat: ");
      doc.write(SSL.dataFormatString(dataTypeFormat));
      doc.write(" (");
      doc.write(java.lang.Short.toString(dataTypeFormat));
      doc.write(")");
      doc.write("\ndataTypeDescriptor: ");
      doc.write(java.lang.Short.toString(dataTypeDescriptor));


    } else {
      // Print out some basic stuff - the concise view
      doc.write(this.toString());
      // The concise view returns here, so the data section below is printed only for a full or
      // data decode.
      return doc.toString();
    }

    // decode the data if so ordered
    if ((data != null) && (dataLength > 0)) {
      doc.write("\ndataLength: ");
      doc.write(java.lang.Integer.toString(dataLength));
      doc.write("\ndata: ");

      if (dataDecode) {
        doc.write("\n");
        HexDump.hexDump(data, dataLength, doc);
      }
      else {
        // This deprecated String constructor uses 0 as the high byte of every char, so each byte
        // becomes one char without charset decoding.
        doc.write(new String(data, 0));
      }
    }
    doc.write('\n');
    return doc.toString();
  }

  /**
    Decodes a sub-set of the more important fields from this SSLMsg into a
    string for use in various output functions.
  */
  public String toString() {
    StringBuffer doc = new StringBuffer(200);
    doc.append("eventType: ");
    doc.append(SSL.eventTypeString(eventType));
    doc.append(" (");
    doc.append(java.lang.Byte.toString(eventType));
    doc.append(")");

    if (serviceName != null) {
      doc.append("\nserviceName: ");
      doc.append(serviceName);
    }
    if (itemName != null) {
      doc.append("\nitemName: ");
      doc.append(itemName);
    }

    if (dataLength > 0) {
      doc.append("\ndataLength: ");
      doc.append(java.lang.Integer.toString(dataLength));
    }
    doc.append("\n");
    return doc.toString();
  }


  /**
    Reset this object - returns all data to null, zeroes numbers -
    does all necessary reference de-linking.
  */

  public void reset() {
    firstPart = true;
    moreData = false;
    shouldBeDispatched = false;
    data = null;
    dataLength   = 0;
    text = null;
    serviceName = null;
    serviceId   = 0;
    statusCode  = 0;
    // statusState resets to S_NO_CHANGE and eventType to ET_UNKNOWN, not zero, so these two differ
    // from the other defaults.
    statusState = SSL.S_NO_CHANGE;
    dataTypeFormat = 0;
    dataTypeDescriptor = 0;
    requestId   = 0;
    requestType = 0;
    group       = 0;
    group2      = 0;
    hostName    = null;
    itemName    = null;
    nextName    = null;
    prevName    = null;
    flags       = 0;
    msgflags    = 0;
    msg_type    = 0;
    protocolVersion   = 0;
    eventType   = SSL.ET_UNKNOWN;
    eventClass  = 0;
    applicationName = null;
    applicationKey = null;
    position    = null;
    userName    = null;
    instanceId  = null;
    priorityCount = 0;
    priorityClass = 0;
    mount_flags   = 0;
    option        = 0;
    creationTime  = 0;
    numItems      = 0;
    openLimit     = 0;
    criteriaId    = 0;
    namesList    = null;
    codes        = null;
    values       = null;
  }

  public void cleanup() {
    reset();
  }

}
