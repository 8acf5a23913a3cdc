/*
 * A log message that always reports the unknown log message type, while separately holding an
 * original type number and type name set through setters; both of those fields carry the
 * non-serializable annotation.
 */
package com.brivilio.qwframework.remotemessages.logging;

import com.brivilio.qwframework.QWTypeAlias;
import com.brivilio.qwframework.logging.LogMessage;
import com.brivilio.qwframework.remotemessages.MessageTypes;
import com.brivilio.qwframework.serialization.QWSerializerNonSerializable;

@QWTypeAlias(type="Brivilio.QWFramework.RemoteMessages.Logging.UnknownLogMessage, Brivilio.QWFramework")
public final class UnknownLogMessage extends LogMessage {
    public UnknownLogMessage() {
    }

    @Override
    public int getMsgType() {
        return MessageTypes.MsgType_UnknownLogMessage;
    }

    @Override
    public String getDescription() {
        // origMsgType prints as -1 until setOrigMsgType is called, and a null message prints as
        // "null".
        return String.format("Unknown LogMessage, MsgType=%d, Message=%s", origMsgType, getMessage());
    }

    @QWSerializerNonSerializable
    private int origMsgType = -1;

    public int getOrigMsgType() {
        return origMsgType;
    }
    public void setOrigMsgType(int value) {
        this.origMsgType = value;
    }

    @QWSerializerNonSerializable
    private String typeName;
    public String getOrigTypeName() {
        return typeName;
    }
    public void setOrigTypeName(String value) {
        typeName = value;
    }
}
