/*
 * Response whose single serialized field is an array of UI names; getNames returns that array
 * directly, null if never filled.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

final class MSGRemoteQWHACtrlGetUINamesResponse  extends QWRemoteMessage{
	
    @QWSerializerFieldOrder(1)
	private String names [];
	
	public MSGRemoteQWHACtrlGetUINamesResponse() {
		super();
	}

	@Override
	public int getMsgType() {
		return MessageTypes.MSGRemoteQWHACtrlGetUINamesResponse;
	}
	
	public String[] getNames() {
		return names;
	}
}
