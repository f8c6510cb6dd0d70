package com.selnono.util;

import java.text.MessageFormat;

/**
 *  The MessageKey class is the base class for the keys of messages which can
 *  be reported to the user. A subclass tells where the message text of a key
 *  comes from.
 */
public abstract class MessageKey
{
    /**
     * The key is a name only; the text comes from message().
     */
    protected MessageKey(String key)
    {
        _key = key;
    }

    /** Gets the key of the message. */
    public String key()
    {
        return _key;
    }

    /** Gets the message text of the key, with its placeholders. */
    public abstract String message();

    /**
     *  Gets the message text with its placeholders {0}, {1}... filled by the
     *  arguments given.
     */
    public String format(Object... args)
    {
        // MessageFormat treats a single quote as quoting, so message texts must double it. Spare
        // arguments are ignored.
        return MessageFormat.format(message(), args);
    }

    private final String _key;
}
