package com.selnono.ssl.api;

/** Implement plain old data structure that contains the Mount Argument
    Specification.
*/
class SapiMountArgSpec {

  /**
   * Compared by identity with the setter's class in validate, so it must be exactly String,
   * Integer or Boolean.
   */
  Class type;

  // valid for string or bool option types
  boolean defaultbool       = false;
  String  defaultstring     = "";

  // valid for integer option type
  int     defaultint        = 0;
  int     minimumvalue      = 0;
  int     maximumvalue      = 0;

  /**
   * Both default to false, so an option is refused in both modes unless its spec enables one.
   */
  boolean jnisupported      = false;
  boolean javasupported     = false;

  String  name              = "";
};
