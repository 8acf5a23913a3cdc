package com.brivilio.qwframework.remotemessages.communication;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.remotemessages.MessageTypes;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

/**
 * Sent by server as an acknowledgment to {@link MSGCFLogoutRequest} message.
 * Clients should close the channel or connection as fast as possible.
 *
 */
public final class MSGCFLogoutResponse extends QWRemoteMessage
{
	/**
	 * The fields default to status 0 and null text when not given.
	 */
	@QWSerializerFieldOrder(1)
	int statusCode;

	@QWSerializerFieldOrder(2)
	String text;
	
	/**
	 * Creates an instance of <code>MSGCFLogoutResponse</code>.
	 */
	public MSGCFLogoutResponse()
	{
	}
	
	/**
	 * Creates an instance of <code>MSGCFLogoutResponse</code>
	 * @param statusCode
	 */
	public MSGCFLogoutResponse(int statusCode)
	{
		this.statusCode = statusCode;
	}

	/**
	 * Creates an instance of <code>MSGCFLogoutResponse</code>
	 * @param statusCode
	 * @param text
	 */
	public MSGCFLogoutResponse(int statusCode, String text)
	{
		// This delegates so statusCode is set in one place; text may still be null.
		this(statusCode);
		this.text = text;
	}
	
	@Override
	public int getMsgType()
	{
		return MessageTypes.MsgType_MSGCFLogoutResponse;
	}

	/**
	 * Gets message status code.
	 * @return Status code.
	 */
	public int getStatusCode()
	{
		return this.statusCode;
	}

	/**
	 * Gets message text if any. (may be null)
	 * @return Text if any (may be null)
	 */
	public String getText()
	{
		return this.text;
	}
}
