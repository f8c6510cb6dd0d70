/*
 * Returns dictionary appendix bytes from the native getAppendix_a; getDictionary makes a fresh
 * instance per call and, being static synchronized, allows one lookup at a time.
 */
package com.selnono.ssl.api.jni;

import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.ssl.api.SapiException;

public final class SSLDictProvider
{
   
   private byte[] requestDict(String dbName, String appendix)
   throws SapiException
   {
      // Called on every request, before the native method, so the initialization done by Version
      // always comes first.
      Version.initializeJniLib();      

      try {
         return getAppendix_a(dbName, appendix);
      } catch (Exception e) {
         throw new SapiException(SSLMessageKey.LOAD_FIDDB_ERR.format(dbName, appendix), e);
      }
   }
   
   public synchronized static byte[] getDictionary(String dbName, String appendix) throws SapiException {
      SSLDictProvider dp = new SSLDictProvider();
      return dp.requestDict(dbName, appendix);
   }
   
   protected native byte[] getAppendix_a(String dbName, String appendix) throws Exception;
   

}
