package com.selnono.ssl.api;

import com.selnono.util.HexDump;

import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  The SSLLogger class encapsulates the functionality that logs the data
 *  sent and received over the wire in a session. This class is not 
 *  normally used to log text logging messages sent to the user.
 */
public class SSLLogger
{
    /**
     *  A static custom Handler is kept if the user wants to use one. 
     */
    static Handler CustomLogHandler = null;
    
    /**
     *  Set the custom log handler for SSLLogger.
     *  
     *  @param handler a handler that sends SSLLogger's log messages to a listener 
     */
    public static synchronized void setCustomLogHandler(Handler handler)
    {
        // initLogger reads this when a logger is created, so a new handler affects only loggers
        // created afterwards. The handler is shared by every connection.
        CustomLogHandler = handler;
    }
    
    /**
     *  Get the custom log handler for SSLLogger.
     *
     *  @return a Handler object 
     */
    static synchronized Handler getCustomLogHandler()
    {
        return CustomLogHandler;
    }

    /**
     * @param id A unique identifier of who owns this logger
     * @param logFile The name of the log file, or "console" to use the console
     * @param isLogEnabled If message logging is enabled
     * @param traceMount If session mount tracing  is enabled
     * @param traceIn If input data tracing  is enabled
     * @param traceOut If output data tracing  is enabled
     * @param traceData If dictionary data tracing  is enabled

     * @param traceHex If trace hex is enabled
     * @param traceSipcHex If trace sipc hex is enabled
     */
    public SSLLogger(int id, String logFile, 
            boolean isLogEnabled,
            boolean traceMount,
            boolean traceIn, boolean traceOut,
            boolean traceData, boolean traceHex,  boolean traceSipcHex)
    {
        _isLogEnabled = isLogEnabled;
        _traceMount = traceMount; 
        _traceIn = traceIn;
        _traceOut = traceOut;
        _traceHex = traceHex;
        _traceData = traceData;
        _traceSipcHex = traceSipcHex;
        _id = id;        
        // When logging is disabled, _logger stays null. Every trace method and cleanup tests
        // _isLogEnabled before touching it.
        if (_isLogEnabled)
        	initLogger(logFile);
    }
    
    /**
     *  The logger is about to be destroyed so clean up after yourself.
     */
    public void cleanup()
    {
        // Cleanup: remove the handlers of this connection's logger and close them, except the
        // custom handler, which other connections and the user may still use.
        if (_isLogEnabled)
        {
            // The loop runs over the array fetched before any removal, so removing handlers inside
            // it does not disturb the iteration.
            Handler[] handlers = _logger.getHandlers();
            for (int i = 0; i < handlers.length; i++)
            {
                _logger.removeHandler(handlers[i]);
                if (handlers[i] != getCustomLogHandler())
                    handlers[i].close();
            }
        }
    }
    
    /**
     *  Log a tracing message related to the data dictionary.
     */
    public void traceData(String msg)
    {
        if (_isLogEnabled)
        {
            StringWriter sw = new StringWriter(msg.length() + 100);
            appendTraceHeader(sw);
            sw.write(msg);
            sw.write('\n');
            _logger.log(Level.FINER, sw.getBuffer().toString());
        }
    }
    
    /**
     *  Log the raw message in hexadecimal.
     */
    public void traceHex(int direction, byte[] data, int len)
    {
        if (_isLogEnabled)
        {
            // The buffer is sized for about five characters per dumped byte plus 100 for the
            // header.
            StringWriter sw = new StringWriter(100 + len * 5);
            appendTraceHeader(sw);
            // Any direction without the TRACE_OUT bit is logged as RECEIVE.
            if ((direction & SSL.TRACE_OUT) != 0)
                sw.write("SEND: ");
            else
                sw.write("RECEIVE: ");
            sw.write(Integer.toString(len));
            sw.write('\n');
            HexDump.hexDump(data, len, sw);
            _logger.log(Level.FINER, sw.getBuffer().toString());
        }
    }
    
    
    /**
     *  Log any message related to the mounting process.
     */
    public void traceMount(String msg)
    {
        if (_isLogEnabled)
        {
            StringWriter sw = new StringWriter(msg.length() + 100);
            appendTraceHeader(sw);
            sw.write(msg);
            sw.write('\n');
            _logger.log(Level.FINE, sw.getBuffer().toString());
        }
    }
    
    /**
     *  Creates the logger of this connection, a child of the "com.selnono.ssl" logger.
     */
    public void initLogger(String logFile)
    {
        // Loggers with the same name are shared. Instances built with the same id therefore add
        // handlers to, and clean up, the same logger.
        _logger = Logger.getLogger("com.selnono.ssl." + _id);
        
        Handler handler = getCustomLogHandler();
        if (handler != null)
        {
            // If the user supplied his own handler, use it instead of ours.
            _logger.setUseParentHandlers(false);
        }
        else
        {
            // A null or empty name, or "console" in any case, selects the console.
            if (logFile == null || logFile.equals("") || logFile.compareToIgnoreCase("console") == 0)
            {   
                handler = new ConsoleHandler();
            }
            else
            {
                try
                {
                    // logFile is a FileHandler pattern, so sequences such as %t and %h are
                    // expanded.
                    handler = new FileHandler(logFile);
                }
                catch (IOException ex)
                {
                    // Since we couldn't create a handler, output the exception to the console
                    // and then return without adding a handler.
                    System.err.println(SSLMessageKey.COULD_NOT_CREATE_LOG_HANDLER.format(_logger.getName(),
                                       ex.getMessage() ) );
                    // The logger is left with no handler of its own and no level set here.
                    return;
                }
            }
        }

        // Now that we have a handler, set levels and add it to the logger.
        _logger.setLevel(Level.FINEST);
        // Both the logger and the handler level must admit FINE and FINER records. A
        // ConsoleHandler defaults to INFO and would drop them.
        handler.setLevel(Level.FINEST);
        _logger.addHandler(handler);
    }
    
    /**
     *  Indicates if this log has traceMount enabled.
     */
    public boolean shouldTraceMount() { return _traceMount; }
    
    /**
     *  Indicates if this log has traceData enabled.
     */
    public boolean shouldTraceData() { return _traceData; }

    /**
     *  Indicates if this log has traceHex enabled.
     */
    public boolean shouldTraceHex() { return _traceHex; }

    /**
     *  Return whether SIPC hex tracing is enabled
     */
    public boolean shouldTraceSipcHex() { return _traceSipcHex; }

    /**
     *  Indicates if this log has traceIn enabled.
     */
    public boolean shouldTraceIn() { return _traceIn; }
    
    /**
     *  Indicates if this log has traceOut enabled.
     */
    public boolean shouldTraceOut() { return _traceOut; }
    
    
    /**
     *  Append the standard logging header
     */
    protected void appendTraceHeader(StringWriter sw)
    {
        // The leading newline starts each record's header on its own line.
        sw.write("\nThread: ");
        sw.write(Thread.currentThread().getName());
        sw.write('\n');
        sw.write("Connection ");
        sw.write(Integer.toString(_id));
        sw.write('\n');
    }
    
    boolean _isLogEnabled;
    Logger _logger;
    boolean _traceIn, _traceOut, _traceHex, _traceData, _traceMount, _traceSipcHex;
    int _id;
}
