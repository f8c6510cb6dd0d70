/*
 * Holds and checks the mount options for a sink connection and turns them into the values used
 * when mounting. Option values live in the _args array, sized by maxMountOption(), and each option
 * number indexes the static ArgCheck table. Each spec in that table gives the option's type,
 * default, range, name and whether the pure Java or native path supports it. getFlags() first runs
 * validate(), then folds the boolean and is-set state of several options into one bit mask. The
 * getTriarch methods turn the application key, position and user name into checked strings, and
 * they cache the position and user name after the first successful call.
 */
package com.selnono.ssl.api;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class SinkMountOptions extends SSLMountOptions
{
  /**
   * isJni selects the options supported through the native library (true) or in pure Java (false).
   **/
  public SinkMountOptions(boolean isJni)
  {
    super(isJni);
    // Allocates one value slot per option number, 0 through SNK_MO_MAX - 1, which matches the size
    // of the ArgCheck table that getArgSpec indexes.
    _args = new Object[maxMountOption()];
  }

  public int getFlags() throws SapiException
  {
    // Validation runs first, so a call with no usable connection options throws before any flag is
    // computed.
    validate();
    int flags = 0;

    // setup the policy flags
    // Entitlements
    if (getBoolean(SSL.SNK_MO_ENTITLEMENTS))
    {
      // Entitlements turned on sets three bits together rather than one.
      flags = flags
            | SSL.SNK_ENTITLEMENTS
            | SSL.SNK_PERMISSION_DATA
            | SSL.SNK_ACCESS_LOCK;
    }
  
    // RenameRecall
    if (!getBoolean(SSL.SNK_MO_RENAME_RECALL))
    {
      // RenameRecall and Watchlist are inverted: the bit is set when the option is false, so with
      // both false the mask gains SNK_NO_RECALL and SNK_WATCHLIST_DISABLED.
      flags |= SSL.SNK_NO_RECALL;
    }
    // SrcLoad
    if (getBoolean(SSL.SNK_MO_SRC_LOAD))
    {
      flags |= SSL.SNK_SRC_LOAD;
    }
    // PingInterval
    if (isSet(SSL.SNK_MO_PING_INTERVAL))
    {
      // PingInterval and ApplicationName add their bit whenever the option has been set, whatever
      // its value, rather than only on a true value.
      flags |= SSL.SNK_REVERSE_PING;
    }
    // SingleOpen
    if (getBoolean(SSL.SNK_MO_SINGLE_OPEN))
    {
      flags |= SSL.SNK_SINGLE_OPEN;
    }
    // Watchlist
    if (!getBoolean(SSL.SNK_MO_WATCHLIST))
    {
      flags |= SSL.SNK_WATCHLIST_DISABLED;
    }
    // ApplicationName
    if (isSet(SSL.SNK_MO_APPLICATION_NAME))
    {
      flags |= SSL.SNK_APPLICATION_NAME;
    }

    // Example: Entitlements, SrcLoad, RenameRecall and Watchlist true, SingleOpen false, and
    // PingInterval and ApplicationName not set gives SNK_ENTITLEMENTS | SNK_PERMISSION_DATA |
    // SNK_ACCESS_LOCK | SNK_SRC_LOAD.
    return flags;
  }


  public void setApplicationKey(String key)
  {
    // Stored as given; getTriarchApplicationKey applies the default and the checks only when it is
    // called.
    this._applicationKey = key;
  }

  public void setPosition(String position)
  {
    // getTriarchPosition combines the position with the local address and caches the result, so a
    // position set after its first successful call is not used.
    _position = position;
  }

  public void validate() throws SapiException
  {
    // requires TunnelControl with Url, or HostList with PortNumber or IpcRouteName
    if ( !((isSet(SSL.SNK_MO_TUNNEL_CONTROL) && isSet(SSL.SNK_MO_URL)) ||
           (isSet(SSL.SNK_MO_HOST_LIST) && (isSet(SSL.SNK_MO_PORT_NUMBER) || isSet(SSL.SNK_MO_IPC_ROUTE_NAME)))) )
    {
      // Accepted combinations are TunnelControl plus Url, or HostList plus PortNumber or
      // IpcRouteName; HostList alone or PortNumber alone fails here.
      throw new SapiException(SSLMessageKey.MISSING_REQ_MOUNT_OPT.format());
    }
  }

  public String getTriarchApplicationKey() throws SapiException
  {
    // A null or empty key falls back to SSL.DEFAULT_APPL_NUM before the checks below run.
    if (_applicationKey == null || _applicationKey.equals(""))
    {
      _applicationKey = SSL.DEFAULT_APPL_NUM;
    }
    if (_applicationKey.length() > 255)
    {
      Object args[] = {"ApplicationKey", Integer.toString(_applicationKey.length()),
                      Integer.toString(255)}; 
      // The key is cleared on failure, so the next call starts from the default instead of the
      // rejected value.
      _applicationKey = null;
      throw new SapiException(SSLMessageKey.PARAM_TOO_LONG.format(args));
    }
    else
    {
      // A key that is not a decimal integer makes parseInt throw NumberFormatException, which is
      // not caught here. A numeric key must lie between 1 and SSL.MAX_APPL_NUMBER, so "0" is
      // rejected.
      int keyInt = Integer.parseInt(_applicationKey);  
      if ((keyInt > SSL.MAX_APPL_NUMBER) || (keyInt < 1))
      {  
        _applicationKey = null;
        throw new SapiException(SSLMessageKey.APPL_KEY_OUT_OF_RANGE.format());
      }  
    }  
      
    return _applicationKey;
  }
  
  public String getTriarchPosition() throws SapiException
  {
    // The combined position is built once and then reused; a failed build leaves it null, so the
    // next call tries again.
    if (_triarchPosition == null)
    {

      if (_position == null || _position.length()==0)
      {
        // An unset or empty position becomes "net".
        _position = "net";
      }
      // The position alone may be up to 239 characters; with a 15-character dotted IPv4 address
      // and the slash separator, that totals exactly 255.
      if (_position.length() > 239)
      {
        Object args[] = {"Position", Integer.toString(_position.length()),
                        Integer.toString(239)}; 
        throw new SapiException(SSLMessageKey.PARAM_TOO_LONG.format(args));
      }
      StringBuffer position = new StringBuffer();
      getIPAddr(position);
      if (position.length() + _position.length() + 1 > 255)
      {
        int size = position.length() + _position.length() + 1;  
        Object args[] = {"Position", Integer.toString(size), Integer.toString(255)}; 
        throw new SapiException(SSLMessageKey.PARAM_TOO_LONG.format(args));
      }  
      _triarchPosition = position.toString();
      _triarchPosition = _triarchPosition + "/";
      _triarchPosition = _triarchPosition + _position;
    }
    return _triarchPosition;
  }

  public String getTriarchUserName() throws SapiException
  {
    // The user name is resolved once; an over-long name resets the cache so that a later call
    // recomputes it.
    if (_triarchUserName == null)
    {
      if (_userName == null || _userName.length()==0)
      {
        try
        {
          // With no explicit user name, the JVM's user.name property is used; if a security
          // manager refuses the read, the name becomes UnknownUser.
          _triarchUserName = System.getProperty("user.name");
        }
        catch (java.lang.SecurityException e)
        {
          _triarchUserName = "UnknownUser";
        }
      }
      else
      {
        _triarchUserName = _userName;
      }
      if (_triarchUserName.length() > 255)
      {
        Object args[] = {"UserName", Integer.toString(_triarchUserName.length()),
                        Integer.toString(255)}; 
        _triarchUserName = null;
        throw new SapiException(SSLMessageKey.PARAM_TOO_LONG.format(args));
      }

    }
    return _triarchUserName;
  }

  private void getIPAddr(StringBuffer position) throws SapiException
  {
    try
    {
      // Only the local host's address text is appended, not its name. Lookup failures and
      // permission failures both become a SapiException with UNKNOWN_POSITION that keeps the
      // cause.
      position.append(InetAddress.getLocalHost().getHostAddress());
    }
    catch (UnknownHostException e)
    {
      throw new SapiException(SSLMessageKey.UNKNOWN_POSITION.format(), e);
    }
    catch (java.lang.SecurityException e)
    {
      throw new SapiException(SSLMessageKey.UNKNOWN_POSITION.format(), e);
    }
  }

  public byte getLatencyMeasure()
  {
    // Stored and returned as is; no range is enforced here.
    return _latencyMeasure;
  }
  public void setLatencyMeasure(byte latencyMeasure)
  {
    _latencyMeasure = latencyMeasure;
  }
  
  @Override
  protected SapiMountArgSpec getArgSpec(byte which)
  {
    // Looks up the spec by option number; the static block below fills entries 1 through
    // SNK_MO_MAX - 1 and leaves entry 0 null.
    return ArgCheck[which];
  }

  /**
   *
   * Maximum number of mount options.
   *
   **/
  @Override
  protected byte maxMountOption()
  {
    return SSL.SNK_MO_MAX;
  }

  /**
   * Raw application key as set by the caller; getTriarchApplicationKey may replace it with the
   * default or clear it.
   */
  String _applicationKey = null;
  String _position = null;
  /**
   * Caches filled by getTriarchUserName and getTriarchPosition; null means not yet computed.
   */
  String _triarchUserName = null;
  String _triarchPosition = null;
  byte _latencyMeasure = 0;

  /**
   * Indexed by option number, shared by all instances and filled once by the static initializer.
   */
  static SapiMountArgSpec[] ArgCheck = new SapiMountArgSpec[SSL.SNK_MO_MAX];

  static{
    // Every slot from 1 upward gets a spec first, so a slot the assignments below do not touch
    // still holds a default-constructed spec rather than null.
    for (int i = 1; i < SSL.SNK_MO_MAX; i++ )
      ArgCheck[i]=new SapiMountArgSpec();
    ArgCheck[1].type=String.class;
    ArgCheck[1].javasupported = false;
    ArgCheck[1].jnisupported = true;
    ArgCheck[1].name="IpcRouteName";

    ArgCheck[2].type=Boolean.class;
    ArgCheck[2].defaultbool=false;
    ArgCheck[2].javasupported = false;
    ArgCheck[2].jnisupported = true;
    ArgCheck[2].name="Watchlist";

    // Integer options carry their allowed range in minimumvalue and maximumvalue; SessionQuality,
    // for example, allows 1 to 3 with default 1.
    ArgCheck[3].type=Integer.class;
    ArgCheck[3].defaultint=1;
    ArgCheck[3].minimumvalue = 1;
    ArgCheck[3].maximumvalue = 3;
    ArgCheck[3].javasupported = false;
    ArgCheck[3].jnisupported = false;  // not supported in triarch
    ArgCheck[3].name="SessionQuality";

    ArgCheck[4].type=Boolean.class;
    ArgCheck[4].defaultbool=false;
    ArgCheck[4].javasupported = false;
    ArgCheck[4].jnisupported = false;  // not supported in triarch
    ArgCheck[4].name="SessionResume";

    ArgCheck[5].type=String.class;
    ArgCheck[5].defaultstring="";
    ArgCheck[5].javasupported = true;
    ArgCheck[5].jnisupported = true;
    ArgCheck[5].name="ApplicationName";

    ArgCheck[6].type=String.class;
    ArgCheck[6].defaultstring="";
    ArgCheck[6].javasupported = true;
    ArgCheck[6].jnisupported = true;
    ArgCheck[6].name="ApplicationInstanceId";

    ArgCheck[7].type=Boolean.class;
    ArgCheck[7].defaultbool=true;
    ArgCheck[7].javasupported = true;
    ArgCheck[7].jnisupported = true;
    ArgCheck[7].name="Entitlements";

    ArgCheck[8].type=Boolean.class;
    ArgCheck[8].defaultbool=false;
    ArgCheck[8].javasupported = false;
    ArgCheck[8].jnisupported = true;
    ArgCheck[8].name="SingleOpen";

    ArgCheck[9].type=Boolean.class;
    ArgCheck[9].defaultbool=false;
    ArgCheck[9].javasupported = true;
    ArgCheck[9].jnisupported = true;
    ArgCheck[9].name="SrcLoad";

    ArgCheck[10].type=Boolean.class;
    ArgCheck[10].defaultbool=false;
    ArgCheck[10].javasupported = true;
    ArgCheck[10].jnisupported = true;
    ArgCheck[10].name="RenameRecall";

    ArgCheck[11].type=Integer.class;
    ArgCheck[11].defaultint=1;
    ArgCheck[11].minimumvalue = 1;
    ArgCheck[11].maximumvalue = 4;
    ArgCheck[11].javasupported = true;
    ArgCheck[11].jnisupported = true;
    ArgCheck[11].name="MountVersion";

    // PortNumber defaults to 8101 and accepts 0 through 65535, the full TCP port range.
    ArgCheck[12].type=Integer.class;
    ArgCheck[12].defaultint=8101;
    ArgCheck[12].minimumvalue = 0;
    ArgCheck[12].maximumvalue = 65535;
    ArgCheck[12].javasupported = true;
    ArgCheck[12].jnisupported = true;
    ArgCheck[12].name="PortNumber";

    ArgCheck[13].type=String.class;
    ArgCheck[13].defaultstring="localhost";
    ArgCheck[13].javasupported = true;
    ArgCheck[13].jnisupported = true;
    ArgCheck[13].name="HostList";

    ArgCheck[14].type=Boolean.class;
    ArgCheck[14].defaultbool=false;
    ArgCheck[14].javasupported = true;  // trace option
    ArgCheck[14].jnisupported = true;  // trace option
    ArgCheck[14].name="MountTrace";

    ArgCheck[15].type=Integer.class;
    ArgCheck[15].defaultint=10;
    ArgCheck[15].minimumvalue = 1;
    ArgCheck[15].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[15].javasupported = true;
    ArgCheck[15].jnisupported = true;
    ArgCheck[15].name="ConnectionTimeout";

    ArgCheck[16].type=Integer.class;
    ArgCheck[16].defaultint=30;
    ArgCheck[16].minimumvalue = 1;
    ArgCheck[16].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[16].javasupported = true;
    ArgCheck[16].jnisupported = true;
    ArgCheck[16].name="MaxRemountDelay";

    ArgCheck[17].type=Integer.class;
    ArgCheck[17].defaultint=1;
    ArgCheck[17].minimumvalue = 1;
    ArgCheck[17].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[17].javasupported = true;
    ArgCheck[17].jnisupported = true;
    ArgCheck[17].name="MinRemountDelay";

    // NumIpcInBuf and NumIpcOutBuf both require at least 2 and are marked supported only on the
    // native path.
    ArgCheck[18].type=Integer.class;
    ArgCheck[18].defaultint=2;
    ArgCheck[18].minimumvalue = 2; 
    ArgCheck[18].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[18].javasupported = false;
    ArgCheck[18].jnisupported = true;
    ArgCheck[18].name="NumIpcInBuf";

    ArgCheck[19].type=Integer.class;
    ArgCheck[19].defaultint=3000;
    ArgCheck[19].minimumvalue = 2; 
    ArgCheck[19].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[19].javasupported = false;
    ArgCheck[19].jnisupported = true;
    ArgCheck[19].name="NumIpcOutBuf";

    ArgCheck[20].type=Integer.class;
    ArgCheck[20].defaultint=20;
    ArgCheck[20].minimumvalue = 1;
    ArgCheck[20].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[20].javasupported = true;
    ArgCheck[20].jnisupported = true;
    ArgCheck[20].name="PingInterval";

    ArgCheck[21].type=Integer.class;
    ArgCheck[21].defaultint=10;
    ArgCheck[21].minimumvalue = 0;
    ArgCheck[21].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[21].javasupported = false;
    ArgCheck[21].jnisupported = false;  // no support in triarch
    ArgCheck[21].name="UnconfirmedMsg";

    ArgCheck[22].type=Integer.class;
    ArgCheck[22].defaultint=10;
    ArgCheck[22].minimumvalue = 1;
    ArgCheck[22].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[22].javasupported = false;
    ArgCheck[22].jnisupported = true;
    ArgCheck[22].name="SnkResponseThrottle";

    ArgCheck[23].type=Boolean.class;
    ArgCheck[23].defaultbool=true;
    ArgCheck[23].javasupported = true;
    ArgCheck[23].jnisupported = true;
    ArgCheck[23].name="BandwidthEnhancement";

    ArgCheck[24].type=String.class;
    ArgCheck[24].defaultstring = "tcp";
    ArgCheck[24].javasupported = true;
    ArgCheck[24].javasupported = true;
    ArgCheck[24].name="Url";

    ArgCheck[25].type=Integer.class;
    ArgCheck[25].defaultint=0;
    ArgCheck[25].minimumvalue = 0;
    ArgCheck[25].maximumvalue = 1; 
    ArgCheck[25].javasupported = true;
    ArgCheck[25].jnisupported = true;
    ArgCheck[25].name="CompressionType";

    ArgCheck[26].type=Boolean.class;
    ArgCheck[26].defaultbool=false;
    ArgCheck[26].javasupported = false;
    ArgCheck[26].jnisupported = false;
    ArgCheck[26].name="TunnelControl";  // this option has not been implemented

    ArgCheck[27].type=String.class;
    ArgCheck[27].defaultstring = "";
    ArgCheck[27].javasupported = false;
    ArgCheck[27].jnisupported = false;
    ArgCheck[27].name="HostName";       // no-option

    // IpcTraceFlags accepts any int here, while the source-side table limits it to 0 through 31.
    ArgCheck[28].type=Integer.class;
    ArgCheck[28].defaultint = 0;
    ArgCheck[28].minimumvalue = Integer.MIN_VALUE; 
    ArgCheck[28].maximumvalue = Integer.MAX_VALUE; 
    ArgCheck[28].javasupported = true;
    ArgCheck[28].jnisupported = true;
    ArgCheck[28].name="IpcTraceFlags";
  }
}
