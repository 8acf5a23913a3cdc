/*
 * Pre-login message that carries only a user name. Like the login request, it declares a maximum
 * buffer length of 254 for that string and is identified by type code 1000.
 */
package com.brivilio.qwframework.remotemessages.communication;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.remotemessages.MessageTypes;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;
import com.brivilio.qwframework.serialization.QWSerializerString;

/**
 * 
 * Pre authentication (pre-login) message.
 * 
 */
public class MSGRemoteQWHAPreLogin extends QWRemoteMessage
{
    @QWSerializerFieldOrder(1)
    @QWSerializerString(maxBufferLength = 254)
    String user;

    public MSGRemoteQWHAPreLogin()
    {
    }

    public MSGRemoteQWHAPreLogin(String user)
    {
        this.user = user;
    }
    
    @Override
    public int getMsgType()
    {
        return MessageTypes.MSGRemoteQWHAPreLogin;
    }
    
    public String getUser()
    {
        return user;
    }
}
