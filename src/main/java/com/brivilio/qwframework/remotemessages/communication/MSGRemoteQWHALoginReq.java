/*
 * Login request for the QWHA exchange. It carries the client version and three strings, which are
 * serialized in the order their annotations give.
 */
package com.brivilio.qwframework.remotemessages.communication;

import com.brivilio.qwframework.Version;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.remotemessages.MessageTypes;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;
import com.brivilio.qwframework.serialization.QWSerializerString;

/**
 * 
 * Login Request message.
 * 
 */
public class MSGRemoteQWHALoginReq extends QWRemoteMessage
{
    @QWSerializerFieldOrder(1)
    Version clientVersion;

    /**
     * Each string field declares a maximum buffer length of 254 to the serializer.
     */
    @QWSerializerFieldOrder(2)
    @QWSerializerString(maxBufferLength = 254)
    String user;

    @QWSerializerFieldOrder(3)
    @QWSerializerString(maxBufferLength = 254)
    String password;

    @QWSerializerFieldOrder(4)
    @QWSerializerString(maxBufferLength = 254)
    String service;
    
    public MSGRemoteQWHALoginReq()
    {
    }

    /**
     * The version comes first in this constructor, unlike MSGCFLoginRequest, where it comes last.
     */
    public MSGRemoteQWHALoginReq(Version clientVersion, String user, String password, String service)
    {
        this.clientVersion = clientVersion;
        this.user = user;
        this.password = password;
        this.service = service;
    }
    
    @Override
    public int getMsgType()
    {
        return MessageTypes.MSGRemoteQWHALoginReq;
    }
}
