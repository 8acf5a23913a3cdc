/*
 * Log message for a remote session event, holding a service name, remote and local endpoints and
 * an integer status. The two full constructors let the superclass store level, message and
 * optional tag, then set these four fields. getSessionMessageStatus turns the status into a name,
 * and getDescription builds a readable line from the fields and that name, adding the message text
 * only when there is some.
 */
package com.brivilio.qwframework.remotemessages.logging;

import com.brivilio.qwframework.QWTypeAlias;
import com.brivilio.qwframework.logging.LogMessage;
import com.brivilio.qwframework.remotemessages.MessageTypes;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;
import com.brivilio.qwframework.serialization.QWSerializerString;

@QWTypeAlias(type="Brivilio.QWFramework.RemoteMessages.Logging.RemoteSessionMessage, Brivilio.QWFramework")
public final class RemoteSessionMessage extends LogMessage {

    /**
     * Status codes stored in status; getSessionMessageStatus maps 0 to 5 to these names and any
     * other value to "Unknown".
     */
    public static final int LogonAccepted = 0;

    public static final int LogonRejected = 1;

    public static final int Established = 2;

    public static final int Terminated = 3;

    public static final int Aborted = 4;

    public static final int Infomation = 5;

    public RemoteSessionMessage() {
    }

    public RemoteSessionMessage(byte logLevel) {
        super(logLevel);
    }

    /**
     * Like the tagged constructor below but without a tag; sessionMessageStatus is not
     * range-checked, so any int is kept and an out-of-range one later reads as Unknown.
     */
    public RemoteSessionMessage(byte logLevel,
                                     String message,
                                     String serviceName,
                                     String remoteEndPoint,
                                     String localEndPoint,
                                     int sessionMessageStatus)
    {
        super(logLevel, message);
        this.serviceName = serviceName;
        this.remoteEndPoint = remoteEndPoint;
        this.localEndPoint = localEndPoint;
        this.status = sessionMessageStatus;
    }

    public RemoteSessionMessage(byte logLevel,
                                     String message,
                                     String tag,
                                     String serviceName,
                                     String remoteEndPoint,
                                     String localEndPoint,
                                     int sessionMessageStatus)
    {
        super(logLevel, message, tag);
        this.serviceName = serviceName;
        this.remoteEndPoint = remoteEndPoint;
        this.localEndPoint = localEndPoint;
        this.status = sessionMessageStatus;
    }

    @Override
    public int getMsgType() {
        return MessageTypes.MsgType_RemoteSessionMessage;
    }

    /**
     * The four serialized fields carry order numbers 1 to 4; the string ones use UTF8 with the
     * stated buffer limit.
     */
    @QWSerializerString(charsetName = "UTF8", maxBufferLength = 65534)
    @QWSerializerFieldOrder(1)
    private String remoteEndPoint;

    public String getRemoteEndPoint() {
        return remoteEndPoint;
    }

    @QWSerializerString(charsetName = "UTF8", maxBufferLength = 65534)
    @QWSerializerFieldOrder(2)
    private String localEndPoint;

    public String getLocalEndPoint() {
        return localEndPoint;
    }

    @QWSerializerString(charsetName = "UTF8", maxBufferLength = 65534)
    @QWSerializerFieldOrder(3)
    private String serviceName;

    public String getServiceName() {
        return serviceName;
    }

    @QWSerializerFieldOrder(4)
    private int status;

    /**
     * Example: status 3 gives "Terminated", status 9 gives "Unknown".
     */
    public String getSessionMessageStatus() {
        String ret;
        switch(status)
        {
            case LogonAccepted:ret="LogonAccepted";
                break;
            case LogonRejected:ret="LogonRejected";
                break;
            case Established:ret="Established";
                break;
            case Terminated:ret="Terminated";
                break;
            case Aborted:ret="Aborted";
                break;
            case Infomation:ret="Infomation";
                break;
            default:ret="Unknown";
                break;
        }
        return ret;
    }

    @Override
    public String getDescription() {
        String ret;
        // Null and empty messages are treated alike and drop the Message part; e.g. service svc,
        // endpoints r and l, status 2 and an empty message give "Remote service [svc]: Session
        // r->l Established."
        if(getMessage()==null || getMessage().length()==0)
        {
            ret = String.format("Remote service [%s]: Session %s->%s %s.",
                    serviceName, remoteEndPoint, localEndPoint,getSessionMessageStatus());
        }
        else
        {
            ret = String.format("Remote service [%s]: Session %s->%s %s; Message=%s.",
                    serviceName, remoteEndPoint, localEndPoint,getSessionMessageStatus(),getMessage());
        }
        return ret;
    }
}
