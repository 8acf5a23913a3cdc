package com.brivilio.qwframework.remotemessages.communication;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.remotemessages.MessageTypes;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

/**
 * Sent by clients when they want to cleanly close the connection.
 *
 */
public final class MSGCFLogoutRequest extends QWRemoteMessage
{
	/**
	 * The fields default to reason 0 and null text when not given.
	 */
	@QWSerializerFieldOrder(1)
	private int reasonCode;
	
	@QWSerializerFieldOrder(2)
	private String text;
	
	/**
	 * Creates an instance of <code>MSGCFLogoutRequest</code>.
	 */
	public MSGCFLogoutRequest()
	{
	}
	
	/**
	 * Creates an instance of <code>MSGCFLogoutRequest</code>
	 * @param reasonCode
	 */
	public MSGCFLogoutRequest(int reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	/**
	 * Creates an instance of <code>MSGCFLogoutRequest</code>
	 * @param reasonCode
	 * @param text
	 */
	public MSGCFLogoutRequest(int reasonCode, String text)
	{
		// This delegates so reasonCode is set in one place; text may still be null.
		this(reasonCode);
		this.text = text;
	}
	
	@Override
	public int getMsgType()
	{
		return MessageTypes.MsgType_MSGCFLogoutRequest;
	}

	/**
	 * Gets message reason code.
	 * @return Reason code.
	 */
	public int getReasonCode()
	{
		return this.reasonCode;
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
