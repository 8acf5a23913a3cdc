/*
 * Package-private request naming one UI; the name is its only serialized field and stays null
 * under the no-argument constructor.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

final class MSGRemoteQWHACtrlGetUI  extends QWRemoteMessage{
	
    @QWSerializerFieldOrder(1)
    private String name;
    
    public MSGRemoteQWHACtrlGetUI() {
    	super();
    }
    
    public MSGRemoteQWHACtrlGetUI(String name) {
    	super();
    	this.name = name;
    }

	@Override
	public int getMsgType() {
		return MessageTypes.MSGRemoteQWHACtrlGetUI;
	}
}
