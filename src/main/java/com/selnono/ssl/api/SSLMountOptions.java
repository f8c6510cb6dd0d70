package com.selnono.ssl.api;

/**
 * The SSLMountOptions class is the base class for the SinkMountOptions and
 * SourceMountOptions class.  It contains shared method for interacting with
 * basic mount options contained in both SinkMountOptions and SourceMountOptions.
 * Application level interaction with the mount options will be done through
 * the SinkMountOptions or SourceMountOptions method for the mount function
 * being performed.
 */
public abstract class SSLMountOptions {

  /**
   * The isJni flag is fixed at construction and selects which support flag, jnisupported or
   * javasupported, validate and toString consult.
   */
  public SSLMountOptions(boolean isJni) {
    _isJni = isJni;
  }

  /** Sets the LogFile name and size. */
  public void setLogFileName(String logFileName, int logFileSize) {
    // No check is made on name or size here; a null name is kept as given.
    _logFileName = logFileName;
    _logFileSize = logFileSize;
  }

  /** Sets enable boolean. */
  public void setLogEnabled(boolean enabled) {
    _isLogEnabled = enabled;
  }

  /** Checks enable boolean. */
  public boolean isLogEnabled() {
    return _isLogEnabled;
  }

  /** Gets LogFile name. */
  public String logFileName() {
    return _logFileName;
  }

  /** Gets LogFile size. */
  public int logFileSize() {
    return _logFileSize;
  }

  boolean _isLogEnabled = true;
  String  _logFileName  = null;
  /**
   * Defaults apply until setLogFileName is called: logging enabled, no file name, size 200000.
   */
  int     _logFileSize  = 200000;

  /** Sets user name. */
  public void setUserName(String userName) {
    _userName = userName;
  }

  /**
   * Indexed directly by option number, so a subclass must allocate at least maxMountOption() slots
   * before any setter or getter runs. A null slot means "never set" and makes the getters fall
   * back to the spec default.
   */
  protected Object[] _args;

  protected boolean _isJni = false;

  String _userName  = null;

  /** Validates an option is supported. Throws an exception if not. */
  protected void validate(byte opt, String val) throws SapiException {
    // Only the option's declared type and platform support are checked; the string value itself is
    // not inspected, so null is accepted and stored, which later reads back as "never set".
    validate(opt, java.lang.String.class);
  }

  /** Validates an option is supported. Throws an exception if not. */
  protected void validate(byte opt, boolean val) throws SapiException {
    validate(opt, java.lang.Boolean.class);
  }

  /** Sets an int mount option. */
  public void setInt(byte opt, int val) throws SapiException {
    validate(opt, val);
    // Validation runs before the store, so a rejected value leaves the previous setting in place.
    _args[opt] = val;
  }

  /** Sets a boolean mount option. */
  public void setBoolean(byte opt, boolean val) throws SapiException {
    validate(opt, val);
    _args[opt] = val;
  }

  /** Sets a String mount option. */
  public void setString(byte opt, String val) throws SapiException {
    validate(opt, val);
    _args[opt] = val;
  }

  /**
   * Gets a boolean mount option.
   * @param opt The mount option
   * @return Returns the mount option value for mount option established or
   *         default mount option value if not established.
   * @exception com.selnono.ssl.api.SapiException Thrown if option invalid
   */
  public boolean getBoolean(byte opt) throws SapiException {
    // The range check must come first because _args is indexed directly and a bad index would
    // throw ArrayIndexOutOfBoundsException instead of SapiException.
    if ((isOutOfRange(opt)))
      throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPTION.format(Integer.toString(opt)));

    Object val = _args[opt];
    // A null slot means the option was never set, so the spec default is returned. This assumes
    // getArgSpec returns a non-null spec for every in-range option.
    if (val == null) {
      // if never set, return default value
      return getArgSpec(opt).defaultbool;
    }
    else if (!(val instanceof Boolean)) {
      // error, mount option wrong type
      Object[] errorMsg = {val.getClass().toString(), Integer.toString(opt), "Boolean"};
      throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPT_TYPE.format(errorMsg));
    }
    else
      // cast val as Boolean and return
      return ((Boolean)val).booleanValue();
  }

  /**
   * Gets the option name
   * @param opt The mount option
   * @return Returns the mount option name
   * @exception com.selnono.ssl.api.SapiException Thrown if option invalid
   */
  public String getName(byte opt) throws SapiException {
    if ((isOutOfRange(opt)))
      throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPTION.format(Integer.toString(opt)));

    SapiMountArgSpec spec = getArgSpec(opt);
    // An in-range option with no spec yields an empty name rather than an exception.
    if (spec == null)
      return "";

    return spec.name;
  }

  /**
   * Gets a String mount option.
   * @param opt The mount option
   * @return Returns the mount option value for mount option established or
   *         default mount option value if not established.
   * @exception com.selnono.ssl.api.SapiException Thrown if option invalid
   */
  public String getString(byte opt) throws SapiException {
    if ((isOutOfRange(opt)))
      throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPTION.format(Integer.toString(opt)));

    Object val = _args[opt];
    if (val == null) {
      // if never set, return default value
      return getArgSpec(opt).defaultstring;
    }
    else if (!(val instanceof String)) {
      // error, mount option wrong type
      Object[] errorMsg = {val.getClass().toString(), Integer.toString(opt), "String"};
      throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPT_TYPE.format(errorMsg));
    }
    else
      // cast val as String and return
      return (String)val;
  }

  /**
   * Gets a int mount option
   * @param opt The mount option
   * @return Returns the mount option value for mount option established or
   *         default mount option value if not established.
   * @exception com.selnono.ssl.api.SapiException Thrown if option invalid
   */
  public int getInt(byte opt) throws SapiException {
    if ((isOutOfRange(opt)))
      throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPTION.format(Integer.toString(opt)));

    Object val = _args[opt];
    if (val == null) {
      // if never set, return default value
      return getArgSpec(opt).defaultint;
    }
    else if (!(val instanceof Integer)) {
      // error, mount option wrong type
      Object[] errorMsg = {val.getClass().toString(), Integer.toString(opt), "Integer"};
      throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPT_TYPE.format(errorMsg));
    }
    else
      // cast val as Integer and return
      return ((Integer)val).intValue();
  }

  /**
   * Checks for bad option
   * @param opt The mount option
   */
  protected boolean isOutOfRange(byte opt) {
    // Valid options run from 0 to maxMountOption() - 1. Because opt is a signed byte, values above
    // 127 arrive negative and are rejected by the lower bound.
    return (opt >= maxMountOption() ||
                 opt < 0);
  }

  /**
   * Checks for bad option, support and type.
   * This method will throw an exception if an error is found.
   * @param opt The mount option
   * @param type The object class type
   * @throws com.selnono.ssl.api.SapiException Thrown if option invalid).
   */
  protected void validate(byte opt, Class type) throws SapiException {
    if ((isOutOfRange(opt)))
      throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPTION.format(Integer.toString(opt)));

    SapiMountArgSpec spec = getArgSpec(opt);

    // Support is judged only for the mode chosen at construction; an option supported in only one
    // mode is refused in the other.
    if (_isJni) {
      // check jni support
      if (spec.jnisupported == false)
        throw new SapiException(SSLMessageKey.MOUNT_OPT_NOT_SUPPORTED.format(spec.name));
    }
    else {
      // check java support
      if (spec.javasupported == false)
        throw new SapiException(SSLMessageKey.MOUNT_OPT_NOT_SUPPORTED.format(spec.name));
    }

    // check correct data type
    if (spec.type != type) {
      Object[] errorMsg = {type.toString(), Integer.toString(opt), spec.type.toString()};
      throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPT_TYPE.format(errorMsg));
    }
  }

  /**
   * Checks for bad option
   * @param opt The mount option
   * @param val The mount option value
   * @exception com.selnono.ssl.api.SapiException Thrown if option invalid
   */
  protected void validate(byte opt, int val) throws SapiException {
    // The type check runs first so the min and max bounds below are read only from an Integer
    // spec.
    validate(opt, java.lang.Integer.class);
    SapiMountArgSpec spec = getArgSpec(opt);

    // check min and max value
    if (val > spec.maximumvalue ||
        val < spec.minimumvalue) {
      Object[] errorMsg = {spec.name, Integer.toString(val),
                           Integer.toString(spec.minimumvalue),
                           Integer.toString(spec.maximumvalue)};
      throw new SapiException(SSLMessageKey.MOUNT_OPT_OUT_OF_RANGE.format(errorMsg));
    }
  }

  /**
   * Checks if the option is set
   * @param opt The mount option
   * @return true if option set to a value.
   */
  public boolean isSet(byte opt) {
    if (isOutOfRange(opt))
      return false;

    // Reports only explicit settings; an option that would return its default still reads as not
    // set.
    return (_args[opt] != null);
  }

  /**
   * Prints all supported options and their set value if set
   */
  public String toString() {
    StringBuffer buf = new StringBuffer(500);
    int  cnt = 0;
    // Starts at 1, so option 0 is never printed even when it is in range.
    for (byte opt = 1; opt < maxMountOption(); opt++) {
      String s = toString(opt);
      if (!s.equals("")) {
        cnt++;
        buf.append(s);

        // A newline is added after every fourth printed option; options skipped as unsupported do
        // not count.
        if (cnt%4==0)
          buf.append("\n");
      }
    }
    return buf.toString();
  }

  /** Prints a supported option and its set value when set. */
  protected String toString(byte opt) {
    if ((_isJni  && getArgSpec(opt).jnisupported == false) ||
        (!_isJni && getArgSpec(opt).javasupported == false))
      return "";

    Class type = getArgSpec(opt).type;

    try {
      if (type == java.lang.String.class)
        return getName(opt)+": "+getString(opt)+", ";
      else if (type == java.lang.Integer.class)
        return getName(opt)+": "+Integer.toString(getInt(opt))+", ";
      else if (type == java.lang.Boolean.class)
        return getName(opt)+": "+Boolean.toString(getBoolean(opt))+", ";
      else
        return "";
    }
    catch (SapiException e) {
      // Any lookup failure, such as a stored value of the wrong type, drops that option from the
      // output instead of failing the whole listing.
      return "";
    }
  }

  /** Returns maximum mount option value index for supported options */
  protected abstract byte maxMountOption();

  /** Gets the mount argument specification for the given mount option */
  protected abstract SapiMountArgSpec getArgSpec(byte opt);

}
