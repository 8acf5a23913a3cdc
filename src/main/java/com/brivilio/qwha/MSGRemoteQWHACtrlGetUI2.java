/*
 * Public request naming one UI under its own message type; serializes only the name, which stays
 * null under the no-argument constructor.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

public class MSGRemoteQWHACtrlGetUI2  extends QWRemoteMessage{
	
    @QWSerializerFieldOrder(1)
    private String name;
    
    public MSGRemoteQWHACtrlGetUI2() {
    	super();
    }
    
    public MSGRemoteQWHACtrlGetUI2(String name) {
    	super();
    	this.name = name;
    }

	@Override
	public int getMsgType() {
		return MessageTypes.MSGRemoteQWHACtrlGetUI2;
	}
}
