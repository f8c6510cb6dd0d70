/*
 * Loads the sslj native library and checks that the major and minor versions it reports match the
 * constants in SSL. A failure to load is rethrown as a SapiException whose message names the
 * platform library file name and the java.library.path search path.
 */
package com.selnono.ssl.api.jni;

import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.ssl.api.SapiException;

import java.lang.reflect.Method;

class Version {

  protected static void initializeJniLib() throws SapiException {
    String libname = "sslj";
    try {
      // Load the library from java.library.path.
      System.loadLibrary(libname);

      // Get the major/minor version of the
      // Java/C++ shim and throw an exception if it
      // is not version 2.1.
      //
      String major = getSsljMajorVersion();
      String minor = getSsljMinorVersion();
      String frozen_node = getSsljFrozenNode();
      // Only major and minor are compared, and the frozen node value appears only in the message.
      // This RuntimeException is not an Error, so the catch below does not wrap it and it reaches
      // the caller as is.
      if (!major.equals(SSL.SSLJ_MAJOR_VERSION) ||
        !minor.equals(SSL.SSLJ_MINOR_VERSION)) {
        throw new RuntimeException(
          "invalid sslj library version loaded: " + major + "." + minor + "." + frozen_node
          );
      }
    } catch (Error e) {
      String msg = SSLMessageKey.CANNOT_LOAD_JSSL_JNI_LIBRARY.format() + " ";
      Throwable t = e;
      try {
        // System.mapLibraryName is called via reflection.
        Class cls = Class.forName("java.lang.System");
        Class[] params = { Class.forName("java.lang.String") };
        Method method = cls.getDeclaredMethod("mapLibraryName", params);
        // mapLibraryName is static, so the target passed to invoke is null.
        String actual_libname = (String)method.invoke(null, libname);
        msg += "'"+actual_libname+"',";
      } catch (Exception ex) {
        // If the reflective lookup fails, its exception replaces the load Error as the cause, but
        // the Error's message is still added below.
        t = ex;
      }
      msg += e.getMessage()+"\n";
      msg += "java.library.path="+System.getProperties().get("java.library.path");
      throw new SapiException(msg, t);
    }
  }

  protected static native String getSsljMajorVersion();
  protected static native String getSsljMinorVersion();
  protected static native String getSsljFrozenNode();
}
