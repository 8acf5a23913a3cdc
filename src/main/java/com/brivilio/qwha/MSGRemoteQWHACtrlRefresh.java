/*
 * Request carrying appliance IDs as one int array, its only serialized field; the constructor
 * keeps the caller's array, so later changes to it show through.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

final class MSGRemoteQWHACtrlRefresh  extends QWRemoteMessage{
	
    @QWSerializerFieldOrder(1)
	private int[] applianceList;
	
	public MSGRemoteQWHACtrlRefresh() {
		super();
	}
	
	public MSGRemoteQWHACtrlRefresh(int[] applianceList) {
		super();
		this.applianceList = applianceList;
	}

	@Override
	public int getMsgType() {
		return MessageTypes.MSGRemoteQWHACtrlRefresh;
	}
	
	public int[] getApplianceList() {
		return applianceList;
	}
}
