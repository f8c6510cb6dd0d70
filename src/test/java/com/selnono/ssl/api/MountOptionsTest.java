/*
 * Exercises the mount option holders: defaults before any set, typed setters and getters, isSet,
 * option names, validation of the required options, range and type checks, which options each mode
 * accepts, and the toString listing.
 */
package com.selnono.ssl.api;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MountOptionsTest {

  @Test
  void sinkOptionsSetGetAndDefaults() throws SapiException {
    // The false mode refuses the IPC options that the true mode accepts.
    SinkMountOptions opts = new SinkMountOptions(false);
    assertEquals(8101, opts.getInt(SSL.SNK_MO_PORT_NUMBER));
    assertEquals("localhost", opts.getString(SSL.SNK_MO_HOST_LIST));
    assertTrue(opts.getBoolean(SSL.SNK_MO_ENTITLEMENTS));
    // Getters already return the defaults, yet isSet stays false until a setter is called.
    assertFalse(opts.isSet(SSL.SNK_MO_PORT_NUMBER));

    opts.setInt(SSL.SNK_MO_PORT_NUMBER, 9000);
    opts.setString(SSL.SNK_MO_HOST_LIST, "alpha beta");
    opts.setBoolean(SSL.SNK_MO_TRACE, true);
    assertEquals(9000, opts.getInt(SSL.SNK_MO_PORT_NUMBER));
    assertEquals("alpha beta", opts.getString(SSL.SNK_MO_HOST_LIST));
    assertTrue(opts.getBoolean(SSL.SNK_MO_TRACE));
    assertTrue(opts.isSet(SSL.SNK_MO_PORT_NUMBER));
    assertEquals("PortNumber", opts.getName(SSL.SNK_MO_PORT_NUMBER));
    // Entitlements on, RenameRecall and Watchlist off
    assertEquals(0x1491, opts.getFlags());
  }

  @Test
  void validateNeedsAConnectionRoute() throws SapiException {
    SinkMountOptions opts = new SinkMountOptions(false);
    // A fresh holder fails validation with the missing-option message, which names HostList.
    SapiException e = assertThrows(SapiException.class, opts::validate);
    assertEquals(SSLMessageKey.MISSING_REQ_MOUNT_OPT.format(), e.getMessage());
    assertTrue(e.getMessage().contains("HostList"));

    opts.setString(SSL.SNK_MO_HOST_LIST, "localhost");
    opts.setInt(SSL.SNK_MO_PORT_NUMBER, 8101);
    // Validation passes once host list and port are set, even to the values that were already
    // their defaults.
    opts.validate();
  }

  @Test
  void outOfRangeValueIsRefusedAndNamed() throws SapiException {
    SinkMountOptions opts = new SinkMountOptions(false);
    opts.setInt(SSL.SNK_MO_PORT_NUMBER, 9000);
    // 70000 is above the 0 to 65535 range, and the message gives the option name, the value and
    // both limits.
    SapiException e = assertThrows(SapiException.class,
        () -> opts.setInt(SSL.SNK_MO_PORT_NUMBER, 70000));
    assertEquals("Mount option PortNumber value 70000 is out of range: it must be from 0 to 65535.",
                 e.getMessage());
    // The refused set leaves the earlier value 9000 in place.
    assertEquals(9000, opts.getInt(SSL.SNK_MO_PORT_NUMBER));
  }

  @Test
  void wrongTypeUnknownAndUnsupportedOptionsAreRefused() {
    SinkMountOptions java = new SinkMountOptions(false);
    SapiException type = assertThrows(SapiException.class,
        () -> java.setString(SSL.SNK_MO_PORT_NUMBER, "8101"));
    assertTrue(type.getMessage().contains("String") && type.getMessage().contains("Integer"),
               type.getMessage());

    // Option number 29 is refused as not existing at all.
    SapiException unknown = assertThrows(SapiException.class, () -> java.getInt((byte) 29));
    assertEquals("Mount option 29 does not exist.", unknown.getMessage());

    // IpcRouteName exists but is refused in the false mode; the same call passes in the true mode.
    SapiException unsupported = assertThrows(SapiException.class,
        () -> java.setString(SSL.SNK_MO_IPC_ROUTE_NAME, "route"));
    assertEquals("Mount option IpcRouteName is not supported in this mode.", unsupported.getMessage());

    assertDoesNotThrow(() -> new SinkMountOptions(true).setString(SSL.SNK_MO_IPC_ROUTE_NAME, "route"));
    SourceMountOptions source = new SourceMountOptions(true);
    // 32 is out of range for IpcTraceFlags, and the message names the option.
    SapiException range = assertThrows(SapiException.class,
        () -> source.setInt(SSL.SRC_MO_IPC_TRACE_FLAGS, 32));
    assertTrue(range.getMessage().contains("IpcTraceFlags"), range.getMessage());
    // In the false mode, source options refuse ApplicationName too.
    assertThrows(SapiException.class,
        () -> new SourceMountOptions(false).setString(SSL.SRC_MO_APPLICATION_NAME, "app"));
  }

  @Test
  void toStringListsTheOptionsOfTheMode() throws SapiException {
    SinkMountOptions java = new SinkMountOptions(false);
    java.setInt(SSL.SNK_MO_PORT_NUMBER, 9000);
    // toString lists each option of the mode as name, colon, value and a comma, defaults included,
    // so HostList shows localhost without being set.
    String text = java.toString();
    assertTrue(text.contains("PortNumber: 9000, "), text);
    assertTrue(text.contains("HostList: localhost, "), text);
    // Options the mode does not support are left out of the listing.
    assertFalse(text.contains("IpcRouteName"), text);
    assertTrue(new SinkMountOptions(true).toString().contains("IpcRouteName: "));

    SourceMountOptions source = new SourceMountOptions(true);
    source.setInt(SSL.SRC_MO_PING_INTERVAL, 5);
    assertTrue(source.toString().contains("PingInterval: 5, "), source.toString());
  }
}
