package com.brivilio.qwframework.qwremote;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstraction of the channel that is used in remote sessions
 */
public abstract class QWRemoteChannel
{
	/**
	 * Gets the input stream
	 */
	public abstract InputStream getReader();
	
	/**
	 * Gets the output stream
	 */
	public abstract OutputStream getWriter();
	
	/**
	 * Can do timeouts on the channel?
	 */
	public abstract boolean canTimeout();
	
	/**
	 * Use this method to retrieve the remote endpoint.
	 */
	public abstract String getRemoteEndPoint();
	
	/**
	 * Use this method to retrieve the local endpoint.
	 */
	public abstract String getLocalEndPoint();
	
	/**Get timeout for read operations.*/
	public abstract int getReadTimeout();
	
	/**Set timeout for read operations.*/
	public abstract void setReadTimeout(int value);
	
	/**
	 * Closes the channel
	 */
	public abstract void close();	
}
