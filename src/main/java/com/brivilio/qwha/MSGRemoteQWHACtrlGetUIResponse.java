/*
 * Response holding a UI as an array of flat node objects plus a GUID string, serialized nodes
 * first, then GUID; the node array is marked for the serializer as a value type.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;
import com.brivilio.qwframework.serialization.QWSerializerValueType;

final class MSGRemoteQWHACtrlGetUIResponse  extends QWRemoteMessage {
	
    @QWSerializerValueType
    @QWSerializerFieldOrder(1)
	private QWHAUIClientNodeFlat[] nodes;

	@QWSerializerFieldOrder(2)
	private String guid;
	
	public MSGRemoteQWHACtrlGetUIResponse() {
		super();
	}

	@Override
	public int getMsgType() {
		return MessageTypes.MSGRemoteQWHACtrlGetUIResponse;
	}
	
	public QWHAUIClientNodeFlat[] getNodes() {
		return nodes;
	}
	
	public String getGuid() {
		return guid;
	}
}
