/*
 * Response carrying a raw byte array as its only serialized field; getData returns that array
 * itself, not a copy.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

public class MSGRemoteQWHACtrlGetUI2Response  extends QWRemoteMessage{
	
    @QWSerializerFieldOrder(1)
	private byte[] data;

	@Override
	public int getMsgType() {
		return MessageTypes.MSGRemoteQWHACtrlGetUI2Response;
	}
	
	public byte[] getData() {
		return data;
	}
	
}
