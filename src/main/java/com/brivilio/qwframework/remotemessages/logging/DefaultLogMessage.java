/*
 * A log message with no fields of its own: each constructor hands level, text and tag straight to
 * LogMessage, and the one override, getMsgType, returns the default log message type constant for
 * every instance.
 */
package com.brivilio.qwframework.remotemessages.logging;

import com.brivilio.qwframework.QWTypeAlias;
import com.brivilio.qwframework.logging.LogMessage;
import com.brivilio.qwframework.remotemessages.MessageTypes;

@QWTypeAlias(type="Brivilio.QWFramework.RemoteMessages.Logging.DefaultLogMessage, Brivilio.QWFramework")
public final class DefaultLogMessage extends LogMessage {
    public DefaultLogMessage() {
    }

    public DefaultLogMessage(byte logLevel) {
        super(logLevel);
    }

    public DefaultLogMessage(byte logLevel, String message) {
        super(logLevel, message);
    }

    public DefaultLogMessage(byte logLevel, String message, String tag) {
        super(logLevel, message, tag);
    }

    @Override
    public int getMsgType() {
        return MessageTypes.MsgType_DefaultLogMessage;
    }
}
