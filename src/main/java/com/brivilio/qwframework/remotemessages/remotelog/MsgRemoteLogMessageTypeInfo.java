/*
 * Remote message pairing a numeric message type with a native type name string, numbered 1 and 2
 * by the field order annotation. The no-argument constructor leaves the pair as 0 and null; the
 * two-argument one sets both, and there are no setters.
 */
package com.brivilio.qwframework.remotemessages.remotelog;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.remotemessages.MessageTypes;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

public class MsgRemoteLogMessageTypeInfo  extends QWRemoteMessage
{
    public MsgRemoteLogMessageTypeInfo() {
    }

    public MsgRemoteLogMessageTypeInfo(int remoteMessageMsgType, String remoteMessageNativeType) {
        this.remoteMessageMsgType = remoteMessageMsgType;
        this.remoteMessageNativeType = remoteMessageNativeType;
    }

    @Override
    public int getMsgType() {
        return MessageTypes.MsgType_RemoteLogMessageTypeInfo;
    }

    @QWSerializerFieldOrder(1)
    private int remoteMessageMsgType;

    public int getRemoteMessageMsgType() {
        return remoteMessageMsgType;
    }

    @QWSerializerFieldOrder(2)
    private String remoteMessageNativeType;

    public String getRemoteMessageNativeType() {
        return remoteMessageNativeType;
    }
}
