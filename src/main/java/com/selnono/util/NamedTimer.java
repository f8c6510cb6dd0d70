package com.selnono.util;

import java.util.Timer;

/** A Timer whose thread carries the name given. */
public class NamedTimer extends Timer
{
    public NamedTimer(String name, boolean isDaemon)
    {
        // With isDaemon true, the timer thread does not keep the JVM running.
        super(name, isDaemon);
    }
}
