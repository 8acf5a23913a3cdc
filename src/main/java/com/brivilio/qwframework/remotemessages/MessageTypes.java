/*
 * Integer codes naming each message type. QWRemoteSession writes this code as a 4-byte prefix
 * before each serialized body and uses it on receipt to look up a serializer, so every value must
 * be unique and the same on both ends.
 */
package com.brivilio.qwframework.remotemessages;

/**
 * Defines message type constants used by remote and local loggers.  
 *
 */
public final class MessageTypes
{
	// logging message types.
	public static final int MsgType_RemoteLogMessageTypeInfo	= 80;

	public static final int MsgType_UnknownLogMessage			= 2;
	public static final int MsgType_DefaultLogMessage			= 1;
	
	// session messages.
	public static final int MsgType_RemoteSessionMessage		= 3;
	
	// Communication service messages.
	public static final int MsgType_MSGCFLoginRequest			= 200;
	public static final int MsgType_MSGCFLoginResponse			= 201;
	public static final int MsgType_MSGCFLogoutRequest			= 202;
	public static final int MsgType_MSGCFLogoutResponse			= 203;
	public static final int MsgType_MSGCFHeartBeat				= 204;

	/**
	 * The QWHA messages use the 1000 range, separate from the 200 range used by the MSGCF
	 * messages.
	 */
	public static final int MSGRemoteQWHAPreLogin       		= 1000;	
	public static final int MSGRemoteQWHALoginReq       		= 1001;	
	public static final int MSGRemoteQWHALoginResp      		= 1002;	
	public static final int MSGRemoteQWHALogoutReq      		= 1003;	
	public static final int MSGRemoteQWHALogoutResp     		= 1004;	
}
