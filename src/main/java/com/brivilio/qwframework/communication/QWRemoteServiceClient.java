/*
 * Abstract client-side endpoint of a named remote service. It keeps the service name and message
 * manager given at construction and leaves connection details, message reading and sending,
 * closing and read timeouts to subclasses.
 */
package com.brivilio.qwframework.communication;

import com.brivilio.qwframework.Version;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.qwremote.QWRemoteMessageManager;

import java.io.IOException;

public abstract class QWRemoteServiceClient
{
	private String serviceName;
	private QWRemoteMessageManager messageManager;

	public QWRemoteServiceClient(String serviceName, QWRemoteMessageManager messageManager)
	{
		this.serviceName = serviceName;
		this.messageManager = messageManager;
	}

	public String getServiceName()
	{
		return serviceName;
	}
	public QWRemoteMessageManager getMessageManager()
	{
		return messageManager;
	}
	public abstract String getConnectionDescription();
	public abstract Version getServerVersion();
	public abstract void close();
	public abstract QWRemoteMessage readMessage() throws IOException;
	public abstract void sendMessage(QWRemoteMessage message) throws IOException;
	/**
	 * Does nothing by default; subclasses can override it.
	 */
	public void flush() throws IOException { }
	public abstract boolean canTimeout();
	public abstract void setReadTimeout(int timeout);
	public abstract int getReadTimeout();
}
