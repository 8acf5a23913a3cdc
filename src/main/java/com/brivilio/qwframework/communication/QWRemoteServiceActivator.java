/*
 * Per-service plug-in that the hub looks up by name: it judges a login request, and only after a
 * non-negative status does it build the session.
 */
package com.brivilio.qwframework.communication;

import com.brivilio.qwframework.qwremote.QWRemoteChannel;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginRequest;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginResponse;

public abstract class QWRemoteServiceActivator
{
	public abstract MSGCFLoginResponse authenticateLoginRequest(MSGCFLoginRequest loginReq);

	public abstract QWRemoteServiceSession createService(QWRemoteChannel channel, MSGCFLoginRequest loginReq);
}
