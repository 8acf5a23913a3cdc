/*
 * Base for sources of incoming remote channels. It keeps a list of accept listeners, and a
 * subclass reports each new channel through fireRemoteServiceListenerAcceptEvent, which hands it
 * to each listener in turn. Subclasses supply start and stop.
 */
package com.brivilio.qwframework.communication;

import com.brivilio.qwframework.qwremote.QWRemoteChannel;

import java.io.IOException;
import java.util.ArrayList;

public abstract class QWRemoteServiceListener
{
	private ArrayList<RemoteServiceListenerAcceptEventListener> acceptEventList;

	public QWRemoteServiceListener()
	{
		acceptEventList = new ArrayList<RemoteServiceListenerAcceptEventListener>();
	}

	/**
	 * Adding a listener that is already present does nothing, so it never receives an event twice.
	 */
	public void addRemoteServiceListenerAcceptEventListener(RemoteServiceListenerAcceptEventListener listener)
	{
		synchronized (acceptEventList)
		{
			if (acceptEventList.contains(listener) == false)
				acceptEventList.add(listener);
		}
	}
	public void removeRemoteServiceListenerAcceptEventListener(RemoteServiceListenerAcceptEventListener listener)
	{
		synchronized (acceptEventList)
		{
			acceptEventList.remove(listener);
		}
	}

	/**
	 * Callbacks run while holding the list's lock, so listeners added or removed from other
	 * threads wait until every callback has returned.
	 */
	protected void fireRemoteServiceListenerAcceptEvent(QWRemoteServiceListener sender, QWRemoteChannel channel)
	{
		synchronized (acceptEventList)
		{
			for (RemoteServiceListenerAcceptEventListener cur : acceptEventList)
			{
				cur.accept(sender, channel);
			}
		}
	}

	public abstract void start() throws IOException;
	public abstract void stop();
}
