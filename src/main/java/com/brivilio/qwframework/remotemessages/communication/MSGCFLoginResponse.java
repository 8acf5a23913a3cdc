package com.brivilio.qwframework.remotemessages.communication;

import com.brivilio.qwframework.Version;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.remotemessages.MessageTypes;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

/**
 * Default service login response message.  
 *
 */
public final class MSGCFLoginResponse extends QWRemoteMessage
{
	/**
	 * Zero means success and failures are negative.
	 */
	public static final int SUCCESS = 0;
	public static final int INVALID_USER = -1;
	public static final int INVALID_SERVICE = -2;
	public static final int INVALID_VERSION = -3;
	public static final int OTHER_FAILURE = -99999;
	
	/**
	 * The empty constructor leaves statusCode at 0, which reads as SUCCESS.
	 */
	@QWSerializerFieldOrder(1)
	private int statusCode;
	
	@QWSerializerFieldOrder(2)
	private String text;
	
	@QWSerializerFieldOrder(3)
	private Version serviceVersion;
	
	/**
	 * Creates an instance of <code>MSGCFLoginResponse</code> with zero values.
	 */
	public MSGCFLoginResponse()
	{
	}

	/**
	 * Creates an instance of <code>MSGCFLoginResponse</code>.
	 * @param serviceVersion Service version.
	 * @param statusCode 0 for no error.
	 */
	public MSGCFLoginResponse(Version serviceVersion, int statusCode, String text)
	{
		this.serviceVersion = serviceVersion;
		this.statusCode = statusCode;
		this.text = text;
	}
	
	@Override
	public int getMsgType()
	{
		return MessageTypes.MsgType_MSGCFLoginResponse;
	}

	/**
	 * Gets the status code. 
	 * @return Status code.
	 */
	public int getStatusCode()
	{
		return this.statusCode;
	}

	/**
	 * Gets the status Text. 
	 * @return Status Text.
	 */
	public String getText()
	{
		return this.text;
	}
	/**
	 * Gets the service version. 
	 * @return Service version.
	 */
	public Version getServiceVersion()
	{
		return this.serviceVersion;
	}
}
