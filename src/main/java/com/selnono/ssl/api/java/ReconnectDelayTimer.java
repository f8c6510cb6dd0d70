package com.selnono.ssl.api.java;

import com.selnono.ssl.api.SSL;
import com.selnono.ssl.api.SSLMessageKey;
import com.selnono.ssl.api.SapiException;
import com.selnono.ssl.api.SinkMountOptions;
import com.selnono.util.NamedTimer;

import java.util.TimerTask;

/**
 * Thin wrapper class for the Java Timer API to
 * implement the reconnect delay functionality for
 * JavaSapiSubscriber.
 */
class ReconnectDelayTimer
{

    /**
     * Reconnect delays double from min to max on each repeated disconnect and go back to min on
     * connect. For example, min 5 s and max 60 s gives 5, 10, 20, 40, 60, 60 s.
     */
    final JavaSapiSubscriber _sapi;
    int _delay;
    int _mindelay;
    int _maxdelay;
    TimerTask _task;
    NamedTimer _timer;

    ReconnectDelayTimer(JavaSapiSubscriber sapi)
    {
        _sapi = sapi;
        _task = null;
        _timer = new NamedTimer("ReconnectDelayTimer " + _sapi.getId(), true);  // create daemon thread
    }

    public void setConnected()
    {
        _delay = _mindelay; // connected, so reset delay
    }

    /**
     * Cancelling the pending task keeps at most one reconnect scheduled. The first disconnect
     * waits 1 s and leaves the backoff delay unchanged.
     */
    public void setDisconnected(boolean firstTime)
    {
        if (_task != null)
        {
            _task.cancel();
        }
        _task = new DelayTask();

        try
        {
            if (firstTime)
            {
                // delay a sane value for the first reconnection
                int delay = 1*1000;   // 1 second
                if (_sapi.getLogger().shouldTraceMount()) {
                    _sapi.getLogger().traceMount(SSLMessageKey.WILL_TRY_TO_RECONNECT.format(Integer.toString(delay/1000)));
                }
                _timer.schedule(_task, delay);
            }
            else
            {
                if (_sapi.getLogger().shouldTraceMount()) {
                    _sapi.getLogger().traceMount(SSLMessageKey.WILL_TRY_TO_RECONNECT.format(Integer.toString(_delay/1000)));
                }
                _timer.schedule(_task, _delay);

                // set the next delay period
                _delay = Math.min(_delay*2, _maxdelay);
            }
        }

        // mostly likely the timer has been cancelled
        catch (IllegalStateException e)
        { }
    }

    /**
     * A cancelled Timer cannot be reused.
     */
    public void cleanup()
    {
        if (_task != null)
        {
            _task.cancel();
            _task = null;
        }
        _timer.cancel();
        _timer = null;
    }

    /**
     * Options are in seconds and are stored in ms. A max below min is raised to min. If reading
     * the options fails, the delays stay as they were.
     */
    public void init()
    {
        try
        {
            SinkMountOptions options = _sapi._mountOptions;
            _mindelay = (options.getInt(SSL.SNK_MO_MIN_REMOUNT_DELAY) * 1000);
            _maxdelay = (options.getInt(SSL.SNK_MO_MAX_REMOUNT_DELAY) * 1000);

            if (_maxdelay < _mindelay) _maxdelay = _mindelay;

            _delay = _mindelay;	// set to min starting delay
        }
        catch (SapiException e)
        { }
    }

    class DelayTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the timer's daemon thread.
            _task = null;   // timer task has removed itself as ref, so nullify its local ref
            _sapi.createTransport();
        }
    }
}
