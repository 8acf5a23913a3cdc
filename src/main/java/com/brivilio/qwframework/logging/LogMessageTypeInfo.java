/*
 * One type-store record: a message type number and the type alias it stands for, serialized
 * msgType first, then typeName. FileApplicationLog writes records through the package-private
 * constructor; the public one leaves both fields unset.
 */
package com.brivilio.qwframework.logging;

import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

public final class LogMessageTypeInfo
{
    @QWSerializerFieldOrder(1)
    int msgType;
    @QWSerializerFieldOrder(2)
    String typeName;

    public LogMessageTypeInfo()
    {
    }

    LogMessageTypeInfo(int msgType, String typeName)
    {
        this.msgType = msgType;
        this.typeName = typeName;
    }

    public int getMsgType()
    {
        return this.msgType;
    }

    public String getTypeName()
    {
        return this.typeName;
    }
}
