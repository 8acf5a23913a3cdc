/*
 * Fetches UI definitions from a remote controller over short-lived connections. Each public method
 * opens its own client, a plain socket client on service Control when portAES is negative or an
 * SSL client on service RemoteCtrl otherwise, sends one request, reads one reply and closes; on
 * any failure it closes the client and rethrows. getUI picks the newer or older UI request by
 * server version and hands the result to the activity's settings on the UI thread.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.communication.QWRemoteServiceClient;
import com.brivilio.qwframework.communication.QWRemoteServiceSocketRawClient;
import com.brivilio.qwframework.communication.QWRemoteServiceSocketSSLRawClient;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;

import java.io.IOException;
import java.net.InetSocketAddress;

public class QWHARemoteClientCommission
{

	private QWHAClientActivity context;
	private final static String SERVICE_CONTROL = "Control";
	private final static String SERVICE_CONTROL_1_7 = "RemoteCtrl";
	/**
	 * Used both as the connect timeout and as the read timeout for each reply.
	 */
	private static final int TIME_OUT = 10000;
	
	public String host;
	public String user;
	public String password;
	public int portSSL;
	public int portAES;
	/**
	 * Set by getUI from the AES key reply; reset to null whenever the newer UI request path runs,
	 * and left as is on the older path.
	 */
	public byte[] key;
	
	public 
	QWHARemoteClientCommission(
			QWHAClientActivity context, String host, int portSSL, int portAES,
			String user, String password)
	{
		this.context = context;
		this.host = host;
		this.portSSL = portSSL;
		this.portAES = portAES;
		this.user = user;
		this.password = password;
	}

	
	public
	String[] getUINames() throws Exception
	{
		QWRemoteServiceClient myClient = null; 
		
		try
		{
			// Both branches connect to portSSL; portAES only chooses the client type and service
			// name here.
			if(portAES < 0)
			{				
				QWRemoteServiceSocketRawClient client = new QWRemoteServiceSocketRawClient(SERVICE_CONTROL, MessageTypes.MESSAGE_MANAGER);
				client.connect(new InetSocketAddress(host, portSSL), user, password, QWHASettings.VERSION, TIME_OUT);
				myClient = client;
			}
			else
			{
				QWRemoteServiceSocketSSLRawClient client = new QWRemoteServiceSocketSSLRawClient(SERVICE_CONTROL_1_7, MessageTypes.MESSAGE_MANAGER);
				client.connect(new InetSocketAddress(host, portSSL), user, password, QWHASettings.VERSION, TIME_OUT);
				myClient = client;
			}
			
			
			myClient.sendMessage(new MSGRemoteQWHACtrlGetUINames());
			myClient.flush();
			
			myClient.setReadTimeout(TIME_OUT);
			QWRemoteMessage resp = myClient.readMessage();
			// The type is checked before the cast, so a wrong reply surfaces as an IOException
			// rather than a ClassCastException.
			if(resp.getMsgType() != MessageTypes.MSGRemoteQWHACtrlGetUINamesResponse)
			{
				throw new IOException("MSGRemoteQWHACtrlGetUINamesResponse expected!");
			}
			
			final MSGRemoteQWHACtrlGetUINamesResponse uiresp = (MSGRemoteQWHACtrlGetUINamesResponse)resp;

			myClient.close();
			
			return uiresp.getNames();
		}
		catch(Exception e)
		{
			if(myClient != null)
			{
				myClient.close();
			}
			throw e;
		}
	}

	public
	void getUI(final String uiName) throws Exception
	{
		QWRemoteServiceClient myClient = null; 
		
		try
		{
			if(portAES < 0)
			{				
				QWRemoteServiceSocketRawClient client = new QWRemoteServiceSocketRawClient(SERVICE_CONTROL, MessageTypes.MESSAGE_MANAGER);
				client.connect(new InetSocketAddress(host, portSSL), user, password, QWHASettings.VERSION, TIME_OUT);
				myClient = client;
			}
			else
			{
				QWRemoteServiceSocketSSLRawClient client = new QWRemoteServiceSocketSSLRawClient(SERVICE_CONTROL_1_7, MessageTypes.MESSAGE_MANAGER);
				client.connect(new InetSocketAddress(host, portSSL), user, password, QWHASettings.VERSION, TIME_OUT);
				myClient = client;
			}
			
			if(myClient.getServerVersion() == null)
			{
				throw new Exception("Unknown server version.");
			}
				
			// Servers at or above UI_2_VERSION get the GetUI2 request, which returns raw UI data;
			// older servers get GetUI, which returns nodes and a GUID.
			if(myClient.getServerVersion().compareTo(QWHASettings.UI_2_VERSION) >= 0)
			{
				
				myClient.setReadTimeout(TIME_OUT);
				key = null;
				// A portAES of 0 takes the SSL branch above but skips the key request here,
				// leaving key null.
				if(portAES > 0)
				{
					myClient.sendMessage(new MSGRemoteQWHAAESKeyReq(this.user, this.password));
					myClient.flush();
					
					// This reply is cast without a type check, so an unexpected message fails as a
					// ClassCastException, which the catch below handles like any other error.
					MSGRemoteQWHAAESKeyResp keyresp = (MSGRemoteQWHAAESKeyResp) myClient.readMessage();
					key = keyresp.getKey();
				}

				myClient.setReadTimeout(TIME_OUT);
				
				myClient.sendMessage(new MSGRemoteQWHACtrlGetUI2(uiName));
				myClient.flush();
				
				QWRemoteMessage resp = myClient.readMessage();
				if(resp.getMsgType() != MessageTypes.MSGRemoteQWHACtrlGetUI2Response)
				{
					throw new IOException("MSGRemoteQWHACtrlGetUI2Response expected!");
				}
				
				final MSGRemoteQWHACtrlGetUI2Response uiresp = (MSGRemoteQWHACtrlGetUI2Response)resp;

				myClient.close();
				
				// Checked after close, so an empty UI still releases the connection before
				// failing.
				if(uiresp.getData() == null || uiresp.getData().length == 0)
				{
					throw new Exception("Invalid UI!");
				}
				
				// updateUI runs later on the UI thread, so getUI can return before the UI is
				// updated, and any exception from updateUI is dropped there rather than reaching
				// the caller.
				context.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							context.settings.updateUI(uiresp.getData());
						} 
						catch (Exception e1){}
					}
				});				
				
			}
			else
			{
				myClient.sendMessage(new MSGRemoteQWHACtrlGetUI(uiName));
				myClient.flush();
				
				myClient.setReadTimeout(TIME_OUT);
				QWRemoteMessage resp = myClient.readMessage();
				if(resp.getMsgType() != MessageTypes.MSGRemoteQWHACtrlGetUIResponse)
				{
					throw new IOException("MSGRemoteQWHACtrlGetUIResponse expected!");
				}
				
				final MSGRemoteQWHACtrlGetUIResponse uiresp = (MSGRemoteQWHACtrlGetUIResponse)resp;

				myClient.close();
				
				if(uiresp.getNodes() == null || uiresp.getNodes().length == 0)
				{
					throw new Exception("Invalid UI!");
				}
				
				context.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							context.settings.updateUI(uiresp.getNodes(), uiresp.getGuid());
						} 
						catch (Exception e1){}
					}
				});	
			}
		}
		catch(Exception e)
		{
			if(myClient != null)
			{
				myClient.close();
			}
			throw e;
		}
	}
	
}
