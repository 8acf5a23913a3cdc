/*
 * Response message whose only serialized field is a key of at most 32 bytes; getKey returns that
 * same array, not a copy.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.serialization.QWSerializerArray;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

public class MSGRemoteQWHAAESKeyResp  extends QWRemoteMessage{

	@QWSerializerArray(maxLength = 32)
    @QWSerializerFieldOrder(1)
	byte key[];

	@Override
	public int getMsgType() {
		return MessageTypes.MSGRemoteQWHAAESKeyResp;
	}
	
	public byte[] getKey() {
		return key;
	}
}
