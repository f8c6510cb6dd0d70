package com.selnono.ssl.ipc;

import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.util.NamedTimer;

import java.util.TimerTask;

/** Deals with scheduling of ping and connection response messages.
*  It uses the Timer class for the underlying thread stuff.
*/
class ConnectionTimer {
    
    int _connectionTimeout; // Timeout for establishing a connection to JavaAPI in milliseconds
    int _pingInterval; // Ping interval in milliseconds
    boolean _connected = false;
    int _missedPings = 0;
    NamedTimer _timer;
    TimerTask _task;
    SipcTransport _transport;

    /**
     * Options are given in seconds and converted to milliseconds here, e.g. pingInterval 30
     * becomes 30000.
     */
    ConnectionTimer(SipcTransport transport) {
        _transport = transport;
        _pingInterval = _transport.options.pingInterval * 1000;
        _connectionTimeout = _transport.options.connectionTimeout * 1000;
    }

    /** Schedules the transport to disconnect if a connection attempt is not
    *  made within the connection timeout period. */
    public void scheduleConnectionTimeoutTimer() {
        _connected = false;
        // The first connection attempt, and each one after a cleanup, starts a timer. The true
        // flag makes its thread a daemon, so it never keeps the JVM alive.
        if (_timer == null) _timer = new NamedTimer("SipcTimer " + _transport.options.id, true);

        // Only one task is live at a time; the previous one is cancelled before its replacement is
        // scheduled.
        if (_task != null) _task.cancel();
        _task = new ConnectionTimerTask();
        _timer.schedule(_task, _connectionTimeout);
    }

    /** Sets the connected state to true and starts the ping watchdog
    *  at the specified interval. */
    public void setConnected() {
        _connected = true;

        if (_task != null) _task.cancel();
        _task = new PingTimerTask();
        // Repeats every interval; resetPing must be called on incoming traffic or the watchdog
        // fires.
        _timer.schedule(_task, _pingInterval, _pingInterval);
    }

    /** Resets the ping watchdog count. */
    public void resetPing() {
        _missedPings = 0;
    }

    /** Performs necessary destruction methods. */
    public void cleanup() {
        if (_task != null) _task.cancel();
        _task = null;
        // Timer.cancel is final, so the next connection attempt starts a new timer.
        if (_timer != null) _timer.cancel();
        _timer = null;
    }

    /** Timer task for ping watchdog.
    *  Disconnects once more than two ping intervals have passed without a reset. */
    class PingTimerTask extends TimerTask {
        public void run() {
            // The count reaches 3 before this branch runs, so disconnect happens on the fourth
            // tick without a reset, about four intervals.
            if (_missedPings > 2) {
                // the connection is not responding, attempt to disconnect
                _transport.processDisconnected(SSLMessageKey.CONNECTION_PING_TIMEOUT.format());
                // Reset so the timer can keep running after the disconnect report without firing
                // again at once.
                _missedPings = 0;
            } else {
                // we have not yet waited for the timeout period, keep trying
                _missedPings++;
            }
        }
    }

    /** Timer task for connection timeout.
    *  Disconnects when the connection timeout period has passed.      */
    class ConnectionTimerTask extends TimerTask {
        public ConnectionTimerTask() {}

        public void run() {
            // waited for the timeout period, disconnect the connection
            _transport._protocol = null;
            _transport.cleanup();
            _transport._client.processTransportDisconnected(SSLMessageKey.CONNECT_ATTEMPT_TIMEOUT.format());
        }
    }
}
