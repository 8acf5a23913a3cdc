/*
 * Carries one appliance ID and its device status bytes as a remote message of type
 * MSGRemoteQWHACtrlReset; the field-order annotations put the ID first and the status second when
 * serialized.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

final class MSGRemoteQWHACtrlReset extends QWRemoteMessage
{

	@QWSerializerFieldOrder(1)
	private int applianceID;
	
	@QWSerializerFieldOrder(2)
	private byte[] deviceStatus;
	
	public MSGRemoteQWHACtrlReset()
	{
		
	}
	
	public MSGRemoteQWHACtrlReset(int applianceID, byte[] deviceStatus)
	{
		this.applianceID = applianceID;
		this.deviceStatus = deviceStatus;
	}
	
	@Override
	public int getMsgType() {
		return MessageTypes.MSGRemoteQWHACtrlReset;
	}

	public byte[] getDeviceStatus()
	{
		return deviceStatus;
	}
}
