/*
 * Remote message of type MSGRemoteQWHACtrlTrack whose single serialized field is a list of
 * appliance IDs, stored and returned as the same array it was given.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

final class MSGRemoteQWHACtrlTrack extends QWRemoteMessage
{
	@QWSerializerFieldOrder(1)
	private int[] applianceList;
	
	public MSGRemoteQWHACtrlTrack()
	{
		
	}
	
	public MSGRemoteQWHACtrlTrack(int[] applianceList)
	{
		this.applianceList = applianceList;
	}

	public int[] getApplianceList()
	{
		return applianceList;
	}
	
	@Override
	public int getMsgType() {
		
		return MessageTypes.MSGRemoteQWHACtrlTrack;
	}

}
