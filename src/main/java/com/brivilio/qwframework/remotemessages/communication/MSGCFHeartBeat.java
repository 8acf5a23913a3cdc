package com.brivilio.qwframework.remotemessages.communication;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.remotemessages.MessageTypes;

/**
 *	Heart beat messages sent by servers to servers or servers to clients.
 */
public final class MSGCFHeartBeat extends QWRemoteMessage
{
	/**
	 * This message has no fields; the type header alone is the signal.
	 */
	@Override
	public int getMsgType()
	{
		return MessageTypes.MsgType_MSGCFHeartBeat;
	}
}
