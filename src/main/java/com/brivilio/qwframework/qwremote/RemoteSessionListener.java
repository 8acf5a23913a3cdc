package com.brivilio.qwframework.qwremote;

import java.util.EventListener;

/**
 * A simple callback inteface used to notify an event.  
 *
 */
public interface RemoteSessionListener extends EventListener
{
	/**
	 * Called on the session's writer thread with the exception that ended writing.
	 */
	void errorOccured(Exception ex);
}
