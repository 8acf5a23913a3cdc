/*
 * Request with no fields; its MessageTypes code alone carries its meaning.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;

final class MSGRemoteQWHACtrlRefreshAll extends QWRemoteMessage{

	public MSGRemoteQWHACtrlRefreshAll() {
		super();
	}

	@Override
	public int getMsgType() {
		return MessageTypes.MSGRemoteQWHACtrlRefreshAll;
	}
	
}
