/*
 * Callback interface that receives the listener and the channel it accepted for each new incoming
 * connection.
 */
package com.brivilio.qwframework.communication;

import com.brivilio.qwframework.qwremote.QWRemoteChannel;

import java.util.EventListener;

public interface RemoteServiceListenerAcceptEventListener extends EventListener {
    public void accept(QWRemoteServiceListener sender, QWRemoteChannel acceptedChannel);
}
