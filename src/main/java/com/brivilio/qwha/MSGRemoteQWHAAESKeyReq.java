/*
 * Request message carrying a user name and password, serialized user first, then password, each
 * with a 254-byte buffer limit; its type code comes from MessageTypes.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;
import com.brivilio.qwframework.serialization.QWSerializerString;

public class MSGRemoteQWHAAESKeyReq extends QWRemoteMessage{

	@QWSerializerString(maxBufferLength = 254)
    @QWSerializerFieldOrder(1)
	String user;

	@QWSerializerString(maxBufferLength = 254)
    @QWSerializerFieldOrder(2)
	String password;
	
	public MSGRemoteQWHAAESKeyReq() {
		super();
	}
	
	public MSGRemoteQWHAAESKeyReq(String user, String password) {
		this.user = user;
		this.password = password;
	}
	
	@Override
	public int getMsgType() {
		return MessageTypes.MSGRemoteQWHAAESKeyReq;
	}
}
