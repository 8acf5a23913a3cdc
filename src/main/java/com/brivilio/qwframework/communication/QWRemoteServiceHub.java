/*
 * Accepts channels from a QWRemoteServiceListener and runs a SessionThread on its own thread for
 * each one. The session reads a login request under a 10-second timeout, finds the activator
 * registered for the named service, and sends the activator's response back. On success the
 * handshake session is released and the activator builds a service session that takes over the
 * channel. The sessions list is guarded by syncObj and the activator map by the hub's own lock.
 * stop waits until every session thread has removed itself from the list.
 */
package com.brivilio.qwframework.communication;

import com.brivilio.qwframework.logging.ApplicationLog;
import com.brivilio.qwframework.logging.LogMessage;
import com.brivilio.qwframework.qwremote.QWRemoteChannel;
import com.brivilio.qwframework.qwremote.QWRemoteHalfDuplexSession;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.qwremote.QWRemoteMessageManager;
import com.brivilio.qwframework.remotemessages.MessageTypes;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginRequest;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginResponse;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLogoutRequest;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLogoutResponse;
import com.brivilio.qwframework.remotemessages.logging.RemoteSessionMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public final class QWRemoteServiceHub implements RemoteServiceListenerAcceptEventListener
{
	private static final String LogSource = "QWRemoteServiceHub";
	/**
	 * Shared by every hub; it registers the four login and logout message types that the handshake
	 * session decodes.
	 */
	private static QWRemoteMessageManager messageManager = new QWRemoteMessageManager();

	static
	{
		messageManager.registerRemoteMessage(MSGCFLoginRequest.class);
		messageManager.registerRemoteMessage(MSGCFLoginResponse.class);
		messageManager.registerRemoteMessage(MSGCFLogoutRequest.class);
		messageManager.registerRemoteMessage(MSGCFLogoutResponse.class);
	}

	private Hashtable<String, QWRemoteServiceActivator> serviceActivatorMap;
	private ArrayList<SessionThread> sessions;
	private Object syncObj;
	private QWRemoteServiceListener listener;

	public QWRemoteServiceHub(QWRemoteServiceListener listener)
	{
		serviceActivatorMap = new Hashtable<String, QWRemoteServiceActivator>();
		sessions = new ArrayList<SessionThread>();
		syncObj = new Object();
		this.listener = listener;
		// From here on, the listener calls accept for each new channel, so the listener passed in
		// must not be null.
		this.listener.addRemoteServiceListenerAcceptEventListener(this);
	}

	public void start() throws IOException
	{
		listener.start();
	}
	public void stop()
	{
		listener.stop();

		synchronized (syncObj)
		{
			for (SessionThread cur : sessions)
			{
				cur.stop();
			}
		}

		// Polls once a second until each session thread has removed itself at the end of run();
		// interruptions are ignored, so stop blocks until every session ends.
		while (sessions.size() > 0)
		{
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
			}
		}
	}

	public void accept(QWRemoteServiceListener sender, QWRemoteChannel channel)
	{
		SessionThread curSession = new SessionThread(channel);
		synchronized (syncObj)
		{
			// Added before the thread starts, so stop always finds the session, and run() can
			// remove it when done.
			sessions.add(curSession);
		}
		curSession.start();
	}

	public void registerService(String name, QWRemoteServiceActivator activator)
	{
		// A null or empty name and a null activator all raise NullPointerException; a duplicate
		// name raises IllegalArgumentException and keeps the first activator.
		if (name == null || name.length() == 0 || activator == null)
			throw new NullPointerException("Service name can not be null or empty.");

		synchronized (this)
		{
			if (serviceActivatorMap.containsKey(name) == true)
				throw new IllegalArgumentException(String.format("Service name <%s> has already been registered.", name));
			serviceActivatorMap.put(name, activator);
		}
	}

	private QWRemoteServiceActivator getServiceActivator(String serviceName)
	{
		synchronized (this)
		{
			return serviceActivatorMap.get(serviceName);
		}
	}

	class SessionThread implements Runnable
	{
		/**
		 * 10000 ms, applied only to reading the first message; the timeout is set to 0 before the
		 * channel is handed to the service.
		 */
		private static final int LOGIN_TIMEOUT = 1000 * 10;

		/**
		 * Stays true until start() clears it. stop() sets it back, and run() checks it to reject
		 * logins while shutting down and to skip error logging.
		 */
		private boolean terminate = true;
		private QWRemoteChannel channel;
		private QWRemoteServiceSession serviceSession;
		private Thread thread;

		SessionThread(QWRemoteChannel channel)
		{
			this.channel = channel;
			serviceSession = null;
			thread = null;
		}

		public void run()
		{
			QWRemoteHalfDuplexSession hubSession = new QWRemoteHalfDuplexSession(channel, messageManager);
			// These placeholders stay in the log lines if a failure comes before the real values
			// are read.
			String remoteEndPoint = "[Unknown]";
			String localEndPoint = "[Unknown]";
			String serviceName = "[Unknown]";
			String errMsg = null;

			try
			{
				boolean error = false;
				remoteEndPoint = channel.getRemoteEndPoint();
				localEndPoint = channel.getLocalEndPoint();
				channel.setReadTimeout(LOGIN_TIMEOUT);

				QWRemoteMessage msgObj = hubSession.receive();
				if (msgObj.getMsgType() != MessageTypes.MsgType_MSGCFLoginRequest)
				{
					error = true;
					errMsg = "First message should be log on.";
				}

				// Shares the lock with stop(), so stop cannot run between checking terminate and
				// creating serviceSession, and a hub already shutting down rejects the login.
				synchronized (this)
				{
					if (terminate == false)
					{
						if (!error)
						{
							MSGCFLoginRequest loginReq = (MSGCFLoginRequest) msgObj;
							serviceName = loginReq.getService();

							QWRemoteServiceActivator activator = getServiceActivator(serviceName);
							if (activator == null)
							{
								error = true;
								errMsg = String.format("Unknown service name <%s>", serviceName);
							}

							if (!error)
							{
								MSGCFLoginResponse loginResp = activator.authenticateLoginRequest(loginReq);
								hubSession.send(loginResp);
								// Negative status codes are failures. The response is sent before
								// the check, so a rejected client still receives it.
								if (loginResp.getStatusCode() < 0)
								{
									error = true;
									if (loginResp.getStatusCode() == MSGCFLoginResponse.INVALID_SERVICE)
										errMsg = "Invalid service.";
									else if (loginResp.getStatusCode() == MSGCFLoginResponse.INVALID_USER)
										errMsg = "Invalid user.";
									else if (loginResp.getStatusCode() == MSGCFLoginResponse.INVALID_VERSION)
										errMsg = "Invalid version.";
									else
										errMsg = "Other failure.";
								}
								
								if (!error)
								{
									ApplicationLog.getDefault().write(new RemoteSessionMessage(LogMessage.INFO, null,
											LogSource, serviceName, remoteEndPoint, localEndPoint, RemoteSessionMessage.LogonAccepted));

									// The handshake session is detached and closed before the
									// activator gets the channel, so the service alone reads from
									// it from here on.
									hubSession.detach();
									hubSession.close();
									hubSession = null;
	
									channel.setReadTimeout(0);
									serviceSession = activator.createService(channel, loginReq);
								}
							}
						}
					}
					else
					{
						error = true;
						errMsg = "Service hub shutting down.";
					}
				}

				// On rejection, a warning is logged, terminate is set and the handshake session
				// closed. Otherwise the service session is started, and once start() returns, the
				// code below stops it.
				if (error)
				{
					ApplicationLog.getDefault().write(new RemoteSessionMessage(LogMessage.WARN, errMsg, LogSource,
							serviceName, remoteEndPoint, localEndPoint, RemoteSessionMessage.LogonRejected));
	
					terminate = true;
					hubSession.close();
				}
				else
					serviceSession.start();
			}
			catch (Exception ex)
			{
				// Any exception closes the channel; an error is logged only when the failure did
				// not come from a stop.
				if (terminate == false)
				{
					ApplicationLog.getDefault().write(new RemoteSessionMessage(LogMessage.ERROR,
							ex.toString(), LogSource, serviceName, remoteEndPoint, localEndPoint, RemoteSessionMessage.Aborted));
				}
				channel.close();
			}

			if (serviceSession != null)
			{
				try
				{
					serviceSession.stop();
				} catch (Exception ex)
				{ }

				// Waits at most 10 seconds, polling every second, for the service to leave
				// RUNNING.
				for (int i = 0; i < 10 && serviceSession.getStatus() == QWRemoteServiceStatus.RUNNING; i++)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			ApplicationLog.getDefault().write(new RemoteSessionMessage(LogMessage.INFO, "Remote session terminated.", LogSource,
					serviceName, remoteEndPoint, localEndPoint, RemoteSessionMessage.Terminated));

			// Removing itself is what lets the hub's stop() wait loop finish.
			synchronized (syncObj)
			{
				sessions.remove(this);
			}
		}

		void start()
		{
			// Cleared before the thread starts, so run() sees a live session.
			terminate = false;
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * Acts only once. Setting terminate makes a run() not yet in its locked login step reject
		 * the login, and any exception from stopping the service session is swallowed.
		 */
		void stop()
		{
			synchronized (this)
			{
				if (terminate == false)
				{
					terminate = true;
					try
					{
						serviceSession.stop();
					} catch (Exception ex)
					{
					}
				}
			}
		}
	}
}
