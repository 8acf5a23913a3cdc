package com.brivilio.qwframework.communication;

import com.brivilio.qwframework.qwremote.QWRemoteTcpChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class QWRemoteServiceListenerSocket extends QWRemoteServiceListener
{
	private InetSocketAddress remoteEP;
	private ServerThread serverThread;

	public QWRemoteServiceListenerSocket(InetSocketAddress remoteEP)
	{
		this.remoteEP = remoteEP;
		serverThread = null;
	}

	@Override
	public void start() throws IOException
	{
		// Only one start that binds is allowed; serverThread is set once the socket is bound and is
		// never cleared, so the listener cannot start again after stop.
		synchronized (this)
		{
			if (serverThread != null)
				throw new RuntimeException("Socket listener has already started.");
			ServerThread thread = new ServerThread();
			thread.start();
			serverThread = thread;
		}
	}

	@Override
	public void stop()
	{
		// A listener that never bound has nothing to close.
		if (serverThread != null)
			serverThread.stop();
	}

	private class ServerThread implements Runnable
	{
		private ServerSocket socket;

		public void run()
		{
			try
			{
				while (true)
				{
					// Each accepted socket is passed to the accept listeners on this thread before
					// the next accept.
					Socket clientSocket = socket.accept();
					fireRemoteServiceListenerAcceptEvent(QWRemoteServiceListenerSocket.this, new QWRemoteTcpChannel(clientSocket));
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		public void start() throws IOException
		{
			// Binding happens on the caller's thread, so a bind failure surfaces as an IOException
			// from start(); backlog is 100.
			socket = new ServerSocket(remoteEP.getPort(), 100, remoteEP.getAddress());
			new Thread(this).start();
		}

		public void stop()
		{
			try
			{
				// Closing the socket makes the blocked accept() throw, which ends the loop in
				// run().
				socket.close();
			} catch (IOException e)
			{
			}
		}
	}
}
