/*
 * Login reply carrying the service version and a status code. No constructor sets either field,
 * and they have package access, so their values come from deserialization or from code in the same
 * package.
 */
package com.brivilio.qwframework.remotemessages.communication;

import com.brivilio.qwframework.Version;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.remotemessages.MessageTypes;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

/**
 * 
 * Login response message.
 * 
 */
public class MSGRemoteQWHALoginResp extends QWRemoteMessage
{
    public static final int S_LOGON_ACCEPTED      = 1;
    public static final int S_LOGON_REJ_VERSION   = 8;
    public static final int S_LOGON_REJ_SERVICE   = 12;

    @QWSerializerFieldOrder(1)
    Version serviceVersion;

    /**
     * An unset statusCode is 0, which matches none of the constants 1, 8 or 12.
     */
    @QWSerializerFieldOrder(2)
    int statusCode;
    
    @Override
    public int getMsgType()
    {
        return MessageTypes.MSGRemoteQWHALoginResp;
    }

    public Version getServiceVersion()
    {
        return serviceVersion;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
