package com.brivilio.qwframework.qwremote;

/**
 * The base serializable object that can be communicated across sessions.
 */
public abstract class QWRemoteMessage
{
	/**
	 * Gets the message type of the message.  MsgType is used for de-serialization.
	 */
	public abstract int getMsgType();
}
