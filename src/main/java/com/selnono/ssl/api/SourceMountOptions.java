/*
 * Holds the mount options for a source connection, using the same spec-table scheme as the sink
 * side but with its own option numbering. The static ArgCheck table gives each option's type,
 * default, range, name and support on the Java and native paths. getArgSpec indexes that table by
 * option number, and the constructor sizes the value array to SRC_MO_MAX. validate() accepts any
 * combination of options, and the IPC server name is only stored and returned here.
 */
package com.selnono.ssl.api;

public final class SourceMountOptions extends SSLMountOptions 
{
  /**
   *
   * isJni selects the options supported through the native library (true) or in pure Java (false).
   *
   **/
  public SourceMountOptions(boolean isJni)
  {
    super(isJni);
    // Allocates one value slot per option number, which matches the size of the ArgCheck table.
    _args = new Object[maxMountOption()];
  }

  public void setIpcServerName(String ipcServerName)
  {
    _ipcServerName =  ipcServerName;
  }

  public String getIpcServerName()
  {
    return _ipcServerName;
  }

  @Override
  protected SapiMountArgSpec getArgSpec(byte which)
  {
    return ArgCheck[which];
  }
  
  /**
   * No required options are checked for sources, so unlike the sink side this does not throw.
   */
  public void validate()
  {
  }

   /**
    *
    * Maximum number of mount options.
    *
    **/
  @Override
  protected byte maxMountOption()
  {
    return SSL.SRC_MO_MAX;
  }

  String _ipcServerName = null;

  /**
   * Static and shared by all instances; every entry assigned below has javasupported false, which
   * matters when isJni is false.
   */
  static SapiMountArgSpec[] ArgCheck = new SapiMountArgSpec[SSL.SRC_MO_MAX];

  static{
    for (int i = 1; i < SSL.SRC_MO_MAX; i++ )
      ArgCheck[i]=new SapiMountArgSpec();
    // Entries are assigned out of order, 2 before 1; the order is harmless because each index is
    // written independently.
    ArgCheck[2].type=String.class;
    ArgCheck[2].defaultstring = "";
    ArgCheck[2].javasupported = false;
    ArgCheck[2].jnisupported = true;
    ArgCheck[2].name="ApplicationName";

    ArgCheck[1].type=String.class;
    ArgCheck[1].defaultstring = "";
    ArgCheck[1].javasupported = false;
    ArgCheck[1].jnisupported = true;
    ArgCheck[1].name="ApplicationInstanceId";

    ArgCheck[4].type=Integer.class;
    ArgCheck[4].defaultint=10;
    ArgCheck[4].minimumvalue = 0;  // there is no minimum
    ArgCheck[4].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[4].javasupported = false;
    ArgCheck[4].jnisupported = true;
    ArgCheck[4].name="ConnectionTimeout";

    ArgCheck[5].type=Integer.class;
    ArgCheck[5].defaultint=2;
    ArgCheck[5].minimumvalue = 2;
    ArgCheck[5].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[5].javasupported = false;
    ArgCheck[5].jnisupported = true;
    ArgCheck[5].name="NumIpcInBuf";

    ArgCheck[6].type=Integer.class;
    ArgCheck[6].defaultint=3000;
    ArgCheck[6].minimumvalue = 2;
    ArgCheck[6].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[6].javasupported = false;
    ArgCheck[6].jnisupported = true;
    ArgCheck[6].name="NumIpcOutBuf";

    ArgCheck[7].type=Integer.class;
    ArgCheck[7].defaultint=20;
    // PingInterval needs at least 3 here, against 1 on the sink side.
    ArgCheck[7].minimumvalue = 3;  // 3 is the minimum for source services
    ArgCheck[7].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[7].javasupported = false;
    ArgCheck[7].jnisupported = true;
    ArgCheck[7].name="PingInterval";

    ArgCheck[8].type=Integer.class;
    ArgCheck[8].defaultint=10;
    ArgCheck[8].minimumvalue = 0;
    ArgCheck[8].maximumvalue = Integer.MAX_VALUE;
    ArgCheck[8].javasupported = false;
    ArgCheck[8].jnisupported = false;
    ArgCheck[8].name="UnconfirmedMsg";

    ArgCheck[9].type = Boolean.class;
    ArgCheck[9].defaultbool=true;
    ArgCheck[9].javasupported = false;
    ArgCheck[9].jnisupported = true;
    ArgCheck[9].name="BandwidthEnhancement";

    ArgCheck[10].type = Integer.class;
    ArgCheck[10].defaultint = 0;
    ArgCheck[10].minimumvalue = 0; 
    // IpcTraceFlags is limited to 0 through 31, the values that fit in five bits.
    ArgCheck[10].maximumvalue = 31; 
    ArgCheck[10].javasupported = false;
    ArgCheck[10].jnisupported = true;
    ArgCheck[10].name="IpcTraceFlags";

    ArgCheck[11].type = Boolean.class;
    ArgCheck[11].defaultbool=false;
    ArgCheck[11].javasupported = false;
    ArgCheck[11].jnisupported = true;
    ArgCheck[11].name="TCPNoDelay";
  }
}
