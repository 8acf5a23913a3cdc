/*
 * Remote status update for one appliance: status bytes, appliance ID, a fidelity level and a
 * timestamp, serialized in that annotated order, with the timestamp marked as a value type.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.DateTime;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;
import com.brivilio.qwframework.serialization.QWSerializerValueType;

final class MSGRemoteQWHACtrlStatusUpdate extends QWRemoteMessage {

	@QWSerializerFieldOrder(1)
	private byte[] deviceStatus;
	
	@QWSerializerFieldOrder(2)
	private int applianceID;
	
	@QWSerializerFieldOrder(3)
	private int fidelity;
	
	@QWSerializerFieldOrder(4)
	@QWSerializerValueType
	private DateTime lastTime;
	
	public MSGRemoteQWHACtrlStatusUpdate()
	{
		
	}
	
	public MSGRemoteQWHACtrlStatusUpdate(byte[] deviceStatus, int applianceID, int fidelity)
	{
		this.deviceStatus = deviceStatus;
		this.applianceID = applianceID;
		this.fidelity = fidelity;
		// Stamped with the current UTC time when the sender builds the message; the no-argument
		// constructor leaves it unset until the fields are filled in.
		this.lastTime = DateTime.getUtcNow();
	}
	
	@Override
	public int getMsgType() {
		return MessageTypes.MSGRemoteQWHACtrlStatusUpdate;
	}

	public byte[] getDeviceStatus()
	{
		return deviceStatus;
	}
	
	public int getFidelity()
	{
		return fidelity;
	}
	
	public DateTime getLastTime()
	{
		return lastTime;
	}

	public int getApplianceID() {
		
		return applianceID;
	}
}
