/*
 * Control client contract: lifecycle, message sending, appliance subscription, outgoing queue size
 * and connection-timeout handling.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;

public interface IQWHARemoteClientControl {

	void start();
	
	void stop();
	
	void sendMessage(QWRemoteMessage msg);
	
	void subscribe(int applianceId []);
	
	int outgoingQueueSize();
	
	void onConnectionTimeout();
}
