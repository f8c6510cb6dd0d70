package com.selnono.ssl.api;

/**
  * This class is used to queue data to and from SSL transport threads.
  */

public final class TransportData
{
  /** 
    * To deliver message data through transport.
    * @param eventcode the SSL event code.
    * @param data the message
    */
  public TransportData(int eventcode, byte[] data)
  {
    _data = data;
    _code = eventcode;
  }

  public TransportData(int eventcode, String data)
  {
    // The string is encoded with the platform default charset. Offset and length stay 0.
    _data = data.getBytes();
    _code = eventcode;
  }

  /**
    * Informational events don't need data.
    * @param eventcode the event to deliver
    */
  public TransportData(int eventcode)
  {
    // No data array is attached, so getData returns null until data is set.
    _code = eventcode;
  }

  /** for keeping track of where we are when using a fixed array of bytes as message buffer. */
  public int offset()
  {
    return _offset;
  }

  public void setLength(int length)
  {
    _length = length;
  }

  /** the current length of the the array. */
  public int length()
  {
    return _length;
  }

  /** Get fixed array of bytes for putting message in.  This is closest thing we have to passing a pointer. */
  public byte[] getData()
  {
    return _data;
  }

  /** Get fixed array of bytes.  This is closest thing we have to passing a pointer. */
  public byte[] getDataOfSize(int size)
  {
    // The first call allocates exactly size bytes and leaves offset and length unchanged.
    if (_data == null) 
    {
      _data = new byte[size];
    }
    else if (_data.length - _length - _offset < size)
    {
      // The array grows only when the free space after offset+length is too small. For example,
      // offset 4, length 10, array 16, size 8: 16-14=2 < 8, so the array is resized to 22.
      resize(_offset + _length + size);
    }
    return _data;
  }

  private void resize(int newSize)
  {
    byte[] oldData = _data;
    _data = new byte[newSize];
    // The existing bytes keep the same offset in the new array, so offset() stays valid.
    System.arraycopy(oldData, _offset, _data, _offset, _length);
  }

  /** Returns the SSLCode associated with this object. */
  public int getCode()
  {
    return _code;
  }
  
  public void setCode(int eventCode)
  {
    _code = eventCode;
  }

  /**
    * The message or other data.
    * @param data the data
    */
  public void setData(byte[] data)
  {
    _data = data;
    _offset = 0;
    // A null array throws NullPointerException here.
    _length = data.length;
  }

  /**
    * Set data as part of an array.
    * @param data the data
    * @param offset offset into the array
    * @param length length of the data
    */
  public void setData(byte[] data, int offset, int length)
  {
    _data = data;
    // The caller's array is shared, not copied, so later writes to it are visible through getData.
    _offset = offset;
    _length = length;
  }
  
  /**
    * set data which is part of an array.  We must copy this data
    * @param data the data
    * @param offset offset into the array
    * @param length length of the data
    */
  public void setDataCopy(byte[] data, int offset, int length)
  {
    _data = new byte[length];
    // The copy starts at index 0 of a new array, so offset resets to 0.
    System.arraycopy(data, offset, _data, 0, length);
    _length = length;
    _offset = 0;
  }
  
  public void appendDataCopy(byte[] data, int offset, int length)
  {
    byte[] oldData = _data;
    _data = new byte[_length + length];
    System.arraycopy(oldData, _offset, _data, 0, _length);
    System.arraycopy(data, offset, _data, _length, length);
    // The current data is kept ahead of the new bytes, and length becomes the combined size.
    _length = _data.length;
    _offset = 0;
  }

  public long getEventAge()
  {
    // The age is in milliseconds. Creation time is 0 unless setCreationTime is called, in which
    // case the age equals the current epoch time.
    return System.currentTimeMillis() - _creationTime;    
  }

  public long getCreationTime()
  {
    return _creationTime;
  }

  public void setCreationTime(long start)
  {
    _creationTime = start;
  }
  
  protected byte _data[] = null;
  int _code;
  int _offset;
  int _length;

  public static final int DATA = 1;
  public static final int CONNECT = 2;
  public static final int DISCONNECT = 3;
  
  protected long _creationTime;  // time at which direction of event to SSL occurred.
}
