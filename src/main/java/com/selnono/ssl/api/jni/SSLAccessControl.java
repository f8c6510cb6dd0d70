/*
 * Holds a service name, an operator byte, a count and an array of entitlement codes exactly as
 * passed in, and hands out the array reference itself; the count is not checked against the array
 * length.
 */
package com.selnono.ssl.api.jni;

public class SSLAccessControl
{
   String _serviceName;
   byte _loperator;
   int _numberOfEcs;
   long[] _entitlementCodes;

   public SSLAccessControl (String serviceName, byte operator, int numberOfEcs, long[] entitlementCodes) {
      _serviceName = serviceName;
      _loperator = operator;
      _numberOfEcs = numberOfEcs;
      _entitlementCodes = entitlementCodes;
   }
   public String getServiceName() {
      return _serviceName;
   }

   public byte getOperator() {
      return _loperator;
   }

   public int getNumberofEcs() {
      return _numberOfEcs;
   }

   public long[] getEntitlementCodes() {
      return _entitlementCodes;
   }
}
