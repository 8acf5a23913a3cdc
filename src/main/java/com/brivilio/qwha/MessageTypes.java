/*
 * Holds the numeric type codes for this package's remote messages and one shared
 * QWRemoteMessageManager. The static block registers the framework's login and logout messages,
 * then this package's own; QWHARemoteClientCommission builds every client it opens with
 * MESSAGE_MANAGER.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessageManager;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginRequest;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLoginResponse;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLogoutRequest;
import com.brivilio.qwframework.remotemessages.communication.MSGCFLogoutResponse;
import com.brivilio.qwframework.remotemessages.communication.MSGRemoteQWHALoginReq;
import com.brivilio.qwframework.remotemessages.communication.MSGRemoteQWHALoginResp;
import com.brivilio.qwframework.remotemessages.communication.MSGRemoteQWHAPreLogin;

final class MessageTypes
{

	// Remote Message Types
	public static final int MSGRemoteQWHACtrlTrack = 11000;
	/**
	 * Control codes run from 11000 upward, with each request followed by its response (GetUINames
	 * 11005, response 11006).
	 */
	public static final int MSGRemoteQWHACtrlRefresh = 11001;
	public static final int MSGRemoteQWHACtrlRefreshAll = 11002;
	public static final int MSGRemoteQWHACtrlStatusUpdate = 11003;
	public static final int MSGRemoteQWHACtrlReset = 11004;
	public static final int MSGRemoteQWHACtrlGetUINames = 11005;
	public static final int MSGRemoteQWHACtrlGetUINamesResponse = 11006;
	public static final int MSGRemoteQWHACtrlGetUI = 11007;
	public static final int MSGRemoteQWHACtrlGetUIResponse = 11008;
	public static final int MSGRemoteQWHACtrlGetUI2 = 11009;
	public static final int MSGRemoteQWHACtrlGetUI2Response = 11010;
	/**
	 * The AES key request and response use 1005 and 1006, outside the 11000 block.
	 */
	public static final int MSGRemoteQWHAAESKeyReq = 1005;
	public static final int MSGRemoteQWHAAESKeyResp = 1006;

	/**
	 * Public and not final, so any code can replace this shared instance; the registrations below
	 * go only to the object created here.
	 */
	public static QWRemoteMessageManager MESSAGE_MANAGER =
			new QWRemoteMessageManager();
	
	/**
	 * Runs once, when MessageTypes is first initialized, such as on the first read of
	 * MESSAGE_MANAGER; reading only the int constants does not trigger it, as they are
	 * compile-time constants.
	 */
	static
	{
		// com.brivilio.qwframework.remotemessages.communication
		MESSAGE_MANAGER.registerRemoteMessage(MSGCFLoginRequest.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGCFLoginResponse.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGCFLogoutRequest.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGCFLogoutResponse.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHAPreLogin.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHALoginReq.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHALoginResp.class);
		
		// com.brivilio.qwha
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHAAESKeyReq.class);
		// A message class reaches MESSAGE_MANAGER only through a line in this block, so a new
		// message needs both a code above and a registration here.
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHAAESKeyResp.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHACtrlTrack.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHACtrlRefresh.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHACtrlRefreshAll.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHACtrlStatusUpdate.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHACtrlReset.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHACtrlGetUINames.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHACtrlGetUINamesResponse.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHACtrlGetUI.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHACtrlGetUIResponse.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHACtrlGetUI2.class);
		MESSAGE_MANAGER.registerRemoteMessage(MSGRemoteQWHACtrlGetUI2Response.class);
	}

}
