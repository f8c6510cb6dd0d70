/*
 * Tests the SSLMsg pool, appending data to SSLMsg and TransportData, the three switches of
 * SSLMsg.toString, and the name lookups of SSL and IpcMsgs.
 */
package com.selnono.ssl.api;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SSLMsgTest {

  @Test
  void poolHandsBackReleasedMessagesReset() {
    SSLMsg msg = SSLMsg.getSSLMsg();
    msg.itemName = "IBM.N";
    msg.eventType = SSL.ET_ITEM_IMAGE;
    msg.setData(new byte[] {1, 2});
    // release puts the message back in the pool for the next getSSLMsg.
    SSLMsg.release(msg);

    // The same object comes back with its fields reset: names and data null, length 0, event type
    // ET_UNKNOWN.
    SSLMsg again = SSLMsg.getSSLMsg();
    assertSame(msg, again);
    assertNull(again.itemName);
    assertNull(again.data);
    assertEquals(0, again.dataLength);
    assertEquals(SSL.ET_UNKNOWN, again.eventType);
    // The pool was emptied by the previous take, so this call gives a different object.
    assertNotSame(again, SSLMsg.getSSLMsg());
  }

  @Test
  void appendDataGrowsTheData() {
    SSLMsg msg = new SSLMsg();
    msg.setData(new byte[] {1, 2, 3});
    // appendData extends the current data: three bytes plus two give five bytes and dataLength 5.
    assertTrue(msg.appendData(new byte[] {4, 5}));
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, msg.data);
    assertEquals(5, msg.dataLength);
    // A message without data refuses to append and returns false.
    assertFalse(new SSLMsg().appendData(new byte[] {1}));
  }

  @Test
  void transportDataAppendsAfterItsCurrentData() {
    TransportData td = new TransportData(TransportData.DATA);
    // Offset 1 and length 2 take bytes 1 and 2, leaving out the 9 on each side; appending 3 then
    // gives 1, 2, 3 and length 3.
    td.setData(new byte[] {9, 1, 2, 9}, 1, 2);
    td.appendDataCopy(new byte[] {3}, 0, 1);
    assertArrayEquals(new byte[] {1, 2, 3}, td.getData());
    assertEquals(3, td.length());
  }

  @Test
  void toStringDecodesFieldsAndDumpsData() {
    SSLMsg msg = new SSLMsg();
    msg.eventType = SSL.ET_ITEM_IMAGE;
    msg.eventClass = SSL.EC_DATA;
    msg.serviceName = "FEED";
    msg.itemName = "IBM.N";
    msg.requestId = 7;
    msg.setData("Hello, world! 0123456789".getBytes());

    String full = msg.toString(2, true, true);
    assertTrue(full.startsWith("SEND: "), full);
    assertTrue(full.contains("eventType: SSL.ET_ITEM_IMAGE (0)"), full);
    assertTrue(full.contains("eventClass: SSL.EC_DATA (1)"), full);
    assertTrue(full.contains("requestId: 7"), full);
    assertTrue(full.contains("dataLength: 24"), full);
    assertTrue(full.contains("0000: 48 65 6C 6C 6F 2C 20 77 6F 72 6C 64 21 20 30 31  Hello, world! 01"), full);
    assertTrue(full.contains("0010: 32 33 34 35 36 37 38 39"), full);

    // With the hex dump off the data is printed as text.
    String text = msg.toString(1, true, false);
    assertTrue(text.startsWith("RECEIVE: "), text);
    assertTrue(text.contains("data: Hello, world! 0123456789"), text);

    // With the second argument false only event type, service, item and data length are printed,
    // one per line.
    String concise = msg.toString(1, false, false);
    assertEquals("RECEIVE: eventType: SSL.ET_ITEM_IMAGE (0)\nserviceName: FEED\nitemName: IBM.N\ndataLength: 24\n",
                 concise);
  }

  @Test
  void nameLookups() {
    assertEquals("SSL.ET_CONFIG_DATA_NAK", SSL.eventTypeString(SSL.ET_CONFIG_DATA_NAK));
    // ET_UNKNOWN has an empty name, while unknown versions come back as text with their number.
    assertEquals("", SSL.eventTypeString(SSL.ET_UNKNOWN));
    assertEquals("UNKNOWN VERSION: 9", SSL.mountVersionString((byte) 9));
    assertEquals("IN_GATEWAY_DOWN", SSL.insertCodeString(SSL.IN_GATEWAY_DOWN));
    assertEquals("DF_MARKETFEED_RECORD", SSL.dataFormatString((short) SSL.DF_MARKETFEED_RECORD));
    assertEquals("PV_SSL_4BE", com.selnono.ssl.api.java.IpcMsgs.protocolVersionString((byte) 6));
    assertEquals("UNKNOWN:(9)", com.selnono.ssl.api.java.IpcMsgs.protocolVersionString((byte) 9));
    assertEquals("PT1_MOUNT_ACK", com.selnono.ssl.api.java.IpcMsgs.messageTypeString((byte) 4, (byte) 15));
  }
}
