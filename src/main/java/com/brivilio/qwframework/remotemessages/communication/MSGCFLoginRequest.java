package com.brivilio.qwframework.remotemessages.communication;

import com.brivilio.qwframework.Version;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.remotemessages.MessageTypes;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

/**
 * Default service login request message. 
 *
 */
public final class MSGCFLoginRequest extends QWRemoteMessage
{
	/**
	 * The field order numbers set the serialized layout and must match on both ends.
	 */
	@QWSerializerFieldOrder(1)
	private Version clientVersion;

	@QWSerializerFieldOrder(2)
	private String user;

	@QWSerializerFieldOrder(3)
	private String password;

	@QWSerializerFieldOrder(4)
	private String service;
	
	/**
	 * data is null unless the five-argument constructor is used.
	 */
	@QWSerializerFieldOrder(5)
	private byte[] data;

	/**
	 * Creates an instance of <code>MSGCFLoginRequest</code>.
	 */
	public MSGCFLoginRequest()
	{
	}

	/**
	 * Creates an instance of <code>MSGCFLoginRequest</code>.
	 * @param user user or computer name.
	 * @param service service name to use.
	 * @param clientVersion client version.
	 */
	public MSGCFLoginRequest(String user, String password, String service, Version clientVersion)
	{
		// data stays null here.
		this.user = user;
		this.password = password;
		this.service = service;
		this.clientVersion = clientVersion;
	}

	public MSGCFLoginRequest(String user, String password, String service, Version clientVersion, byte[] data)
	{
		this(user, password, service, clientVersion);
		this.data = data;
	}
	
	@Override
	public int getMsgType()
	{
		return MessageTypes.MsgType_MSGCFLoginRequest;
	}

	/**
	 * Gets the client version.
	 * @return Client version.
	 */
	public Version getClientVersion()
	{
		return this.clientVersion;
	}
	
	public String getUser()
	{
		return this.user;
	}
	
	public String getPassword()
	{
		return this.password;
	}
	
	public String getService()
	{
		return this.service;
	}
	
	public byte[] getData()
	{
		return this.data;
	}
}
