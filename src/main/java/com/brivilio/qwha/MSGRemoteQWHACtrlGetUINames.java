/*
 * Request with no fields; its MessageTypes code alone identifies it.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;

final class MSGRemoteQWHACtrlGetUINames  extends QWRemoteMessage{

	public MSGRemoteQWHACtrlGetUINames() {
		super();
	}

	@Override
	public int getMsgType() {
		return MessageTypes.MSGRemoteQWHACtrlGetUINames;
	}
	
}
