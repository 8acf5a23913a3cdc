/*
 * Wraps an already connected socket as a QW channel. The constructor sets up the stream pair and
 * endpoint strings once, and getReader and getWriter hand out those same buffered streams on every
 * call, so the session's reads and writes share one buffer each. Because output is buffered,
 * written bytes reach the peer only when the writer is flushed or its buffer fills. The timeout
 * methods and close swallow socket errors instead of throwing.
 */
package com.brivilio.qwframework.qwremote;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Implements a basic TCP channel for QW framework. 
 *
 */
public final class QWRemoteTcpChannel extends QWRemoteChannel
{
	// tcp stream and related objects.
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	
	// cached remote and local end points.
	private String localEP;
	private String remoteEP;
	
	/**
	 * Creates an instance of <code>QWRemoteTcpChannel</code> from a connected socket.
	 * @param socket
	 * @throws IOException
	 */
	public QWRemoteTcpChannel(Socket socket) throws IOException
	{
		this.socket = socket;
		// Disabling Nagle's algorithm lets a small flushed message, such as a 4-byte type prefix
		// and a short body, leave right away instead of waiting to be combined with later data.
		this.socket.setTcpNoDelay(true);
		this.input = new BufferedInputStream(this.socket.getInputStream());
		this.output = new BufferedOutputStream(this.socket.getOutputStream()); 
		// The socket must already be connected here, because the remote address is read and turned
		// into a string once.
		this.localEP = socket.getLocalSocketAddress().toString(); 
		this.remoteEP = socket.getRemoteSocketAddress().toString(); 
	}

	@Override
	public boolean canTimeout()
	{
		return true;
	}
	
	@Override
	public void close()
	{
		try
		{
			// Closing the socket also closes both streams, so a thread blocked in a read on this
			// channel gets an exception and stops waiting.
			this.socket.close();
		}
		catch (Exception ex)
		{
		}
	}
	
	@Override
	public String getLocalEndPoint()
	{
		return this.localEP;
	}

	@Override
	public int getReadTimeout()
	{
		// Stays -1 if getSoTimeout throws, which tells callers the value could not be read, while
		// 0 from the socket means no timeout.
		int timeout = -1;
		try
		{
			timeout = this.socket.getSoTimeout();
		}
		catch (Exception ex)
		{
		}
		
		return timeout;
	}
	
	@Override
	public InputStream getReader()
	{
		return this.input;
	}
	
	@Override
	public String getRemoteEndPoint()
	{
		return this.remoteEP;
	}
	
	@Override
	public OutputStream getWriter()
	{
		return this.output;
	}

	@Override
	public void setReadTimeout(int value)
	{
		try
		{
			this.socket.setSoTimeout(value);
		}
		catch (Exception ex)
		{
		}
	}
}
